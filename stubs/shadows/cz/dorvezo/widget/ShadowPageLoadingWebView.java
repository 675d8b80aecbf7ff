/*
 * Both loadUrl and reload go through fetch, which posts every callback to the main looper, so a
 * test sees the callbacks only once that looper runs.
 */
package cz.dorvezo.widget;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the WebView's renderer under Robolectric, whose WebView fetches nothing: an http(s)
 * page that is loaded or reloaded is fetched for real, and the WebViewClient hears of it on the main
 * thread as from a WebView: page started, a main-frame error when the fetch fails, page finished.
 * Nothing is rendered. Used by the tests of the web tabs and by the start (StartApp).
 */
@Implements(WebView.class)
public class ShadowPageLoadingWebView extends ShadowWebView {
	private static final int TIMEOUT_MS = 5000;

	@RealObject private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		fetch(url, additionalHttpHeaders);
	}

	@Implementation
	@Override
	protected void reload() {
		super.reload();
		if (getLastLoadedUrl() != null) {
			fetch(getLastLoadedUrl(), getLastAdditionalHttpHeaders());
		}
	}

	/**
	 * Unlike a real WebView, whose loadUrl returns at once, this blocks the caller for up to twice
	 * TIMEOUT_MS, and data:, file: or other non-http URLs get no callbacks here.
	 */
	private void fetch(String url, Map<String, String> headers) {
		String scheme = Uri.parse(url).getScheme();
		WebViewClient client = getWebViewClient();
		if (client == null || !"http".equals(scheme) && !"https".equals(scheme)) {
			return;
		}
		Handler main = new Handler(Looper.getMainLooper());
		main.post(() -> client.onPageStarted(webView, url, null));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (headers != null) {
				headers.forEach(connection::setRequestProperty);
			}
			// An HTTP error status is a page like any other here; only a failed fetch is an error.
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			main.post(() -> client.onReceivedError(webView, mainFrame(url), error(e)));
		}
		main.post(() -> client.onPageFinished(webView, url));
	}

	private static WebResourceError error(IOException e) {
		int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
				: e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
				: e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT
				: WebViewClient.ERROR_UNKNOWN;
		return new WebResourceError() {
			@Override
			public int getErrorCode() {
				return code;
			}

			@Override
			public CharSequence getDescription() {
				return String.valueOf(e.getMessage());
			}
		};
	}

	private static WebResourceRequest mainFrame(String url) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		};
	}
}
