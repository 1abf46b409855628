/*
 * Handles incoming push intents by reading the bundle's body_loc_key and dispatching on it: "NPC"
 * starts handleRinging on a new thread, "NPM" runs handleMessage, "NPCC" runs
 * handleConferenceInvite, and a null or other key is ignored. Ringing goes through
 * routeServerRequest, which decodes a CallHeader and reports Busy if a call is active or
 * connecting. Otherwise it loads the server address, port, node and conversation into the shared
 * CallManager.current before the ringing screen starts. Messages go through notifyNewMessage,
 * which compares the sender with the conversation open in MessagesActivity to decide on a
 * notification. All paths read and write static state in Session, CallManager.current and
 * MessagesActivity.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GcmReceiver;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;

import java.net.InetAddress;
import java.util.GregorianCalendar;

/**
 * Subclasses GcmReceiver and calls super.onReceive on each intent before its own dispatch, so the
 * parent receiver's handling runs for every push as well.
 */
public class MyGCMReceiver extends GcmReceiver {

    private static final String TAG = GcmReceiver.class.getName(); 

	  	/**
	  	 * Maps each app-specific push field to the numeric string key it has in the notification
	  	 * bundle. Callers look fields up with getValue(), so PushField.conversationId.getValue()
	  	 * reads key "4" and PushField.conferenceNumber.getValue() reads key "30".
	  	 */
	  	protected enum PushField {
		  instruction("1"),
		  fqdn("2"),
		  ip("3"),
		  conversationId("4"),
		  numberDialled("5"),
		  tcpPort("6"),
		  genericData("7"), 
		  charging("8"),
		  creditBalance("9"),
		  minUnitsRealTime("10"),
		  dataCoefRealTime("11"),
		  mtcCoefs ("12"),
		  c0("13"),
		  c1("14"),
		  c2("15"),
		  recipientUserExt("16"),
		  senderUserExt("17"),
		  headerId("18"),
		  messageId("19"),
		  cdrToken("20"),
		  senderNodeId("21"),
		  fileSize("22"),
		  recipientNodeId("23"),
		  adminCommand("24"),
		  dnis("25"),
		  callerUserExt("26"),
		  receivedDate("27"),
		  typingSignal("28"),
		  appPermissions("29"),
        conferenceNumber("30");
		  
		  protected String value;
		  
		  private PushField(String value){
		    this.value =value;
		  }
		  
		  public String getValue(){
		    return value;
		  }
	  };


      /**
       * Returns at once unless the ChosenCustomProgressMedia setting holds a path ending in ".mp3"
       * or ".spx". In that case it builds a ProgressMedia call record for the dialled number,
       * checks whether a call to that number is pending in Session, and starts a BitmapLoader on
       * the current activity with both.
       */
      private void playProgressMedia(final CallHeader v)
      {
          String path = Settings2
                  .getString(SettingKey.ChosenCustomProgressMedia);
          if(!(StringUtils
                  .hasText(path)
                  && (path.endsWith(".mp3") || path
                  .endsWith(".spx")))
                  )
              return;

          String dateTimeString = DateFormatter
                  .format(GregorianCalendar.getInstance());

          // The dialled number gets a "+" prefix, so numberDialled 12345 becomes "+12345". The
          // same form is used for the pending-call check below, as MyFcmListenerService does it.
          CallInfo callRecord = new CallInfoImpl("+"
                  + v.getNumberDialled(), 1, "",
                  MessageType.ProgressMedia.getCode(),
                  dateTimeString, 5, true, path, "",
                  Clock.now(), 0, false,
                  null, 0);
          boolean callPending = Session
                  .isCallPending("+"
                          + v.getNumberDialled());

          (new BitmapLoader(AppContext.getCurrentActivity(), (long) 0,
                  callRecord, callRecord.getMessageId(), callPending,0))
                  .start(new Void[0]);
      }

