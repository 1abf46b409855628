/*
 * Sends a phone number and country prefix to a registration web page over HTTPS on a background
 * thread, then shows the outcome in a dialog. doInBackground stores the number and prefix in
 * fields and calls PostData, which builds the request URI and an HTTP client. PostData turns the
 * HTTP status and body into one of the integer result codes, using ParseResponse for bodies that
 * are not a bare keyword. onPostExecute runs afterwards, maps that code to a message dialog and,
 * on success, saves the prefix as the country code. Host, page and port are static fields filled
 * by the constructor, so a task must be constructed before it runs.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.asynctask.AbstractWeakReferenceAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class RegisterTask_v2 extends AbstractWeakReferenceAsyncTask<String,String,Integer>{

	private final String logTag = RegisterTask_v2.class.getName();
	
	/**
	 * Static and overwritten by every constructor call, so all instances share the values of the
	 * most recently built task.
	 */
	private static String ActivationHost;
	private static String ActivationPage;
	private static int ActivationPort;
	
	/**
	 * Keywords the server may answer with. The first three are matched against the whole body or
	 * its first field. SUCCESS is searched for anywhere in the body.
	 */
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String WRONGNUMBERFORMAT = "WRONGNUMBERFORMAT";
	protected static final String NOSUCHPREFIX = "NOSUCHPREFIX";
	protected static final String SUCCESS = "SUCCESS";
	
	/**
	 * Internal result codes passed from doInBackground to onPostExecute. Apart from STATUS_OK,
	 * they are not HTTP statuses. For example, ERROR_SERVER stands for every non-200 reply.
	 */
	private static final int STATUS_OK = 200;
	private static final int ERROR_SERVER = 502;
	private static final int ERROR_NETWORK = 501;
	private static final int ERROR_WRONGPARAMETERS = 503;
	private static final int ERROR_WRONG_NUMBER_FORMAT = 505;
	private static final int ERROR_NO_SUCH_PREFIX = 506;
	private static final int ERROR_URI = 507;
	private static final int ERROR_HTTP = 508;
	private static final int ERROR_UNKNOWN = 801;
	
	//Params
	protected static final String ParamTerminal = "Terminal";
	protected static final String ParamPin = "UserP";
	protected static final String ParamIpAddress = "IpAddress";
	protected static final String ParamTKey1 = "TKey1";
	protected static final String ParamTKey2 = "TKey2";
	protected static final String ParamTKey3 = "Tkey3";
	protected static final String ParamBasePort = "BasePort";
	protected static final String ParamIpv4 = "IPV4";
	protected static final String ParamIpv6 = "IPV6";
	protected static final String ParamBilling = "Billing";
	protected static final String ParamError = "Error";
	
	protected static final String UserExt = "UserE";
	
	//Error Messages
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;
	
	public static String Text_Number;
	public static String Text_PIN;
	public static String Text_Activation_SMS_Sent;
	
	/**
	 * phoneNumber and prefix are set in doInBackground and read by PostData and onPostExecute.
	 * serverMessage is set only by ParseResponse, when the reply has a second ';' field.
	 */
	protected String phoneNumber;
	protected String prefix;
	protected String serverMessage;
	
	public RegisterTask_v2(Activity activity){
		super(activity,false);
		
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = 	activity.getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = activity.getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = activity.getString(R.string.Error_Token_Expired);
		Error_No_Token = activity.getString(R.string.Error_No_Token);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		
		Text_Number = GetActivity().getString(R.string.Text_Number);
		Text_PIN	= GetActivity().getString(R.string.Text_PIN);
		
		Text_Activation_SMS_Sent = GetActivity().getString(R.string.Text_Activation_SMS_Sent);
		
		ActivationHost = activity.getResources().getString(R.string.activation_host);
		ActivationPage = activity.getResources().getString(R.string.quick_register_page);

		// A port resource of "8443" gives 8443. A value like "abc" fails to parse, is logged, and
		// falls back to 443.
		try
		{
			String saveString = activity.getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(saveString);
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
		}
	}
	
	@Override
	protected Integer doInBackground(String... param) {
		// param[0] is the number and param[1] the prefix. With fewer than two params the index
		// error is caught and the task returns ERROR_UNKNOWN (801).
		int retVal = 0;
		
		try {
			phoneNumber = param[0];
			prefix = param[1];
			
			retVal = PostData();

		} catch (Exception e) {
			Session.logMessage(logTag, "RegisterTask", e);
			retVal = ERROR_UNKNOWN;
		}

		return retVal;
	}

	protected void onPostExecute(Integer result) {		
		
	    // The UI is touched only while the activity is present and not finishing. Otherwise the
	    // result is dropped without saving anything.
	    if (!ActivityIsNull() && !((Activity)GetActivity()).isFinishing()) {
	    	
			if(result==STATUS_OK)
			{
				try
				{
					// A prefix of "44" is stored as 44. A non-numeric prefix such as "abc" is only
					// logged, and the success dialog still shows.
					int cc = Integer.parseInt(prefix);
					Settings2.setInt(SettingKey.CountryCode, cc);
				}
				catch(NumberFormatException ex)
				{
					Session.logMessage(logTag, "Country Code was not a number", ex);
				}
				
				ShowActivationSuccessful(serverMessage);
			}
			else			
				if(result== ERROR_WRONGPARAMETERS)
					ShowMessageWithOk(serverMessage != null ? serverMessage : Error_Unknown_Error);
				else if (result==ERROR_WRONG_NUMBER_FORMAT)
					ShowMessageWithOk(serverMessage != null ? serverMessage : Error_Unknown_Error);
				else if(result==ERROR_NO_SUCH_PREFIX)
					ShowMessageWithOk(AppStrings.Error_Invalid_Country_Code);
				else if (result==ERROR_SERVER)
					ShowMessageWithOk(Error_Server_Error);
				else if(result==ERROR_NETWORK)
					ShowMessageWithOk(Error_Network_Error);
				else if(result==ERROR_URI)
					ShowMessageWithOk(Error_URI);
				else if(result==ERROR_HTTP)
					ShowMessageWithOk(Error_HTTP);
				else if(result==ERROR_UNKNOWN)
					ShowMessageWithOk(Error_Unknown_Error);
	    }
	}

	/**
	 * Shows the message centred in a plain TextView. The OK listener is empty, so the button only
	 * dismisses the dialog. Returns whether a dialog was shown.
	 */
	protected boolean ShowMessageWithOk(String message){		// Our Initial Alert Dialog
		if(ActivityNotNull() && !((Activity)GetActivity()).isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
			TextView tv = new TextView(GetActivity());
			tv.setText(message);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			
			builder.setView(tv); // Set message and styling
	
			builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
				
				}
			});
			
			builder.show();
			
			return true;
		}
		
		return false;
	}
	
	protected void ShowActivationSuccessful(String message)
	{
	    // ShowActivationSuccess has no activity check of its own, so this guard must stay in front
	    // of it.
	    if (ActivityNotNull() && !((Activity)GetActivity()).isFinishing()) 
	    {
	    	ShowActivationSuccess(message);
	    }
	}
	
	private boolean ShowActivationSuccess(String message){// Our Initial Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
		TextView tv = new TextView(GetActivity());
		
		// The title is the SMS-sent text. The body is the server's second field, which is null
		// when the reply had none.
		builder.setTitle(Text_Activation_SMS_Sent);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		builder.setView(tv); // Set message and styling
		builder.setCancelable(true);

		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
			
			}
		});
		
		builder.show();
		
		return true;
	}
	
	/**
	 * Builds a client that knows only the https scheme, on ActivationPort. Any exception during
	 * setup falls back to a default DefaultHttpClient, which uses the library's default schemes
	 * and ports instead.
	 */
	public HttpClient GetNewHttpClient() {
	    try {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Loading with a null stream creates an empty store, which satisfies the superclass
	        // constructor.
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new AbbeySSLSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        // The port in the URI built by PostData must match this registered port for the
	        // request to use this factory.
	        registry.register(new Scheme("https", sf, ActivationPort));

	        // Each call makes a new manager. PostData shuts it down in its finally block after one
	        // request.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	/**
	 * Socket creation is delegated to its own TLS context rather than to the empty trust store
	 * given to the superclass. The SSLContext field initializer may throw
	 * NoSuchAlgorithmException, which is allowed only because the constructor declares it. It runs
	 * after super() and before the constructor body.
	 */
	public class AbbeySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public AbbeySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // Validate server certificates against the platform's trusted CAs
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        tmf.init((KeyStore) null);

	        sslContext.init(null, tmf.getTrustManagers(), null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}

	protected int PostData() throws IOException, ClientProtocolException {
		int retVal = 0;
		URI uri;

		// For example "en-US". A locale without a country gives "en-".
		String languageTag = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

		// Values are concatenated without encoding. The URI constructor below quotes characters
		// that are illegal in a query, so a space becomes %20, while '&' and '+' pass through
		// unchanged.
		String query = "cli=" + phoneNumber + "&pf=" + prefix + "&lang=" + languageTag;
		
		try
		{
			uri = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");
		}
		catch(URISyntaxException ex)
		{
			Session.logMessage(logTag,"Invalid URI",ex);
			// Returns before any client exists, so the finally block below has nothing to shut
			// down.
			return ERROR_URI;
		}
		
		HttpClient httpclient = null;
		try
		{
			httpclient = GetNewHttpClient();
			HttpGet request = new HttpGet(uri);
			
			request.setHeader("Content-Type", "text/plain; charset=utf-8");

			HttpResponse response = httpclient.execute(request);
							
			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200 is logged with its code and reported as ERROR_SERVER
			// (502).
			if(statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole body is buffered in memory. toString decodes it with the platform
				// default charset.
				entity.writeTo(out);
				out.close();
				
				String responseString = out.toString();

				// An exact keyword body, compared case-insensitively, maps straight to its code.
				// In that case serverMessage is not set.
				if (responseString.equalsIgnoreCase(WRONGPARAMETERS))
				{
					retVal = ERROR_WRONGPARAMETERS;
				}
				else 
				if (responseString.equalsIgnoreCase(WRONGNUMBERFORMAT))
				{
					retVal = ERROR_WRONG_NUMBER_FORMAT;
				}
				else 
				if (responseString.equalsIgnoreCase(NOSUCHPREFIX))
				{
					retVal = ERROR_NO_SUCH_PREFIX;
				}
				else
				{
					retVal = ParseResponse(responseString);
				}

			} else{
				Session.logMessage(logTag, "Error: " + statusLine.getStatusCode());
				retVal = ERROR_SERVER;		
			}
		}
		catch (ClientProtocolException e) {
			Session.logMessage(logTag, "ProtocolException", e);
			retVal = ERROR_HTTP; // HTTP Error
		} catch (IOException e) {
			Session.logMessage(logTag, "IOException", e);
			retVal = ERROR_NETWORK; // Network Error.
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception", ex);
			retVal = ERROR_UNKNOWN; 
		}
		finally
		{
			// Releases the connections of this one-off client, whether the request succeeded or
			// threw.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		
		return retVal;

	}

	/**
	 * Splits the body on ';', treating field one as the keyword and field two as the user message.
	 * For example, "SUCCESS;Code sent" gives 200 with message "Code sent", and "NOSUCHPREFIX;x"
	 * gives 506. The SUCCESS check wins over the others and is case-sensitive, as are the exact
	 * first-field comparisons.
	 */
	protected int ParseResponse(String responseString)
	{
		int response = ERROR_SERVER;
		
		try
		{
			String parts[] = responseString.split(";");
		
			// String.split drops trailing empty strings, so only a body made of separators, such
			// as ";;", yields an empty array and keeps ERROR_SERVER.
			if(parts.length == 0)
				return response;
		
			// This local shadows the prefix field, which keeps the value sent in the request.
			String prefix = parts[0];
			if(parts.length > 1)
				serverMessage = parts[1];
			
			if(responseString.contains(SUCCESS))
			{
				responseString.replace(SUCCESS, "");
				response = STATUS_OK;
			}
			else
			if(prefix.contentEquals(WRONGPARAMETERS))
				response = ERROR_WRONGPARAMETERS;
			else
			if(prefix.contentEquals(WRONGNUMBERFORMAT))
				response = ERROR_WRONG_NUMBER_FORMAT;
			else
			if(prefix.contentEquals(NOSUCHPREFIX))
				response = ERROR_NO_SUCH_PREFIX;
			else
				response = ERROR_SERVER;
		}
		catch(Exception ex)
		{
			// On an unexpected failure the raw body is logged, and the result stays ERROR_SERVER.
			Session.logMessage(logTag, "Received from server: " + responseString);
		}

		return response;
	}

}
