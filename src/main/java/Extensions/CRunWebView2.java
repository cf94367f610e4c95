/*
 * Hosts an Android WebView as a runtime view object and exposes it through numbered conditions,
 * actions and expressions. InitializeWebView builds and configures the view, a WebChromeClient and
 * a WebViewClientCompat. Their callbacks set bits in webStatus, record the event count and push
 * condition codes, and the condition methods read and clear those bits. Expressions that need page
 * data run a script through executeJavaScript, which blocks up to 300 ms on the pageAnswer latch
 * until an HTMLOUT interface method stores the answer in a field and counts the latch down. File
 * uploads go through a chooser activity whose result returns in onActivityResult, and DownloadURL
 * streams a file on a background AsyncTask.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CRunWebView2 extends CRunViewExtension {

	/**
	 * Cached permission state: seeded in createRunView from the permissions already granted, then
	 * switched by the permission-request results so later page requests skip asking again.
	 */
	private boolean enabled_camera;
	private boolean enabled_geolocation;
	/**
	 * Last position pushed to the view by displayRunObject; the view is moved only when ho.hoX or
	 * ho.hoY differs from these.
	 */
	private int oldX, oldY;
	private int posX, posY;
	/**
	 * Latest WebView scale from onScaleChanged, starting at 1.0; onPageFinished multiplies it by
	 * webZoom for the initial scale, e.g. 150 × 1.0 gives 150.
	 */
	private float webCurrentScale;
	/**
	 * Event count saved when a callback pushes an event; the condition methods pass only when
	 * rh.rh4EventCount equals it, unless bit 2 of ho.hoFlags is set.
	 */
	private int webEventCount;
	/**
	 * True when the object should be shown; set from bit 8 of the flags read in createRunView and
	 * by the show and hide actions, and checked every frame in handleRunObject.
	 */
	private boolean webVisible;

	/**
	 * Request codes that route chooser results in onActivityResult: OLD for the three
	 * single-result callbacks, NEW for the Uri array callback.
	 */
	public static final int FILECHOOSER_RESULTCODE_OLD = 10019999;
	public static final int FILECHOOSER_RESULTCODE_NEW = 10029999;

	/**
	 * Null until InitializeWebView runs and again after destroyWebView; ShowWebWindow rebuilds it
	 * when null, while most actions assume it is non-null.
	 */
	private WebView myWebView = null;
	private String ImgName = null;
	private String webStatStr = null;
	private String webSource = null;
	private String webSnippet = null;
	private String webStrRes = null;
	private String webAppData = null;
	/**
	 * URL for the first load in InitializeWebView and for LoadUrl's posted runnable, which reads
	 * the field when it runs, so with two quick LoadUrl calls both runnables load the newer URL.
	 */
	private String loadURL = null;
	/**
	 * HTML text loaded by BlockHTML's posted runnable; like loadURL it is read at run time, not
	 * when the action is called.
	 */
	private String htmlBlock = null;
	public String OverideUserAgent = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)"
			+ "AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
	private String webLastClick = null;
	private int webFlags = 0;
	/**
	 * 0 lets the view load every link itself and reports navigation; any other value hands tel:
	 * and mailto: links to other apps and loads nothing in the view.
	 */
	private int webNavMode = 0;
	/**
	 * Zoom percent set by SetZoomWeb and applied as the initial scale when a page finishes.
	 */
	private int webZoom = 100;
	/**
	 * Bit set of pending events, WEBCLICK through WEBDOWNEND; callbacks set a bit and the matching
	 * condition tests and clears it.
	 */
	private int webStatus = 0;
	/**
	 * Count of pending page loads: a link request adds one, onPageStarted raises it to at least 1,
	 * and a finished page at full progress subtracts one; ONLOADCOMPLETE fires only when it
	 * reaches zero.
	 */
	private int webCount = 0;
	/**
	 * One of the PAGE_ states; the script-backed expressions and ExecuteSnippet run only when it
	 * is PAGE_FINISHED, so while a page loads they return their reset value.
	 */
	private int webViewPreviousState = 0;
	private int webIntRes = 0;
	private int webWidth = 0;
	private int webHeight = 0;
	private double webProgress = 0;
	private float webFloatRes = 0;
	/**
	 * Set when a new URL is requested before the previous page finished; onPageFinished then skips
	 * its load-complete work once and clears it, and onPageStarted clears it too.
	 */
	private boolean webRedirect = false;
	private boolean webFinished = false;
	/**
	 * Lets only the first InitializeWebView load loadURL; a view rebuilt later by ShowWebWindow
	 * starts with no page loaded.
	 */
	private boolean webFirstTime = true;
	public boolean webHide = false;
	public int webError = 0;
	/**
	 * Content type passed to loadDataWithBaseURL by BlockHTML.
	 */
	private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";
	/**
	 * Latch for script answers. It starts at zero, so a countDown with no script pending has no
	 * effect; executeJavaScript replaces it with a count of 1 before each script, and it is
	 * volatile so the interface methods, which WebView calls on its own thread, see the new latch.
	 */
	private volatile CountDownLatch pageAnswer = new CountDownLatch(0);

	// ------------------------
	// Definitions des actions
	// ------------------------
	// Conditions
	public static final int CND_LAST = 7;

	// Actions
	public static final int LOADURL = 0;
	public static final int BLOCKHTML = 1;
	public static final int GOFORWARDWEB = 2;
	public static final int GOBACKWEB = 3;
	public static final int STOPWEB = 4;
	public static final int REFRESHWEB = 5;
	public static final int EXECUTESNIPPET = 6;
	public static final int PUSHARGUMENT = 7;
	public static final int CALLSCRIPTFUNCTION = 8;
	public static final int HIDEWEBWINDOW = 9;
	public static final int SHOWWEBWINDOW = 10;
	public static final int SETWEBXPOSITION = 11;
	public static final int SETWEBYPOSITION = 12;
	public static final int SETWEBWSIZE = 13;
	public static final int SETWEBHSIZE = 14;
	public static final int RESIZETOFIT = 15;
	public static final int INLINEHTML5 = 16;
	public static final int LOADDOCDOCUMENT = 17;
	public static final int SCROLLWEBTOP = 18;
	public static final int SCROLLWEBEND = 19;
	public static final int SCROLLWEBXY = 20;
	public static final int SETZOOMWEB = 21;
	public static final int GRABWEBIMAGE = 22;
	public static final int INSERTHTML = 23;
	public static final int SETNAVMODE = 24;
	public static final int SETUSERAGENT = 25;
	public static final int DOWNURLFILE = 26;

	// Expressions
	public static final int GETERRORVAL = 0;
	public static final int GETSTATUSSTR = 1;
	public static final int GETCURRENTURL = 2;
	public static final int GETNAVIGATETURL = 3;
	public static final int GETLASTCLICKED = 4;
	public static final int GETHTMLSOURCE = 5;
	public static final int GETEXECUTESNIPPET = 6;
	public static final int GETCALLFUNCTIONINT = 7;
	public static final int GETCALLFUNCTIONFLOAT = 8;
	public static final int GETCALLFUNCTIONSTR = 9;
	public static final int GETWEBPAGEWIDTH = 10;
	public static final int GETWEBPAGEHEIGHT = 11;
	public static final int GETWEBOPTICALZOOM = 12;
	public static final int GETFORMITEM = 13;
	public static final int GETTAGID = 14;
	public static final int GETTEXTID = 15;
	public static final int GETTEXTCLS = 16;
	public static final int GETWEBPROG = 17;
	public static final int GETUSERAGENT = 18;
	public static final int GETPOSX = 19;
	public static final int GETPOSY = 20;
	public static final int GETWIDTH = 21;
	public static final int GETHEIGHT = 22;

	// conditions
	public static final int ONLOADCOMPLETE = 0;
	public static final int ONSTATUSCHANGE = 1;
	public static final int STARTEDLOADING = 2;
	public static final int ONNAVIGATE = 3;
	public static final int ONWEBCLICK = 4;
	public static final int ONERROR = 5;
	public static final int ONPROGRESS = 6;

	// ---------------------------------------------------
	// WebPage states
	// ---------------------------------------------------

	private final int PAGE_STARTED = 1;
	private final int PAGE_REDIRECTED = 2;
	private final int PAGE_FINISHED = 3;
	private final int PAGE_STATUS = 4;

	// ---------------------------------------------------
	// WebPage events, bits of webStatus
	// ---------------------------------------------------

	private final int WEBCLICK = 1;
	private final int WEBSTATS = 2;
	private final int WEBLOADED = 4;
	private final int WEBSTARTS = 8;
	private final int WEBISNAV = 16;
	private final int WEBERROR = 32;
	private final int WEBPROGRESS = 64;
	private final int WEBDOWNEND = 128;

	// Fileupload on load and click

	private boolean mUploadFileOnLoad = false;

	/**
	 * Pending upload callbacks; onActivityResult answers each non-null one once and sets it back
	 * to null, so a second result for the same request finds nothing to answer.
	 */
	private ValueCallback<Uri> uploadMessageOld;
	private ValueCallback<String[]> uploadMessageOldX;
	private ValueCallback uploadMessageOldPlus;
	private ValueCallback<Uri[]> uploadMessageNew;

	// Java script script interface
	
	@SuppressLint("JavascriptInterface")
	class MyJavaScriptInterface {
		/**
		 * Methods exposed to page scripts as window.HTMLOUT. Each passes its string to a result
		 * helper and then counts pageAnswer down, which ends executeJavaScript's wait; the helpers
		 * ignore null, leaving the field at the value the caller reset it to.
		 */
		@JavascriptInterface
		public void GetStatus(final String htmlStatus) {
			StatusResult(htmlStatus);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void GetHTMLSource(final String htmlResult) {
			SourceResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void Execute(final String htmlResult) {
			SnippetResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void ExecuteStrValue(final String htmlResult) {
			StrResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void ExecuteIntValue(final String htmlResult) {
			IntResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void ExecuteFloatValue(final String htmlResult) {
			FloatResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void GetDOMInfo(final String htmlResult) {
			// Shares StrResult with ExecuteStrValue, so DOM lookups and string function calls both
			// land in webStrRes.
			StrResult(htmlResult);
			pageAnswer.countDown();
		}

		@JavascriptInterface
		public void GetPageWidth(final String htmlResult) {
			WidthResult(htmlResult);
			pageAnswer.countDown();
		}
	}

	// ---------------------------------------------------
	// Open Old style File Chooser
	// ---------------------------------------------------

	// Opens an image chooser for the single Uri callback
	
	private void openFileChooserOld(final ValueCallback<Uri> uploadMsg) {
		// The String[] callback is cleared so the next OLD result is delivered to this Uri
		// callback instead.
		uploadMessageOld = uploadMsg;
		uploadMessageOldX = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		
		// Auto-end is suspended while the chooser activity is open; onActivityResult calls
		// RestoreAutoEnd when the result returns.
		SuspendAutoEnd();
		
		// All three older choosers share FILECHOOSER_RESULTCODE_OLD, so onActivityResult tells
		// them apart by which callback field is non-null.
		MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}
	
	// Opens a chooser for all file types
	
	private void openFileChooserOldPlus(final ValueCallback uploadMsg) {
		uploadMessageOldPlus = uploadMsg;
		uploadMessageOldX = null;
		uploadMessageOld = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		
		SuspendAutoEnd();
		
		MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}
	
	// Opens a chooser for all file types with a String[] callback

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void openFileChooserOldX(final ValueCallback<String[]> uploadMsg) {
		// The chosen Uri comes back to this callback as its text in a one-element String array, or
		// as an empty array on cancel.
		uploadMessageOldX = uploadMsg;
		uploadMessageOld = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		
		SuspendAutoEnd();
		
		MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}

	// Opens the document chooser used by onShowFileChooser
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openFileChooserNew(final ValueCallback<Uri[]> filePathCallback) {
		// ACTION_OPEN_DOCUMENT is wrapped in an explicit chooser; its result returns under
		// FILECHOOSER_RESULTCODE_NEW as a Uri array.
		uploadMessageNew = filePathCallback;

		Intent contentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");

		SuspendAutoEnd();
		
		MMFRuntime.inst.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_NEW);

	}

	// Disable auto suspend of app
	
	private boolean appEndOn = false;
	/**
	 * Sets bit 0x400 of hdr2Options back only if SuspendAutoEnd cleared it, then clears appEndOn,
	 * so a call without a matching suspend changes nothing.
	 */
	private void RestoreAutoEnd( )
	{
		if ( appEndOn )
		{
			appEndOn = false;
			MMFRuntime.inst.app.hdr2Options |= 0x400;
		}
	}
	
	/**
	 * Clears bit 0x400 only when app is non-null and the bit is set, recording that in appEndOn; a
	 * second call before RestoreAutoEnd does nothing, so one restore undoes any number of
	 * suspends.
	 */
	private void SuspendAutoEnd( )
	{
		if ( ! appEndOn )
		{
			if ( MMFRuntime.inst.app != null )
			if ( (MMFRuntime.inst.app.hdr2Options&0x400) !=0 )
			{
				appEndOn = true;
				MMFRuntime.inst.app.hdr2Options &= ~0x400;				
			}
		}
	}
	
	// End disable
	
	public int getNumberOfConditions() {
		// CND_LAST is 7, one past the last condition code ONPROGRESS (6).
		return CND_LAST;
	}

	// Strings ----------
	
	private void StrResult(String s)
	{
		if(s != null)webStrRes = s;		
	}

	// Ints ----------
	
	private void IntResult(String s)
	{
		try {
			// Parsed as a double then truncated toward zero, so "3.9" gives 3 and "-2.5" gives -2;
			// non-numeric text is logged and webIntRes keeps its previous value.
			if(s != null)webIntRes = (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			Log.v("WebView2", "not a number: " + s);
		}
	}
	
	// Floats ----------
	
	private void FloatResult(String s)
	{
		try {
			// Non-numeric text is logged and webFloatRes keeps the 0 set by GetCallFunctionFloat.
			if(s != null)webFloatRes = Float.valueOf(s);
		} catch (NumberFormatException e) {
			Log.v("WebView2", "not a number: " + s);
		}
	}
	
	// Strings ---------- 
	
	private void SourceResult(String s)
	{
		if(s != null)webSource = s;
	}
	
	private void StatusResult(String s)
	{
		// Besides storing the text, raises WEBSTATS and pushes ONSTATUSCHANGE, so each
		// GetStatusStr call on a finished page also triggers the status-change condition.
		if(s != null)
		{
			webStatStr = s;
			webStatus |= WEBSTATS;
			webEventCount = ho.getEventCount();
			ho.pushEvent(CRunWebView2.ONSTATUSCHANGE, 0);
		}
	}
	
	// Ints ----------
	
	private void WidthResult(String s)
	{
		// Receives document.body.clientWidth, requested after each finished page other than
		// about:blank, as an integer.
		if(s != null)webWidth = Integer.parseInt(s);
	}
	
	// Strings ----------
	
	private void SnippetResult(String s)
	{
		if(s != null)webSnippet = s;
	}	

	// The camera alone is held: the page gets its video capture, nothing more

	private void grantCamera(PermissionRequest request)
	{
		// A request that includes video capture gets only that resource, even if it also asks for
		// others; one without video capture is denied outright.
		if(Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
			request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
		else
			request.deny();
	}

	// ---------------------------------------------------
	// Cookies initialization
	// ---------------------------------------------------

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void CookiesAPI21(WebView webview)
	{
		// From API 21 third-party cookie acceptance is set per WebView.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void CookiesAPI14(WebView webview)
	{
		// Below API 21 cookie acceptance is a global setting, and expired cookies are dropped at
		// start.
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}

	// ---------------------------------------------------
	// WebView initialization
	// ---------------------------------------------------

	private void InitializeWebView() 
	{
		// Initialize the webview

		myWebView = new WebView(ho.getControlsContext());

		if (myWebView == null)
			return;

		// Ensure to hide the webview as some times its doesn't

		myWebView.setVisibility(View.INVISIBLE);

		// Initialize Cookies API

		CookieSyncManager.createInstance(ho.getControlsContext());
		// createInstance must come before getInstance, which throws when no instance exists.
		CookieSyncManager.getInstance().startSync();

		// Accept cookies

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// API 21 and up uses the per-view cookie call, older versions the global one.
			CookiesAPI21(myWebView);
		} else {
			CookiesAPI14(myWebView);
		}

		// Plugin support inc flash

		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		
		// Automatic media play

		if (MMFRuntime.inst.hasManifestPermission(Manifest.permission.CAMERA))
			myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		
		// Encoding setup

		myWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		myWebView.getSettings().setSupportZoom(true);
		// JavaScript must be on for every HTMLOUT-based expression and for the javascript: URLs
		// the actions load.
		myWebView.getSettings().setJavaScriptEnabled(true);

		// HTML 5 extensions

		myWebView.getSettings().setDomStorageEnabled(true);

		myWebView.getSettings().setAllowFileAccess(true);

		// Greater than KITKAT_WATCH means API 21 and up, where setMixedContentMode exists; http
		// content is then allowed inside https pages.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// setDefaultZoom is applied only below API 19.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		// Greater than JELLY_BEAN means API 17 and up; LoadUrl, BlockHTML and ResizeToFit set
		// overview mode and wide viewport again later.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			myWebView.getSettings().setLoadWithOverviewMode(true);
		}

		myWebView.getSettings().setUseWideViewPort(true);

		// Cache directory path kept for InlineHTML5's app cache setting.
		webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();

		// Registers the interface under the name HTMLOUT that every injected script calls.
		myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

		// The chrome client reports progress, shows JavaScript alert and confirm dialogs, logs
		// console output, opens file choosers and answers geolocation and camera requests.
		myWebView.setWebChromeClient(new WebChromeClient() { 

			// ---------------------------------------------------
			// Chrome client dialog/alert handler
			// ---------------------------------------------------

			private String getTitleFromUrl(String url) 
			{ 

				// Falls back to the raw URL: one with a host becomes protocol, "://" and host,
				// dropping path and query; a file: URL without a host becomes its path; a
				// malformed URL throws inside the try and keeps the raw text.
				String title = url; 

				try { 
					URL urlObj = new URL(url); 
					String host = urlObj.getHost(); 

					if (host!= null && !host.isEmpty()) { 
						title = urlObj.getProtocol() + "://" + host; 
					} else if (url.startsWith("file:")) { 
						String fileName = urlObj.getFile(); 
						if(fileName != null && !fileName.isEmpty()) { 
							title = fileName; 
						} 
					} 
				} catch (Exception e) { 
					e.printStackTrace(); 
				} 

				return title; 
			} 

			public void onProgressChanged(WebView view, int progress){

				// The bit is cleared when the event count has moved on since the last push and
				// then set again; the saved count lets OnProgress accept this push, and progress
				// is WebView's 0 to 100 value also read by GETWEBPROG.
				if ( webEventCount != ho.getEventCount() )
				{
					webStatus &= ~WEBPROGRESS;     	
				}

				webStatus |= WEBPROGRESS;
				webEventCount = ho.getEventCount();   
				webProgress = progress;

				ho.pushEvent(CRunWebView2.ONPROGRESS, 0);
			} 

			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
			{
				// The dialog cannot be cancelled, so the only way out is OK, which confirms the
				// JsResult and lets the page's alert call return; returning true tells WebView the
				// alert is handled here.
				new AlertDialog.Builder(ho.getControlsContext())
				.setTitle(MMFRuntime.inst.getTitle())
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();

				return true;
			}

			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				// Titled with the origin from getTitleFromUrl; OK confirms and Cancel cancels,
				// giving the page's confirm() true or false.
				String newTitle = getTitleFromUrl(url); 
				new AlertDialog.Builder(ho.getControlsContext())
				.setTitle(newTitle)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setCancelable(false).create().show();
				return true;     
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Page console output goes to the log; returning true marks it handled.
				Log.d("WebView2", "Console: " + cm.message() + " -- From line "
						+ cm.lineNumber() + " of " + cm.sourceId() );
				return true;
			}

			// ---------------------------------------------------
			// Request to open the file chooser
			// ---------------------------------------------------

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void openFileChooser(final ValueCallback uploadMsg, String acceptType)
			{
				// Each chooser callback shape is routed to the helper that stores that callback
				// type.
				openFileChooserOldPlus(uploadMsg);
			}

			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void openFileChooser(final ValueCallback<Uri> uploadMsg) { 
				openFileChooserOld(uploadMsg);
			} 

			public void openFileChooser(final ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooserOld(uploadMsg);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg,
					FileChooserParams fileChooserParams) {
				// Returning true tells WebView the callback will be answered, which
				// onActivityResult does with FILECHOOSER_RESULTCODE_NEW.
				openFileChooserNew(uploadMsg);
				return true;

			}

			@TargetApi(Build.VERSION_CODES.KITKAT)
			public void showFileChooser(final ValueCallback<String[]> uploadMsg, String acceptType, boolean paramBoolean) {
				openFileChooserOldX(uploadMsg);
			}

			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void showFileChooser(final ValueCallback<String[]> uploadMsg, FileChooserParams fileChooserParams) {
				openFileChooserOldX(uploadMsg);
			}

			// ---------------------------------------------------
			
			// Geolocation permission handler
			// ---------------------------------------------------

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback)
			{
				// Once location permission is known granted the origin is allowed without
				// retaining the choice, the third argument being false; otherwise the app asks,
				// and the answer both settles this origin and is cached in enabled_geolocation.
				if (enabled_geolocation) 
				{
					callback.invoke(origin, true, false);
				} else { 

					final String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
					// If a location permission is blocked, the method returns without invoking the
					// callback.
					if((MMFRuntime.inst.hasPermissionBlocked(perms[0]) || MMFRuntime.inst.hasPermissionBlocked(perms[1])))
						return;

					MMFRuntime.inst.askForPermission(	perms,new PermissionsResultAction() {
						@Override
						public void onGranted()
						{
							enabled_geolocation = true;
							callback.invoke(origin, true, false);
						}
						@Override
						public void onDenied(String permission)
						{
							enabled_geolocation = false;
							callback.invoke(origin, false, false);
						}
					});
				}
			}

			// ---------------------------------------------------
			// Request for permission for the camera
			// ---------------------------------------------------

			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				Log.d("WebView", "onPermissionRequest");

				// If the camera permission is already granted, grantCamera answers at once;
				// otherwise the runtime asks and caches the answer in enabled_camera, and a
				// blocked permission returns with the request unanswered.
				if (enabled_camera) // request granted
				{
					grantCamera(request);
				} else { // camera permissions not enabled

					final String[] perms = new String[]{Manifest.permission.CAMERA};
					if(MMFRuntime.inst.hasPermissionBlocked(perms[0]))
						return;

					MMFRuntime.inst.askForPermission(perms, new PermissionsResultAction() {
						@Override
						public void onGranted() {

							enabled_camera = true;
							grantCamera(request);
						}
						@Override
						public void onDenied(String permission) {
							enabled_camera = false;
							request.deny();
						}});
				}
			}
		});

		// ---------------------------------------------------
		//	Requirement only for the client compatibility
			// ---------------------------------------------------

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// The WebView client receives navigation, page start and finish, scale and error
			// callbacks, which drive webStatus, webCount, webRedirect and webViewPreviousState.
			myWebView.setWebViewClient(new WebViewClientCompat() { 

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Original user action

					String url = "";

					// Android version is lollipop (5.0) or greater

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// request.getUrl exists from API 21; on older versions url stays empty.
						url = request.getUrl().toString();

					}

					Log.v("WebView2", "shouldOverrideUrlLoading Request: " + url);

					// Post last click status

					webLastClick = url; 

					// WebClick incrementation

					webCount++;

					// WEBCLICK is cleared if the event count moved since the last push, then set;
					// the saved count lets OnWebClick accept this ONWEBCLICK push.
					if ( webEventCount != ho.getEventCount() )
					{
						webStatus &= ~WEBCLICK;     	
					}

					webEventCount = ho.getEventCount();

					webStatus |= WEBCLICK;

					ho.pushEvent(CRunWebView2.ONWEBCLICK, 0);

					// A request before the previous page finished counts as a redirect, which
					// makes the next onPageFinished skip its load-complete handling.
					if(!webFinished)
					{
						webViewPreviousState = PAGE_REDIRECTED;
						webRedirect = true; 
					}

					// webFinished stays false until onPageFinished handles a page that is not a
					// redirect.
					webFinished = false;

					// Mode 0: http and about:blank URLs push ONNAVIGATE, and every URL, whatever
					// its scheme, is then loaded into this view below.
					if(webNavMode == 0)
					{
						if(url.startsWith("http") || url.contains("about:blank"))
						{
							if ( webEventCount != ho.getEventCount() )
							{
								webStatus &= ~WEBISNAV;     	
							}

							webStatus |= WEBISNAV;

							webEventCount = ho.getEventCount();

							ho.pushEvent(CRunWebView2.ONNAVIGATE, 0);
						}
					} else {

						// Other modes: the state is marked finished, tel: opens the dialer, and
						// mailto: opens a send chooser whose single EXTRA_EMAIL entry is the text
						// after the first "mailto:"; any URL returns true without loading, so the
						// view stays on its page.
						webViewPreviousState = PAGE_FINISHED;

						Intent intent;

						if(url.startsWith("tel:")) 
						{
							intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							MMFRuntime.inst.startActivity(intent);
						}

						if(url.startsWith("mailto:"))
						{
							String mail = url.replaceFirst("mailto:", "");
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mail });
							MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));	      	
						}

						return true;
					}

					// The view loads the URL itself and returning true keeps WebView from loading
					// it a second time.
					view.loadUrl(url);
					return true;
				}

				@TargetApi(Build.VERSION_CODES.CUPCAKE)
				@Override
				public void onScaleChanged(WebView view, float oldScale,
						float newScale) {
					super.onScaleChanged(view, oldScale, newScale);

					// Kept for the initial-scale calculation in onPageFinished.
					webCurrentScale = newScale;
				}

				@Override
				@TargetApi(Build.VERSION_CODES.BASE)
				public void onPageFinished(WebView view, String url) {
					Log.v("WebView2", "page finished: " + url);

					// When mUploadFileOnLoad is set, each finished page has its element with id
					// my_file clicked.
					if ( mUploadFileOnLoad)  {
						executeJavaScript("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())"); // call an onclick event
					}

					if(url != null && view != null)
					{ 
						if(url.contains("about:blank"))
						{
							// about:blank pages report progress 0.
							webProgress = 0;
						}

						// Initial scale is webZoom times the last scale, e.g. zoom 200 at scale
						// 1.5 gives 300.
						view.setInitialScale((int) (webZoom * webCurrentScale));

						// For a page not flagged as a redirect: mark it finished, ask the page
						// width unless it is about:blank, and read the content height.
						if(!webRedirect)
						{
							webViewPreviousState = PAGE_FINISHED;

							webFinished = true;

							if(!url.contains("about:blank"))
							{
								// The width answer arrives through GetPageWidth and WidthResult;
								// executeJavaScript waits for it at most 300 ms.
								executeJavaScript("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
							}

							webHeight = view.getContentHeight();

							// If the event count moved on since the last push, WEBLOADED is
							// cleared and WEBISNAV set before the progress check.
							if ( webEventCount != ho.getEventCount() )
							{
								webStatus &= ~WEBLOADED;
								webStatus |= WEBISNAV;	     	
							}

							// Only a page at full progress counts webCount down; at zero WEBLOADED
							// is set, WEBISNAV cleared and ONLOADCOMPLETE pushed. E.g. one link
							// request makes webCount 1, onPageStarted keeps it at 1, and this
							// finish brings it to 0 and fires.
							if ( view.getProgress() >= 100 ) {

								webCount--;

								if(webCount == 0) {

									webStatus |= WEBLOADED;
									webStatus &= ~WEBISNAV;

									webEventCount = ho.getEventCount();

									webStatus |= WEBLOADED;

									ho.pushEvent(CRunWebView2.ONLOADCOMPLETE, 0);
								}
							}
							return;

						} else { 
							// A redirected page's finish is skipped once; clearing the flag lets
							// the next finish be handled.
							webRedirect = false;
						}
					}
				}

				@Override
				@TargetApi(Build.VERSION_CODES.ECLAIR)
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{

					// A start raises webCount to at least 1, so a load not begun by a link request
					// still reaches zero on its finish; PAGE_STARTED also blocks the script-backed
					// expressions until the page finishes.
					Log.v("WebView2", "on page started: " + url);

					// Starts incrementation
					
					webCount = Math.max(webCount, 1);

					// Post status change

					webViewPreviousState = PAGE_STARTED;

					if ( webEventCount != ho.getEventCount() )
					{
						webStatus &= ~WEBSTARTS;
					}

					webEventCount = ho.getEventCount();

					webStatus |= WEBSTARTS;

					ho.pushEvent(CRunWebView2.STARTEDLOADING, 0);

					// DOM storage is switched back on at every page start if something turned it
					// off.
					if ( !view.getSettings().getDomStorageEnabled() ) {
						view.getSettings().setDomStorageEnabled(true);
					}

					// A page that has started is no longer treated as a redirect.
					webRedirect = false;
				}

				@Override
				@TargetApi(Build.VERSION_CODES.FROYO)
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					Log.v("WebView2", "on received error: " + failingUrl);
					// WebView's error code is kept for GETERRORVAL, and ONERROR is pushed with the
					// same bit scheme as the other events.
					webError = errorCode;

					if ( webEventCount != ho.getEventCount() )
					{
						webStatus &= ~WEBERROR;     	
					}

					webEventCount = ho.getEventCount();

					webStatus |= WEBERROR;

					ho.pushEvent(CRunWebView2.ONERROR, 0);
				}

				@Override
				@TargetApi(Build.VERSION_CODES.FROYO)
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
					Log.v("WebView2", "on received SSL error: " + error.getUrl());
					// The default handling cancels the load
					super.onReceivedSslError(view, handler, error);
				}

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					// HTTP error responses go only to the default handler; no event is raised.
					super.onReceivedHttpError(view, request, errorResponse);
				}
			});
		}

		// Initial scale and webCurrentScale start at 100 percent and 1.0 for each new view.
		myWebView.setInitialScale(100);
		myWebView.getSettings().setNeedInitialFocus(true);
		webCurrentScale = 1.0f;

		setView(myWebView);

		// The view stays invisible here even when webVisible is set; handleRunObject makes it
		// visible on the next frame.
		if(view != null && webVisible)
			view.setVisibility(View.INVISIBLE);

		// Post first load

		if ( webFirstTime ) { 

			// First load only: loadURL, about:blank from createRunView, with charset and no-cache
			// headers, followed at once by a reload.
			Map<String, String> extraHeaders = new HashMap<>();
			extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
			extraHeaders.put("Cache-Control", "no-cache");
			myWebView.loadUrl(loadURL, extraHeaders);
			myWebView.reload();

			webFirstTime = false;
			webProgress = 0;
		}
	}
	/**
	 * Stops loading and detaches the view before clearing history, form data and cache and
	 * destroying it; the field becomes null so null-checking code skips it and ShowWebWindow can
	 * rebuild it.
	 */
	private void destroyWebView() {
		// Destroy the wedview
		if (myWebView != null) {
			myWebView.stopLoading();
			setView(null);
			myWebView.clearHistory();
			myWebView.clearFormData();
			myWebView.clearCache(true);
			myWebView.destroyDrawingCache();
			myWebView.destroy();
		}
		myWebView = null;
	}

	@Override
	public void createRunView(CBinaryFile file, CCreateObjectInfo cob,
			int version) {
		// Header
		ho.hoImgWidth = file.readShort();
		ho.hoImgHeight = file.readShort();
		
		
		// A flags int follows the width and height shorts; bit 8 decides whether the view is shown
		// at start, and webFlags keeps the whole value.
		webVisible = ((webFlags = file.readInt()) & 8) != 0; 

		// Either fine or coarse location counts as granted geolocation.
		enabled_geolocation = ( MMFRuntime.inst.hasPermissionGranted( Manifest.permission.ACCESS_FINE_LOCATION)
			|| MMFRuntime.inst.hasPermissionGranted( Manifest.permission.ACCESS_COARSE_LOCATION) );
		
		enabled_camera = MMFRuntime.inst.hasPermissionGranted ( Manifest.permission.CAMERA );
		
		// Initial URL
		loadURL = "about:blank";
		// Empty html block
		htmlBlock = "";
		// Initialize the web view
		InitializeWebView();
		// Initialise start values
		webStatus = 0;
	}

	@Override
	public int handleRunObject() {

		// Shows the view on any frame where it is hidden while webVisible is true, which covers
		// the invisible start in InitializeWebView; always returns 2.
		if (view != null && !view.isShown() && webVisible) 
		{
			view.setVisibility(View.VISIBLE);
		}
		return 2;

	}

	@Override
	public void displayRunObject() {

		if (view != null && view.isShown()) 
		{	
			// Repositions only while the view is shown and only when the object moved since the
			// last call.
			if (oldX!=ho.hoX || oldY!=ho.hoY) 
			{
				// Check position and updates position 
				oldX=ho.hoX;
				oldY=ho.hoY;
				setViewPosition(ho.hoX, ho.hoY);
				updateLayout();
			}
		}
	}

	@Override
	public void destroyRunObject(boolean bFast) {

		destroyWebView();  

		// Cancels the latest download task, if any, allowing its thread to be interrupted.
		if (downloadFile != null)
			downloadFile.cancel(true);
	}

	@Override
	public void pauseRunObject() {

		if (myWebView != null) {
			// Loading is stopped before WebView's onPause.
			myWebView.stopLoading();
			myWebView.onPause();
		}  
	}

	@Override
	public void continueRunObject() {

		// Assumes myWebView is non-null; invalidate forces a redraw before WebView's onResume and
		// resumeTimers.
		myWebView.invalidate();
		myWebView.onResume();
		myWebView.resumeTimers();
	}

	// Takes the result from the file chooser
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v("WebView2", " # onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode);
		// OLD: each non-null pending callback gets the chosen Uri, or null when cancelled or the
		// intent is missing, and is then cleared.
		if (requestCode == FILECHOOSER_RESULTCODE_OLD) {
			// With no pending callback the method returns before RestoreAutoEnd.
			if (uploadMessageOldX == null && uploadMessageOld == null && uploadMessageOldPlus == null) {
				return;
			}

			if (uploadMessageOld != null) {
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				Log.v("WebView2", "result: " + result);

				uploadMessageOld.onReceiveValue(result);
				uploadMessageOld = null;
			}

			if (uploadMessageOldX != null)
			{	
				// The String[] callback gets the Uri's text in a one-element array, or an empty
				// array on cancel.
				String resultX = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData().toString();
				Log.v("WebView2", "resultX: " + resultX);
				if (resultX != null) {
					uploadMessageOldX.onReceiveValue(new String[]{ resultX });
				} else { 
					uploadMessageOldX.onReceiveValue(new String[0]);
				}
				uploadMessageOldX = null;
			}

			if (uploadMessageOldPlus != null)
			{
				Uri resultX = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				Log.v("WebView2", "resultX: " + resultX);

				uploadMessageOldPlus.onReceiveValue(resultX);
				uploadMessageOldPlus = null;
			}

		} else if (requestCode == FILECHOOSER_RESULTCODE_NEW) {
			if (uploadMessageNew == null) {
				return;
			}

			// NEW: the chosen Uri as a one-element array, or an empty array on cancel.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

			if (result != null) {
				Log.v("WebView2", " # result.getPath()=" + result.getPath());
				uploadMessageNew.onReceiveValue(new Uri[]{result});
			} else {
				uploadMessageNew.onReceiveValue(new Uri[0]);
			}
			uploadMessageNew = null;
		}
		
		// Runs for any request code; it changes nothing unless a chooser suspended auto-end.
		RestoreAutoEnd();
	}
	
	/**
	 * Maps each condition code to its test; unknown codes give false.
	 */
	public boolean condition(int num, CCndExtension cnd) {
		switch (num) {
		case ONLOADCOMPLETE: {
			return OnLoadComplete(cnd);
		}
		case ONSTATUSCHANGE: {
			return OnStatusChange(cnd);
		}
		case STARTEDLOADING: {
			return StartedLoading(cnd);
		}
		case ONNAVIGATE: {
			return OnNavigate(cnd);
		}
		case ONWEBCLICK: {
			return OnWebClick(cnd);
		}
		case ONERROR: {
			return OnError(cnd);
		}
		case ONPROGRESS: {
			return OnProgress(cnd);
		}
		}
		return false;
	}

	/**
	 * Maps each action code to its method; codes without a case do nothing.
	 */
	public void action(int num, CActExtension act) {
		switch (num) {
		case LOADURL: {
			LoadUrl(act);
			break;
		}
		case BLOCKHTML: {
			BlockHTML(act);
			break;
		}
		case GOFORWARDWEB: {
			GoForwardWeb(act);
			break;
		}
		case GOBACKWEB: {
			GoBackWeb(act);
			break;
		}
		case STOPWEB: {
			StopWeb(act);
			break;
		}
		case REFRESHWEB: {
			RefreshWeb(act);
			break;
		}
		case EXECUTESNIPPET: {
			ExecuteSnippet(act);
			break;
		}
		case HIDEWEBWINDOW: {
			HideWebWindow(act);
			break;
		}
		case SHOWWEBWINDOW: {
			ShowWebWindow(act);
			break;
		}
		case SETWEBXPOSITION: {
			SetWebXPosition(act);
			break;
		}
		case SETWEBYPOSITION: {
			SetWebYPosition(act);
			break;
		}
		case SETWEBWSIZE: {
			SetWebWSize(act);
			break;
		}
		case SETWEBHSIZE: {
			SetWebHSize(act);
			break;
		}
		case RESIZETOFIT: {
			ResizeToFit(act);
			break;
		}
		case INLINEHTML5: {
			InlineHTML5(act);
			break;
		}
		case LOADDOCDOCUMENT: {
			LoadDocDocument(act);
			break;
		}
		case SCROLLWEBTOP: {
			ScrollWebTop(act);
			break;
		}
		case SCROLLWEBEND: {
			ScrollWebEnd(act);
			break;
		}
		case SCROLLWEBXY: {
			ScrollWebXY(act);
			break;
		}
		case SETZOOMWEB: {
			SetZoomWeb(act);
			break;
		}
		case GRABWEBIMAGE: {
			GrabWebImage(act);
			break;
		}
		case INSERTHTML: {
			InsertHTML(act);
			break;
		}
		case SETNAVMODE: {
			SetNavMode(act);
			break;
		}
		case SETUSERAGENT: {
			SetUserAgent(act);
			break;
		}
		case DOWNURLFILE: {
			DownloadURL(act);
			break;
		}
		}
	}

	/**
	 * Most results come back in the shared expRet; GETWEBPROG builds a new CValue, and unknown
	 * codes give null.
	 */
	public CValue expression(int num) {
		switch (num) {
		case GETERRORVAL: {
			return GetErrorVal();
		}
		case GETSTATUSSTR: {
			return GetStatusStr();
		}
		case GETCURRENTURL: {
			return GetCurrentURL();
		}
		case GETNAVIGATETURL: {
			return GetNavigatetURL();
		}
		case GETLASTCLICKED: {
			return GetLastClicked();
		}
		case GETHTMLSOURCE: {
			return GetHTMLSource();
		}
		case GETEXECUTESNIPPET: {
			return GetExecuteSnippet();
		}
		case GETCALLFUNCTIONINT: {
			return GetCallFunctionInt();
		}
		case GETCALLFUNCTIONFLOAT: {
			return GetCallFunctionFloat();
		}
		case GETCALLFUNCTIONSTR: {
			return GetCallFunctionStr();
		}
		case GETWEBPAGEWIDTH: {
			return GetWebPageWidth();
		}
		case GETWEBPAGEHEIGHT: {
			return GetWebPageHeight();
		}
		case GETWEBOPTICALZOOM: {
			return GetWebOpticalZoom();
		}
		case GETFORMITEM: {
			return GetFormItem();
		}
		case GETTAGID: {
			return GetTagId();
		}
		case GETTEXTID: {
			return GetTextId();
		}
		case GETTEXTCLS: {
			return GetTextClass();
		}
		case GETWEBPROG: {
			return new CValue(webProgress);
		}
		case GETUSERAGENT: {
			return GetUserAgent();
		}
		case GETPOSX: {
			return GetPosX();
		}
		case GETPOSY: {
			return GetPosY();
		}
		case GETWIDTH: {
			return GetWidth();
		}
		case GETHEIGHT: {
			return GetHeight();
		}
		}
		return null;
	}

	private boolean OnLoadComplete(CCndExtension cnd) {
		// Unlike the other tests it reads no webStatus bit and clears nothing; it passes when bit
		// 2 of ho.hoFlags is set or rh.rh4EventCount equals webEventCount.
		if ((ho.hoFlags & 2) != 0)
			return true;
		return rh.rh4EventCount == webEventCount;
	}
	private boolean OnStatusChange(CCndExtension cnd) {
		// The bit is read and always cleared, even when the count check then fails, so a stale
		// event cannot fire on a later evaluation.
		boolean bRet = (webStatus & WEBSTATS) != 0;
		webStatus &= ~WEBSTATS;
		// In fake mode?
		if ((ho.hoFlags & 2) != 0)
			return bRet;
		// Is the event has the good event Count?
		if (rh.rh4EventCount == webEventCount) 
			return bRet;
		return false;
	}
	private boolean StartedLoading(CCndExtension cnd) {
		boolean bRet = (webStatus & WEBSTARTS) != 0;
		webStatus &= ~WEBSTARTS;
		if ((ho.hoFlags & 2) != 0)
			return bRet;
		if (rh.rh4EventCount == webEventCount) 
			return bRet;
		return false;
	}
	private boolean OnNavigate(CCndExtension cnd) {
		// Returns true whenever it is evaluated, without checking WEBISNAV or the event count.
		return true;
	}
	private boolean OnWebClick(CCndExtension cnd) {
		boolean bRet = (webStatus & WEBCLICK) != 0;
		webStatus &= ~WEBCLICK;
		if ((ho.hoFlags & 2) != 0)
			return bRet;
		if (rh.rh4EventCount == webEventCount) 
			return bRet;
		return false;
	}
	private boolean OnError(CCndExtension cnd) {
		boolean bRet = (webStatus & WEBERROR) != 0;
		webStatus &= ~WEBERROR;
		if ((ho.hoFlags & 2) != 0)
			return bRet;
		if (rh.rh4EventCount == webEventCount) 
			return bRet;
		return false;
	}
	private boolean OnProgress(CCndExtension cnd) {
		boolean bRet = (webStatus & WEBPROGRESS) != 0;
		webStatus &= ~WEBPROGRESS;
		if ((ho.hoFlags & 2) != 0)
			return bRet;
		if (rh.rh4EventCount == webEventCount) 
			return bRet;
		return false;
	}

	// ---------------------------------------------------
	// Condition / Actions
	// ---------------------------------------------------

	private void LoadUrl(CActExtension act) 
	{
		// Overview mode, wide viewport and initial scale are reset because data loads may have
		// changed them; the load is posted with no-cache and charset headers.
		loadURL = act.getParamExpString(rh, 0);

		// In case going back to blockhtml

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			myWebView.getSettings().setLoadWithOverviewMode(true);

		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.setInitialScale(100);
		
		// Loads the url 

		myWebView.post(new Runnable()
		{
			@Override
			public void run() {

				Map<String, String> extraHeaders = new HashMap<>();
				extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
				extraHeaders.put("Cache-Control", "no-cache");
				myWebView.loadUrl(loadURL, extraHeaders);
			}
		});
	}

	private void BlockHTML(CActExtension act) 
	{
		htmlBlock = act.getParamExpString(rh, 0);   
		// about:blank is loaded directly, then the data load is posted with a null base URL;
		// htmlBlock is read when the runnable runs.
		myWebView.loadUrl("about:blank");
		
		// In case going back to blockhtml

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			myWebView.getSettings().setLoadWithOverviewMode(true);

		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.setInitialScale(100);

		myWebView.post(new Runnable()
		{
			@Override
			public void run() {

				// Loads the html data
				myWebView.loadDataWithBaseURL(null, htmlBlock, mimetype, "UTF-8", null);
				Log.v("MMFRuntime", "Block HTML ..");
			}
		});
	}

	private void GoForwardWeb(CActExtension act) {
		// History is checked before posting; the stop and the move run on the view's queue.
		if (myWebView.canGoForward()) {
			myWebView.post(new Runnable() {
				@Override
				public void run() {
					myWebView.stopLoading();
					myWebView.goForward();
				}
			});
		}
	}

	private void GoBackWeb(CActExtension act) {
		if (myWebView.canGoBack()) {
			myWebView.post(new Runnable() {
				@Override
				public void run() {
					myWebView.stopLoading();
					myWebView.goBack();
				}
			});
		}
	}

	private void StopWeb(CActExtension act) {
		myWebView.post(new Runnable() {
			@Override
			public void run() {
				myWebView.stopLoading();
			}
		});
	}

	private void RefreshWeb(CActExtension act) {
		if(myWebView!=null){
			myWebView.post(new Runnable() {
				@Override
				public void run() {
					myWebView.stopLoading();
					// Reloads through location.replace, so the page navigates to its current
					// address by replacing, not adding, a history entry.
					myWebView.loadUrl("javascript:window.location.replace( location.href );");
					Log.v("MMFRuntime", "Refresh ..");
				}
			});
		}
	}

	private void ExecuteSnippet(CActExtension act) {
		String param0 = act.getParamExpString(rh, 0);
		String param1 = act.getParamExpString(rh, 1); 

		// Runs only on a finished page with a non-empty name: "fn" with argument "1,2" becomes
		// "javascript:fn(1,2)", and an empty argument uses the name text as given, so a whole
		// statement can be passed. Nothing waits for a result; HTMLOUT.Execute is what sets the
		// text GETEXECUTESNIPPET returns.
		if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			final String xf = param1.length() > 0 ? "javascript:"+param0+"("+param1+")" : "javascript:"+param0;

			myWebView.post(new Runnable()
			{
				@Override
				public void run() {
					// Loads the java script function
					myWebView.loadUrl(xf);
					Log.v("MMFRuntime", "Execute snipped ..");
				}
			});
		}
	}

	private void HideWebWindow(CActExtension act) {

		// The WebView stays alive; webVisible false keeps handleRunObject from showing it again.
		if(myWebView != null) myWebView.setVisibility(View.INVISIBLE);

		webVisible = false;	
		webHide = true;
	}

	private void ShowWebWindow(CActExtension act) {

		// A destroyed view is rebuilt, but it loads nothing because webFirstTime is already false;
		// webFlags is reset to 0.
		if(myWebView == null){
			InitializeWebView();
			webFlags = 0;
		}

		if(myWebView != null) myWebView.setVisibility(View.VISIBLE);

		webVisible = true;
		webHide = false;
	}

	private void SetWebXPosition(CActExtension act) {
		// The position is stored even without a view; displayRunObject uses ho.hoX later.
		ho.hoX = act.getParamExpression(rh, 0);

		if(view!=null)
			setViewX(ho.hoX);
	}

	private void SetWebYPosition(CActExtension act) {
		ho.hoY = act.getParamExpression(rh, 0);

		if(view!=null)
			setViewY(ho.hoY);		
	}

	private void SetWebWSize(CActExtension act) {

		// The size is applied only when a view exists; invalidate then redraws the WebView.
		if(view != null)
			setViewWidth(act.getParamExpression(rh, 0));

		if ( myWebView != null )   
			myWebView.invalidate();		

	}

	private void SetWebHSize(CActExtension act) {

		if(view != null)
			setViewHeight(act.getParamExpression(rh, 0));  

		if ( myWebView != null )  
			myWebView.invalidate(); 

	}

	private void ResizeToFit(CActExtension act) {

		// A positive argument turns on wide viewport and overview mode; zero or less turns both
		// off.
		if(act.getParamExpression(rh, 0) > 0){
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(true);  
			myWebView.getSettings().setLoadWithOverviewMode(true);  	  
		} else { 
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(false);  
			myWebView.getSettings().setLoadWithOverviewMode(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@SuppressLint("SetJavaScriptEnabled")
	private void InlineHTML5(CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);

		// A positive argument enables app cache at webAppData, database and DOM storage; zero or
		// less leaves the settings unchanged.
		if(param0 > 0)
		{
			myWebView.getSettings().setAppCacheEnabled(true);
			myWebView.getSettings().setAppCachePath(webAppData);
			myWebView.getSettings().setDatabaseEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);  
		}
	}

	private void LoadDocDocument(CActExtension act) {

		final String html = act.getParamExpString(rh, 0);
		final String type = act.getParamExpString(rh, 1) ;
		final String dir = act.getParamExpString(rh, 2) ;

		// Post the html ..

		myWebView.post(new Runnable()
		{
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run() {

				// Empty HTML loads nothing; an empty directory gives a null base URL, otherwise
				// dir is the base URL that relative links resolve against.
				if(html.length() > 0){
					if(dir.length() > 0){
						myWebView.loadDataWithBaseURL(dir, html, type, "utf-8", null);
					} else { 
						myWebView.loadDataWithBaseURL(null, html, type, "utf-8", null);
					}
				}
			}
		});
	}

	private void ScrollWebTop(CActExtension act) {

		myWebView.setScrollContainer(true);
		myWebView.setScrollX(0);
		myWebView.setScrollY(0);  

	}

	private void ScrollWebEnd(CActExtension act) {

		myWebView.setScrollContainer(true);
		myWebView.setScrollX(0);
		// Content height is in CSS pixels and is scaled to view pixels, e.g. 2000 at scale 1.5
		// gives 3000; a minimal fling follows.
		myWebView.setScrollY((int) (myWebView.getContentHeight() * myWebView.getScale()));
		myWebView.flingScroll(1,1);		
	}

	private void ScrollWebXY(CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		int param1 = act.getParamExpression(rh, 1); 

		// Negative coordinates are ignored.
		if(param0 >= 0 && param1 >= 0)
		{
			myWebView.setScrollContainer(true);
			myWebView.setScrollX(param0);
			myWebView.setScrollY(param1);
			myWebView.flingScroll(1,1);
		}   
	}

	private void SetZoomWeb(CActExtension act) {
		float param1 = act.getParamExpFloat(rh, 0); 

		// Accepts factors from 0 up to about 4; 1.5 gives webZoom 150, applied by onPageFinished
		// after the reload.
		if(param1 >= 0.0 && param1 < 4.01)
		{ 
			webZoom = (int)(100 * param1);
			myWebView.reload();
		}
	}

	private void GrabWebImage(CActExtension act) {
		String param0 = act.getParamExpString(rh, 0);

		if(param0.length() > 0)
		{
			ImgName = param0;

			// Measured with UNSPECIFIED specs and laid out at that size, so the bitmap covers the
			// measured content rather than the on-screen frame.
			myWebView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
							View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

			myWebView.layout(0, 0, myWebView.getMeasuredWidth(),
					myWebView.getMeasuredHeight());

			myWebView.setDrawingCacheEnabled(true);
			myWebView.buildDrawingCache();

			Bitmap screenshot = Bitmap.createBitmap(myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas webCanvas = new Canvas(screenshot);

			Paint paint = new Paint();
			webCanvas.drawBitmap(screenshot, 0, screenshot.getHeight(), paint);
			// draw renders the WebView onto the bitmap's canvas.
			myWebView.draw(webCanvas);

			if (screenshot != null) {

				// The extension is the text after the last dot, lower-cased: "Shot.PNG" gives PNG,
				// "x.jpg" JPEG at quality 90, anything else WEBP from API 14; below API 14 the
				// stream stays empty, so no image bytes are written.
				String[] filenameArray = ImgName.toLowerCase().split("\\.");	
				String extension = filenameArray[filenameArray.length - 1];
				ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
				if(extension.equals("jpg"))
					screenshot.compress(Bitmap.CompressFormat.JPEG, 90, mByteArrayOpStream);
				else if(extension.equals("png")) 
					screenshot.compress(Bitmap.CompressFormat.PNG, 0, mByteArrayOpStream);
				else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) 
					screenshot.compress(Bitmap.CompressFormat.WEBP, 0, mByteArrayOpStream);

				try {

					File ImgFile = new File(ImgName); 

					ImgFile.createNewFile();
					ImgFile.mkdir();

					// Writes only if the file is writable; sync pushes the bytes to storage before
					// the stream closes.
					if(ImgFile.canWrite()){

						try (FileOutputStream fos = new FileOutputStream(ImgFile)) {
							fos.write(mByteArrayOpStream.toByteArray());
							fos.getFD().sync();
						}

					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private void InsertHTML(CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		int param1 = act.getParamExpression(rh, 1);
		String param2 = act.getParamExpString(rh, 2); 

		// Needs non-empty HTML and a non-negative element index and position; the index picks from
		// document.all, the position from insertAdjacentHTML's list (0 beforebegin, 3 afterend),
		// and JSONObject.quote makes the HTML a quoted JavaScript string with quotes and newlines
		// escaped.
		if(param2.length() > 0 && param0 > -1 && param1 > -1 && param1 < 5){
			String script = "javascript:document.all[" + param0 + "].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][" + param1 + "]," + JSONObject.quote(param2) + ");";
			myWebView.loadUrl(script);
		}  
	}

	private void SetNavMode(CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);

		// Any value is stored; shouldOverrideUrlLoading only tells 0 from non-zero.
		webNavMode = param0;
	}

	private void SetUserAgent(CActExtension act) {
		String param0 = act.getParamExpString(rh, 0);
		// The new user agent applies to later requests.
		myWebView.getSettings().setUserAgentString(param0);
	}

	private void DownloadURL(CActExtension act) {
		String url = act.getParamExpString(rh, 0);
		String folder = act.getParamExpString(rh, 1);
		String file = act.getParamExpString(rh, 2);

		// The path is folder, separator and file, e.g. "dl" and "a.zip" give "dl/a.zip"; it must
		// exceed 2 characters and the URL must be non-empty.
		String path = folder+File.separator+file;

		if(path.length() > 2 && url.length() > 0){
			// Navigation and loaded bits are cleared first; completion is signalled by
			// ONLOADCOMPLETE after the media scan.
			webStatus &= ~WEBISNAV;
			webStatus &= ~WEBLOADED;		    
			downloadFile = new DownloadFile();
			// The thread pool executor runs the download alongside other AsyncTasks; the field
			// keeps only the latest task.
			downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, path);
		}
	}

	/**
	 * Shared return value: each expression overwrites it, so a value returned by one call changes
	 * on the next.
	 */
	private CValue expRet = new CValue(0);

	private CValue GetErrorVal()
	{
		// Holds WebView's last error code, 404 after a failed download, and 0 once a download's
		// media scan finishes.
		expRet.forceInt(webError);  
		return expRet;    
	}

	private CValue GetStatusStr()
	{
		// Cleared first so a missing or late answer gives "", then fetched through GetStatus.
		webStatStr = "";

		if(webViewPreviousState == PAGE_FINISHED)
			executeJavaScript("javascript:window.HTMLOUT.GetStatus(window.status);");

		expRet.forceString(webStatStr);
		return expRet;  
	}

	private CValue GetCurrentURL()
	{
		expRet.forceString("");
		if ( myWebView != null )
		if ( myWebView.getOriginalUrl() != null )
		{
			// getOriginalUrl gives the URL first requested for the current page, while
			// GetNavigatetURL uses getUrl.
			expRet.forceString(myWebView.getOriginalUrl()); 
		}
		return expRet;    
	}

	private CValue GetNavigatetURL()
	{
		expRet.forceString("");
		if ( myWebView != null )
		if ( myWebView.getUrl() != null )
		{
			expRet.forceString(myWebView.getUrl()); 
		}
		return expRet;    
	}

	private CValue GetLastClicked()
	{
		expRet.forceString("");

		// webLastClick is the last URL passed to shouldOverrideUrlLoading.
		if ( webLastClick != null )  
			expRet.forceString(webLastClick);  

		return expRet;		
	}

	private CValue GetHTMLSource() 
	{
		// The root's inner HTML is wrapped again in html tags, so attributes on the html element
		// itself are not included.
		webSource = "";

		if(webViewPreviousState == PAGE_FINISHED)
			executeJavaScript("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

		expRet.forceString(webSource);
		return expRet;  
	}

	private CValue GetExecuteSnippet()
	{
		expRet.forceString(webSnippet != null ? webSnippet : ""); 
		return expRet;   
	}

	private CValue GetCallFunctionInt() 
	{
		// Two string parameters are read in order, function name then argument list: "sum" with
		// "2,3" runs ExecuteIntValue(sum(2,3)), and IntResult truncates the answer.
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		webIntRes = 0;

		// Has page loaded ?

		if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			// Loads the java script function
			
			final String xfunction = param1.length() > 0 ? "javascript:window.HTMLOUT.ExecuteIntValue("+param0+"("+param1+"));" : "javascript:window.HTMLOUT.ExecuteIntValue("+param0+");";
			executeJavaScript(xfunction);

		}

		// Post result

		expRet.forceInt(webIntRes);

		return expRet;   
	}

	private CValue GetCallFunctionFloat() 
	{

		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		// Reset to 0 so a missing or late answer returns 0.
		webFloatRes = 0f;

		// Has page loaded ?

		if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			// Loads the java script function
			
			final String xfunction = param1.length() > 0 ? "javascript:window.HTMLOUT.ExecuteFloatValue("+param0+"("+param1+"));" : "javascript:window.HTMLOUT.ExecuteFloatValue("+param0+");";
			executeJavaScript(xfunction);

		}
		expRet.forceDouble(webFloatRes);    
		return expRet;   
	}

	private CValue GetCallFunctionStr()
	{
		// Reset to "" so a missing or late answer returns an empty string.
		webStrRes = "";
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			// Loads the java script function

			final String xfunction = param1.length() > 0 ? "javascript:window.HTMLOUT.ExecuteStrValue("+param0+"("+param1+"));" : "javascript:window.HTMLOUT.ExecuteStrValue("+param0+");";
			executeJavaScript(xfunction);

		}

		expRet.forceString(webStrRes);    
		return expRet;   
	}

	private CValue GetWebPageWidth()
	{  
		// webWidth comes from WidthResult; it stays 0 until a page has reported its width.
		expRet.forceInt(webWidth);    
		return expRet;   
	}

	private CValue GetWebPageHeight()
	{ 
		// Post result

		myWebView.post(new Runnable() {
			@Override
			public void run() {
				Log.d("WebView2", "Height from code: " + myWebView.getContentHeight());
			}
		});

		expRet.forceInt(webHeight);  
		return expRet;     
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private CValue GetWebOpticalZoom()
	{
		float webRes = 0;

		if ( myWebView != null )
		{
			// Current WebView scale, or 0 without a view.
			webRes = myWebView.getScale();  
		}

		expRet.forceDouble(webRes);  
		return expRet;     
	}

	private CValue GetFormItem()
	{
		webStrRes = "";
		String param0 = ho.getExpParam().getString();

		if (myWebView != null)
		{
			if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

				// Loads the java script function

				final String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('"+ param0 +"')[0].value);";
				executeJavaScript(xfunction);
			}
		}

		expRet.forceString(webStrRes);    
		return expRet;   
	}

	private CValue GetTagId()
	{
		webIntRes = -1;
		String param0 = ho.getExpParam().getString();

		if (myWebView != null)
		{
			if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

				// Loads the java script function

				final String xfunction = "javascript:window.HTMLOUT.ExecuteIntValue(Array.from(document.all).indexOf(document.getElementsByTagName(\"" + param0 + "\")[0]));";
				executeJavaScript(xfunction);
				
				if(webIntRes > -1) webIntRes += 2;
			}
		}

		expRet.forceInt(webIntRes);    
		return expRet;   
	}

	private CValue GetTextId()
	{
		webStrRes = "";
		
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();
		int param2 = ho.getExpParam().getInt();   

		// The occurrence is 1-based: 3 selects the third match (index 2), and 0 or negative select
		// the first.
		param2 = Math.max(0, param2-1);

		if (myWebView != null)
		{
			if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0 && param1.length() > 0) {

				// Loads the java script function

				String xfunction = "javascript:function getInfoID() {";

				// The injected function scans every element with tag param1, counts those whose id
				// equals param0, and returns the textContent of the match at that count.
				xfunction += "var inputs = document.getElementsByTagName(\""+param1+"\");var count = 0;";
				xfunction += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"id\") == \"" + param0 + "\"){if(count == "+ param2 +")return inputs[i].textContent;";
				xfunction += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoID())";
				executeJavaScript(xfunction);
			}
		}

		expRet.forceString(webStrRes);    
		return expRet;   
	}

	private CValue GetTextClass()
	{
		webStrRes = "";
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();
		int param2 = ho.getExpParam().getInt();   

		param2 = Math.max(0, param2-1);

		if (myWebView != null)
		{
			if(webViewPreviousState == PAGE_FINISHED && param0.length() > 0 && param1.length() > 0) {

				// Loads the java script function

				String xfunction = "javascript:function getInfoClass() {";

				xfunction += "var inputs = document.getElementsByTagName(\""+param1+"\");var count = 0;";
				// The class attribute is compared as one whole string, so an element with two
				// classes matches only the exact combined text.
				xfunction += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"class\") == \"" + param0 + "\"){if(count == "+ param2 +")return inputs[i].textContent;";
				xfunction += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoClass())";
				
				executeJavaScript(xfunction);
			}
		}

		expRet.forceString(webStrRes);    
		return expRet;   
	}

	private CValue GetUserAgent()
	{
		webStrRes = "";

		if (myWebView != null)
		if (myWebView.getSettings().getUserAgentString() != null)
		{
			// The settings' current user agent, or "" without a view.
			webStrRes = myWebView.getSettings().getUserAgentString();
		} 
		expRet.forceString(webStrRes);    
		return expRet;   
	}

	private CValue GetPosX()
	{
		// Position and size come from the object's own fields, not from the WebView.
		expRet.forceInt(ho.hoX);
		return expRet;
	}

	private CValue GetPosY()
	{
		expRet.forceInt(ho.hoY);
		return expRet;
	}

	private CValue GetWidth()
	{
		expRet.forceInt(ho.hoImgWidth);
		return expRet;
	}

	private CValue GetHeight()
	{
		expRet.forceInt(ho.hoImgHeight);
		return expRet;
	}

	// ---------------------------------------------------
	//	Utilities
	// ---------------------------------------------------

	private class DownloadFile extends AsyncTask<String, Integer, String> {

		MediaScannerConnection conn;

		/**
		 * Opens its own connection just to read the length header; -1 when the server sends none
		 * or the request fails.
		 */
		public int getFileSizeAtURL(URL url) {
			int filesize = -1;
			try {
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				filesize = http.getContentLength();
				http.disconnect();
			}
			catch (Exception e) {
				Log.d("WebView2", e.toString());
			}
			return filesize;
		}

		@Override
		protected String doInBackground(String... params)
		{
			InputStream input = null;
			OutputStream output = null;
			try {

				URL url = new URL(params[0]); // single file URL

				long total = 0;
				int fileLength = getFileSizeAtURL(url);

				// download the file
				URLConnection connection = url.openConnection();
				connection.connect();

				// download the file
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(params[1]);

				byte data[] = new byte[4096];
				int count;
				// Each chunk of up to 4096 bytes adds to total; with a known length of 8192, one
				// full chunk gives progress 50 and two give 100. ONPROGRESS is pushed from this
				// background thread.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);

					if (count > 0 && fileLength > 0) {
						webProgress = (int) (total * 100.0f / fileLength);
						ho.pushEvent(CRunWebView2.ONPROGRESS, 0);
						webStatus |= WEBPROGRESS;
					}
				}

				output.flush();
				output.close();
				input.close();

				// Counts as complete when fewer than 5 bytes remain by the header length; with an
				// unknown length of -1 any total passes.
				if( (fileLength - total) < 5) { 

					webProgress = 100;
					ho.pushEvent(CRunWebView2.ONPROGRESS, 0);
					webStatus |= WEBPROGRESS;

					return params[1];
				}

			} catch (Exception e) {
				Log.v("MMFRuntime", e.toString());
				// Any failure is reported as error 404 with ONERROR.
				webError = 404;
				webStatus |= WEBERROR;
				ho.pushEvent(CRunWebView2.ONERROR, 0);
			} finally {
				// Close the streams, after an error too
				try {
					if(output != null) output.close();
					if(input != null) input.close();
				} catch (IOException e) {
					Log.v("MMFRuntime", e.toString());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// A null result means failure or a short download; only a complete file is scanned,
			// and the scan's completion sets WEBDOWNEND, zeroes webError and pushes
			// ONLOADCOMPLETE.
			if(result != null) {
				// Discover new file
				MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(), new String[] {result}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("TAG", "Finished scanning " + path);
						webStatus |= WEBDOWNEND;
						webError = 0;
						ho.pushEvent(CRunWebView2.ONLOADCOMPLETE, 0);
					}
				});
			}
		}
	}

	private DownloadFile downloadFile = null;

	/**
	 * Replaces the latch with a fresh count of 1, runs the script (evaluateJavascript above API
	 * 18, a posted javascript: URL below), then waits until an HTMLOUT method counts down or 300
	 * ms pass. Callers read the result field right after, so a slower answer lands in the field
	 * later; an interruption is printed and the method returns.
	 */
	private void executeJavaScript(final String xf){

		try {

			Log.d("WebView2", "About to pause ...");
			pageAnswer = new CountDownLatch(1);
			
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				myWebView.evaluateJavascript(xf, null);
			} else {
				myWebView.post(new Runnable()
				{
					@Override
					public void run() {
						myWebView.loadUrl(xf);
					}
				});
			}

			// Wait for the page's answer through HTMLOUT, 300 ms at most
			pageAnswer.await(300, TimeUnit.MILLISECONDS);


		} catch(InterruptedException | TypeNotPresentException ex) {
			ex.printStackTrace();
		}
		Log.d("WebView2", "About to resume ...");
	}

}
