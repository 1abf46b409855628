/*
 * Shows a web page inside the app and routes the links it opens. The page address comes from the
 * static setters or an intent extra, so it persists across instances. onCreate wires the views, a
 * loading animation and the web clients. Each onResume clears cache, cookies and, optionally, form
 * data, then loads the address: with identity headers for https pages on two configured hosts, as
 * a POST when postParams are set, and otherwise as a plain GET. shouldOverrideUrlLoading takes
 * every navigation. It hands custom and non-web schemes to dialing, other apps or closing the
 * screen, and reloads everything else itself with the cache cleared.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends StatisticsActivity
{
	protected LinearLayout errorLayout;
	
	protected WebView contentWebView;
	protected WebView loadingWebView;
	protected ImageView backgroundImage;
	protected Button backButton;
	protected TextView titleView;
	
	/**
	 * Static, so callers can set it before the screen starts. onPageFinished overwrites it with
	 * each finished page, so a later onResume reloads the last finished page, not the first.
	 */
	protected static String url;
	/**
	 * In onResume, each entry is joined with '&' into a POST body; when this is null or its first
	 * entry is null, the page is fetched with GET instead.
	 */
	protected static String[] postParams;
	
	protected static String loadingText;
	protected static String noConnectionText;
	
	{
		// Sets the inherited activityType to "U".
		activityType="U"; 
	}

	protected static boolean reloadPending=false;
	/**
	 * Read in each onResume; false also wipes form data the web view has already stored.
	 */
	protected static boolean saveFormData=true;
	
	public static void setUrl(String urlValue)
	{
		url = urlValue;
	}
	
	public static void setSaveFormData2(boolean saveFormDataValue)
	{
		saveFormData = saveFormDataValue;
	}

	public static void setPostParams(String[] params)
	{
		postParams = params;
	}

	private static boolean isUrlOnHost(String targetUrl, String host)
	{
		if (targetUrl == null || host == null || host.length() == 0)
		{
			return false;
		}
		String urlHost = Uri.parse(targetUrl).getHost();
		String expectedHost = Uri.parse(host.contains("://") ? host : "http://" + host).getHost();
		return urlHost != null && expectedHost != null && urlHost.equalsIgnoreCase(expectedHost);
	}

	/**
	 * Disables caching and clears the cache, disk files included, so the next load comes from the
	 * network; called before every manual load and every resume.
	 */
	private static void clearWebViewCache(WebView view)
	{
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.getSettings().setAppCacheEnabled(false);
        view.clearCache(true);
	}
	
	public void HideSoftKeyboard(View v)
	{
		// The cast assumes the view's context is an Activity.
		Activity a = (Activity)v.getContext();
		if (a != null)
		{
			InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Swaps both web views for the error layout and puts the message in the title bar.
	 */
	protected void showError(String errMessage)
	{
		titleView.setText(errMessage);
		errorLayout.setVisibility(View.VISIBLE);
		contentWebView.setVisibility(View.GONE);
		loadingWebView.setVisibility(View.GONE);
	}
	
	protected boolean isExternalUrl(String targetUrl)
	{
		return targetUrl.startsWith("external://");
	}
	
	protected String stripExternalPrefix(String targetUrl)
	{
		return targetUrl.replace("external://", "");
	}
	
	protected boolean isTelUrl(String targetUrl)
	{
		return targetUrl.startsWith("tel://");
	}
	
	protected String decodeTelNumber(String targetUrl)
	{
	    String number = targetUrl.replace("tel://", "").replace("%2B", "00");
	    number = Session.normalizeNumber(number);
	     return number;
	}

	protected boolean isCloseUrl(String targetUrl)
	{
		return targetUrl.startsWith("close://");
	}

	protected boolean isCloseAlertUrl(String targetUrl)
	{
		return targetUrl.startsWith("closealert://");
	}

	protected String stripCloseAlertPrefix(String targetUrl)
	{
		return targetUrl.replace("closealert://", "");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Screens that start this one by name pass the page as an extra instead of calling setUrl.
		if (getIntent().hasExtra("EXTRA_URL")) url = getIntent().getStringExtra("EXTRA_URL");
		
		loadingText = getResources().getString(R.string.Text_Loading);
		noConnectionText = getResources().getString(R.string.Text_No_Connection);
		setContentView(R.layout.webview);
		
		backButton = (Button) findViewById(R.id.buttonBack);
		titleView = (TextView) findViewById(R.id.textViewTitle);
		backgroundImage = (ImageView) findViewById(R.id.imageViewBackground);
		errorLayout = (LinearLayout) findViewById(R.id.linearLayoutError);
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});


		// Captured so the anonymous clients below can reach this activity.
		final Activity activity = this;
		
		contentWebView = (WebView) findViewById(R.id.webViewContent);
		contentWebView.getSettings().setJavaScriptEnabled(true);

		loadingWebView = (WebView) findViewById(R.id.webViewAnimatedLoading);
		loadingWebView.getSettings().setLoadWithOverviewMode(true);
		loadingWebView.getSettings().setUseWideViewPort(true);
		// The loading page from the app's assets is shown while the content view is hidden.
		loadingWebView.loadUrl("file:///android_asset/webview_loading.html");

		// One resource flag switches DOM storage and both file-URL access settings on or off
		// together.
		boolean usesCompatibility = getResources().getBoolean(R.bool.Preference_Uses_WebView_Compatibility);
		if (usesCompatibility)
		{
			contentWebView.getSettings().setDomStorageEnabled(true);
			contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			contentWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		else
		{
			contentWebView.getSettings().setDomStorageEnabled(false);
			contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		
		contentWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 45
				// becomes 4500.
				activity.setProgress(progress * 100);
				if (progress == 100)
				{				
					// Once loading is done, show the page title and clear the back history.
					if (!Session.isConnected())
					{
						// When the session is gone by the end of a load, the user gets an alert
						// and the error layout instead of the page.
						AppContext.showAlert(activity, AppContext.sessionExpiredMessage);
						showError(noConnectionText);
					}
					else
					{
						contentWebView.setVisibility(View.VISIBLE);
						loadingWebView.setVisibility(View.GONE);
						String titleTxt = contentWebView.getTitle();
						titleView.setText(titleTxt);
						contentWebView.clearHistory();
					}
				}
				else
				{
					if(loadingWebView.getVisibility() != View.VISIBLE)
					{
						loadingWebView.setVisibility(View.VISIBLE);						
					}

					// While loading is in progress, show the loading text as the title.
					titleView.setText(loadingText);
				}
			}
		});
		
		contentWebView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{
				// The url parameter shadows the static field here. The download goes to whatever
				// app handles the URL; if none does, the exception is logged and nothing else
				// happens.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData (Uri.parse(url));
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Session.logException("WebView", "Exception", e);
				}
			}
		});

		contentWebView.setWebViewClient(new WebViewClient()
		{			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				final String titleTxt = contentWebView.getTitle(); 
				titleView.setText(titleTxt);
				// Qualified because the parameter shadows the field; records the finished page so
				// onResume reloads it.
				WebViewActivity.url = url;
				contentWebView.clearHistory();
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Errors both toast and replace the page with the error layout.
				Toast.makeText(getBaseContext(), ("Error " + errorCode + " : " + description),Toast.LENGTH_SHORT).show();							 	
				showError("Error " + errorCode);
			} 

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlAddress)
			{
				// The method always returns true, so the web view never navigates on its own:
				// handled schemes set this flag, and anything left is loaded manually at the end.
				boolean shouldOverride = false;
				// Checked first, so no link of any kind is followed while the session is
				// disconnected.
				if (!Session.isConnected())
				{
					shouldOverride = true;
					AppContext.showAlert(activity, AppContext.sessionExpiredMessage);
					showError(noConnectionText);
				}
				else if (urlAddress.toLowerCase(Locale.getDefault()).startsWith(AppContext.mailtoPrefix))
				{
					shouldOverride = true;
					Uri uri = Uri.parse(urlAddress);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						Session.logException("WebView", "Exception", e);
					}
				}
				else if (isTelUrl(urlAddress))
				{
					shouldOverride = true;
					String telNumber = decodeTelNumber(urlAddress);
					AppContext.dial(activity, telNumber, true);
				}
				else if (isExternalUrl(urlAddress))
				{
					shouldOverride = true;
					urlAddress = stripExternalPrefix(urlAddress);			
					try
					{
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress)));
					}
					catch (ActivityNotFoundException e)
					{
						Session.logException("WebView", "Exception", e);
					}
				}
				else if (isCloseUrl(urlAddress))
				{
					shouldOverride = true;
					finish();
				}
				else if (isCloseAlertUrl(urlAddress))
				{
					shouldOverride = true;
					urlAddress = stripCloseAlertPrefix(urlAddress);
					
					// Codes match case-insensitively; an unrecognised code is shown as its raw
					// text.
					if (urlAddress.equalsIgnoreCase("AWAIT_CONFIRMATION"))
					{
						urlAddress = Strings.awaitingConfirmation;
					}
					else if (urlAddress.equalsIgnoreCase("TRANSACTION_FAILED"))
					{
						urlAddress = Strings.transactionFailed;
					}
					else if (urlAddress.equalsIgnoreCase("SERVER_ERROR")) 
					{
						urlAddress = Strings.serverError;
					}
					else if (urlAddress.equalsIgnoreCase("INSUFFICIENT_FUNDS")) 
					{
						urlAddress = Strings.insufficientFunds;
					}
					else if (urlAddress.equalsIgnoreCase("ACCOUNT_ERROR")) 
					{
						urlAddress = Strings.accountError;
					}
					else if (urlAddress.equalsIgnoreCase("PASSWORD_EXPIRED")) 
					{
						urlAddress = Strings.passwordExpired;
					}
					else if (urlAddress.equalsIgnoreCase("COUNTRY_NOT_ALLOWED")) 
					{
						urlAddress = Strings.countryNotAllowed;
					}
					// The message is handed over before the screen closes.
					CashuTopupActivity.showMessage(urlAddress);
					finish();
				}
				else if	(!urlAddress.toLowerCase(Locale.getDefault()).startsWith("http") &&
						!urlAddress.toLowerCase(Locale.getDefault()).startsWith("https") &&
						!urlAddress.toLowerCase(Locale.getDefault()).startsWith("file"))
				{
					// Hand any other scheme to an external app.
					try
					{
						shouldOverride = true;
						Uri uri = Uri.parse(urlAddress);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);												
					}
					catch (Exception e)
					{
						Session.logException("WebView", "Exception", e);
					}
				}
				
				if (!shouldOverride && (!urlAddress.toLowerCase(Locale.getDefault()).startsWith("file") || (view.getUrl() != null && view.getUrl().toLowerCase(Locale.getDefault()).startsWith("file"))))
				{
					clearWebViewCache(view);
					view.loadUrl(urlAddress);					
				}
				return true;
			}
		});
	}
	
    /**
     * onPageFinished clears history after each page, so once a page has finished, Back falls
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && contentWebView.canGoBack())
        {
        	contentWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }		
	
	@Override
	protected void onPause()
	{
		if (contentWebView != null)
		{
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Without an address there is nothing to show, so the screen closes.
		if (url == null)
		{
			finish();
			return;
		}

		if (url.toLowerCase().contains("postfeedback") ||
				url.toLowerCase().contains("postrates") ||
				url.toLowerCase().contains("posthistory"))
		{
			onBackPressed();
			return;
		}		

		String activationHost = getResources().getString(R.string.activation_host);
		String staticResourceHost = getResources().getString(R.string.static_resource_host);

		// Stays hidden until onProgressChanged reaches 100 and shows it.
		contentWebView.setVisibility(View.INVISIBLE);
		clearWebViewCache(contentWebView);
        contentWebView.clearHistory();
        
		CookieManager cookieManager = CookieManager.getInstance();
        // API 22 and above remove only session cookies. Older versions go through
        // CookieSyncManager, removing all cookies plus session cookies, then syncing.
        if (android.os.Build.VERSION.SDK_INT >= 22)
        {
        	cookieManager.removeSessionCookies(null);
        }
        else
        {
    		CookieSyncManager cookieSyncMngr =CookieSyncManager.createInstance(contentWebView.getContext());
    		cookieSyncMngr.startSync();
    		cookieManager.removeAllCookie();
    		cookieManager.removeSessionCookie();
    		cookieSyncMngr.stopSync();
    		cookieSyncMngr.sync();
        }

		contentWebView.getSettings().setSaveFormData(saveFormData);
	    if (!saveFormData)
	    {
	    	contentWebView.clearFormData();
	    }
		
		// Only https pages on the activation or static resource host get identity headers; every
		// other address takes the POST or GET path.
		if ("https".equalsIgnoreCase(Uri.parse(url).getScheme()) && (isUrlOnHost(url, activationHost) || isUrlOnHost(url, staticResourceHost)))
		{
			Map<String, String> extraHeaders = new HashMap<String, String>();
			
			int deviceId = Settings2.getIntSetting(SettingKey.DeviceID);
			long userExt = Settings2.getLongSetting(SettingKey.UserExt);
			long userPin = Settings2.getLongSetting(SettingKey.UserPIN);
			// Sent as "clientId;deviceId;userExt;userPin", joined with semicolons.
			String userDetailsRaw = Session.clientId + ";" + deviceId + ";" + userExt + ";" + userPin;
			Speex se = new Speex();			
			// Basic credentials are Speex getData and getInfo joined by ':', Base64-encoded
			// URL-safe without line breaks.
			String authHeader = "Basic " + Base64.encodeToString((se.getData() + ":" + se.getInfo()).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
			
			extraHeaders.put("OHG-Custom", userDetailsRaw);
			extraHeaders.put("Authorization", authHeader);

			// For these hosts form data is never saved, whatever saveFormData says.
			contentWebView.getSettings().setSaveFormData(false);
			contentWebView.loadUrl(url, extraHeaders);
		}
		else
		{
			if ((postParams != null) && (postParams[0] != null))
			{
				String postDataString = "";
				
				// Join the input params with '&' to build the post body
				for (int index = 0; index < postParams.length; index++)
				{					
					if (postDataString.equals(""))
					{
						postDataString += postParams[index];
					}
					else 
					{
						postDataString += "&" + postParams[index]; 
					}
				}
				
				// Starts empty, so if encoding fails the POST is still sent, with an empty body.
				byte[] postData = new byte[0];
				try
				{
					postData = postDataString.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException error)
				{
					error.printStackTrace();
				}
				contentWebView.postUrl(url, postData);
			}		
			else
			{
				contentWebView.loadUrl(url);
			}
		}
	}
}
