/*
 * Requests a per-user encryption key from the server and offers static AES-CBC encrypt and decrypt
 * helpers plus a digest-to-Base64 helper. requestKey builds a request path, signs it by hashing
 * its upper-cased form with sha256Base64, posts it, and on status 200 stores the key and its
 * expiry under "00" plus userId, then refreshes the message and call screens on the UI thread. Any
 * other outcome reports an encryption error. encrypt and decrypt run one at a time on the shared
 * static LOCK and read both key and IV from a single array.
 */
package com.peltadex.android.horizoncalllibrary.ResponseReader;

import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionKeyManager {
	private static final String TAG = EncryptionKeyManager.class.getName();
	private static final Object LOCK = new Object();
	private String encoding = "utf-8";
	private HttpPostClient httpClient = null;
	private String baseUrl;

	private String clientId;
	private String userId;
	private String keyId;

	public EncryptionKeyManager(String clientId, String userId, String keyId) {
		httpClient = new HttpPostClient();
		this.baseUrl = Session.serverUrl;
		this.clientId = clientId;
		this.userId = userId;
		this.keyId = keyId;
	}

	/**
	 * Hashes the body's bytes in the platform default charset with the algorithm named by prikey,
	 * or SHA-256 when prikey is null or empty, and returns the digest in Base64. An unknown
	 * algorithm gives null. A null body throws before the try block. DEFAULT flags add a line
	 * break, which is why callers trim the result.
	 */
	public static String sha256Base64(String body, String prikey) {
		String sha256BodyEncoded = null;
		MessageDigest digester;
		byte[] data256 = null;
		final byte[] bodyBytes = body.getBytes();
		try {
			if (prikey == null || prikey.equals("")) {
				prikey = "SHA-256";
			}
			digester = MessageDigest.getInstance(prikey);
			digester.update(bodyBytes);
			data256 = digester.digest();
			sha256BodyEncoded = Base64.encodeToString(data256, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			sha256BodyEncoded = null;
		}
		return sha256BodyEncoded;
	} 

	/**
	 * The key is bytes 0 to 15 and the IV is the last 16 bytes, so a 32-byte array splits into two
	 * disjoint halves, while a 16-byte array uses the same bytes for both. Any Exception or Error,
	 * including a key array shorter than 16 bytes, is logged and null is returned.
	 */
	public static byte[] encrypt(final byte[] in, final byte[] ivAndKey){
		byte[] encryptedVal = null;
		synchronized(LOCK){
			try{
				final SecretKeySpec skeySpec = new SecretKeySpec(ivAndKey, 0, 16, "AES");
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				final byte[] iv = Arrays.copyOfRange(ivAndKey, ivAndKey.length-16, ivAndKey.length);
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(Arrays.copyOf(iv, iv.length)));
				encryptedVal = cipher.doFinal(Arrays.copyOf(in, in.length));
				if(Session.debugEnabled){
					final StringBuilder key = new StringBuilder();
					for (int i = 0; i < ivAndKey.length; i++) {
						key.append(ivAndKey[i]);
						if(i+1 < ivAndKey.length)
							key.append(", ");
					}
					final StringBuilder val = new StringBuilder();
					for (int i = 0; i < encryptedVal.length; i++) {
						val.append(encryptedVal[i]);
						if(i+1 < encryptedVal.length)
							val.append(", ");
					}
				}
			} catch(final Exception e){
				Session.logError(TAG, "Exception during encryption.", e);
			} catch(final Error err) {
				Session.logError(TAG, "Error during encryption.", err);
			}
		}
		return encryptedVal;
	}

	/**
	 * Uses the same key and IV layout as encrypt, but cipher failures such as bad padding are
	 * thrown to the caller rather than swallowed.
	 */
	public static byte[] decrypt(final  byte[] in, final  byte[] ivAndKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		synchronized(LOCK){
			if(Session.debugEnabled){
				final StringBuilder key = new StringBuilder();
				for (int i = 0; i < ivAndKey.length; i++) {
					key.append(ivAndKey[i]);
					if(i+1 < ivAndKey.length)
						key.append(", ");
				}
				final StringBuilder val = new StringBuilder();
				for (int i = 0; i < in.length; i++) {
					val.append(in[i]);
					if(i+1 < in.length)
						val.append(", ");
				}
			}
			final SecretKeySpec skeySpec = new SecretKeySpec(ivAndKey, 0, 16, "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final byte[] iv = Arrays.copyOfRange(ivAndKey, ivAndKey.length-16, ivAndKey.length);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(Arrays.copyOf(iv, iv.length)));
			return cipher.doFinal(Arrays.copyOf(in, in.length));
		}
	}


	/**
	 * The signature covers the path with a leading slash, upper-cased. For example,
	 * "mvc/requestEncryptionKey/keyId/K/cli/C/lang/en_US/pin/12/brand/B" is hashed as
	 * "/MVC/REQUESTENCRYPTIONKEY/KEYID/K/CLI/C/LANG/EN_US/PIN/12/BRAND/B". The unsigned path is
	 * what is appended to baseUrl. processMessageList only decides whether the message list is
	 * reprocessed before the refresh.
	 */
	public void requestKey(final boolean processMessageList) {
		final long userPIN = Settings2.getLong(SettingKey.UserPIN);
		final String language = Locale.getDefault().toString();

		final String reqURI = "mvc/requestEncryptionKey" + "/keyId/" + keyId + "/cli/" + clientId + "/lang/" + language + "/pin/" + userPIN + "/brand/" + Session.brand;
		final String rreqURI = "/" + reqURI;
		//Sign the request path.
		final String signature_body = sha256Base64(rreqURI.toUpperCase(), "").trim();
		final String body = "{\"signature\": \"" + signature_body + "\"}";
		final String posturl = baseUrl + reqURI;
		final String result = httpClient.post(posturl, body, encoding);
		try{
			final JSONObject object = new JSONObject(result);
			final int statusCode = object.optInt("StatusCode");
			if (statusCode == 200) {
				final String key= object.optString("key");
				// expiryTime is in seconds. Casting to long before multiplying avoids int
				// overflow, so 60 becomes 60000 ms. A missing field makes optInt return 0, which
				// gives Date(0).
				final long expTime = (long)object.optInt("expiryTime");
				final Date expiry = new Date(expTime * 1000);

				Session.logDebug("EncryptionKey: " + clientId, "Received Key using ID: " + keyId );
				Session.saveEncryptionKey("00" + userId, key, expiry);
				Session.setEncryptionKeyState("00" + userId, true, true);
				// The UI refresh happens only when a current activity exists. Without one, the key
				// is still saved.
				if(AppContext.getCurrentActivity() != null) {
					AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(processMessageList)
								MessagesActivity.processMessageList();
							MessagesActivity.refreshScreen();
							CallActivity.updateSecureIndicator();
						}
					});
				}
			} else {
				Session.logDebug("Secure-Chat", object.optString("Message"));
				Session.reportEncryptionError(userId, Strings.ENCRYPTION_ERROR_TEXT + " - Node Error");
				if(AppContext.foregroundActivity != null) {
					AppContext.foregroundActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MessagesActivity.refreshScreen();
							CallActivity.updateSecureIndicator();
						}
					});
				}
			}
			// Keep the received key out of the log.
			object.remove("key");
			Session.logDebug("Secure-Chat", object.toString());
		}catch(final JSONException jsone){
			// Malformed JSON is reported as "Error 2" without any screen refresh.
			Session.logDebug("Secure-Chat", "Could not parse malformed JSON: \"" + result + "\"");
			Session.reportEncryptionError(userId, Strings.ENCRYPTION_ERROR_TEXT  + " - Error 2");
		} catch(final Exception e) {
			// Any other failure is reported as "Check Internet" and only the messages screen is
			// refreshed.
			Session.reportEncryptionError(userId, Strings.ENCRYPTION_ERROR_TEXT  + " - Check Internet");
			if(AppContext.foregroundActivity != null) {
				AppContext.foregroundActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessagesActivity.refreshScreen();
					}
				});
			}
		}
	}
}
