/*
 * Each test checks how the object's clients handle what the page asks of the host. This covers
 * links leaving for other apps when SETNAVMODE is 1, JavaScript dialogs and console logs, the file
 * chooser's round trip through an activity result, and geolocation and camera permissions.
 * Everything handed back to the page is collected in answers, in order, so each test compares one
 * list. userAnswers stands in for the user, sending back the result a permission prompt would
 * give.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;

public class PageTest extends WebViewHost {
	private final List<Object> answers = new ArrayList<>();

	@Test
	public void navModeSendsTelAndMailtoToOtherApps() {
		act(SETNAVMODE, 1);
		// A tel: link returns true and must start ACTION_DIAL carrying the same URI.
		assertTrue(click("tel:5551234"));
		Intent dial = shadowOf(runtime).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertTrue(click("mailto:me@example.com"));
		Intent chooser = shadowOf(runtime).getNextStartedActivity();
		// A mailto: link starts a chooser that wraps an ACTION_SEND intent, with the address
		// placed in EXTRA_EMAIL.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[]{ "me@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Neither link is loaded in the page itself: the last load is still the about:blank from
		// creation.
		assertEquals("about:blank", engine().getLastLoadedUrl());
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void alertAndConfirmDialogsAnswerThePage() {
		JsResult alert = new JsResult(result -> answers.add(result.getResult()));
		assertTrue(chrome().onJsAlert(view(), "https://example.com/", "Hello", alert));
		assertEquals("Hello", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The click handler is posted to the main looper, so idle() must run before the JsResult
		// confirmation shows up as true.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(true), answers);

		JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
		assertTrue(chrome().onJsConfirm(view(), "https://example.com/page", "Sure?", confirm));
		assertEquals("https://example.com", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button must cancel the JsResult, which Robolectric's ShadowJsResult
		// records.
		assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

		chrome().onConsoleMessage(new ConsoleMessage("hi", "page.js", 3, ConsoleMessage.MessageLevel.LOG));
		// Console messages are expected under the log tag WebView2, with their text starting
		// "Console: ".
		assertTrue(ShadowLog.getLogsForTag("WebView2").stream().anyMatch(log -> log.msg.startsWith("Console: hi")));
	}

	@Test
	public void fileChooserResultReachesThePage() {
		// The 0x400 option is set first so the test can see it cleared while the chooser is up and
		// set again once the result returns.
		runtime.app.hdr2Options = 0x400;
		assertTrue(chrome().onShowFileChooser(view(), uris -> answers.add(uris), null));
		ShadowActivity.IntentForResult started = shadowOf(runtime).getNextStartedActivityForResult();
		assertEquals(FILECHOOSER_RESULTCODE_NEW, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals(0, runtime.app.hdr2Options & 0x400);

		Uri file = Uri.parse("content://files/1");
		// The result is delivered to the activity, and the chosen URI must reach the page's
		// callback as a one-element array.
		shadowOf(runtime).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[]{ file }, (Uri[]) answers.get(0));
		assertEquals(0x400, runtime.app.hdr2Options & 0x400);
	}

	private PermissionRequest cameraRequest(String... asked) {
		return new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse("https://example.com"); }
			public String[] getResources() { return asked; }
			public void grant(String[] resources) { answers.add("granted " + String.join(",", resources)); }
			public void deny() { answers.add("denied"); }
		};
	}

	// The user answers the last permission request; the system hands the answer to the activity
	private void userAnswers(int result) {
		ShadowActivity.PermissionsRequest asked = shadowOf(runtime).getLastRequestedPermission();
		// Every permission asked for gets the same result.
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, result);
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// Android's Activity routes a result sent under the @android:requestPermissions: key to
		// onRequestPermissionsResult, which reads these two extras.
		shadowOf(runtime).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
				Activity.RESULT_OK, answer);
	}

	@Test
	public void geolocationAndCameraAskedWhenNotHeld() {
		chrome().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
		// Geolocation is expected to ask for ACCESS_FINE_LOCATION first.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(runtime).getLastRequestedPermission().requestedPermissions[0]);
		userAnswers(PackageManager.PERMISSION_GRANTED);
		chrome().onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		assertEquals(Manifest.permission.CAMERA, shadowOf(runtime).getLastRequestedPermission().requestedPermissions[0]);
		userAnswers(PackageManager.PERMISSION_DENIED);
		// Allowed geolocation gives true to the geolocation callback, and a refused camera makes
		// the request call deny().
		assertEquals(List.of(true, "denied"), answers);
	}

	@Test
	public void geolocationRefusedAndCameraGranted() {
		chrome().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
		userAnswers(PackageManager.PERMISSION_DENIED);
		chrome().onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
		userAnswers(PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of(false, "granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
	}

	@Test
	public void heldPermissionsGrantedAtOnce() {
		// The permissions are granted first, and a new object is then created; web now points at
		// that object, so chrome() uses its client.
		shadowOf(runtime.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		web = create(8);
		chrome().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
		// The camera is held, not the microphone
		chrome().onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
		assertEquals(List.of(true, "granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
		// When the permissions are already held, no request is made at all.
		assertNull(shadowOf(runtime).getLastRequestedPermission());
	}
}
