/*
 * Each test drives one action of CRunWebView2 through act, which also idles the main looper, then
 * checks what reached the WebView shadow or the view itself. The shadow parts are the last loaded
 * URL, headers, data and history calls; the view parts are its layout params, settings and scroll.
 * Every test starts from the object WebViewHost creates at 10, 20 with a size of 200 x 100 and
 * flags 8, with PageEngine's counters and answers cleared.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowWebView;

public class ActionsTest extends WebViewHost {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void loadUrlSendsTheExtraHeaders() {
		act(LOADURL, "https://example.com/a");
		assertEquals("https://example.com/a", engine().getLastLoadedUrl());
		// The extra header travels with the load itself, so it is read from the shadow's last
		// additional headers rather than from the settings.
		assertEquals("no-cache", engine().getLastAdditionalHttpHeaders().get("Cache-Control"));
	}

	@Test
	public void blockHtmlAndDocumentsLoadTheirData() {
		act(BLOCKHTML, "<p>Hi</p>");
		ShadowWebView.LoadDataWithBaseURL data = engine().getLastLoadDataWithBaseURL();
		assertEquals("<p>Hi</p>", data.data);
		// Only the prefix is compared, so a parameter written after text/html, such as a charset,
		// still passes.
		assertTrue(data.mimeType.startsWith("text/html"));

		// The parameters go in the order data, mime type, base URL, and each one must come through
		// unchanged to loadDataWithBaseURL.
		act(LOADDOCDOCUMENT, "a,b", "text/csv", "file:///data/");
		data = engine().getLastLoadDataWithBaseURL();
		assertEquals("file:///data/", data.baseUrl);
		assertEquals("a,b", data.data);
		assertEquals("text/csv", data.mimeType);
	}

	@Test
	public void goBackAfterANavigationThenForward() {
		engine().pushEntryToHistory("https://example.com/a");
		engine().pushEntryToHistory("https://example.com/b");
		// Two entries were pushed, so going back once must call goBack exactly once and land on
		// the earlier entry, a; going forward then returns to b.
		act(GOBACKWEB);
		assertEquals(1, engine().getGoBackInvocations());
		assertEquals("https://example.com/a", exp(GETNAVIGATETURL).getString());
		act(GOFORWARDWEB);
		assertEquals("https://example.com/b", exp(GETNAVIGATETURL).getString());
	}

	@Test
	public void stopAndRefresh() {
		act(STOPWEB);
		// ShadowWebView does not count stopLoading calls, so the count comes from
		// PageEngine.stopLoading.
		assertEquals(1, PageEngine.stops);
		act(REFRESHWEB);
		// A refresh is expected as a javascript: URL that replaces the location with itself, not
		// as a reload() call.
		assertEquals("javascript:window.location.replace( location.href );", engine().getLastLoadedUrl());
	}

	@Test
	public void executeSnippetOnlyOnceThePageFinished() {
		act(EXECUTESNIPPET, "show", "1, 'a'");
		// No page has finished yet, so the snippet is held back and the last load is still the
		// about:blank from creation.
		assertEquals("about:blank", engine().getLastLoadedUrl());
		pageLoaded("https://example.com/");
		act(EXECUTESNIPPET, "show", "1, 'a'");
		assertEquals("javascript:show(1, 'a')", engine().getLastLoadedUrl());
	}

	@Test
	public void hideAndShowRebuildingADestroyedView() {
		act(HIDEWEBWINDOW);
		frame();
		assertEquals(View.INVISIBLE, view().getVisibility());
		act(SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, view().getVisibility());

		// This calls destroyRunObject directly, outside the runtime; showing the view again must
		// leave exactly one visible child on the layout.
		web.destroyRunObject(false);
		act(SHOWWEBWINDOW);
		assertEquals(1, runtime.layout.getChildCount());
		assertEquals(View.VISIBLE, runtime.layout.getChildAt(0).getVisibility());
	}

	@Test
	public void positionAndSizeOnTheLayout() {
		act(SETWEBXPOSITION, 30);
		act(SETWEBYPOSITION, 40);
		act(SETWEBWSIZE, 300);
		act(SETWEBHSIZE, 150);
		// These params are the FrameLayout.LayoutParams that setView attached, so margins give the
		// position and width and height give the size.
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view().getLayoutParams();
		assertEquals(30, place.leftMargin);
		assertEquals(40, place.topMargin);
		assertEquals(300, place.width);
		assertEquals(150, place.height);
		assertEquals(30, exp(GETPOSX).getInt());
		assertEquals(40, exp(GETPOSY).getInt());
	}

	@Test
	public void settingsChange() {
		act(RESIZETOFIT, 0);
		assertFalse(view().getSettings().getUseWideViewPort());
		act(RESIZETOFIT, 1);
		assertTrue(view().getSettings().getUseWideViewPort());

		act(INLINEHTML5, 1);
		assertTrue(view().getSettings().getDatabaseEnabled());

		act(SETUSERAGENT, "Agent/2");
		assertEquals("Agent/2", exp(GETUSERAGENT).getString());

		int reloads = engine().getReloadInvocations();
		// A zoom of 5 must leave the reload count unchanged, while a zoom of 2 must add exactly
		// one reload.
		act(SETZOOMWEB, 5f);
		assertEquals(reloads, engine().getReloadInvocations());
		act(SETZOOMWEB, 2f);
		assertEquals(reloads + 1, engine().getReloadInvocations());
	}

	@Test
	public void scrollTopEndAndXY() {
		act(SCROLLWEBXY, 15, 25);
		assertEquals(15, view().getScrollX());
		assertEquals(25, view().getScrollY());
		act(SCROLLWEBTOP);
		assertEquals(0, view().getScrollY());
		// PageEngine supplies the content height, so scrolling to the end is expected to set
		// scrollY to exactly that figure, 400.
		PageEngine.contentHeight = 400;
		act(SCROLLWEBEND);
		assertEquals(400, view().getScrollY());
	}

	@Test
	public void grabWebImageWritesPngAndJpg() {
		// Both the .png and the .jpg file must decode to 40 x 30, which is the minimum size set
		// here.
		view().setMinimumWidth(40);
		view().setMinimumHeight(30);
		for (String name : new String[]{ "page.png", "page.jpg" }) {
			File file = new File(temp.getRoot(), name);
			act(GRABWEBIMAGE, file.getPath());
			Bitmap image = BitmapFactory.decodeFile(file.getPath());
			assertEquals(40, image.getWidth());
			assertEquals(30, image.getHeight());
		}
	}

	@Test
	public void insertHtmlSendsItsScript() {
		act(INSERTHTML, 2, 5, "<b>x</b>");
		// Position 5 lies outside the four names in the script's array (indexes 0 to 3), so
		// nothing is sent and the last load stays about:blank.
		assertEquals("about:blank", engine().getLastLoadedUrl());
		act(INSERTHTML, 2, 1, "<b class=\"x\">x</b>");
		// The HTML is expected as a quoted script string, with each " written as \" and each </
		// written as <\/, and with position 1 picking afterbegin.
		assertEquals("javascript:document.all[2].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][1],"
				+ "\"<b class=\\\"x\\\">x<\\/b>\");", engine().getLastLoadedUrl());
	}
}