    /**
     * Decides whether a new-message push should raise a notification. It resolves the sender
     * number from the conversation id when Session knows a valid one, then compares it with the
     * conversation currently shown in MessagesActivity.
     */
    private void notifyNewMessage(String title, String body, String number, String conversationIdString)
    {
        long conversationId = 0;
        String newNumber;

        try
        {
            // Long.parseLong also throws NumberFormatException for a null string, so an absent
            // conversation field lands in the catch as well.
            conversationId = Long.parseLong(conversationIdString);
        }
        catch (java.lang.NumberFormatException nfe)
        {
            // Falls back to conversation 0
        }
        // The number stored for the conversation wins, and the pushed sender number is used only
        // when Session rejects it. Either way "00" is prefixed, so a sender of 99912 becomes
        // "0099912".
        newNumber = String.valueOf(Session.getNumberForConversation(conversationId));
        if (!Session.isValidNumber(newNumber))
            newNumber = number;
        number ="00" + newNumber;

        int isNumberChanged = 0;

        String currentNumber = MessagesActivity.getConversationId();
        String currentChatNumber = MessagesActivity.groupId;
        // Blank ids become "0", so when no chat is open Long.parseLong below reads 0 rather than
        // an empty string.
        if (StringUtils.isBlank(currentNumber))
            currentNumber = "0";
        if (StringUtils.isBlank(currentChatNumber ))
            currentChatNumber="0";

        long currentChatNumberNumb = Long.parseLong(currentChatNumber);

        // Numbers starting with "00999" or "999" are compared numerically with the open group chat
        // id. All others are normalized and compared as text with the open conversation id.
        boolean isPrefixedIntlNumber = (number.startsWith("00999") || number.startsWith("999"));
        String gcmIntlNumber = isPrefixedIntlNumber ? number : "" ;

        // isNumberChanged becomes 1 when the message belongs to a conversation other than the one
        // on screen. For example, "0099912" against groupId "99912" parses to 99912 on both sides
        // and leaves it at 0.
        if ((StringUtils.hasText(gcmIntlNumber) && (Long.parseLong(gcmIntlNumber) != currentChatNumberNumb)) ||
                (!StringUtils.hasText(gcmIntlNumber) && !(Session.normalizeNumber(number)).equals(currentNumber )))
            isNumberChanged = 1;

        // The per-conversation setting name is "NotificationsEnabled" plus the prefixed number,
        // for example "NotificationsEnabled0099912".
        boolean isNotificationsOn = Settings2.getBooleanByName("NotificationsEnabled" + (StringUtils.isEmpty(gcmIntlNumber)? number : gcmIntlNumber));

        // A notification is shown when that setting is on and either MessagesActivity.isLoading is
        // set or another conversation is open. It carries newNumber without the "00" prefix.
        if (isNotificationsOn && (MessagesActivity.isLoading || (!MessagesActivity.isLoading && isNumberChanged != 0)))
            NotificationHelper.showMessageNotification(Session.getContext() , newNumber, body, conversationIdString);

    }

