/*
 * Fetches the encryption key for another party. performRequest sends a SecureChatRequest only when
 * a refresh is forced or the session holds no value for that party. It also skips the send while a
 * request for the same id is in progress, and records a failure text in the session on error. The
 * static pendingKeyIds set and host are shared by all instances. buildRequestPath, getEndpoint and
 * sendRequest build a signed key-server URL and fetch it.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.reply.SecureChatRequest;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

 public class KeyRequest extends JsonRequestTask {

	  private static final String logTag = KeyRequest.class.getName();
	
	  /**
	   * Shared by all instances: add returns false for an id already present, which keeps one
	   * request per id.
	   */
	  protected static HashSet<Long> pendingKeyIds = new HashSet();
	  protected String keyId;
	  protected long targetId;
	  protected final String extraParam;
	  protected final long extraLong;
	  protected boolean forceRefresh;
	  protected boolean useExtraParams;
	  /**
	   * Static, so each constructor resets it to Session.keyServerHost for every instance.
	   */
	  protected static String host;
	  
	  protected String cliSegment = "/cli/";
	  protected String langSegment = "/lang/"; 
	  protected String pvSegment = "/protocolversion/";
	  protected String pinSegment = "/pin/";
	  protected String appVersionSegment = "/appversion/";
	  protected String brandSegment = "/brand/";
	  protected String termIdSegment = "/terminalid/";
	  protected String sigSegment = "/sig/";
	  
	  protected static String keyEndpoint = "/requestEncryptionKey";
	  private static final Object lock = new Object();
	  
		public KeyRequest(Activity a, long otherCallId, boolean force, boolean showWaiting) {
			super(a, showWaiting);
			targetId = otherCallId;
			forceRefresh = force;
			
			host = Session.keyServerHost;
			// Both constructors fix the port at 4443.
			activationPort = 4443;
			
			useExtraParams=false;
			extraParam = "";
			extraLong = 0;
		}		
		
		public KeyRequest(Activity a, long otherCallId, boolean force, boolean showWaiting, boolean hasExtraParams, String extraParam, long extraLongParam) {
			super(a, showWaiting);
			targetId = otherCallId;
			forceRefresh = force;
			
			host = Session.keyServerHost;
			activationPort = 4443;
			
			useExtraParams = hasExtraParams;
			this.extraParam = extraParam;
			extraLong = extraLongParam;
		}

		@Override
		protected int performRequest() {
			{
				
				// The session key is "00" followed by the id, so target 42 is looked up as "0042".
				if (forceRefresh || Session.getSessionValue("00"+String.valueOf(targetId)) == null) {
					// Only one request per target id at a time
					if(pendingKeyIds.add(targetId)) {
						Session.logDebug(logTag, "Getting Key for " + targetId);
						ReplyStatus status;
						if( useExtraParams) {
							SecureChatRequest activation = new SecureChatRequest((Activity) weakActivity.get(),
									targetId, true, extraParam, extraLong);
							status = activation.send();
						}
						else {
							SecureChatRequest activation = new SecureChatRequest((Activity) weakActivity.get(),
									targetId);	
							status = activation.send();
						}
						if(status.getCode() != ReplyStatus.OK.getCode()) {
							// The failure text is stored under the same key the check above reads,
							// so later unforced calls see a value for this id and do not send
							// again.
							Session.putSessionValue("00"+targetId, Strings.keyRequestFailed + " - " + status.name());
							// The refresh runs on the UI thread, and only when there is a current
							// activity.
							if( AppContext.currentActivity  !=null) {
								AppContext.currentActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MessagesActivity.refreshScreen();
									}
									

								});
							}
						}
						// The id is released after both success and failure so a later call can
						// retry.
						pendingKeyIds.remove(targetId);	
					}
				}
			}
			// Always returns 0 whatever the reply status; failures show only through the session
			// value.
			return 0;
		}

		@Override
		protected int parseJsonObject(JSONObject jobj) {
			return 0;
		}

		@Override
		protected String buildRequestPath() {
			long cli = Settings2.getLong(SettingKey.UserExt);
			long pin = Settings2.getLong(SettingKey.UserPIN);
			String lang = Locale.getDefault().toString();
			String appVersion = Session.appVersion;
			String brand = Session.brandName;
			String terminalID = Settings2.getString(SettingKey.TerminalID);
			
			String result;
			
			// The path is a series of name/value segments, for example
			// "/keyid/K/cli/123/lang/en_US/pin/4567/brand/B".
			result = "/keyid/"+keyId +cliSegment+cli + this.langSegment + lang + this.pinSegment + pin + this.brandSegment + brand;
			
			return result;
		}

		@Override
		protected String getEndpoint() {
			StringBuilder  builder = new StringBuilder(buildRequestPath());
			
			// The path plus a trailing "/" is signed, and "/sig/" with the signature is appended.
			builder.append(sigSegment + signRequest(builder.toString() + "/"));
	
			return builder.toString();
		}

		@Override
		protected int sendRequest() throws Exception {

			int reply = -1;
			
			String page = getEndpoint();
			// The full URL is https, the host, the /requestEncryptionKey endpoint and the signed
			// path. toASCIIString encodes any non-ASCII characters before fetching.
			String url = "https://" + host + keyEndpoint + page;
			URI uri = new URI(url);
			reply = parseResponse(fetchUrl(uri.toASCIIString()));

			return reply;
		}

		@Override
		protected int parseJsonArray(JSONArray jarray) {
			return -1;
		}
 }
