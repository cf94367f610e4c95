// Test helper: the host's part (activity, object, frames, actions, expressions) through the
// stand-in in stubs/, and the engine's part (its clients, the page's HTMLOUT calls).
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Expressions.CValue;
import Runtime.MMFRuntime;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Every test class built on this base uses PageEngine as the WebView shadow, so Shadow.extract
 * gives a PageEngine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public abstract class WebViewHost {
	/**
	 * The controller is kept so that tests can pause and resume the activity.
	 */
	ActivityController<MMFRuntime> controller;
	MMFRuntime runtime;
	CRunWebView2 web;

	@Before
	public void createObject() {
		// The statics are reset first, because PageEngine's static fields survive from one test to
		// the next.
		PageEngine.clear();
		controller = Robolectric.buildActivity(MMFRuntime.class).setup();
		runtime = controller.get();
		// The default object uses flags 8, the same value that WebViewExample documents as visible
		// at start.
		web = create(8);
	}

	// A new object at 10, 20 of 200 x 100 with the flags given
	CRunWebView2 create(int flags) {
		CRunWebView2 ext = new CRunWebView2();
		// Eight bytes in little-endian order: width as a short, height as a short, then the flags
		// as an int.
		byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) 200).putShort((short) 100).putInt(flags).array();
		runtime.run.createObject(ext, 10, 20, data);
		return ext;
	}

	WebView view() {
		return (WebView) web.view;
	}

	PageEngine engine() {
		return Shadow.extract(view());
	}

	WebViewClient client() {
		return engine().getWebViewClient();
	}

	WebChromeClient chrome() {
		return engine().getWebChromeClient();
	}

	List<Integer> frame() {
		return runtime.run.frame();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void act(int num, Object... params) {
		web.action(num, new CActExtension(params));
		// Idling runs whatever the action posted to the main looper before the test makes its
		// checks.
		idle();
	}

	CValue exp(int num, Object... params) {
		// The expression goes through runtime.run, which also receives the params, rather than
		// calling the object directly.
		return runtime.run.expression(web, num, params);
	}

	// The page calls HTMLOUT.method(value) through the engine's bridge
	void htmlout(String method, String value) {
		try {
			Object bridge = engine().getJavascriptInterface("HTMLOUT");
			// getMethod finds only public methods; setAccessible lets invoke work even when the
			// bridge's own class is not public.
			Method call = bridge.getClass().getMethod(method, String.class);
			call.setAccessible(true);
			call.invoke(bridge, value);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, such as a method name the bridge lacks, fails the test.
			throw new AssertionError(e);
		}
	}

	// The page answers the next script with HTMLOUT.method(value)
	void answer(String method, String value) {
		// The answer is stored in a static, so it replies to every later script, not only the next
		// one, until it is replaced or cleared.
		PageEngine.page = script -> htmlout(method, value);
	}

	// The engine starts and finishes a page
	void pageLoaded(String url) {
		client().onPageStarted(view(), url, null);
		// Only the client callbacks run here, so progress stays at whatever PageEngine.progress
		// holds.
		client().onPageFinished(view(), url);
	}

	// A link click on the page
	boolean click(String url) {
		// The request is a main-frame GET with a user gesture, and the client's override decision
		// is returned as it is.
		return client().shouldOverrideUrlLoading(view(), new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
	}
}
