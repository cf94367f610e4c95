// Stand-in for androidx.webkit's WebViewClientCompat, which no registry reached here serves:
// a WebViewClient and nothing more.
package androidx.webkit;

import android.webkit.WebViewClient;

/**
 * Unlike androidx.webkit's WebViewClientCompat, this stub adds no compat callbacks, such as
 * onSafeBrowsingHit taking a SafeBrowsingResponseCompat.
 */
public class WebViewClientCompat extends WebViewClient {
}
