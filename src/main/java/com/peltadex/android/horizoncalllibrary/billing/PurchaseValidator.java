package com.peltadex.android.horizoncalllibrary.billing;

import android.app.Activity;
import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.reply.WebViewController;
import com.peltadex.android.horizoncalllibrary.util.PinHasher;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class PurchaseValidator {
	private static final String logTag = ServerReplyHandler.class.getName();

	protected final Activity activity;
	protected final String productId;
	protected final String purchaseToken;

	public PurchaseValidator(Activity a, String productId, String purchaseToken) {
		this.activity = a;
		this.productId = productId;
		this.purchaseToken = purchaseToken;
		
		String packageName = Session.packageName;
		long cli = Settings2.getLong(SettingKey.UserExt);
		long terminalPin1 = 0;
		long terminalPin2 = 0;
		long terminalPin3 = 0;
		String terminalId = Settings2.getString(SettingKey.TerminalID);
		String deviceId = Settings2.getString(SettingKey.DeviceID);
		String password = Settings2.getString(SettingKey.UserPIN);
		String lang = Locale.getDefault().toString();
		String serverIp = a.getResources().getString(R.string.activation_host);
		String validatePurchasePage = a.getResources().getString(R.string.validate_receipt_page); 
		String userId = cli + "";
		terminalPin1 = Settings2.getLong(SettingKey.TerminalPin1);
		terminalPin2 = Settings2.getLong(SettingKey.TerminalPin2);
		terminalPin3 = Settings2.getLong(SettingKey.TerminalPin3);
		if (activity.getResources().getBoolean(R.bool.enable_static_resource)) {
			try {
				String destinationServer = "";

				destinationServer = "https://" + activity.getResources().getString(R.string.restful_host) + ":443"
						+ activity.getResources().getString(R.string.iap_resource);

				String jsonPostData = "{" + "\"packageName\" : \"" + packageName + "\"," + "\"productId\" : \"" + productId + "\"," 
						+ "\"token\" : \"" + purchaseToken + "\"," + "\"language\" : \"" + lang + "\","
						+ "\"deviceType\" : \"" + "APK" + "\"," + "\"terminalId\" : \"" + terminalId + "\"," + "\"signature\" : \""
						+ hashWithPins(cli + packageName + productId + purchaseToken + lang + "APK" + terminalId) + "\"}";

				HttpsURLConnection connection = (HttpsURLConnection) new URL(destinationServer).openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				String REST_BRAND_HEADER = Session.brandName + ";" + deviceId + ";" + cli + ";" + password;

				Speex key = new Speex();
				String basicAuth = "Basic " + Base64.encodeToString((key.getData() + ":" + key.getInfo()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

				connection.setRequestProperty("Accept-Language", lang);
				connection.setRequestProperty("Authorization", basicAuth);
				connection.setRequestProperty("OHG-Custom", REST_BRAND_HEADER);

				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				wr.write(jsonPostData);
				wr.close();

				BufferedReader reader;
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				} else {
					reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				}
				StringBuffer out = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}

				reader.close();
				connection.disconnect();

				if (StringUtils.hasText(out.toString())) {
					String[] response = out.toString().split(",");
					if (response.length > 1) {
						String status = response[0];

						if (status.equalsIgnoreCase("OK")) {
							handleOkReply(response);
						} else if (status.equalsIgnoreCase("ERROR")) {
							handleErrorReply(response);
						} else {
							Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
							AppContext.showToast(a,
									"Process purchase failed");
						}

					} else {
						Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
						AppContext.showToast(a,
								"Invalid reply from server");
					}
				} else {
					Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
					AppContext.showToast(a,
							"No reply from server");
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String args = "packageName=" + packageName + "&productId=" + productId + "&token=" + purchaseToken + "&cli=" + cli + "&lang=" + lang + "&deviceType=" + "APK"
					+ "&terminalId=" + terminalId;
			try {
				String message = "?" + args;

				String signature = DateFormatter.toHex(PinHasher.hash(message, terminalPin1,
						terminalPin2, terminalPin3));
				args = args + "&sig=" + signature;

				URI uri;
				uri = new URI("https", "", serverIp, 443, validatePurchasePage, args.replaceAll("\n", ""), "");

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("packageName", packageName);
				map.put("productId ", productId);
				map.put("token ", purchaseToken);
				map.put("cli ", userId);
				map.put("lang", lang);
				map.put("deviceType", "APK");
				map.put("terminalId", terminalId);
				map.put("sig", signature);

				Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
				new ServerReplyHandler(activity, uri).loadPage(map);
			} catch (URISyntaxException e) {
				Session.logError(logTag, "Invalid URI", e);

			} catch (NoSuchAlgorithmException e1) {
			}
		}
	}
	
	// SHA-512 of the text followed by the three terminal pins, as "0x" + hex
	private String hashWithPins(String signature) {
		String Return = null;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (md != null) {
			byte[] data = signature.getBytes();

			long terminalPin1 = Settings2.getLong(SettingKey.TerminalPin1);
			long terminalPin2 = Settings2.getLong(SettingKey.TerminalPin2);
			long terminalPin3 = Settings2.getLong(SettingKey.TerminalPin3);

			ByteBuffer bb = ByteBuffer.allocate(24);
			bb.putLong(terminalPin1);
			bb.putLong(terminalPin2);
			bb.putLong(terminalPin3);

			byte[] pins = bb.array();

			byte[] concat = new byte[data.length + pins.length];

			System.arraycopy(data, 0, concat, 0, data.length);
			System.arraycopy(pins, 0, concat, data.length, pins.length);
			
			md.update(concat);
			byte[] digest = md.digest();
			
			Return = new String(DateFormatter.toHex(digest));

		}

		return "0x" + Return;

	}
	
	
	protected void handleOkReply(String[] response) {
		Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, false);
		String msg = response[1];
		String credit = response[2];
		String verificationId = "";
		if (response.length > 3)
			verificationId = response[3];

		float f;
		try {
			f = Float.valueOf(credit);
			AppState.AppSettings.setCreditBalance(f);
			AppContext.showToast(activity,
					msg + "\nCredit Balance: " + f / 100);

		} catch (NumberFormatException ex) {
			AppContext.showToast(activity,
					"Invalid credit balance sent");
		}

	}

	protected void handleErrorReply(String[] response) {
		String msg = response[1];
		AppContext.showToast(activity, msg);
		Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
	}

	
	protected void onReplyReceived() {

	}

	public class ServerReplyHandler extends WebViewController {

		public ServerReplyHandler(Activity a, URI uri) {
			super(a, uri);
		}

		@Override
		protected void onLoadErrorMessage(String response) {

			if (StringUtils.hasText(response)) {
				String[] splitByComma = response.split(",");
				if (splitByComma.length > 1) {
					String status = splitByComma[0];

					if (status.equalsIgnoreCase("OK")) {
						PurchaseValidator.this.handleOkReply(splitByComma);
					} else if (status.equalsIgnoreCase("ERROR")) {
						PurchaseValidator.this.handleErrorReply(splitByComma);
					} else {
						Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
						AppContext.showTaggedToast(logTag,
								"Process purchase failed");
					}

				} else {
					Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
					AppContext.showTaggedToast(logTag,
							"Invalid reply from server");
				}
			} else {
				Settings2.setBoolean(SettingKey.HasPendingGooglePurchases, true);
				AppContext.showTaggedToast(logTag,
						"No reply from server");
			}

			PurchaseValidator.this.onReplyReceived();
		}

	}
}