    /**
     * Returns a ReplyStatus as int: Busy, OK, or Error for any exception, including failures in
     * prepare or resolve.
     */
    protected int routeServerRequest(byte instruction, String fqdn, long conversationId, long numberDialled, short port)
    {
        int result;
        try
        {
            // The header is decoded and its address resolved before anything is written to
            // CallManager.current, so an exception here returns Error and leaves the current
            // call's data as it was.
            CallHeader v = new CallHeader(instruction, fqdn, conversationId, numberDialled, port);
            v.decode();
            v.resolveAddress();

            // The dialled number is stored even when the device turns out to be busy below.
            CallManager.current.setNumberDialled(v.getNumberDialled());


            TelephonyManager phone = (TelephonyManager) Session.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Busy covers an in-app call, an app call still connecting, and any call ringing or
            // active on the phone itself, meaning a call state other than idle.
            if(Session.isInCall()
                    || Session.isConnecting()
                    || phone.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            {
                result = ReplyStatus.Busy.getCode();

            }
            else
            {
                // Cost, rate and balance from any earlier call are zeroed before the new call's
                // details are loaded.
                Session.callCost = 0;
                Session.callRate = 0;
                Session.callBalance = 0;

                InetAddress address = v.getAddress();
                CallManager.current.setServerAddress(address.getHostAddress());

                CallManager.current.setPort(v.getPort());
                CallManager.current.setServerNode(v.getHost());
                CallManager.current.setConversationId(v.getConversationId());
                CallManager.current.callType = v.getInstruction();
                CallManager.current.conversationId = v.getConversationId();
                // A progressMediaMode of -1 turns progress media off. Any other value plays it
                // through playProgressMedia before OK is returned, and a failure there also turns
                // the result into Error.
                if(Session.progressMediaMode == -1)
                {
                    Session.logDebug(TAG, "(5)"
                            + " DONT SEND PROGRESS");
                }
                else
                {
                    Session.logDebug(TAG, "(5)"
                            + " SEND PROGRESS");
                    playProgressMedia(v);
                }
                result = ReplyStatus.OK.getCode();

            }
        }
        catch (Exception e)
        {
            Session.logError(TAG, "ServerRouting", e);
            result = ReplyStatus.Error.getCode();
        }
        return  result;
    }

    /**
     * Runs after a message push has been processed, so AppContext updates its notifications once
     * per message.
     */
    protected void finishNotification()
    {
        AppContext.updateNotifications();
    }

    //Handles an incoming message notification
    protected void handleMessage(Bundle pushNotificationData)
    {
        String body = pushNotificationData.getString("gcm.notification.body");
        String title = pushNotificationData.getString("gcm.notification.title");
        String icon = pushNotificationData.getString("gcm.notification.icon");
        String sound = pushNotificationData.getString("gcm.notification.sound");
        String badge = pushNotificationData.getString("gcm.notification.badge");
        String bodyLocKey = pushNotificationData.getString("gcm.notification.body_loc_key");
        String bodyLocArgs = pushNotificationData.getString("gcm.notification.body_loc_args");
        String titleLocKey = pushNotificationData.getString("gcm.notification.title_loc_key");
        String titleLocArgs = pushNotificationData.getString("gcm.notification.title_loc_args");

        //App specific fields
        String senderUserExt = pushNotificationData.getString(PushField.senderUserExt.getValue());
        String messageId = pushNotificationData.getString(PushField.messageId.getValue());

        long tLong = 0;

        // Throws if the message id is not numeric
        if (messageId!=null)
            tLong = Long.valueOf(messageId).longValue();

        ConferenceSupport.refresh();
        String number =senderUserExt;

        String conversationIdString = pushNotificationData.getString(PushField.conversationId.getValue());
        // The sender extension serves only as the fallback number. The conversation id picks the
        // stored number and is passed on as a string to the notification.
        notifyNewMessage(title, body, number, conversationIdString);

        finishNotification();

    }

    //Handles an incoming multiparty call from a specific phone number/conversationId
    protected void handleConferenceInvite(Bundle pushNotificationData)
    {
        //Ignore this if there is already another call
        TelephonyManager phone = (TelephonyManager) Session.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Invites are dropped when the app is in a call or connecting one, or when the phone is
        // not idle. In that case no field is parsed and no screen is shown.
        if (!Session.isInCall()
                && !Session.isConnecting()
                && phone.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            String body = pushNotificationData.getString("gcm.notification.body");
            String title = pushNotificationData.getString("gcm.notification.title");
            String icon = pushNotificationData.getString("gcm.notification.icon");
            String sound = pushNotificationData.getString("gcm.notification.sound");
            String badge = pushNotificationData.getString("gcm.notification.badge");
            String bodyLocKey = pushNotificationData.getString("gcm.notification.body_loc_key");
            String bodyLocArgs = pushNotificationData.getString("gcm.notification.body_loc_args");
            String titleLocKey = pushNotificationData.getString("gcm.notification.title_loc_key");
            String titleLocArgs = pushNotificationData.getString("gcm.notification.title_loc_args");

            //App specific fields
            String instructionString = pushNotificationData.getString(PushField.instruction.getValue());
            // Instruction, conversation id and dialled number must be numeric strings. Otherwise
            // NumberFormatException leaves this method before ConferenceSupport is updated or any
            // screen starts.
            byte instruction = Byte.valueOf(instructionString).byteValue();
            String conversationIdString = pushNotificationData.getString(PushField.conversationId.getValue());
            long conversationId = Long.valueOf(conversationIdString).longValue();
            String dataCoefRealTimeString = pushNotificationData.getString(PushField.dataCoefRealTime.getValue());

            String numberDialledString = pushNotificationData.getString(PushField.numberDialled.getValue());
            long numberDialled = Long.valueOf(numberDialledString).longValue();
            String callerUserExt = pushNotificationData.getString(PushField.callerUserExt.getValue());

            ConferenceSupport.refresh();
            String conferenceNumber = pushNotificationData.getString(PushField.conferenceNumber.getValue());

            Session.logDebug(TAG, "ClientJoinConference push notification received: instruction: " + instruction + ", callerUserExt:" + callerUserExt + ", conversationId:" + conversationId + ", dataCoefRealTime:" + dataCoefRealTimeString + ", conferenceNumber:" + conferenceNumber + ", numberDialled:" + numberDialled);


            final Context context = Session.getContext();
            String stripConfNum = CallManager.current.stripNumber(conferenceNumber);

            String stripInviterNum = CallManager.current.stripNumber(callerUserExt);
            // The full conference number is kept in ConferenceSupport. The ringing screen gets
            // the stripped numbers.
            ConferenceSupport.setConferenceNumber(conferenceNumber);
            Intent ringingIntent = new Intent(context, ConferenceRingingActivity.class);
            ringingIntent.putExtra("ExtraConferenceNumber",stripConfNum);
            ringingIntent.putExtra("ExtraInviterNumber",stripInviterNum);
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a context
            // that is not an Activity.
            ringingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(ringingIntent);
        }

        return;

    }

    //Handles Ringing and makes a call
    protected ReplyStatus handleRinging(Bundle pushNotificationData)
    {
        String body = pushNotificationData.getString("gcm.notification.body");
        String title = pushNotificationData.getString("gcm.notification.title");
        String icon = pushNotificationData.getString("gcm.notification.icon");
        String sound = pushNotificationData.getString("gcm.notification.sound");
        String badge = pushNotificationData.getString("gcm.notification.badge");
        String bodyLocKey = pushNotificationData.getString("gcm.notification.body_loc_key");
        String bodyLocArgs = pushNotificationData.getString("gcm.notification.body_loc_args");
        String titleLocKey = pushNotificationData.getString("gcm.notification.title_loc_key");
        String titleLocArgs = pushNotificationData.getString("gcm.notification.title_loc_args");

        //App specific fields
        String instructionString = pushNotificationData.getString(PushField.instruction.getValue());
         // A missing or non-numeric instruction, conversation id, dialled number or port throws
         // NumberFormatException. That ends the ringing thread before routeServerRequest runs.
         byte instruction = Byte.valueOf(instructionString).byteValue();
         String fqdn = pushNotificationData.getString(PushField.fqdn.getValue());
         String conversationIdString = pushNotificationData.getString(PushField.conversationId.getValue());
         long conversationId = Long.valueOf(conversationIdString).longValue();
         String numberDialledString = pushNotificationData.getString(PushField.numberDialled.getValue());
         long numberDialled = Long.valueOf(numberDialledString).longValue();
         String portString = pushNotificationData.getString(PushField.tcpPort.getValue());
         // A port above 32767 keeps its 16 bits in the short; the ringing reads it unsigned.
         short port = Integer.valueOf(portString).shortValue();
         String callerUserExt = pushNotificationData.getString(PushField.callerUserExt.getValue());

         int routeResult = routeServerRequest(instruction, fqdn, conversationId, numberDialled, port);

        // The caller extension is stored before the result is known, so it is set for busy and
        // failed rings too.
        CallManager.current.setNumber(callerUserExt);
        // A Busy or Error code maps straight to its enum value. Only an OK route defers to
        // Session.callHandler.getResult(), which can itself return something other than OK.
        final ReplyStatus result = routeResult == ReplyStatus.OK.getCode() ? Session.callHandler.getResult()
                : (routeResult == ReplyStatus.Busy.getCode() ? ReplyStatus.Busy : ReplyStatus.Error);

        if(result != ReplyStatus.OK)
        {
            Session.logDebug(TAG, "(13) Ringing Failed - Error Code: " + result);
        }
        if (result == ReplyStatus.OK)
        {
            Session.logDebug(TAG, "(13) Ringing finished with " + result);
            // On success the caller number held by CallManager.current is stripped, written back,
            // and passed to RingingActivity as "PhoneNumber".
            String phoneNumber = CallManager.current.getCallerNumber();
            phoneNumber = CallManager.current.stripNumber(phoneNumber);
            CallManager.current.setNumber(phoneNumber);
             // Instructions 11 and 12 set isOutbound to true, and every other instruction sets it
             // to false.
             boolean isMobileTerminatedVoiceCall = (instruction == 11 || instruction == 12);

            CallManager.current.isOutbound = isMobileTerminatedVoiceCall;
            final Context context = Session.getContext();
            Session.logDebug(TAG, "(14) Showing ringing screen");
             Intent ringingIntent = new Intent(context, RingingActivity.class);
            ringingIntent.putExtra("PhoneNumber", phoneNumber);

            ringingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(ringingIntent);
        }

         return result;

    }

    /**
     * Only the notification's body_loc_key selects a handler, compared ignoring case, so "npm" and
     * "NPM" both reach handleMessage. Pushes without that key get only the super.onReceive
     * handling.
     */
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final Bundle pushNotificationData = intent.getExtras();
        super.onReceive(context, intent);
        String body = pushNotificationData.getString("gcm.notification.body");
        String title = pushNotificationData.getString("gcm.notification.title");
        String icon = pushNotificationData.getString("gcm.notification.icon");
        String sound = pushNotificationData.getString("gcm.notification.sound");
        String badge = pushNotificationData.getString("gcm.notification.badge");
        String bodyLocKey = pushNotificationData.getString("gcm.notification.body_loc_key");
        String bodyLocArgs = pushNotificationData.getString("gcm.notification.body_loc_args");
        String titleLocKey = pushNotificationData.getString("gcm.notification.title_loc_key");
        String titleLocArgs = pushNotificationData.getString("gcm.notification.title_loc_args");

        if (bodyLocKey!=null)
        {
            if(bodyLocKey.equalsIgnoreCase("NPC"))
            {
                // Ringing runs on a new thread, so onReceive returns without waiting for header
                // decoding, address resolution or the ringing screen. Messages and conference
                // invites run on the thread that called onReceive.
                new Thread() {
                    @Override

                    public void run()
                    {
                        handleRinging(pushNotificationData);

                    }
                }.start();

            }
            else if (bodyLocKey.equalsIgnoreCase("NPM") )
            {
                handleMessage(pushNotificationData);
            }
            else if(bodyLocKey.equalsIgnoreCase("NPCC")) {
                handleConferenceInvite(pushNotificationData);
            }


        }

    };
}
