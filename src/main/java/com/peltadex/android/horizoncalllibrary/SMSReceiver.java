package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ConversationsFragment;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
    protected static final String TAG = SMSReceiver.class.getName();

    protected static final String PROVISION_URL_PREFIX = WebConfig.BASE_URL + "provision?webtoken=";
    protected static final String PROVISION_PATTERN = WebConfig.BASE_URL + "provision\\?webtoken=\\d{6,16}";

    /**
     * Add '1' to start of number if it has 10 characters or fewer.
     *
     * @param number
     *
     * @return
     */
    protected String normalizeNumber(String number){
        return (number.length() <= 10) ? "1" + number : number;
    }

    protected boolean isValidNumber(String number) {

        boolean isValid = number.matches("^[0-9\\-\\+]{1,15}$");
        return isValid;
    }

    protected class PendingSms {
        protected String sender;
        protected String body;

        public PendingSms(String sender, String body) {
            this.sender = sender.equals("5550123") ? sender : AppState.NumberFormatter.format(sender);
            this.body = body;

            checkProvisioning();
        }

        protected void checkProvisioning() {
            if(!Settings2.getBoolean(SettingKey.AlreadyConfigured)) {
                Pattern p = Pattern.compile(PROVISION_PATTERN);
                Matcher m = p.matcher(body);
                if (m.find()) {
                    String webToken = m.group(0).replace(PROVISION_URL_PREFIX, "");
                    AppContext.applyWebToken(webToken);
                }
            }
        }

        public String getSender() {
            return sender;
        }

        public String getBody() {
            return body;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Bundle bundle = intent.getExtras();

            if (bundle!= null) {

                String strMessage = "";

                Object[] pdus = (Object[]) bundle.get("pdus");
                for(int i=0; i<pdus.length; i++)
            {
                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    strMessage += msg.getMessageBody();

                    if(i == pdus.length-1) {
                        String strAddress = msg.getOriginatingAddress();

                        if (isValidNumber(strAddress)) {

                            if (Settings2.getInt(SettingKey.CountryCode) == 1) {
                                strAddress = normalizeNumber(strAddress);
                            }

                            PendingSms sms = new PendingSms(strAddress, strMessage);

                            // Handle gathering SMS from inbox
                            boolean smsInbox = Settings2.getBoolean(SettingKey.CaptureSMS);
                            if (AppState.AppSettings.isMessageTypeEnabled(MessageType.Sms.getCode()) && smsInbox == true) {
                                Calendar cal = GregorianCalendar.getInstance();
                                String formattedDate = DateFormatter.format(cal);
                                Session.saveMessage(new CallInfoImpl(sms.getSender(), 2, sms.getBody(), MessageType.Sms.getCode(), formattedDate, 255, true, "", "", Clock.now(), 0, false, null, 0), false);
                                Session.updateConversationDate(Session.findConversation(sms.getSender()), formattedDate);
                                MessagesActivity.refreshScreen();
                                ConversationsFragment.reloadConversations();
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            Session.logError("SMSReceiver", "Invalid SMS", e);
        }
    }
}
