/*
 * Pairs the app with a web session by scanning a QR code; onResume starts the camera with this
 * activity as result handler and onPause stops it. A QR code holding two underscore-separated
 * queue ids is turned into an AzureQueueClient. That client is registered with MessagesActivity as
 * its message store and sent an Initialisation message with the user, location, terminal, and the
 * conversations and contacts from the local data source. A bad id, a client failure or a queue
 * error shows a toast and closes the screen, and a successful pairing closes it too.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DataSource;
import com.peltadex.android.horizoncalllibrary.database.LocalDataSource;
import com.peltadex.android.horizoncalllibrary.webcall.AzureQueueClient;
import com.peltadex.android.horizoncalllibrary.webcall.QueueException;
import com.peltadex.android.horizoncalllibrary.webcall.model.Permission;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.Conversation;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.InitialisationMessage;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.MessageJsonParser;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.SessionInfo;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrCodeActvity extends Activity implements ZXingScannerView.ResultHandler {

	private ZXingScannerView scanner;

	@Override
	public void handleResult(Result rawResult) {
		AzureQueueClient webToAppQueueClient = null;
		// Non-QR results skip pairing and go straight to the logging and finish at the end.
		if (rawResult != null && rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
			String qrContents = rawResult.getText();
			long appToWebQueueId = -1;
			long webToAppQueueId = -1;

			String[] tokens = null;
			try {
				// Contents are "<appToWeb>_<webToApp>", e.g. "12_34" gives ids 12 and 34; any
				// other token count leaves both ids at -1.
				tokens = qrContents.split("_");
				if (tokens.length == 2) {
					appToWebQueueId = Long.parseLong(tokens[0].trim());
					webToAppQueueId = Long.parseLong(tokens[1].trim());

					System.out.println("appToWebQueueId = " + appToWebQueueId);
					System.out.println("webToAppQueueId = " + webToAppQueueId);
				}
			} catch (NumberFormatException nfe) {
				System.out.println("NumberFormatException converting QR Code Queue Id to long: " + nfe.getMessage());
				Toast.makeText(this, "Unable to read QR code", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			if (scanner != null) {
				scanner.stopCamera();
			}
			ContentResolver resolver = getContentResolver();
			DataSource dataSource = new LocalDataSource(resolver);

			List<Conversation> conversations = dataSource.getConversations();
			List<SessionInfo> sessionInfoList = dataSource.getContacts();

			String initialisationMessageJson = null;
			InitialisationMessage initialisationMessage = new InitialisationMessage();
			initialisationMessage.setBrand("Horizon-Test");
			initialisationMessage.setUserExt(Settings2.getLong(SettingKey.UserExt));
			// The message id is the app-to-web queue id from the code, still -1 when the code did
			// not split into exactly two parts.
			initialisationMessage.setId(appToWebQueueId);
			initialisationMessage.setLattitude(Settings2.getDouble(SettingKey.GPSLatitude));
			initialisationMessage.setLongitude(Settings2.getDouble(SettingKey.GPSLongitude));
			initialisationMessage.setPermissions(Permission.None);
			initialisationMessage.setSegmentTypes(0L);
			initialisationMessage.setTerminalId(Settings2.getString(SettingKey.TerminalID));
			initialisationMessage.setMessageType(MessageType.Initialisation);
			initialisationMessage.setConversations(conversations);
			initialisationMessage.setSessions(sessionInfoList);
			// A serialisation failure leaves the JSON null, which skips sending below, though the
			// client is still created and registered.
			try {
				initialisationMessageJson = new MessageJsonParser().toJson(initialisationMessage);
			} catch (Exception ex) {
				String message = ex.getMessage();
			}
			try {
				// The client takes the raw token strings, not the trimmed parsed ids; with fewer
				// than two tokens, tokens[1] throws and the catch closes the screen.
				webToAppQueueClient = new AzureQueueClient(tokens[0], tokens[1]);
				// Registered as MessagesActivity's store before the initialisation message is
				// sent.
				MessagesActivity.setMessageStore(webToAppQueueClient);
			} catch (Exception ex) {
				String message = ex.getMessage();
				Toast.makeText(this, "Unable to read QR code", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try {
				if (webToAppQueueClient != null && initialisationMessageJson != null) {
					webToAppQueueClient.sendMessage("Initialisation", initialisationMessageJson);
				}
				try {
					// complete runs even when nothing was sent, and its failures are ignored so
					// they never stop the finish.
					webToAppQueueClient.complete();
				} catch (Exception ex) {
					// Ignored
				}
			} catch (QueueException ex) {
				Toast.makeText(this, "Unable to pair with web session", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		// Reached after a successful pairing and for non-QR results; both log the raw text and
		// format, then close the screen.
		Log.v("ContentValues", rawResult.getText());
		Log.v("ContentValues", rawResult.getBarcodeFormat().toString());
		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		scanner = new ZXingScannerView(this);
		setContentView(scanner);

	}

	@Override
	public void onPause() {
		super.onPause();
		scanner.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The result handler is set again on each resume before the camera starts, so handleResult
		// receives the scans.
		scanner.setResultHandler(this);
		scanner.startCamera();
	}

}
