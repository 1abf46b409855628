/*
 * Fetches a text resource by HTTP GET on a background thread and hands the body to onResult, which
 * subclasses override. It also shows a message dialog on the UI thread. The constructor loads
 * localized strings into static fields, so each construction overwrites values shared by all
 * instances and readable from other classes. fetchAsync publishes its HttpGet in a volatile field
 * so cancel() on another thread can abort it. Failures deliver no result.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpTextRequest
{
    protected Activity activity;
    protected URI uri;
    /**
     * Volatile so a cancel() call from another thread sees the request the worker thread created.
     */
    protected volatile HttpGet httpGet;
    protected DefaultHttpClient httpClient;

    /**
     * Static and reassigned by every constructor, so the most recently constructed instance's
     * activity supplies the text.
     */
    public static String serverErrorMessage;
    public static String networkErrorMessage;

    public static String httpErrorLabel;
    public static String uriErrorLabel;

    public static String wrongPinMessage;
    public static String invalidTokenMessage;
    public static String tokenExpiredMessage;
    public static String noTokenMessage;
    public static String unknownErrorMessage;

    protected static String okLabel;
    protected static String numberLabel;
    protected static String pinLabel;

    protected static String activationSuccessfulMessage;

    public HttpTextRequest(Activity activity, URI uri)
    {
        this.activity = activity;
        this.uri = uri;

        serverErrorMessage = activity.getString(R.string.Error_Server_Error);
        networkErrorMessage = activity.getString(R.string.Error_Network_Error);

        wrongPinMessage = activity.getString(R.string.Error_Wrong_PIN);
        invalidTokenMessage = activity.getString(R.string.Error_Invalid_Token);
        tokenExpiredMessage = activity.getString(R.string.Error_Token_Expired);
        noTokenMessage = activity.getString(R.string.Error_No_Token);
        unknownErrorMessage = activity.getString(R.string.Error_Unknown_Error);

        // These two labels are fixed English text, not resources.
        httpErrorLabel = "HTTP Error";
        uriErrorLabel = "URI Error";

        okLabel = activity.getString(R.string.Text_OK);
        numberLabel = activity.getString(R.string.Text_Number);
        pinLabel = activity.getString(R.string.Text_PIN);
        activationSuccessfulMessage = activity.getString(R.string.Text_Activation_Successful);
    }

    protected void onResult(String result)
    {

    }

    public void fetchAsync(final Map<String,String> headers)
    {
        // Read on the calling thread before the worker starts; Locale.toString gives forms such as
        // "en_US" for Accept-Language.
        final String language = Locale.getDefault().toString();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String result = null;
                StringBuilder resultBuilder = null;
                BufferedReader buffReader = null;
                DefaultHttpClient client = null;
                try
                {
                    client = new DefaultHttpClient();
                    httpClient = client;
                    httpGet = new HttpGet(uri);
                    // addHeader appends, so a caller header with the same name adds a second value
                    // rather than replacing these.
                    httpGet.addHeader("Content-Type", "text/plain; charset=utf-8");
                    httpGet.addHeader("Accept-Language", language);
                    // A null map means no extra headers.
                    if (headers != null)
                    {
                        for (Map.Entry<String,String> header : headers.entrySet())
                        {
                            httpGet.addHeader(header.getKey(), header.getValue());
                        }
                    }
                    // The status code is not examined, so the body of any response goes to
                    // onResult.
                    HttpResponse httpResponse = client.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    buffReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
                    resultBuilder = new StringBuilder();

                    String line;
                    // readLine strips line endings and nothing is added back, so "a\nb" arrives as
                    // "ab".
                    while ((line = buffReader.readLine()) != null)
                    {
                        resultBuilder.append(line);
                    }

                    result = resultBuilder.toString();
                    // Runs on the worker thread, not the UI thread; an exception thrown by
                    // onResult is swallowed by the catch below.
                    onResult(result);
                }
                catch (Exception e)
                {
                    // failures are ignored, no result is delivered
                }
                finally
                {
                    // Runs after success, failure or abort, closing the stream and releasing the
                    // client's connections.
                    if (buffReader != null)
                    {
                        try
                        {
                            buffReader.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                    if (client != null)
                    {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });
        thread.start();
    }

    public void cancel()
    {
        if (httpGet != null)
        {
            // abort makes the pending execute or read throw, which the worker catches, so onResult
            // is not called. A call made before the worker has set httpGet has nothing to abort.
            httpGet.abort();
        }
    }

    public boolean showMessage(String message)
    {
        boolean result = false;
        // Returns true once the dialog is queued for the UI thread, not once it is shown; false
        // when there is no activity or it is finishing.
        if (activity != null && !activity.isFinishing())
        {
            result = true;
            final Activity finalActivity = this.activity;

            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    BaseDialog dialog = new BaseDialog(finalActivity, "", message);
                    dialog.show3();

                }
            });

        }
        return result;
    }
}
