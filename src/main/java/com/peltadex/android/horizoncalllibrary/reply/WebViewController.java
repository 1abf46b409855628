/*
 * Loads a page into a WebView for the given activity and passes the page's text on to subclasses.
 * loadPage merges default and caller headers, then on the UI thread enables JavaScript, registers
 * the HTMLOUT bridge and sets a client. When a page finishes, injected script sends its HTML to
 * processHTML, which strips wrapper tags and calls onLoadErrorMessage. Load errors go to
 * onLoadError and then to a dialog, and the static texts are reset from resources by each
 * constructor.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewController {
	/**
	 * Static, so each constructor call overwrites these texts for every instance and every reader.
	 */
	public static String serverErrorText;
	public static String networkErrorText;
	public static String httpErrorText;
	public static String uriErrorText;
	public static String wrongPinText;
	public static String invalidTokenText;
	public static String tokenExpiredText;
	public static String noTokenText;
	public static String unknownErrorText;

	protected static String okText;
	protected static String numberText;
	protected static String pinText;
	protected static String activationSuccessfulText;
	private static final String logTag = WebViewController.class.getName();

	protected WebView webView = null;
	protected Activity activity;
	protected URI pageUri;

	public WebViewController(final Activity activity, final URI pageUri) {
		this.activity = activity;
		this.pageUri = pageUri;

		serverErrorText = activity.getString(StringRes.Error_Server_Error);
		networkErrorText = activity.getString(StringRes.Error_Network_Error);
		wrongPinText = activity.getString(StringRes.Error_Wrong_PIN);
		invalidTokenText = activity.getString(StringRes.Error_Invalid_Token);
		tokenExpiredText = activity.getString(StringRes.Error_Token_Expired);
		noTokenText = activity.getString(StringRes.Error_No_Token);
		unknownErrorText = activity.getString(StringRes.Error_Unknown_Error);
		// These two are fixed English literals; the other texts come from the activity's string
		// resources.
		httpErrorText = "HTTP Error";
		uriErrorText = "URI Error";
		okText = activity.getString(StringRes.Text_OK);
		numberText = activity.getString(StringRes.Text_Number);
		pinText = activity.getString(StringRes.Text_PIN);
		activationSuccessfulText = activity.getString(StringRes.Text_Activation_Successful);
	}

	/**
	 * Empty hooks for subclasses: onLoadError runs before the error dialog, and onLoadErrorMessage
	 * receives the stripped page text.
	 */
	protected void onLoadError() {
	}

	protected void onLoadErrorMessage(final String result) {
	}

	public void loadPage(final Map<String, String> headers) {
		// Each call replaces any earlier WebView, so stopLoading reaches only the latest one.
		webView = new WebView(activity);
		final String locale = Locale.getDefault().toString();
		final Map<String, String> extHeaders = new HashMap<String, String>();
		extHeaders.put("Content-Type", "text/plain; charset=utf-8");
		// Locale.toString gives values such as "en_US".
		extHeaders.put("Accept-Language", locale);

		if (headers != null) {
			// putAll runs after the defaults, so a caller header with the same key replaces
			// Content-Type or Accept-Language.
			extHeaders.putAll(headers);
		}
		activity.runOnUiThread(new Runnable() {
			final Map<String, String> hdrs = extHeaders;

			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run() {
				webView.getSettings().setJavaScriptEnabled(true);
				// File access is allowed only when the page itself has a file URI.
				webView.getSettings().setAllowFileAccess(isLocalPage());
				webView.addJavascriptInterface(new HtmlOutputBridge(), "HTMLOUT");
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(final WebView view, final String url) {
						// Reads the whole html element and hands it to the processHTML bridge
						// registered as HTMLOUT; this is how the page text reaches
						// onLoadErrorMessage.
						view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					}

					@Override
					public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onReceivedError(final WebView view, final int errorCode, final String description,
							final String failingUrl) {
						onLoadError();

						showError(description);
					}

					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
						// Always returns true, so this client decides every navigation: http and
						// https URLs, and file URLs only for a local page, load in this view, and
						// any other URL is dropped.
						if (url.toLowerCase(Locale.getDefault()).startsWith("http")
								|| url.toLowerCase(Locale.getDefault()).startsWith("https")
								|| (url.toLowerCase(Locale.getDefault()).startsWith("file") && isLocalPage())) {
							view.loadUrl(url);
						}
						return true;
					}
				});
				Session.logDebug(logTag, "Loading URL: " + pageUri.toASCIIString() + ", with headers: " + hdrs);
				webView.loadUrl(pageUri.toASCIIString(), hdrs);
			}
		});
	}

	protected class HtmlOutputBridge {

		/**
		 * WebView calls JavascriptInterface methods on a background thread, so onLoadErrorMessage
		 * also runs off the UI thread.
		 */
		@JavascriptInterface
		public void processHTML(final String html) {
			Session.logDebug(logTag, "Response From Server: " + html);
			// Removes only these exact wrapper strings; "<html><head></head><body><pre
			// style=...>OK</pre></body></html>" becomes "OK", while any other markup stays in the
			// result.
			final String result = html.replace("<html><head></head><body>", "")
					.replace("<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "").replace("</pre>", "")
					.replace("</body></html>", "");
			onLoadErrorMessage(result);
		}
	}

	public void stopLoading() {
		// Does nothing if loadPage has not run yet.
		if (webView != null) {
			webView.stopLoading();
		}
	}

	private boolean isLocalPage() {
		// False for a null URI or one without a scheme; the scheme match ignores case.
		return (pageUri != null) && "file".equalsIgnoreCase(pageUri.getScheme());
	}

	public boolean showError(final String message) {
		boolean retVal = true;
		// Returns false and shows no dialog when there is no activity or it is finishing.
		if ((activity != null) && !activity.isFinishing()) {
			final BaseDialog bd = new BaseDialog(activity, "", message);
			bd.show3();
		} else {
			retVal = false;
		}
		return retVal;
	}
}
