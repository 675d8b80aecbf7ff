/*
 * Controls a WebView's navigation. Links go first to the deeplink service, then non-web schemes
 * are handed to other apps, and only http and https stay in the view. Main-frame load failures are
 * replaced with a locally stored error page. The page start and finish callbacks drive an optional
 * listener, a loading dialog shown only while the browser is visible, and history clearing after
 * failed loads. SSL errors go to an optional handler first.
 */
package cz.dorvezo.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.gui.R;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Objects;

public class BrowserClient extends WebViewClientWrapper {
	private final Context mContext;

	/**
	 * Static, so it is shared by every instance; it only decides whether onPageStarted creates the
	 * loading dialog.
	 */
	public static boolean sIsBrowserVisible;

	public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
	/**
	 * Placeholder token that replaceCustomErrorMessageInHTML substitutes with the themed error
	 * message.
	 */
	public static final String ERROR_CUSTOM_MESSAGE = "%@";
	public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
	public static final File PATH_ERROR_LOCAL = new File("html");
	public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};
	/**
	 * onPageFinished treats any URL containing this text as the error page and marks the load as
	 * failed.
	 */
	public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";

	private final DeeplinkService mDeeplinkService = Embryo.getService(DeeplinkService.class);

	private Handler mErrorDelay;

	// dialog shown while the page is loading
	private ProgressDialog mLoading;

	/**
	 * Starts false, so the first finished page clears history. After loadErrorPage sets it false,
	 * the next finished page clears history again before the flag is recomputed from that page's
	 * URL.
	 */
	private boolean mIsPageLoadedSuccessfully;
	private SSLErrorHandler mSslErrorHandler;
	private OnPageChangeListener mOnPageChangeListener;

	private static final Log LOG = WebViewLogProvider.createLog(BrowserClient.class);

	public BrowserClient(@NonNull Context context) {
		Objects.requireNonNull(context, "context must not be null");

		mContext = context;
	}

	/**
	 * A null scheme matches neither "http" nor "https", so such links also go to Util.openUrl.
	 * Returning true stops the WebView from loading the link itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		Uri link = request.getUrl();

		var intent = new Intent(Intent.ACTION_VIEW, link);

		// The "app" scheme is tagged as a Command deeplink before the deeplink service sees the
		// intent.
		if (Objects.equals(link.getScheme(), "app")) {
			intent.putExtra("cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE", SupportedScheme.Type.Command);
		}

		if (mDeeplinkService.tryHandleDeeplink(mContext, intent)) {
			return true;
		}

		String scheme = link.getScheme();
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			Util.openUrl(mContext, link);

			return true;
		}

		return super.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
		//we check if there is any SSL error handler
		//and if this handler handles the SSL error
		// otherwise we use default handler
		if (mSslErrorHandler != null && mSslErrorHandler.onSslErrorReceived(handler, error)) {
			return;
		}
		super.onReceivedSslError(webView, handler, error);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);

		CharSequence description = error.getDescription();

		String errorReason = description != null ? description.toString() : null;

		// An empty or null reason always shows the error page. Subframe errors and ignored
		// main-frame errors are only logged.
		if (request.isForMainFrame() && (TextUtils.isEmpty(errorReason) || !shouldIgnorePageError(view, errorReason))) {
			loadErrorPage(view);
		} else {
			LOG.warning("Ignoring error \"%s\" while loading %s", errorReason, request.getUrl());
		}
	}

	/**
	 * Only net::ERR_CACHE_MISS under the LOAD_DEFAULT cache mode is ignored; any other reason, or
	 * a null view, is treated as a real error.
	 */
	private boolean shouldIgnorePageError(WebView view, String errorReason) {
		if (TextUtils.isEmpty(errorReason)) {
			return false;
		}

		return errorReason.equals("net::ERR_CACHE_MISS") &&
			view != null &&
			view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageStarted();
		}

		// we show loading dialog only when Browser is visible
		// i.e. when browser is called from some settings the page is loaded silently
		if (mLoading == null && sIsBrowserVisible) {
			mLoading = ProgressDialog.show(mContext, null,
				Util.getFontSpannableString(mContext.getString(R.string.loading)), true, true);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		//clear browser so that user cannot navigate back
		if (!mIsPageLoadedSuccessfully) {
			view.clearHistory();
		}
		mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageFinished();
		}

		try {
			// we need to check if the loading dialog is shown when the page loads
			// when called from settings we don't show the dialog to preserve silent behaviour
			// A dialog the user cancelled is dropped too, so the next page shows a new one.
			if (mLoading != null && mLoading.isShowing()) {
				mLoading.dismiss();
			}
			mLoading = null;
		} catch (Exception e) {
			// error might occur when view is no longer attached to window
			LOG.error("Error while dismissing loading dialog: " + e.getMessage());
		}

		// Persists cookies after every finished page, the error page included.
		CookieManager.getInstance().flush();
	}

	/**
	 * Reads the local page from the "html" directory, trying both the htm and html extensions. It
	 * then fills in the themed message and loads it as base64 data. If no file is found, nothing
	 * is loaded, but the flag is still cleared and the toast still shown.
	 */
	private void loadErrorPage(WebView view) {
		view.stopLoading();

		BrowserUtil.getLocalHTML(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS)
			.map(htmlContent ->
				BrowserUtil.replaceCustomErrorMessageInHTML(htmlContent, ERROR_CUSTOM_MESSAGE, () ->
					Theme.getString("@login_registration_error_message"))
			).ifPresent(htmlContent ->
				view.loadData(Base64.encodeToString(htmlContent.getBytes(), Base64.NO_PADDING), "text/html", "base64")
			);

		mIsPageLoadedSuccessfully = false;

		Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only one handler is kept; a later call replaces it, and null falls back to the default
	 * handling.
	 */
	public void setSslErrorHandler(SSLErrorHandler errorHandler) {
		mSslErrorHandler = errorHandler;
	}

	/**
	 * Only one listener is kept, and a later call replaces it.
	 */
	public void setOnPageChangeListener(OnPageChangeListener pageChangeListener) {
		mOnPageChangeListener = pageChangeListener;
	}

	public interface SSLErrorHandler {
		boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
	}

	public interface OnPageChangeListener {
		void onPageStarted();

		void onPageFinished();
	}

	@Override
	public String getJsInterfaceName() {
		// No JavaScript interface name is provided.
		return null;
	}
}
