// The start: does the host's part for one web view object under Robolectric.
// mvn -q test -Dtest=WebViewExample -Durl=https://example.com   (or -Dhtml="<p>Hello</p>")

import Actions.CActExtension;
import Expressions.CValue;
import Extensions.CRunWebView2;
import Runtime.MMFRuntime;
import android.os.Looper;
import android.webkit.WebView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewExample {
	/**
	 * Entry i names the condition with code i, because frames() prints CONDITIONS[code]; a code of
	 * 7 or more would throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] CONDITIONS = { "ONLOADCOMPLETE", "ONSTATUSCHANGE", "STARTEDLOADING",
			"ONNAVIGATE", "ONWEBCLICK", "ONERROR", "ONPROGRESS" };

	@Test
	public void run() {
		// setup() takes the activity through create, start and resume, so its layout exists before
		// createObject runs.
		MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
		CRunWebView2 web = new CRunWebView2();

		// Object data: width, height, flags (8: visible at start)
		byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) 320).putShort((short) 240).putInt(8).array();
		// The object is placed at 16, 32 with the 320 x 240 size and the flags packed above.
		runtime.run.createObject(web, 16, 32, data);
		frames(runtime);

		// The web engine answers loads with its page callbacks
		shadowOf((WebView) web.view).performSuccessfulPageLoadClientCallbacks();
		// An html property takes priority over url, and url falls back to the default page when it
		// is not set.
		String html = System.getProperty("html");
		if (html != null)
			web.action(CRunWebView2.BLOCKHTML, new CActExtension(html));
		else
			web.action(CRunWebView2.LOADURL, new CActExtension(System.getProperty("url", "https://example.com/")));
		// Idling runs the tasks the action posted to the main looper before the frames are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		frames(runtime);

		String[] names = { "GETCURRENTURL", "GETNAVIGATETURL", "GETUSERAGENT", "GETPOSX", "GETPOSY", "GETWIDTH", "GETHEIGHT" };
		int[] expressions = { CRunWebView2.GETCURRENTURL, CRunWebView2.GETNAVIGATETURL, CRunWebView2.GETUSERAGENT,
				CRunWebView2.GETPOSX, CRunWebView2.GETPOSY, CRunWebView2.GETWIDTH, CRunWebView2.GETHEIGHT };
		for (int i = 0; i < names.length; i++) {
			CValue value = runtime.run.expression(web, expressions[i]);
			// The first three names are string expressions and the rest are ints, so i < 3 depends
			// on the order of the names.
			System.out.println(names[i] + " = " + (i < 3 ? value.getString() : String.valueOf(value.getInt())));
		}
		runtime.run.destroyObject(web);
	}

	// Runs three frames and prints the conditions that were true
	private static void frames(MMFRuntime runtime) {
		for (int i = 0; i < 3; i++) {
			// Each frame returns the codes of the conditions that were true during it.
			List<Integer> fired = runtime.run.frame();
			for (int code : fired)
				System.out.println("condition " + CONDITIONS[code]);
		}
	}
}
