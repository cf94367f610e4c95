// Test shadow of the web engine: the figures that Robolectric's WebView lacks (progress,
// content height, scale, stops), and the page answering a script on the bridge's thread.
package Extensions;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
	/**
	 * These are static so tests can set them before the view exists, and so they apply to every
	 * WebView; clear() resets them before each test.
	 */
	static int progress, contentHeight, stops;
	static float scale;
	static Consumer<String> page;

	static void clear() {
		progress = contentHeight = stops = 0;
		// The scale resets to 1, not 0.
		scale = 1f;
		page = null;
	}

	@Implementation
	protected int getProgress() {
		return progress;
	}

	@Implementation
	protected int getContentHeight() {
		return contentHeight;
	}

	@Implementation
	protected float getScale() {
		return scale;
	}

	@Implementation
	protected void stopLoading() {
		stops++;
	}

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		// The super call records the script, so that getLastEvaluatedJavascript can return it.
		super.evaluateJavascript(script, callback);
		// page is copied into a local first. The answer then runs on a new thread, so it arrives
		// while the caller is still waiting, as a page's answer comes from the bridge's thread.
		Consumer<String> answer = page;
		if (answer != null)
			new Thread(() -> answer.accept(script)).start();
	}
}
