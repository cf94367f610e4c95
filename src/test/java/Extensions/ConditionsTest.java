/*
 * The engine's callbacks are fed straight into the WebViewClient and WebChromeClient that the
 * object set on the view. One frame then runs, and the test checks which condition codes that
 * frame returned. Each event fires its condition only once, so a second frame after the same
 * events returns an empty list.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class ConditionsTest extends WebViewHost {

	@Test
	public void pageLoadFiresStartedProgressAndLoadComplete() {
		// The load-complete condition also depends on getProgress, so it is set to 100 before the
		// page finishes; the next test shows that 60 holds it back.
		PageEngine.progress = 100;
		client().onPageStarted(view(), "https://example.com/", null);
		chrome().onProgressChanged(view(), 100);
		client().onPageFinished(view(), "https://example.com/");
		List<Integer> fired = frame();
		assertTrue(fired.contains(STARTEDLOADING));
		assertTrue(fired.contains(ONPROGRESS));
		assertTrue(fired.contains(ONLOADCOMPLETE));
		assertTrue(frame().isEmpty());
	}

	@Test
	public void loadCompleteWaitsForFullProgress() {
		PageEngine.progress = 60;
		pageLoaded("https://example.com/");
		assertFalse(frame().contains(ONLOADCOMPLETE));
	}

	@Test
	public void clickFiresWebClickAndNavigate() {
		// The object loads the page itself, so the engine does not load it again
		assertTrue(click("https://example.com/next"));
		// A true return means the object took over the navigation, so the click must show up both
		// in the frame's conditions and as the engine's last loaded URL.
		List<Integer> fired = frame();
		assertTrue(fired.contains(ONWEBCLICK));
		assertTrue(fired.contains(ONNAVIGATE));
		assertEquals("https://example.com/next", exp(GETLASTCLICKED).getString());
		assertEquals("https://example.com/next", engine().getLastLoadedUrl());
	}

	@Test
	public void loadErrorFiresErrorWithItsCode() {
		// The error code passed to the client, -2 here, must come back unchanged through
		// GETERRORVAL.
		client().onReceivedError(view(), -2, "host lookup", "https://nowhere.invalid/");
		assertTrue(frame().contains(ONERROR));
		assertEquals(-2, exp(GETERRORVAL).getInt());
	}

	@Test
	public void pageStatusFiresStatusChange() {
		pageLoaded("https://example.com/");
		// The status arrives through the page's answer to the GetStatus script, and that same
		// answer also raises ONSTATUSCHANGE on the next frame.
		answer("GetStatus", "Ready");
		assertEquals("Ready", exp(GETSTATUSSTR).getString());
		assertEquals("javascript:window.HTMLOUT.GetStatus(window.status);", engine().getLastEvaluatedJavascript());
		assertTrue(frame().contains(ONSTATUSCHANGE));
	}
}
