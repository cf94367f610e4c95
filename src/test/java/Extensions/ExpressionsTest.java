/*
 * Each test reads expressions through the runtime after first setting what they depend on.
 * Progress and scale come through PageEngine, the object's place comes from WebViewHost, and page
 * answers come through the HTMLOUT bridge. A script expression sends a javascript: call that names
 * an HTMLOUT method. The answer set with answer() is delivered on another thread by
 * PageEngine.evaluateJavascript. The checks then read the script that the engine last evaluated.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpressionsTest extends WebViewHost {

	@Test
	public void viewAndObjectExpressions() {
		act(LOADURL, "https://example.com/a");
		assertEquals("https://example.com/a", exp(GETCURRENTURL).getString());
		assertEquals("https://example.com/a", exp(GETNAVIGATETURL).getString());
		chrome().onProgressChanged(view(), 55);
		// The progress given to onProgressChanged, 55, is expected back unchanged as a double.
		assertEquals(55, exp(GETWEBPROG).getDouble(), 0);
		PageEngine.scale = 1.5f;
		assertEquals(1.5, exp(GETWEBOPTICALZOOM).getDouble(), 0);
		// These values are the position and size that create() gives the object: 10, 20 and 200 x
		// 100.
		assertEquals(10, exp(GETPOSX).getInt());
		assertEquals(20, exp(GETPOSY).getInt());
		assertEquals(200, exp(GETWIDTH).getInt());
		assertEquals(100, exp(GETHEIGHT).getInt());
	}

	@Test
	public void pageSizeKeptWhenThePageFinishes() {
		PageEngine.contentHeight = 900;
		// The width comes from the page's answer to GetPageWidth, while the height comes from the
		// engine's content height; both are read when the page finishes.
		answer("GetPageWidth", "640");
		pageLoaded("https://example.com/");
		assertEquals("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);", engine().getLastEvaluatedJavascript());
		assertEquals(640, exp(GETWEBPAGEWIDTH).getInt());
		assertEquals(900, exp(GETWEBPAGEHEIGHT).getInt());
	}

	@Test
	public void snippetResultFromThePage() {
		// Before any Execute answer has arrived, the result is the empty string.
		assertEquals("", exp(GETEXECUTESNIPPET).getString());
		htmlout("Execute", "done");
		assertEquals("done", exp(GETEXECUTESNIPPET).getString());
	}

	@Test
	public void scriptExpressionsReturnThePagesAnswer() {
		pageLoaded("https://example.com/");

		answer("GetHTMLSource", "<html><body></body></html>");
		assertEquals("<html><body></body></html>", exp(GETHTMLSOURCE).getString());

		answer("ExecuteIntValue", "3");
		// The gap is measured with nanoTime, so 250_000_000 means 250 ms.
		long asked = System.nanoTime();
		assertEquals(3, exp(GETCALLFUNCTIONINT, "sum", "1,2").getInt());
		// The expression returns with the answer, before its 300 ms bound
		assertTrue(System.nanoTime() - asked < 250_000_000L);
		assertEquals("javascript:window.HTMLOUT.ExecuteIntValue(sum(1,2));", engine().getLastEvaluatedJavascript());

		// Answers that are not integers
		answer("ExecuteIntValue", "2.5");
		// A non-integer answer of 2.5 must come back as the integer 2.
		assertEquals(2, exp(GETCALLFUNCTIONINT, "half", "5").getInt());
		// This answer arrives with no expression waiting for it; the float call that follows must
		// still return its own answer, 1.5.
		htmlout("ExecuteFloatValue", "undefined");

		answer("ExecuteFloatValue", "1.5");
		assertEquals(1.5, exp(GETCALLFUNCTIONFLOAT, "half", "3").getDouble(), 0);
		assertEquals("javascript:window.HTMLOUT.ExecuteFloatValue(half(3));", engine().getLastEvaluatedJavascript());

		answer("ExecuteStrValue", "abc");
		// An empty parameter string is expected to send the bare name, with no parentheses after
		// it.
		assertEquals("abc", exp(GETCALLFUNCTIONSTR, "name", "").getString());
		assertEquals("javascript:window.HTMLOUT.ExecuteStrValue(name);", engine().getLastEvaluatedJavascript());

		answer("GetDOMInfo", "me@example.com");
		assertEquals("me@example.com", exp(GETFORMITEM, "email").getString());
		assertEquals("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('email')[0].value);",
				engine().getLastEvaluatedJavascript());

		answer("ExecuteIntValue", "4");
		// The page's answer of 4 must come back from GETTAGID as 6.
		assertEquals(6, exp(GETTAGID, "div").getInt());

		answer("GetDOMInfo", "first");
		assertEquals("first", exp(GETTEXTID, "title", "h1", 1).getString());
		assertEquals(true, engine().getLastEvaluatedJavascript().contains("getAttribute(\"id\") == \"title\""));

		answer("GetDOMInfo", "second");
		assertEquals("second", exp(GETTEXTCLS, "note", "p", 2).getString());
		// An index of 2 is expected to appear in the script as count == 1.
		assertEquals(true, engine().getLastEvaluatedJavascript().contains("getAttribute(\"class\") == \"note\"){if(count == 1)"));
	}
}
