/*
 * Runs device activation: it takes an activation token from the intent, the text field or a retry,
 * or a migrating user's extension and PIN, sends it over HTTPS to the activation host, and turns a
 * successful reply into stored settings. startActivation chooses the path from activationMode:
 * TokenActivationTask (an HttpTextRequest) for a web token, or PinProvisioningTask (a
 * WebViewController) for a migrating user. Both reply handlers follow the same route: check the
 * reply for error keywords, otherwise parse one semicolon-separated line, write it to Settings2,
 * mark the app configured, then close the registration and activation screens. Host, page, port
 * and message strings are static fields filled in onCreate, so onCreate must run before any
 * request starts. The static token, the provisioningInProgress flag and the progress dialog are
 * shared by the UI callbacks, the tasks and the retry dialog.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ActivationMode;
import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.ColorRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.reply.HttpTextRequest;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.reply.WebViewController;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class ProvisioningActivity extends StatisticsActivity {
	{
		// Instance initializer, so the inherited activityType is set by every constructor before
		// onCreate runs.
		activityType = "D";
	}

	/**
	 * Parsed from the activation_port resource in onCreate; if that resource is not an integer,
	 * 443 (the standard HTTPS port) is used.
	 */
	protected static int activationPort;
	/**
	 * Set to the newest activity in onCreate; static so the tasks' onProvisionSuccess can close it
	 * through finishInstance.
	 */
	protected static ProvisioningActivity instance;

	/**
	 * Does nothing if no activity has been created yet.
	 */
	public static void finishInstance() {
		if (ProvisioningActivity.instance != null) {
			instance.finish();
		}
	}

	/**
	 * The host and page settings below are read from resources in onCreate and used to build the
	 * request URIs.
	 */
	protected static String activationHost;
	protected static String activationPage;
	protected static String registrationPage;
	protected static String linkPageUrl;
	protected static String linkPageDisplay;
	protected static int blackColor;
	protected static Button buttonBack;
	protected static Button buttonLetsStart;

	protected static TextView textViewDisplayMessage;
	protected static TextView textViewLink;

	protected static String numberText;
	protected static String pinText;
	protected static String activationSuccessfulMessage;
	protected static String registrationCompleteMessage;
	protected static String autoRegistrationCompleteMessage;

	/**
	 * The message strings are loaded in onCreate and shown through showRetryDialog by the reply
	 * handlers.
	 */
	protected static String retryText;
	public static String serverErrorMessage;
	public static String networkErrorMessage;
	public static String wrongPinMessage;
	public static String invalidTokenMessage;
	public static String tokenExpiredMessage;
	public static String noTokenMessage;
	public static String tryAgainMessage;
	public static String unknownErrorMessage;
	/**
	 * Switched to UserExtAndPin_MigrateUser in onCreate when the intent carries EXTRA_USER_EXT and
	 * no EXTRA_TOKEN; it stays WebToken_NewUser otherwise.
	 */
	protected ActivationMode activationMode = ActivationMode.WebToken_NewUser;
	protected TelephonyManager telephonyManager;
	private static final String logTag = ProvisioningActivity.class.getName();
	/**
	 * Shared by Activate, onResume and onNewIntent, which set it, and by RetryDialog, which
	 * resubmits it; startTokenActivation puts it in the query.
	 */
	protected static String token = null;
	/**
	 * Set under lock by startTokenActivation; cleared when a reply arrives, when the progress
	 * dialog is dismissed, or on a page load error.
	 */
	public static boolean provisioningInProgress = false;
	/**
	 * Makes the check and set of provisioningInProgress in startTokenActivation one step, so two
	 * callers cannot both start a request.
	 */
	private static final Object lock = new Object();
	/**
	 * Replaced on every start; its dismiss listener clears provisioningInProgress and stops the
	 * matching task, so dismissing it in a reply handler or onStop also ends the request.
	 */
	private ProgressDialog progressDialog;
	protected boolean tokenPending = true;

	/**
	 * Device numbers longer than this keep their leading '+' in getDevicePhoneNumber.
	 */
	protected static int maxLine1Length = 14;
	protected static String migrateUserExt;
	protected static String migrateUserPin;
	protected static String migrationPage;

	protected EditText tokenEditText;
	protected TextView registrationTokenLabel;


	/**
	 * Handles the plain-text reply to the token request: onResult maps error keywords to retry
	 * dialogs and passes any other reply to parseProvisioningResponse, which calls
	 * saveProvisioningData, which calls onProvisionSuccess on success.
	 */
	protected class TokenActivationTask extends HttpTextRequest {
		private final ProvisioningActivity provisioningActivity;

		public TokenActivationTask(Activity activity, URI uri,
				ProvisioningActivity provisioningActivity) {
			super(activity, uri);
			this.provisioningActivity = provisioningActivity;
		}

		@Override
		protected void onResult(String result) {

			// the response holds the user's PINs, so only its length is logged
			Session.logDebug(logTag, "Server Returned with response of length: " + (result != null ? result.length() : 0));

			// Cleared before the reply is handled, so a retry started from the dialog is not
			// blocked by startTokenActivation.
			provisioningInProgress = false;

			int rc;
			// Keywords are checked as prefixes in this order, and the first match wins. Each error
			// sets rc to 0, which is not SC_OK, so the final else also queues serverErrorMessage
			// after the specific dialog.
			if (result.startsWith("WRONGPARAMETERS")) {
				showErrorMessage(wrongPinMessage);
				rc = 0;
			} else if (result.startsWith("WRONGTOKEN")) {
				showErrorMessage(invalidTokenMessage);
				rc = 0;
			} else if (result.startsWith("TRYAGAIN")) {
				ProvisioningActivity.this.showRetryDialog(tryAgainMessage);
				rc = 0;
			} else if (result.startsWith("TOKENEXPIRED")) {
				showErrorMessage(tokenExpiredMessage);
				rc = 0;
			} else if (result.startsWith("NEGATIVE")) {
				// For "NEGATIVE;Card declined" the split gives ["NEGATIVE", "Card declined"] and
				// the second part is shown; a bare "NEGATIVE" gives one element and an empty
				// message.
				String[] negativeMessage = result.split(";");
				showErrorMessage(negativeMessage.length > 1 ? negativeMessage[1] : "");
				rc = 0;
			} else {
				// Any reply without a keyword is taken as provisioning data; the result is SC_OK
				// only when every field is parsed and saved.
				rc = parseProvisioningResponse(result);
			}

			// Dismissing fires the listener set in startTokenActivation, which clears
			// provisioningInProgress and calls cancel on this task.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Each of these 500 ms pauses blocks the thread that delivers the reply.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				Thread.currentThread().interrupt();
			}

			//if registration was successful
			if (rc == HttpStatus.SC_OK) {

				// The contact check is posted to the UI thread and bound to AppContext.mainActivity,
				// not to this activity, which is finished just below.
				ProvisioningActivity.this.runOnUiThread(new Runnable() {
					public void run() {

						// Bound to the main activity so the contact check outlives this activity,
						// which is finished next.
						new BulkContactCheckerTask(AppContext.mainActivity, false,
								false, null).Execute(new String[] {});
					}});

				
				//close the activation window
				provisioningActivity.finish();
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
				}

				// if the rc is not 200 and the activation mode is MU then show the
				// registration screen
				if(rc != HttpStatus.SC_OK && provisioningActivity.getActivationMode() == ActivationMode.UserExtAndPin_MigrateUser) {
					Intent myIntent = new Intent(provisioningActivity, RegisterActivity.class);
					startActivityForResult(myIntent, 10001);
				}
				else {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
					}
					// Closes the registration screen between two pauses; onProvisionSuccess has
					// already called it once during saveProvisioningData.
					RegisterActivity.closeRegistration();
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
					}
				}
				// Cleared a second time, since onProvisionSuccess ran between the first clear and
				// this point.
				provisioningInProgress = false;
			} else {
				// Reached for every rc other than SC_OK, including the 0 set by the keyword
				// branches and SC_BAD_GATEWAY from parsing.
				showErrorMessage(serverErrorMessage);
			}
		}

		/**
		 * Runs only at the end of a successful saveProvisioningData. Setting AlreadyConfigured
		 * also lets onBackPressed leave the screen from then on. The group membership check is
		 * bound to the main activity because this activity is being finished.
		 */
		protected void onProvisionSuccess() {
			Settings2.put(SettingKey.AlreadyConfigured, true);

			RegisterActivity.closeRegistration();
			finishInstance();

			GroupMembershipsCheckerTask joinGroupChatTask = new GroupMembershipsCheckerTask(
					AppContext.mainActivity, false);
			joinGroupChatTask.Execute(new String[] {});
		}

		/**
		 * Every error goes through the retry dialog, so the user can always resubmit the same
		 * token.
		 */
		protected void showErrorMessage(String displayMessage) {
			showRetryDialog(displayMessage);
		}

		/**
		 * Reads the reply line by line, skips empty lines and uses only the first non-empty line,
		 * split on ';'. For example, "1001;4321;5;T9;77;11;22;33;3000;1;12.5;-3.2;9" gives ext
		 * 1001, PIN 4321, node 5 and base port 3000. A line with fewer than 13 fields throws
		 * ArrayIndexOutOfBoundsException, which the general catch turns into SC_BAD_GATEWAY, as it
		 * does an empty or all-blank reply.
		 */
		protected int parseProvisioningResponse(String result) {
			int rc;


			BufferedReader bufferedReader = new BufferedReader(new StringReader(result));
			try {
				String m;
				while ((m = bufferedReader.readLine()) != null){
					if(m.length() > 0) {
						String[] traffic = m.split(";");
						String userExt = traffic[0];
						String userPin = traffic[1];
						String nodeId = traffic[2];
						String terminalId = traffic[3];
						String billingId = traffic[4];
						String terminalPin1 = traffic[5];
						String terminalPin2 = traffic[6];
						String terminalPin3 = traffic[7];
						String basePort = traffic[8];
						String usesGlobalPhoneCredit = traffic[9];
						String gpsLatitude= traffic[10];
						String gpsLongitude = traffic[11];
						String downloadToken = traffic[12];

						// The optional 14th field is stored as the phone number; if it is not
						// numeric, it is logged and skipped and provisioning goes on.
						if (traffic.length > 13 ) {
							try {
								Settings2.put(SettingKey.PhoneNumber, Long.valueOf(traffic[13]));
							} catch (NumberFormatException e) {
								Session.logError(logTag, "Invalid phoneNumber", e);

							}
						}

						// Cleared before the data is saved, so a registration refresh counts as
						// not yet done after activation.
						Settings2.put(SettingKey.RegisterRefreshCompleted, false);
						rc = saveProvisioningData(nodeId, userExt, userPin,
								terminalId, billingId, terminalPin1, terminalPin2,
								terminalPin3, basePort, gpsLatitude, gpsLongitude,
								usesGlobalPhoneCredit);

						return rc;
					}
				}
			} catch (IOException e) {
				Session.logError(logTag, "IOException", e);
				rc = HttpStatus.SC_BAD_GATEWAY;
			}catch (Exception e) {
				Session.logError(logTag, "Exception", e);
				rc = HttpStatus.SC_BAD_GATEWAY;
			}

			return HttpStatus.SC_BAD_GATEWAY;
		}

		/**
		 * Parses every numeric field before writing any of them, so a bad value returns
		 * SC_BAD_GATEWAY before any Settings2 write in this method. AppState.serverIp and
		 * serverIpFailover are set before the other fields are parsed, so they change even when
		 * the later parsing fails.
		 */
		protected int saveProvisioningData(String nodeId, String userExt,
				String userPin, String terminalId, String billingId,
				String terminalPin1, String terminalPin2, String terminalPin3,
				String basePort, String gpsLatitude, String gpsLongitude,
				String usesGlobalPhoneCredit) {

			try {
				long nodeIdValue = Long.parseLong(nodeId);

				AppState.serverIp = NodeAddresses.getNodeHost(nodeIdValue);
				AppState.serverIpFailover = NodeAddresses.getFailoverNodeHost(nodeIdValue);

				long userExtValue = Long.parseLong(userExt);
				long userPinValue = Long.parseLong(userPin);
				long billingIdValue = Long.parseLong(billingId);
				long terminalPin1Value = Long.parseLong(terminalPin1);
				long terminalPin2Value = Long.parseLong(terminalPin2);
				long terminalPin3Value = Long.parseLong(terminalPin3);
				// Byte.valueOf takes -128 to 127: "1" gives true below and "0" gives false, while
				// "300" throws NumberFormatException and provisioning fails.
				byte globalCreditValue = Byte.valueOf(usesGlobalPhoneCredit);

				Settings2.put(SettingKey.NodeID, nodeIdValue);
				Settings2.put(SettingKey.UserExt, userExtValue);
				Settings2.put(SettingKey.UserPIN, userPinValue);
				Settings2.put(SettingKey.TerminalID, terminalId);
				Settings2.put(SettingKey.BillingID, billingIdValue);
				Settings2.put(SettingKey.TerminalPin1, terminalPin1Value);
				Settings2.put(SettingKey.TerminalPin2, terminalPin2Value);
				Settings2.put(SettingKey.TerminalPin3, terminalPin3Value);

				// remember whether the stored data was already V2, then mark it as V2
				boolean isV2 = Settings2.getBoolean(SettingKey.IsV2);
				Settings2.put(SettingKey.IsV2, true);

				// Values left from an earlier account are reset, and the defaults below are
				// written again on every activation.
				Settings2.put(SettingKey.UserCID, 0L);
				Settings2.put(SettingKey.UserDIDList, "");

				Settings2.put(SettingKey.CaptureSMS, true);

				Settings2.put(SettingKey.ShowMessagePreview, true);

				Settings2.put(SettingKey.SendTypingAndSeen, true);
				Settings2.put(SettingKey.SendTypingAndSeenSet, true);

				//settings - general
				Settings2.put(SettingKey.RejoinPause, 2);
				Settings2.put(SettingKey.SendReceivedDelta, 60000);
				Settings2.put(SettingKey.AllowFailover, true);

				//profile
				Settings2.put(SettingKey.InvitesAllowed, true);
				Settings2.put(SettingKey.MemberGetMemberEnabled, false);

				// credit balance
				Settings2.put(SettingKey.MinimumCreditBalance, -1);
				Settings2.put(SettingKey.MainCreditExpiryDate, "");
				Settings2.put(SettingKey.GiftCreditBalance, "");
				Settings2.put(SettingKey.GiftCreditExpiryDate, "");

				boolean blnUseGlobal = false;
				if (globalCreditValue != 0) {
					blnUseGlobal = true;
				}
				Settings2.put(SettingKey.UsesGlobalPhoneCredit, blnUseGlobal);

				Settings2.put(SettingKey.ServerIP, AppState.serverIp);
				Settings2.put(SettingKey.ServerIPFailover, AppState.serverIpFailover);

				// A non-integer port such as "abc" is logged and 3000 is stored; only a null
				// argument stores 3010.
				if (basePort != null) {
					try {
						int basePortValue = Integer.parseInt(basePort);
						Settings2.put(SettingKey.BasePort, basePortValue);
					} catch (NumberFormatException e) {
						Session.logError(logTag, "Base Port was not an integer", e);

						Settings2.put(SettingKey.BasePort, 3000);
					}
				}
				else {
					Settings2.put(SettingKey.BasePort, 3010);
				}

				//save the location of the user provided during activation
				if (gpsLatitude != null) {
					try {
						float gpsLatitudeFloat = Float.parseFloat(gpsLatitude);
						Settings2.put(SettingKey.GPSLatitude, gpsLatitudeFloat);
					} catch (NumberFormatException e) {
						// fall back to 0 if the value cannot be parsed
						Settings2.put(SettingKey.GPSLatitude, 0.0F);
					}
				}

				if (gpsLongitude != null) {
					try {
						float gpsLongitudeFloat = Float.parseFloat(gpsLongitude);
						Settings2.put(SettingKey.GPSLongitude, gpsLongitudeFloat);
					} catch (NumberFormatException e) {
						// fall back to 0 if the value cannot be parsed
						Settings2.put(SettingKey.GPSLongitude, 0.0F);
					}
				}

				// data stored before V2 is no longer valid, so clear the database
				if (!isV2) {
					DatabaseHelper.cleanDatabase();
				}

				// Tells RegistrationTask why its next refresh happens; this is recorded before
				// AppContext.initialize and onProvisionSuccess run.
				RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Activation);

				// Runs only after every setting above has been written.
				AppContext.initialize();

				onProvisionSuccess();

				return HttpStatus.SC_OK;
			} catch (NumberFormatException nfe) {
				Session.logDebug(logTag, "Invalid parameter format. Auto-provision failed.");
				return HttpStatus.SC_BAD_GATEWAY;
			}catch (IllegalArgumentException e) {

			}
			return HttpStatus.SC_BAD_GATEWAY;
		}
	}

	/**
	 * Returns the SIM's line number for the registration page URL. "+4412345" (8 chars, within
	 * maxLine1Length) becomes "4412345"; a number longer than 14 chars keeps its '+'; a null or
	 * empty number becomes "0".
	 */
	protected String getDevicePhoneNumber () {

		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		String phoneNumber = tm.getLine1Number();

		if(!isEmptyString(phoneNumber) && phoneNumber.length() <= maxLine1Length) {
			// strip the + from the number
			phoneNumber = tm.getLine1Number().replace("+","");
		}

		if(isEmptyString(phoneNumber)) {
			phoneNumber = "0";
		}

		return phoneNumber;
	}

	/**
	 * Wraps StringUtils.isEmpty so subclasses can change what counts as empty.
	 */
	protected boolean isEmptyString(String name) {
		return StringUtils.isEmpty(name);
	}

	/**
	 * Opens the link in whatever app handles ACTION_VIEW for that URI; the link text view calls it
	 * with linkPageUrl.
	 */
	public void openUrl(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(intent);
	}

	/**
	 * Hides the soft keyboard that belongs to the token field's window; does nothing if the field
	 * was never bound.
	 */
	protected void hideKeyboard() {
		if (tokenEditText != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tokenEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Nothing is shown while the activity is finishing, so no dialog gets attached to a window
	 * that is going away. The dialog shows the given message. It is built on the UI thread, as the
	 * tasks' replies arrive on other threads.
	 */
	protected void showRetryDialog(final String message){
		//show a dialog with the retry message
		runOnUiThread(new Runnable() {
			public void run() {
		if(!isFinishing()){
			//create a dialog
			RetryDialog dialogBox = new RetryDialog(ProvisioningActivity.this, null, message);
			dialogBox.setCancelable(true);
			//show
			dialogBox.show3();
		}
			}});
	}

	/**
	 * A BaseDialog whose confirm button reads retryText; view and confirmButton are fields of
	 * BaseDialog.
	 */
	class RetryDialog extends BaseDialog {
		public RetryDialog(
				Activity activity,
				String title,
				String description) {
			super(activity, title, description);

			confirmButton = (Button) view.findViewById(IdRes.buttonConfirm);
			confirmButton.setText(retryText);
		}

		/**
		 * Every dismissal through this method resubmits the static token, so the retry is sent
		 * before the dialog closes. In migration mode startActivation ignores the token and starts
		 * PIN provisioning again.
		 */
		@Override
		public boolean dismissDialog() {

			//retry the token activation request with the same token
			startActivation(token);

			return super.dismissDialog();
		}

	}

	/**
	 * Loads the migration page with the stored extension and PIN. The text the page returns
	 * reaches onLoadErrorMessage, which follows the same steps as TokenActivationTask. Its
	 * saveProvisioningData also sets statistics, web-client and local-messaging settings, and it
	 * stores no failover host.
	 */
	protected class PinProvisioningTask extends WebViewController {
		private final ProvisioningActivity provisioningActivity;

		public PinProvisioningTask(Activity activity, URI uri,
				ProvisioningActivity provisioningActivity) {
			super(activity, uri);
			this.provisioningActivity = provisioningActivity;
		}

		@Override
		protected void onLoadErrorMessage(String result) {

			// the response holds the user's PINs, so only its length is logged
			Session.logDebug(logTag, "Server Returned with response of length: " + (result != null ? result.length() : 0));

			// Cleared before handling, as in TokenActivationTask, so a retry is not blocked.
			provisioningInProgress = false;

			int rc;
			if (result.startsWith("WRONGPARAMETERS")) {
				// Unlike TokenActivationTask, the wrong-PIN, invalid-token, expired and
				// server-error cases show wrongPinText, invalidTokenText, tokenExpiredText and
				// serverErrorText rather than the activity's message strings; TRYAGAIN still shows
				// tryAgainMessage.
				showErrorMessage(wrongPinText);
				rc = 0;
			} else if (result.startsWith("WRONGTOKEN")) {
				showErrorMessage(invalidTokenText);
				rc = 0;
			} else if (result.startsWith("TRYAGAIN")) {

				//if we see TRY AGAIN in the response as the first few characters
				//then show the retry dialog
				ProvisioningActivity.this.showRetryDialog(tryAgainMessage);
				rc = 0;
			} else if (result.startsWith("TOKENEXPIRED")) {
				showErrorMessage(tokenExpiredText);
				rc = 0;
			} else if (result.startsWith("NEGATIVE")) {
				String[] negativeMessage = result.split(";");
				showErrorMessage(negativeMessage.length > 1 ? negativeMessage[1] : "");
				rc = 0;
			} else {
				rc = parseProvisioningResponse(result);
			}

			// Dismissing fires the listener set in startPinProvisioning, which clears the flag and
			// calls stopLoading on this task.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			try {
				Thread.sleep(500);
			} catch (Exception e) {
				Thread.currentThread().interrupt();
			}

			//if registration was successful
			if (rc == HttpStatus.SC_OK) {

				ProvisioningActivity.this.runOnUiThread(new Runnable() {
					public void run() {

						new BulkContactCheckerTask(AppContext.mainActivity, false,
								false, null).Execute(new String[] {});
					}});

				//close the activation window
				provisioningActivity.finish();
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
				}
				
				// if the rc is not 200 and the activation mode is MU then show the
				// registration screen
				if(rc != HttpStatus.SC_OK && provisioningActivity.getActivationMode() == ActivationMode.UserExtAndPin_MigrateUser) {
					Intent myIntent = new Intent(provisioningActivity, RegisterActivity.class);
					startActivityForResult(myIntent, 10001);
				}
				else {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
					}
					RegisterActivity.closeRegistration();
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
					}
				}
				provisioningInProgress = false;
			} else {
				showErrorMessage(serverErrorText);
			}
		}

		/**
		 * Clears the flag after the base handler runs, so a later startTokenActivation is not
		 * refused after a failed page load.
		 */
		@Override
		protected void onLoadError() {
			super.onLoadError();

			provisioningInProgress = false;
		}

		/**
		 * Same steps as TokenActivationTask.onProvisionSuccess: mark the app configured, close
		 * both screens, then check group memberships against the main activity.
		 */
		protected void onProvisionSuccess() {
			Settings2.put(SettingKey.AlreadyConfigured, true);

			RegisterActivity.closeRegistration();
			finishInstance();

			GroupMembershipsCheckerTask joinGroupChatTask = new GroupMembershipsCheckerTask(
					AppContext.mainActivity, false);
			joinGroupChatTask.Execute(new String[] {});
		}

		protected void showErrorMessage(String displayMessage) {
			showRetryDialog(displayMessage);
		}

		/**
		 * Same positional parsing as in TokenActivationTask: the first non-empty line needs at
		 * least 13 fields, and a 14th is stored as the phone number.
		 */
		protected int parseProvisioningResponse(String result) {

			int rc;


			BufferedReader bufferedReader = new BufferedReader(new StringReader(result));
			try {
				String m;
				while ((m = bufferedReader.readLine()) != null){
					if(m.length() > 0) {
						String[] traffic = m.split(";");
						String userExt = traffic[0];
						String userPin = traffic[1];
						String nodeId = traffic[2];
						String terminalId = traffic[3];
						String billingId = traffic[4];
						String terminalPin1 = traffic[5];
						String terminalPin2 = traffic[6];
						String terminalPin3 = traffic[7];
						String basePort = traffic[8];
						String usesGlobalPhoneCredit = traffic[9];
						String gpsLatitude= traffic[10];
						String gpsLongitude = traffic[11];
						String downloadToken = traffic[12];

						if (traffic.length > 13 ) {
							try {
								Settings2.put(SettingKey.PhoneNumber, Long.valueOf(traffic[13]));
							} catch (NumberFormatException e) {
								Session.logError(logTag, "Invalid phoneNumber", e);

							}
						}

						Settings2.put(SettingKey.RegisterRefreshCompleted, false);
						rc = saveProvisioningData(nodeId, userExt, userPin,
								terminalId, billingId, terminalPin1, terminalPin2,
								terminalPin3, basePort, gpsLatitude, gpsLongitude,
								usesGlobalPhoneCredit);

						return rc;
					}
				}
			} catch (IOException e) {
				Session.logError(logTag, "IOException", e);
				rc = HttpStatus.SC_BAD_GATEWAY;
			}catch (Exception e) {
				Session.logError(logTag, "Exception", e);
				rc = HttpStatus.SC_BAD_GATEWAY;
			}

			return HttpStatus.SC_BAD_GATEWAY;
		}

		/**
		 * Same checks and writes as TokenActivationTask.saveProvisioningData, except that it also
		 * sets GatherStatistics, IsWebClientEnabled and IsLocalModeMessaging and stores no
		 * ServerIPFailover.
		 */
		protected int saveProvisioningData(String nodeId, String userExt,
				String userPin, String terminalId, String billingId,
				String terminalPin1, String terminalPin2, String terminalPin3,
				String basePort, String gpsLatitude, String gpsLongitude,
				String usesGlobalPhoneCredit) {

			try {
				long nodeIdValue = Long.parseLong(nodeId);

				//get the server ip and alternate ip based upon the node id
				String serverIp = NodeAddresses.getNodeHost(nodeIdValue);
				String serverIpFailover = NodeAddresses.getFailoverNodeHost(nodeIdValue);

				AppState.serverIp = serverIp;
				AppState.serverIpFailover = serverIpFailover;

				long userExtValue = Long.parseLong(userExt);
				long userPinValue = Long.parseLong(userPin);
				long billingIdValue = Long.parseLong(billingId);
				long terminalPin1Value = Long.parseLong(terminalPin1);
				long terminalPin2Value = Long.parseLong(terminalPin2);
				long terminalPin3Value = Long.parseLong(terminalPin3);
				byte globalCreditValue = Byte.valueOf(usesGlobalPhoneCredit);

				Settings2.put(SettingKey.NodeID, nodeIdValue);
				Settings2.put(SettingKey.UserExt, userExtValue);
				Settings2.put(SettingKey.UserPIN, userPinValue);
				Settings2.put(SettingKey.TerminalID, terminalId);
				Settings2.put(SettingKey.BillingID, billingIdValue);
				Settings2.put(SettingKey.TerminalPin1, terminalPin1Value);
				Settings2.put(SettingKey.TerminalPin2, terminalPin2Value);
				Settings2.put(SettingKey.TerminalPin3, terminalPin3Value);

				// remember whether the stored data was already V2, then mark it as V2
				boolean isV2 = Settings2.getBoolean(SettingKey.IsV2);
				Settings2.put(SettingKey.IsV2, true);

				Settings2.put(SettingKey.UserCID, 0L);
				Settings2.put(SettingKey.UserDIDList, "");

				Settings2.put(SettingKey.CaptureSMS, true);

				Settings2.put(SettingKey.ShowMessagePreview, true);

				Settings2.put(SettingKey.SendTypingAndSeen, true);
				Settings2.put(SettingKey.SendTypingAndSeenSet, true);

				//settings - general
				Settings2.put(SettingKey.RejoinPause, 2);
				Settings2.put(SettingKey.SendReceivedDelta, 60000);
				Settings2.put(SettingKey.GatherStatistics, true);
				Settings2.put(SettingKey.AllowFailover, true);

				//profile
				Settings2.put(SettingKey.InvitesAllowed, true);
				Settings2.put(SettingKey.MemberGetMemberEnabled, false);

				Settings2.put(SettingKey.IsWebClientEnabled, false);
				// The local messaging mode comes from a boolean resource of the enclosing
				// activity, not from the server reply.
				Settings2.put(SettingKey.IsLocalModeMessaging, ProvisioningActivity.this.getResources().getBoolean(BoolRes.Preference_Is_Local_Messaging_Mode));

				// credit balance
				Settings2.put(SettingKey.MinimumCreditBalance, -1);
				Settings2.put(SettingKey.MainCreditExpiryDate, "");
				Settings2.put(SettingKey.GiftCreditBalance, "");
				Settings2.put(SettingKey.GiftCreditExpiryDate, "");

				boolean blnUseGlobal = false;
				if (globalCreditValue != 0) {
					blnUseGlobal = true;
				}
				Settings2.put(SettingKey.UsesGlobalPhoneCredit, blnUseGlobal);

				// Only the primary host is stored here; the failover host is kept only in
				// AppState.
				Settings2.put(SettingKey.ServerIP, AppState.serverIp);

				if (basePort != null) {
					try {
						int basePortValue = Integer.parseInt(basePort);
						Settings2.put(SettingKey.BasePort, basePortValue);
					} catch (NumberFormatException e) {
						Session.logError(logTag, "Base Port was not an integer", e);
						Settings2.put(SettingKey.BasePort, 3000);
					}
				}
				else {
					Settings2.put(SettingKey.BasePort, 3010);
				}

				//save the location of the user provided during activation
				if (gpsLatitude != null) {
					try {
						float gpsLatitudeFloat = Float.parseFloat(gpsLatitude);
						Settings2.put(SettingKey.GPSLatitude, gpsLatitudeFloat);
					} catch (NumberFormatException e) {
						// fall back to 0 if the value cannot be parsed
						Settings2.put(SettingKey.GPSLatitude, 0.0F);
					}
				}

				if (gpsLongitude != null) {
					try {
						float gpsLongitudeFloat = Float.parseFloat(gpsLongitude);
						Settings2.put(SettingKey.GPSLongitude, gpsLongitudeFloat);
					} catch (NumberFormatException e) {
						// fall back to 0 if the value cannot be parsed
						Settings2.put(SettingKey.GPSLongitude, 0.0F);
					}
				}

				// data stored before V2 is no longer valid, so clear the database
				if (!isV2) {
					DatabaseHelper.cleanDatabase();
				}

				RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Activation);

				AppContext.initialize();

				onProvisionSuccess();
				return HttpStatus.SC_OK;
			} catch (NumberFormatException nfe) {
				Session.logDebug(logTag, "Invalid parameter format. Auto-provision failed.");
				return HttpStatus.SC_BAD_GATEWAY;
			}catch (IllegalArgumentException e) {
			}
			return HttpStatus.SC_BAD_GATEWAY;
		}
	}

	/**
	 * Back does nothing until onProvisionSuccess has stored AlreadyConfigured; after that it
	 * behaves as usual.
	 */
	@Override
	public void onBackPressed() {
		if (!Settings2.getBoolean(SettingKey.AlreadyConfigured)) {
			// при первом запуске не позволяет выйти без активации
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Loads every static configuration value and message before any request can start, records
	 * this activity as the instance, and reads the launch extras. EXTRA_TOKEN wins over
	 * EXTRA_USER_EXT when both are present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.provisioning);

		activationHost = getResources().getString(StringRes.activation_host);
		activationPage = getResources().getString(StringRes.activation_page);
		migrationPage = getResources().getString(StringRes.migration_page);

		// A missing or non-numeric port resource falls back to 443.
		try{
			activationPort = Integer.parseInt(getResources().getString(
					StringRes.activation_port));
		} catch (Exception e) {
			activationPort = 443;
		}

		numberText = getString(StringRes.Text_Number);
		pinText = getString(StringRes.Text_PIN);
		activationSuccessfulMessage = getString(StringRes.Text_Activation_Successful);
		registrationCompleteMessage = getString(StringRes.Text_Registration_Complete);
		autoRegistrationCompleteMessage = getString(StringRes.Text_Auto_Registration_Complete);

		retryText = getString(StringRes.Text_Retry) ;
		serverErrorMessage = getString(StringRes.Error_Server_Error);
		networkErrorMessage = getString(StringRes.Error_Network_Error);
		wrongPinMessage = getString(StringRes.Error_Wrong_PIN);
		invalidTokenMessage = getString(StringRes.Error_Invalid_Token);
		tokenExpiredMessage = getString(StringRes.Error_Token_Expired);
		noTokenMessage = getString(StringRes.Error_No_Token);
		unknownErrorMessage = getString(StringRes.Error_Unknown_Error);
		tryAgainMessage = getString(StringRes.Error_Try_Again);

		instance = this;
		registrationPage = getResources().getString(StringRes.registration_page);

		linkPageUrl = getResources().getString(StringRes.link_page_url);
		linkPageDisplay = getResources().getString(StringRes.link_page_display);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			//first check if token was provided
			if (b.containsKey("EXTRA_TOKEN")) {
				// The migration fields are read here, but startPinProvisioning takes the extension
				// and PIN from Settings2; onResume uses migrateUserExt only to decide whether to
				// start.
				token = b.getString("EXTRA_TOKEN");
			} else if (b.containsKey("EXTRA_USER_EXT")) {
				migrateUserExt = b.getString("EXTRA_USER_EXT");
				migrateUserPin = b.getString("EXTRA_USER_PIN");
				activationMode = ActivationMode.UserExtAndPin_MigrateUser;

			}
		}

		tokenEditText = (EditText) findViewById(IdRes.editTextToken);
		buttonBack = (Button) findViewById(IdRes.buttonBack);
		buttonLetsStart = (Button) findViewById(IdRes.buttonLetsStart);

		textViewDisplayMessage   = (TextView) findViewById(IdRes.textViewDisplayMessage);
		registrationTokenLabel = (TextView) findViewById(IdRes.textViewRegistrationTokenLabel);

		textViewLink = (TextView) findViewById(IdRes.textViewLink);

		//set the clicklistener delegate to be used for the button click
		buttonLetsStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activate(v);
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Закрывает окно активации
				finish();
			}
		});

		textViewLink.setText(linkPageDisplay);
		textViewLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUrl(linkPageUrl);
			}
		});

		// Used by enableInput to reset the token label's color.
		blackColor = getResources().getColor(ColorRes.Black);

		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * setIntent makes the onResume that follows read the new extras as well, and its second
	 * startActivation call is refused by the provisioningInProgress check in token mode. Extras
	 * without EXTRA_TOKEN set token to null, so no request starts here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		//the new intent may carry a new token, load it and activate as before
		setIntent(intent);
		Bundle b = intent.getExtras();
		if (b != null) {
			token = b.getString("EXTRA_TOKEN");
		}

		//update the token text/edittext
		tokenEditText.setText(token);

		if (StringUtils.isNotEmpty(token)) {
			//try to activate
			startActivation(token);
		}
		super.onNewIntent(intent);
	}

	//let's hide the keyboard if the activity gets paused
	@Override
	protected void onPause() {
		hideKeyboard();
		super.onPause();
	}

	/**
	 * Runs on every resume: an intent with EXTRA_TOKEN re-enables input and resubmits the token,
	 * so coming back to the screen sends the request again. In migration mode a non-empty
	 * migrateUserExt starts PIN provisioning with an empty token.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		textViewDisplayMessage.setVisibility(View.INVISIBLE);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null) {
			if (i.hasExtra("EXTRA_TOKEN")) {
				token = b.getString("EXTRA_TOKEN");

				enableInput();
			}
		}
		tokenEditText.setText(token);

		if (StringUtils.isNotEmpty(token)) {
			//try to activate
			startActivation(token);
		} else if (StringUtils.isNotEmpty(migrateUserExt)) {
			startActivation("");
		}
	}

	/**
	 * Overwrites the static token with the field's text, so later retries send the typed value.
	 */
	public void Activate(View v) {

		token = tokenEditText.getText().toString();

		startActivation(token);

	}

	/**
	 * Opens registrationPage with the device number as cli, for example "...?cli=4412345", or
	 * "?cli=0" when no number is available.
	 */
	public void ShowRegistrationPage(View v) {
		final String number = getDevicePhoneNumber();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationPage + "?cli=" + number));
		startActivity(intent);

		// re-enable the token input
		enableInput();
	}

	/**
	 * Read by the reply handlers to check for migration mode.
	 */
	public ActivationMode getActivationMode() {
		return activationMode;
	}

	/**
	 * Dismissing here fires the dialog's listener, so leaving the screen also stops the running
	 * request and clears the flag.
	 */
	@Override
	protected void onStop() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	//call this method to start the task, with the token the user typed in
	public void startActivation(String activationToken) {

		if (isEmptyString(activationToken)) {
		}

		if (activationMode == ActivationMode.WebToken_NewUser) {
			try {
				//start processing the token activation
				startTokenActivation();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		} else {
			try {
				//start the PIN provisioning of a migrated user
				startPinProvisioning();

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds the HTTPS URI for migrationPage on the activation host, posts the stored extension,
	 * PIN and device type through PinProvisioningTask, and then shows a progress dialog. Unlike
	 * startTokenActivation, it neither checks nor sets provisioningInProgress. A
	 * URISyntaxException is logged and nothing is sent.
	 */
	private void startPinProvisioning() throws UnsupportedEncodingException, ClientProtocolException {

		String localeStr = Locale.getDefault().toString();
		long userExt = Settings2.getLong(SettingKey.UserExt);
		long userPin = Settings2.getLong(SettingKey.UserPIN);

		//construct the URI
		URI uri;
		try {
			uri = new URI("https", "", activationHost, activationPort, migrationPage, "", "");
		} catch (URISyntaxException e) {
			Session.logError(logTag, "Invalid URI", e);
			return;
		}

		// Sized for the three parameters put below.
		Map<String, String> params = new HashMap<String, String>(3);
		params.put("cli", String.valueOf(userExt));

		//user pin
		params.put("pin", String.valueOf(userPin));

		params.put("deviceType", "APK");

		final PinProvisioningTask task = new PinProvisioningTask(this, uri, this);
		task.loadPage(params);

		// Created after loadPage, so the dismiss listener can stop this same task.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(StringRes.Text_Please_Wait));

		//this will stop the request if the dialog is dismissed, for any reason
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				provisioningInProgress = false;
				if (task != null) {
					task.stopLoading();
				}
			}
		});

		// Shown only while the activity is not finishing, so the dialog is never attached to a
		// window that is closing.
		if (this != null && !isFinishing()) {
			progressDialog.show();
		}


	}


	// do the token activation task and show the progress dialog
	public void startTokenActivation() throws UnsupportedEncodingException, ClientProtocolException {

		//let's make sure another thread is not in this method.
		synchronized (lock) {
			if (provisioningInProgress == true) {
				return;
			} else {
				provisioningInProgress = true;
			}
		}

		String localeStr = Locale.getDefault().toString();

		// Sent as dt in the query beside the token and the locale.
		int downloadToken = Settings2.getInt(SettingKey.DownloadToken);

		String deviceString = ReplyParser.getDeviceInfo();

		//encode the dev info string
		deviceString = URLEncoder.encode(deviceString, "UTF-8");

		//construct the URI
		URI uri;
		try {
			//escape value?
			String query = "token=" + token + "&lang=" + localeStr + "&dt=" + downloadToken;
			uri = new URI("https", "", activationHost, activationPort, activationPage, query, "");
		} catch (URISyntaxException e) {
			return;
		}

		// the query holds the activation token, so it is left out of the log
		Session.logDebug(logTag, "Sending Activation Reqeust: " + uri.getHost() + uri.getPath());

		//start the token activation task here
		final TokenActivationTask task = new TokenActivationTask(this, uri, this);
		// Starts the request in the background; the reply comes back in
		// TokenActivationTask.onResult.
		task.fetchAsync(null);

		//show a progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(StringRes.Text_Please_Wait));

		// A touch outside the dialog does not dismiss it, since any dismissal cancels the request.
		progressDialog.setCanceledOnTouchOutside(false);

		//this will cancel the request if the dialog is dismissed, for any reason
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				provisioningInProgress = false;
				if (task != null) {
					task.cancel();
				}
			}
		});

		if (this != null && !isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * Re-enables the token label, field and start button; onResume calls it when the intent
	 * carries a token, and ShowRegistrationPage calls it after opening the page.
	 */
	protected void enableInput(){
		ProvisioningActivity.this.registrationTokenLabel.setTextColor(blackColor);
		ProvisioningActivity.this.tokenEditText.setEnabled(true);
		ProvisioningActivity.this.buttonLetsStart.setEnabled(true);
	}
}
