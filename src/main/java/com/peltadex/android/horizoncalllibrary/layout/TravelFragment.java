/*
 * Shows a travel section in which three image entries (SIM, tips, news) each open a
 * resource-configured page in an embedded WebView. showTravelList, showWebContent and showError
 * swap visibility between the list, the content and loading WebViews, and the error panel.
 * loadPage appends the user extension and locale to the URL and stores it in the static
 * currentUrl. A custom header is added when the URL contains the activation host, and the refresh
 * button repeats that choice. The WebViewClient intercepts every navigation: it opens external and
 * unknown schemes through intents, dials tel links, and loads http and permitted file URLs in
 * place. onPageFinished records the URL actually shown.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TravelFragment extends Fragment
{
    // Constant Data
    protected final static String urlQuery = "?userext=" + Settings2.getLong(SettingKey.UserExt) + "&lang=" + Locale.getDefault().toString();

    // Webview 
    protected WebView contentWebView;
    /**
     * Shows a bundled animated GIF over the content while a page loads. onProgressChanged shows
     * and hides it.
     */
    protected WebView loadingWebView;

    // Animations
    protected static Animation rotateAnimation;

    protected Button backButton;
    protected static TextView badgeText;
    protected Button refreshButton;
    protected Button conversationsButton;

    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    protected static boolean loaded = false;

    /**
     * Static and shared across instances. setBaseUrl sets it, and onPageFinished then overwrites
     * it with the URL actually loaded, which is what refresh reloads.
     */
    protected static String currentUrl;
    protected static String loadingText;
    protected static String travelTitle;

    protected LinearLayout errorLayout;
    protected ScrollView travelListView;

    /**
     * Loaded from resources in onCreateView. Any URL containing this text is loaded with the
     * OHG-Custom header.
     */
    protected static String activationHost;

    protected TextView titleText;

    protected ImageView simImage;
    protected ImageView tipsImage;
    protected ImageView newsImage;

    /**
     * Sets the base url.
     * 
     * @param url the new base url
     */
    public static void setBaseUrl(String url)
    {
        // Always appends the parameters: base B, extension 123 and locale en_US give
        // B?userext=123&lang=en_US.
        currentUrl = url + "?userext=" + Settings2.getLong(SettingKey.UserExt) + "&lang=" + Locale.getDefault().toString();
    }

    /**
     * Show travel list.
     */
    protected void showTravelList()
    {
        // Restores the section title, since page loads replace it with the loading text or the
        // page title.
        titleText.setText(travelTitle);
        travelListView.setVisibility(View.VISIBLE);
        contentWebView.setVisibility(View.GONE);
        loadingWebView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Show web content.
     */
    protected void showWebContent()
    {
        contentWebView.setVisibility(View.VISIBLE);
        // The loading view is shown together with the content; onProgressChanged hides it when
        // progress reaches 100.
        loadingWebView.setVisibility(View.VISIBLE);
        travelListView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show error.
     * 
     * @param showTitle the show title
     */
    protected void showError(String showTitle)
    {
        // The title shows the given message, and the back button is hidden, so the only ways out
        // are a list entry or a refresh.
        titleText.setText(showTitle);
        errorLayout.setVisibility(View.VISIBLE);
        contentWebView.setVisibility(View.GONE);
        loadingWebView.setVisibility(View.GONE);
        travelListView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Load page.
     * 
     * @param urlToLoad the url to load
     */
    protected void loadPage(String urlToLoad)
    {
        showWebContent();
        contentWebView.clearHistory();
        setBaseUrl(urlToLoad);
        // The test is a substring match on the URL before the query parameters are added, but the
        // URL actually loaded is currentUrl with them. The header value is the session prefix,
        // device ID, extension and PIN joined by semicolons.
        if (urlToLoad.contains(activationHost))
        {
            int deviceId = Settings2.getInt(SettingKey.DeviceID);
            long userExt = Settings2.getLong(SettingKey.UserExt);
            long userPIN = Settings2.getLong(SettingKey.UserPIN);

            String customHeader = Session.customHeaderPrefix + ";" + deviceId + ";" + userExt + ";" + userPIN;
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("OHG-Custom", customHeader);

            contentWebView.loadUrl(currentUrl, extraHeaders);
        }
        else
        {
            contentWebView.loadUrl(currentUrl);
        }
    }

    /**
     * Builds the same OHG-Custom header as loadPage. The refresh button uses it to reload
     * activation-host pages.
     */
    private Map<String, String> activationHeaders()
    {
        int deviceId = Settings2.getInt(SettingKey.DeviceID);
        long userExt = Settings2.getLong(SettingKey.UserExt);
        long userPIN = Settings2.getLong(SettingKey.UserPIN);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("OHG-Custom", Session.customHeaderPrefix + ";" + deviceId + ";" + userExt + ";" + userPIN);
        return extraHeaders;
    }

    /**
     * Checks if is external url.
     * 
     * @param url the url
     * @return true, if is external url
     */
    protected boolean isExternalUrl(String url)
    {
        // A case-sensitive prefix test, unlike the lower-cased scheme checks in
        // shouldOverrideUrlLoading.
        return url.startsWith("external://");
    }

    /**
     * Strip external prefix.
     * 
     * @param url the url
     * @return the string
     */
    protected String stripExternalPrefix(String url)
    {
        // replace removes every occurrence of the marker, not only the leading one.
        url = url.replace("external://", "");

        return url;
    }

    /**
     * Checks if is tel url.
     * 
     * @param url the url
     * @return true, if is tel url
     */
    protected boolean isTelUrl(String url)
    {
        return url.startsWith("tel://");
    }

    /**
     * To phone number.
     * 
     * @param url the url
     * @return the string
     */
    protected String toPhoneNumber(String url)
    {
        url = url.replace("tel://", "");
        url = url.replace("%2B", "00");

        return Session.normalizePhoneNumber(url);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();

        // Resource strings go into static fields shared with the static members and the listeners
        // below.
        activationHost = getResources().getString(StringRes.activation_host);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), AnimRes.rotate);

        loadingText = getResources().getString(StringRes.Text_Loading);
        travelTitle = getResources().getString(StringRes.Text_Travel);

        View view = inflater.inflate(LayoutRes.travel_fragment, container, false);

        // Captured by the image click listeners, each of which opens its page through loadPage.
        String simURL = getResources().getString(StringRes.travel_sim_page);
        String tipsURL = getResources().getString(StringRes.travel_tips_page);
        String newsURL = getResources().getString(StringRes.travel_news_page);

        backButton = (Button) view.findViewById(IdRes.buttonBack);
        refreshButton = (Button) view.findViewById(IdRes.buttonRefresh);
        titleText = (TextView) view.findViewById(IdRes.textViewTitle);
        simImage = (ImageView) view.findViewById(IdRes.imageViewTravelSIM);
        tipsImage = (ImageView) view.findViewById(IdRes.imageViewTravelTips);
        newsImage = (ImageView) view.findViewById(IdRes.imageViewTravelNews);
        conversationsButton = (Button) view.findViewById(IdRes.buttonShowConversations);
        // Hidden at start, although its click listener is still attached below.
        conversationsButton.setVisibility(View.GONE);

        errorLayout = (LinearLayout) view.findViewById(IdRes.linearLayoutError);
        travelListView = (ScrollView) view.findViewById(IdRes.scrollViewTravelList);
        travelListView.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Walks back through the WebView history while there is any. Otherwise it returns
                // to the list and clears the history, so the next page starts fresh.
                if (contentWebView.canGoBack())
                {
                    contentWebView.goBack();
                }
                else
                {
                    showTravelList();
                    contentWebView.clearHistory();
                }
            }
        });

        conversationsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppContext.showConversations();
            }
        });

        simImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                loadPage(simURL);
            }
        });

        tipsImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                loadPage(tipsURL);
            }
        });

        newsImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                loadPage(newsURL);
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                refreshButton.startAnimation(rotateAnimation);
                // Reloads currentUrl, adding the activation header when it contains the activation
                // host. onPageFinished stops the rotation started here.
                if (currentUrl != null && currentUrl.contains(activationHost))
                {
                    contentWebView.loadUrl(currentUrl, activationHeaders());
                }
                else
                {
                    contentWebView.loadUrl(currentUrl);
                }
            }
        });

        Settings2.getLong(SettingKey.UserExt);
        Settings2.getLong(SettingKey.UserPIN);

        contentWebView = ((WebView) view.findViewById(IdRes.webViewContent));
        // JavaScript is enabled for the content view only; the loading view just shows a local
        // GIF.
        contentWebView.getSettings().setJavaScriptEnabled(true);
        
        loadingWebView = (WebView) view.findViewById(IdRes.webViewAnimatedLoading);
        // Wide viewport and overview mode scale the GIF to fit the view's width.
        loadingWebView.getSettings().setUseWideViewPort(true);
        loadingWebView.getSettings().setLoadWithOverviewMode(true);
        loadingWebView.loadUrl("file:///android_asset/webview_loading_animated.gif");
        loadingWebView.setVisibility(View.INVISIBLE);
        
        // The compatibility flag switches DOM storage and both kinds of file-URL access on or off
        // together.
        if (getResources().getBoolean(BoolRes.Preference_Uses_WebView_Compatibility))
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
            public void onProgressChanged(WebView view, int progress)
            {
                // Activity.setProgress uses a 0 to 10000 scale, so WebView's 0 to 100 is
                // multiplied by 100: 45 becomes 4500.
                activity.setProgress(progress * 100);
                if (progress == 100)
                {
                    // Network state is checked once loading ends, so a page that finishes while
                    // offline is replaced by the error panel.
                    if (!Session.isNetworkAvailable())
                    {
                        AppContext.showMessage(activity, AppContext.noNetworkMessage);
                        showError(AppContext.noNetworkMessage);
                    }
                    else
                    {
                        contentWebView.setVisibility(View.VISIBLE);
                        loadingWebView.setVisibility(View.GONE);
                        travelListView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // While loading, the title shows the loading text; onPageFinished later sets
                    // the page title.
                    loadingWebView.setVisibility(View.VISIBLE);
                    titleText.setText(loadingText);
                }
            }
        });

        contentWebView.setDownloadListener(new DownloadListener()
        {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Downloads are handed to an ACTION_VIEW intent. If no app can handle it, the
                // exception is only logged.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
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
                // Stops the rotation started by the refresh button.
                if (refreshButton != null)
                {
                    refreshButton.clearAnimation();
                }

                view.copyBackForwardList();
                String currentTitle = contentWebView.getTitle();
                titleText.setText(currentTitle);
                // Records the URL that finished loading, including in-page navigation and
                // redirects, so refresh reloads what is on screen.
                currentUrl = url;
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl)
            {
                // Reports the error code and description in a toast. The error panel title shows
                // only the code.
                Toast.makeText(getActivity().getBaseContext(), "Error " + errorCode + " : " + description, Toast.LENGTH_SHORT).show();
                showError("Error " + errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // While offline, every navigation shows the error instead of loading.
                if (!Session.isNetworkAvailable())
                {
                    AppContext.showMessage(activity, AppContext.noNetworkMessage);
                    showError(AppContext.noNetworkMessage);
                }
                else
                {
                    if (url.toLowerCase(Locale.getDefault()).startsWith(AppContext.externalUrlPrefix))
                    {
                        Uri uri = Uri.parse(url);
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
                    else if (isTelUrl(url))
                    {
                        // Converts the tel link to a dialable number and passes it to
                        // AppContext.dialNumber with true.
                        String phoneNumber = toPhoneNumber(url);
                        AppContext.dialNumber(activity, phoneNumber, true);
                    }
                    else if (isExternalUrl(url))
                    {
                        // Opens the remaining URL through the view's own context rather than the
                        // fragment.
                        url = stripExternalPrefix(url);
                        try
                        {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Session.logException("WebView", "Exception", e);
                        }
                    }
                    else if (url.toLowerCase(Locale.getDefault()).startsWith("http") || url.toLowerCase(Locale.getDefault()).startsWith("https") || url.toLowerCase(Locale.getDefault()).startsWith("file"))
                    {
                        // The http test already covers https. A file URL loads only when the
                        // current page is itself a file URL; otherwise the navigation is dropped,
                        // since true is still returned.
                        if (!url.toLowerCase(Locale.getDefault()).startsWith("file") || (view.getUrl() != null && view.getUrl().toLowerCase(Locale.getDefault()).startsWith("file")))
                        {
                            view.loadUrl(url);
                        }
                    }
                    else
                    {
                        // Otherwise allow the OS to handle it
                        try
                        {
                            // Any other scheme goes to the system, and every exception here is
                            // caught and logged.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Session.logException("WebView", "Exception", e);
                        }
                    }
                }
                // The url is always handled here
                return true;
            }
        });

        // Visible from the start even though the list is also visible; the show methods settle the
        // state later.
        contentWebView.setVisibility(View.VISIBLE); //Show it initially

        contentWebView.clearHistory();

        //We want to request focus when webview just created.
        //We also want to handle the view focus changed properly
        contentWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down or up so fields in the page can receive input. Returning
        // false lets the WebView still handle the touch itself.
        contentWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        titleText.setText(travelTitle);
        // The badge is looked up from the fragment's view on each resume and hidden. It is static,
        // so onDestroyView clears it.
        badgeText = (TextView) getView().findViewById(IdRes.textViewBadge);
        badgeText.setVisibility(View.GONE);
        
        // Notifies AppContext after this fragment's own resume setup is done.
        AppContext.onFragmentResumed();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the static reference so the destroyed view is not kept alive through this class.
        badgeText = null;
    }
}
