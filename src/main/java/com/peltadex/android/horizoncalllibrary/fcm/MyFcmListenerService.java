/*
 * Receives FCM pushes and dispatches each by its case-insensitive "body_loc_key" value: NPC for
 * call or message routing, NPM for chat messages, NPCC for conference invitations and NPT for call
 * transfers. Routing and transfer copy the push's server, node and caller data into the shared
 * AppState.NumberFormatter fields and reset the Session call metrics, and they start the ringing
 * screen only after that. Message pushes are rebuilt into a PacketHeader for
 * CallManager.socketTask, which shares a NotificationPreview with the notification shown
 * afterwards. Every push field is read from the data map through a PushKey numeric string key.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.WakeLockManager;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.RoutingInfo;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.io.IOException;
import java.net.InetAddress;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFcmListenerService extends FirebaseMessagingService
{
	private static final String TAG = MyFcmListenerService.class.getName();

	/**
	 * Acts only when the chosen custom progress media setting names a .mp3 or .spx file; otherwise
	 * it does nothing. It then builds a ProgressMedia CallInfo for "+" plus the caller number,
	 * checks whether a call is pending for that same number, and starts a MessageListTask with
	 * both.
	 */
	private void sendProgressMedia(CallHeader p)
	{

		String chosenMedia = Settings2.getString(SettingKey.ChosenCustomProgressMedia);

		if (StringUtils.isNotEmpty(chosenMedia)
				&& (chosenMedia.endsWith(".mp3") || chosenMedia.endsWith(".spx")))
		{
			CallInfo callInfo;

			MessageType messageType = MessageType.ProgressMedia;

			callInfo = new CallInfoImpl("+" + String.valueOf(p.getCallerNumber()), 1, "",
					messageType.getCode(), DateFormatter.format(GregorianCalendar.getInstance()), 5, true, chosenMedia, "",
					Clock.now(), 0L, false, null, 0);

			boolean callPending = Session.isCallPending("+" + p.getCallerNumber());

			MessageListTask dbTask = new MessageListTask(AppContext.get(), 0L, callInfo,
					callInfo.getMessageId(), callPending,0);

			dbTask.start();
		}
	}

	/**
	 * The account is "00" plus the number, and an account starting with "00999" is also used as
	 * the group id. For example, number "999123" gives account and group "00999123", which later
	 * parses to 999123. The `from` argument is not read here.
	 */
	private void showNotificationIfEnabled(String from, String message,
			String number, String messageId)
	{
		String druidAccount = "00" + number;

		String groupId = "";

		if (druidAccount.startsWith("00999")
				|| druidAccount.startsWith("999"))
		{
			groupId = druidAccount;
		}

		// The enable flag is stored per conversation, for example under
		// "NotificationsEnabled00999123" for a group or "NotificationsEnabled00" plus the number
		// otherwise.
		boolean notificationsEnabled = Settings2.isKeyEnabled("NotificationsEnabled"
				+ (StringUtils.isEmpty(groupId) ? druidAccount : groupId));

		boolean isViewingMessages = !MessagesActivity.isLoading;

		String messagesWith = MessagesActivity.getConversationId();

		// A blank conversation id or group id becomes "0", so with no conversation open nothing
		// matches a real sender.
		messagesWith = StringUtils.isBlank(messagesWith) ? "0" : messagesWith;

		String viewingGroupString = MessagesActivity.groupId;

		viewingGroupString = StringUtils.isBlank(viewingGroupString) ? "0"
				: viewingGroupString;

		// A non-numeric MessagesActivity.groupId throws NumberFormatException out of this method.
		// That means postNotification never reaches AppContext.onPushHandled.
		long viewingGroupId = Long.parseLong(viewingGroupString);

		boolean viewingSameGroup = false;

		if (StringUtils.isNotEmpty(groupId))
		{
			viewingSameGroup = Long.parseLong(groupId) == viewingGroupId;
		}
		else
		{
			// A one-to-one sender matches when the messaging form of its account equals the open
			// conversation id.
			viewingSameGroup = Session.toMessagingNumber(druidAccount).equals(
					messagesWith);
		}

		// This reduces to enabled and (messages screen not loading or a different conversation).
		// For example, when the screen is loaded on group 999123 and a push for "00999123"
		// arrives, no notification is shown.
		if (notificationsEnabled
				&& (isViewingMessages
						|| (!isViewingMessages && !viewingSameGroup)))
		{
			NotificationHelper.showMessageNotification(Session.getContext(), number,
					message, messageId);
		}
	}

	/**
	 * Prepares the call state for an incoming call and returns the reply
	 * status code (OK, Busy or Error).
	 */
	protected int routeCall(byte instruction, String connectionIP, long callID,
			long callerExtension, short realTimeCDRServerPort)
	{
		// Error is the fallback for any exception below, including failures from decode or address
		// resolution.
		int eid = ReplyStatus.Error.getCode();

		// Prepare data objects
		CallHeader p;
		try
		{
			p = new CallHeader(instruction, connectionIP, callID,
					callerExtension, realTimeCDRServerPort);

			p.decode();
			p.resolveAddress();
			// The remote number is set before the busy check, so a Busy reply still overwrites it.
			AppState.NumberFormatter.setRemoteNumber(p.getCallerNumber());

			// Get current callstate
			TelephonyManager tlf = (TelephonyManager) Session.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Instruction 15 is a message request, which is accepted even during a call
			if (instruction != 15
					&& (Session.isCallActive() || Session.isCallStarting()
							|| tlf.getCallState() != TelephonyManager.CALL_STATE_IDLE))
			{
				// We're busy, that's ok.
				eid = ReplyStatus.Busy.getCode();
			}
			else
			{
				// The metrics and routing fields are reset or replaced only when the call is
				// accepted; a Busy reply leaves the previous values in place.
				Session.callMetricPrimary = 0;
				Session.callMetricSecondary = 0;
				Session.callMetricTertiary = 0;

				// This relies on resolveAddress having run above; the host address and port become
				// the server the call connects to.
				InetAddress sendingToAddr = p.getAddress();
				AppState.NumberFormatter.setServerAddress(sendingToAddr.getHostAddress());
				AppState.NumberFormatter.setPort(p.getPort());

				AppState.NumberFormatter.setLastRouting(p.getLastRouting());

				AppState.NumberFormatter.connectionId = p.getConnectionId();

				AppState.NumberFormatter.setServerNode(p.getServerNode());

				AppState.NumberFormatter.callerExtension = p.getCallerExtension();

				// serverNode is written both through the setter and directly on the field, so both
				// keep the same node.
				AppState.NumberFormatter.serverNode = p.getServerNode();

				// A progressMediaMode of -1 disables progress media. Any other value sends it, and
				// sendProgressMedia still requires an .mp3 or .spx setting.
				if (Session.progressMediaMode == -1)
				{
					Session.logDebug(TAG,
							"(5) DONT SEND PROGRESS");
				}
				else
				{
					Session.logDebug(TAG,
							"(5) SEND PROGRESS");
					sendProgressMedia(p);
				}

				eid = ReplyStatus.OK.getCode();

			}
		}
		catch (Exception e)

		{
			Session.logError(TAG, "ServerRouting", e);
			eid = ReplyStatus.Error.getCode();
		}
		return eid;
	}

	/**
	 * Starts as Busy and returns OK, Busy or Error. Unlike routeCall, it has no exemption for
	 * instruction 15, sends no progress media and sets no port.
	 */
	protected int routeTransfer(CallHeader request)
	{
		int eid = ReplyStatus.Busy.getCode();
		try
		{
			// The local host address is the fallback server address, used when the transfer node
			// name cannot be resolved.
			InetAddress transferHostAddress = InetAddress.getLocalHost();
			try
			{
				// The host name is the server node plus NodeAddresses.domainSuffix. A resolution
				// failure is only logged, and routing continues with the local host address.
				String transferHostName = NodeAddresses.resolveHost(request.getServerNode()
						+ NodeAddresses.domainSuffix);
				transferHostAddress = InetAddress.getByName(transferHostName);
			}
			catch (Exception e)
			{
				Session.logDebug(TAG,
						"Error while resolving voip server for transfer request");
			}
			// Prepare data objects
			AppState.NumberFormatter.setRemoteNumber(request.getCallerNumber());
			// Get current callstate
			TelephonyManager tlf = (TelephonyManager) Session.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Any active or starting app call, or any non-idle phone call, gives a Busy reply.
			if (Session.isCallActive()
					|| Session.isCallStarting()
					|| tlf.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			{
				// We're busy, that's ok.
				eid = ReplyStatus.Busy.getCode();
			}
			else
			{
				Session.callMetricPrimary = 0;
				Session.callMetricSecondary = 0;
				Session.callMetricTertiary = 0;

				AppState.NumberFormatter.setServerAddress(transferHostAddress.getHostAddress());

				AppState.NumberFormatter.setLastRouting(request.getLastRouting());

				AppState.NumberFormatter.connectionId = request.getConnectionId();

				AppState.NumberFormatter.setServerNode(request.getServerNode());

				AppState.NumberFormatter.callerExtension = request.getCallerExtension();

				AppState.NumberFormatter.serverNode = request.getServerNode();

				eid = ReplyStatus.OK.getCode();

			}
		}
		catch (Exception e)
		{
			Session.logError(TAG, "ServerRouting", e);
			eid = ReplyStatus.Error.getCode();
		}
		return eid;
	}

	@Override
	public void onMessageReceived(final RemoteMessage message)
	{
		// Each branch below reads its fields from this data map; a missing body_loc_key or an
		// unknown value is only logged.
		final Map<String, String> data = message.getData();

		message.getFrom();

		if (data != null)
		{
			// The push type is carried in body_loc_key
			String instructionString = data.get("body_loc_key");
			if (instructionString != null)
			{
				if (instructionString.equalsIgnoreCase("NPC"))
				{
					// Routing runs on a new plain thread, and the ReplyStatus that
					// handleRoutingPush returns is discarded.
					Thread t = new Thread()
					{
						public void run()
						{
							handleRoutingPush(message);
						}
					};
					t.start();
				}
				else if (instructionString.equalsIgnoreCase("NPM"))
				{
					// Calling shutdown right after execute still lets the submitted task finish,
					// and then the executor's thread ends.
					ExecutorService es = Executors
							.newSingleThreadExecutor();
					es.execute(new Runnable()
					{
						@Override
						public void run()
						{
							postNotification(message);
						}
					});
					es.shutdown();
				}
				else if (instructionString.equalsIgnoreCase("NPCC"))
				{
					// Conference pushes are handled on the calling thread.
					handleConferencePush(message);
				}
				else if (instructionString.equalsIgnoreCase("NPT"))
				{
					// A transfer gets its own single-thread executor, shut down after submission
					// in the same way as NPM.
					ExecutorService es = Executors
							.newSingleThreadExecutor();
					es.execute(new Runnable()
					{
						@Override
						public void run()
						{
							handleTransferPush(message);
						}
					});
					es.shutdown();
				}
				else
				{
					Session.logDebug(TAG,
							"Unknown instruction in Push!");
				}
			}
			else
			{
				Session.logDebug(TAG, "No body_loc_key in Push!");
			}
		}
		else
		{
			Session.logDebug(TAG, "No Data in Push!");
		}
	}

	/**
	 * Processes a received message push and shows a notification for it.
	 * 
	 * @param message
	 *            FCM message received.
	 */
	protected void postNotification(RemoteMessage message)
	{

		final Map<String, String> data = message.getData();
		// The raw sender extension is kept for the group-number fallback below, and the decoded
		// form is used for display.
		String druidFrom = data.get(PushKey.senderUserExt.getValue());
		String decodedDruidFrom = Session.decodeNumber(druidFrom);
		// Unlike the data fields, the preview text comes from the message's notification part.
		String notificationBody = message.getNotification().getBody();
		String messageId = data.get(PushKey.messageId.getValue());

		// If decoding leaves the value unchanged, a "+" is prefixed. For example, "4412" becomes
		// "+4412".
		decodedDruidFrom = decodedDruidFrom.equals(druidFrom) ? "+"
				+ decodedDruidFrom : decodedDruidFrom;

		// Defaults are no group, an empty group number and the notification body as preview. The
		// same object is handed to processDataMessage below.
		NotificationPreview notificationPreview = new NotificationPreviewImpl();
		notificationPreview.setGroupNumber("");
		notificationPreview.setGroup(false);
		notificationPreview.setPreview(notificationBody);

		// Only pushes carrying a payload go through the socket task. The numeric fields are parsed
		// before the try, so a missing or non-numeric one throws out of this method and no
		// notification is shown.
		if (data.containsKey(PushKey.payload.getValue()))
		{
			PacketHeader header = new PacketHeader(
					Long.parseLong(data.get(PushKey.recipientUserExt
							.getValue())),
					Long.parseLong(data.get(PushKey.senderUserExt
							.getValue())), Long.parseLong(data
							.get(PushKey.headerId.getValue())), Long
							.parseLong(data.get(PushKey.messageId.getValue())),
					Long.parseLong(data.get(PushKey.cdrToken.getValue())),
					Integer.parseInt(data.get(PushKey.senderNodeId.getValue())),
					0, "");

			header.setPayload(data.get(PushKey.payload.getValue()));

			// The payload length is taken from the length of the array that getPayload returns
			// after the payload string is set.
			header.setPayloadLength(header.getPayload().length);

			header.setField(new MiniHeader(8));

			// receivedDate falls back to an empty string when the push has none.
			header.setReceivedDate(data.containsKey(PushKey.receivedDate.getValue()) ? data
					.get(PushKey.receivedDate.getValue()) : "");

			Session.logDebug(TAG,
					"Push notification for message received with payload: "
							+ header.toString());

			try
			{

				// When no registration is running, a fresh RegistrationTask replaces socketTask
				// and is stopped and then executed before it processes the message.
				if (!CallManager.isRegistrationRunning())
				{
					CallManager.socketTask = new RegistrationTask();
					CallManager.socketTask.stop();

					CallManager.socketTask.Execute();
				}

				CallManager.socketTask.processDataMessage(header, false,
						notificationPreview);

				Session.logDebug(TAG,
						"Push notification for message processed");
			}
			catch (final IOException e)
			{
				Session.logError(TAG,
						"IOException while processing GCM data message", e);
			}
			catch (final Exception e)
			{
				Session.logError(TAG,
						"Exception while processing GCM data message", e);
			}
		}

		// In local messaging mode, the shared wake lock is acquired once the message has been
		// handled.
		if (Settings2.getBoolean(SettingKey.IsLocalModeMessaging))
		{
			WakeLockManager
					.getInstance((PowerManager) (PowerManager) getSystemService(POWER_SERVICE))
					.acquire();
		}

		// set the Group number

		if (StringUtils.isEmpty(notificationPreview.getGroupNumber()))
		{
			// If processing left the group number empty, the raw sender extension becomes the
			// conversation number used for the notification.
			notificationPreview.setGroupNumber(druidFrom);
		}

		ConferenceSupport.refresh();

		Session.logDebug(TAG,
				"About to post notification from FCM: "
						+ notificationPreview);

		showNotificationIfEnabled(decodedDruidFrom, notificationPreview.getPreview(),
				notificationPreview.getGroupNumber(), messageId);

		// This is reached only when no exception escaped above.
		AppContext.onPushHandled();
	}

	/**
	 * Handles an incoming call or message routing push.
	 * 
	 * @param message
	 * @return status of the routing
	 */
	protected ReplyStatus handleRoutingPush(RemoteMessage message)
	{
		final Map<String, String> data = message.getData();

		// Byte.valueOf throws NumberFormatException for a missing or non-numeric instruction. That
		// escapes onto the routing thread with no reply.
		byte instruction = Byte.valueOf(data.get(PushKey.instruction.getValue()));
		String connectionInfo = null;
		// The fqdn field takes precedence over the plain ip field as the connection address.
		if (data.containsKey(PushKey.fqdn.getValue()))
		{
			connectionInfo = data.get(PushKey.fqdn.getValue());
		}
		else
		{
			connectionInfo = data.get(PushKey.ip.getValue());
		}
		long conversationId = Long.valueOf(data.get(PushKey.conversationId.getValue()));
		long numberDialled = Long.valueOf(data.get(PushKey.numberDialled.getValue()));
		// A port above 32767 keeps its 16 bits in the short; its readers take it unsigned.
		short tcpPort = Integer.valueOf(data.get(PushKey.tcpPort.getValue())).shortValue();

		// The caller extension is the routing key for messages and the first display number for
		// calls.
		String callerDuidString = data.get(PushKey.callerUserExt.getValue());

		ReplyStatus statusReply;
		// Instruction 15 is a message request
		if (instruction == 15)
		{
			// routingInfo is for incoming message
			RoutingInfo routingInfo = new RoutingInfo(
					Long.valueOf(callerDuidString), connectionInfo,
					conversationId, tcpPort);

			Session.logDebug(TAG,
					"Incoming Message Routing: "
							+ routingInfo.toString());
			// Message routing only records the routing string under the caller extension and
			// replies OK; no call state changes.
			Session.addMessageRouting(Long.valueOf(callerDuidString),
					routingInfo.toString());

			statusReply = ReplyStatus.OK;
		}
		else
		{
			// routingInfo is for incoming call
			Session.logDebug(TAG,
					"Incoming Call Routing");
			// A Busy or Error routing is the reply; only a routed call rings (awaitRinging below).
			int routed = routeCall(instruction, connectionInfo, conversationId,
					numberDialled, tcpPort);

			String callerNumberString = callerDuidString;

			// The unformatted caller extension is shown until ringing succeeds. At that point it
			// is replaced by the formatted remote number.
			AppState.NumberFormatter.setDisplayNumber(callerNumberString);

			// Only an OK routing waits for ringing. For example, a Busy code from routeCall is
			// turned back into ReplyStatus.Busy with no ringing.
			statusReply = routed == ReplyStatus.OK.getCode() ? Session.callHandler.awaitRinging()
					: ReplyStatus.fromCode((byte) routed);

			if (statusReply != ReplyStatus.OK)
			{
				Session.logDebug(TAG,
						"(13) Ringing Failed - Error Code: " + statusReply);
			}
			else
			{

				Session.logDebug(TAG,
						"(13) Ringing finished with " + statusReply);

				// Go to UI
				callerNumberString = AppState.NumberFormatter.format(AppState.NumberFormatter.getRemoteNumber());
				AppState.NumberFormatter.setDisplayNumber(callerNumberString);

				// Instructions 11 and 12 are callback requests
				AppState.NumberFormatter.isCallback = instruction == 11
						|| instruction == 12;

				Context context = Session.getContext();

				// We are here means we can take a call, set up UI.

				Session.logDebug(TAG, "(14) Showing ringing screen");
				Intent it = new Intent(context, RingingActivity.class);
				// Add the phone number as an extra.
				it.putExtra("PhoneNumber", callerNumberString);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
				// an Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
		}
		return statusReply;
	}

	/**
	 * When the phone or the app is busy, the invitation is dropped with no reply. Otherwise the
	 * conference number is stored in ConferenceSupport and ConferenceRingingActivity is opened
	 * with formatted conference and inviter numbers.
	 */
	protected void handleConferencePush(RemoteMessage message)
	{

		TelephonyManager tlf = (TelephonyManager) Session.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (Session.isCallActive()
				|| Session.isCallStarting()
				|| tlf.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			// We're busy, that's ok.
		}
		else
		{
			final Map<String, String> data = message.getData();

			// The instruction, conversation id, dataCoefRealTime and numberDialled are parsed or
			// read here only for the log line below. A missing numeric field still throws.
			byte instruction = Byte.valueOf(data.get(PushKey.instruction.getValue()));
			long conversationId = Long.valueOf(data.get(PushKey.conversationId.getValue()));
			String dataCoefRealTime = data.get(PushKey.dataCoefRealTime.getValue());
			long numberDialled = Long.valueOf(data.get(PushKey.numberDialled.getValue()));
			String callerUserExtAsString = data.get(PushKey.callerUserExt.getValue());

			ConferenceSupport.refresh();
			
			String conferenceNumberWithPrefix = data.get(PushKey.conferenceNumber.getValue());

			Session.logDebug(TAG,
					"ClientJoinConference push notification received: instruction: "
							+ instruction
							+ ", callerUserExt:"
							+ callerUserExtAsString
							+ ", conversationId:" + conversationId
							+ ", dataCoefRealTime:" + dataCoefRealTime
							+ ", conferenceNumber:"
							+ conferenceNumberWithPrefix + ", numberDialled:"
							+ numberDialled);

			Context context = Session.getContext();

			// We are here means we can take a call, set up UI.

			String conferenceNumberString = AppState.NumberFormatter.format(conferenceNumberWithPrefix);

			String inviterNumberString = AppState.NumberFormatter.format(callerUserExtAsString);

			// The unformatted conference number is stored, and the intent carries the formatted
			// one.
			ConferenceSupport
					.setConferenceNumber(conferenceNumberWithPrefix);

			Intent it = new Intent(context,
					ConferenceRingingActivity.class);

			it.putExtra("ExtraConferenceNumber",
					conferenceNumberString);

			it.putExtra("ExtraInviterNumber",
					inviterNumberString);

			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}

	/**
	 * Builds a transfer request from the push and always opens the ringing screen in transfer
	 * mode, whatever routeTransfer returns. Any missing or out-of-range field throws before
	 * routing.
	 */
	protected ReplyStatus handleTransferPush(RemoteMessage message)
	{
		final Map<String, String> data = message.getData();

		byte instruction = Byte.valueOf(data.get(PushKey.instruction.getValue()));

		CallHeader transferRequest;

		// Each numeric field is parsed with the boxed valueOf parsers. The two ports keep only
		// their low 16 bits through shortValue.
		transferRequest = new CallHeader(
				instruction,
				Long.valueOf(data.get(PushKey.transferInitiatorUserExt
						.getValue())),
				data.get(PushKey.transferVoIPServer.getValue()),
				Integer.valueOf(data.get(PushKey.transferVoIPServerTcpPort
						.getValue())).shortValue(),
				Integer.valueOf(data.get(PushKey.transferVoIPServerUdpPort
						.getValue())).shortValue(),
				Byte.valueOf(data.get(PushKey.transferVoIPServerCallIndex
						.getValue())),
				Long.valueOf(data.get(PushKey.transferConversationId.getValue())),
				Byte.valueOf(data.get(PushKey.transferCallerIdType.getValue())),
				Long.valueOf(data.get(PushKey.transferCallerId.getValue())),
				Byte.valueOf(data.get(PushKey.transferQuality.getValue())),
				Long.valueOf(data.get(PushKey.transferNumberDialled.getValue())),
				Byte.valueOf(data.get(PushKey.transferCallRole.getValue())));

		routeTransfer(transferRequest);

		ReplyStatus statusReply;

		// This sets the remote number again after routeTransfer, so the formatted display number
		// below comes from the transfer caller.
		AppState.NumberFormatter.setRemoteNumber(transferRequest
				.getCallerNumber());

		// The status returned to the caller comes from acceptTransfer, not from routeTransfer.
		statusReply = Session.callHandler.acceptTransfer(transferRequest);

		// Go to UI
		String callerNumberString = AppState.NumberFormatter.format(AppState.NumberFormatter.getRemoteNumber());
		AppState.NumberFormatter.setDisplayNumber(callerNumberString);

		// A transfer is never marked as a callback.
		AppState.NumberFormatter.isCallback = false;

		// Initiate the transfer into the Ringing Actvity

		Context context = Session.getContext();

		Session.logDebug(TAG,
				"(14) Showing ringing (transfer) screen");
		Intent it = new Intent(context, RingingActivity.class);
		// Add the phone number as an extra.
		it.putExtra("PhoneNumber", callerNumberString);
		// These extras put RingingActivity in transfer mode with the call role taken from the
		// push.
		it.putExtra("ExtraIsTransfer", true);
		it.putExtra("ExtraCallRole", transferRequest.getCallRole());
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
		return statusReply;

	}

	/**
	 * Maps each push field to the numeric string key it uses in the FCM data map. For example, the
	 * instruction is read from key "1" and the payload from key "42".
	 */
	protected static enum PushKey
	{
		instruction("1"), fqdn("2"), ip("3"), conversationId("4"), numberDialled(
				"5"), tcpPort("6"),

		genericData("7"), charging("8"), creditBalance("9"), minUnitsRealTime(
				"10"), dataCoefRealTime("11"), mtcCoefs("12"), c0(
				"13"), c1("14"), c2("15"),

		recipientUserExt("16"), senderUserExt("17"), headerId("18"), messageId(
				"19"), cdrToken("20"), senderNodeId("21"), fileSize("22"), recipientNodeId(
				"23"), adminCommand("24"),

		dnis("25"),

		callerUserExt("26"),

		receivedDate("27"),

		typingSignal("28"),

		appPermissions("29"),

		conferenceNumber("30"),

		transferInitiatorUserExt("31"), transferVoIPServer("32"), transferVoIPServerTcpPort(
				"33"), transferVoIPServerUdpPort("34"), transferVoIPServerCallIndex(
				"35"), transferConversationId("36"), transferCallerIdType("37"), transferCallerId(
				"38"), transferQuality("39"), transferNumberDialled("40"), transferCallRole(
				"41"),

		payload("42");

		protected String value;

		PushKey(String code)
		{
			this.value = code;
		}

		public String getValue()
		{
			return value;
		}
	}
}
