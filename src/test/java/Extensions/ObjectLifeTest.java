/*
 * Each test checks one stage of the object's life around the host. Creation puts the view on the
 * runtime's layout, at the place from create(), and starts a blank load without cache. Frames show
 * the view or move it. The activity's pause and resume reach the engine. Destroying the object
 * takes the view off the layout, clears its history and destroys it.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;

public class ObjectLifeTest extends WebViewHost {

	private FrameLayout.LayoutParams place() {
		return (FrameLayout.LayoutParams) view().getLayoutParams();
	}

	@Test
	public void createPlacesTheViewAndLoadsBlank() {
		assertEquals(view(), runtime.layout.getChildAt(0));
		assertEquals(200, place().width);
		assertEquals(100, place().height);
		assertEquals(10, place().leftMargin);
		assertEquals(20, place().topMargin);
		assertEquals("about:blank", engine().getLastLoadedUrl());
		assertEquals("no-cache", engine().getLastAdditionalHttpHeaders().get("Cache-Control"));
		assertNotNull(engine().getJavascriptInterface("HTMLOUT"));
		assertTrue(view().getSettings().getJavaScriptEnabled());
		// the manifest asks for the camera: media plays without a gesture
		assertEquals(false, view().getSettings().getMediaPlaybackRequiresUserGesture());
		// This count matches the seven condition names that WebViewExample indexes by code.
		assertEquals(7, web.getNumberOfConditions());
	}

	@Test
	public void framesShowTheViewWhenVisibleAndMoveIt() {
		// A second object with flags 0 stays invisible after a frame, while the default object,
		// created with flags 8, becomes visible.
		CRunWebView2 hidden = create(0);
		assertEquals(View.INVISIBLE, view().getVisibility());
		frame();
		assertEquals(View.VISIBLE, view().getVisibility());
		assertEquals(View.INVISIBLE, hidden.view.getVisibility());

		// A change to hoX and hoY takes effect only on the next frame, which copies them into the
		// view's margins.
		web.ho.hoX = 50;
		web.ho.hoY = 60;
		frame();
		assertEquals(50, place().leftMargin);
		assertEquals(60, place().topMargin);
	}

	@Test
	public void pauseAndContinueFollowTheActivity() {
		controller.pause();
		assertTrue(engine().wasOnPauseCalled());
		// Pausing must also stop loading, counted once by PageEngine.stopLoading.
		assertEquals(1, PageEngine.stops);
		controller.resume();
		assertTrue(engine().wasOnResumeCalled());
	}

	@Test
	public void destroyRemovesAndDestroysTheView() {
		// The shadow is taken before destroyObject so that the same engine can still be checked
		// afterwards.
		PageEngine engine = engine();
		runtime.run.destroyObject(web);
		assertEquals(0, runtime.layout.getChildCount());
		assertTrue(engine.wasClearHistoryCalled());
		assertTrue(engine.wasDestroyCalled());
	}
}
