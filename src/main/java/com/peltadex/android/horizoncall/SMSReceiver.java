/*
 * Handles incoming SMS broadcasts by joining the bodies of all parts into one text; at the last
 * part it takes the sender, normalises it and wraps it with the text in an SMS object. A message
 * from the HorizonSender address is scanned for a provisioning link, whose token is passed to the
 * main activity. A message from a non-empty sender made only of digits, plus and minus signs is
 * saved to the database when the user supports SMS; the conversation's latest date and both
 * message screens are then updated.
 */
package com.peltadex.android.horizoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver
{
	protected static final String logTag = SMSReceiver.class.getName();

	protected static final String HorizonSender = "HORIZON"; 
	protected static final String numberRegex = "[0-9]+[0-9]+"; 
	protected static final String FromString = "From ";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			SMS sms;

			Bundle bundle = intent.getExtras();
			
			String text = "";

			if (bundle != null)
			{
				
				// "pdus" holds one raw PDU per part of a possibly multipart message; a missing
				// extra throws here, and the catch below logs it as an invalid SMS.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				
				for (int i = 0; i < pdusObj.length; i++)
				{
					
					SmsMessage currentMessage = SmsMessage.createFromPdu(
							(byte[])pdusObj[i]);

					text = new StringBuilder(String.valueOf(text)).append(currentMessage.getMessageBody().toString()).toString(); 
					
					// Only the last part's sender is used, after every part's body has been
					// appended.
					if (i == pdusObj.length-1)
					{
						String sender = currentMessage.getOriginatingAddress();

						Session.logMessage(logTag, "Sender: " + sender);

						int countryCode = Preferences.getInt(Preference.CountryCode);
						
						if (countryCode == 1)
						{
							sender = HandleLocalUSNumber(sender);
						}
						
						sms = new SMS(sender, text);
						
						// The check uses the raw address, whatever the normalisation did. An
						// alphanumeric sender then fails IsPhoneNumber below, so activation
						// messages are handled but not stored.
						if (HorizonSender.equalsIgnoreCase(currentMessage.getOriginatingAddress()))
						{
							sms.HandleActivationSMS();
						}
						
						// Rejects a null or empty raw sender, and a normalised sender that is
						// null, empty or "00".
						if ((sender == null) || 
								(sender.equalsIgnoreCase("")) ||
								(sms.GetSender() == null) ||
								(sms.GetSender().equalsIgnoreCase("")) ||
								(sms.GetSender().equalsIgnoreCase("00")))
						{
							Session.logMessage(logTag, "Sender was null or empty!");
						}
						else
						{
							if (!IsPhoneNumber(sender))
							{
								Session.logMessage(logTag, "Sender wasn't a phone number.");
							}
							else
							{						
								if (ServerHub.userInfo.SupportsSMS())
								{
									String date = Convert.GetGMTString(Calendar.getInstance());
								
									Session.logMessage(logTag, "Stored Sender: " + sms.GetSender());
			
									// The same GMT date string is stored on the message and then
									// set as the conversation's latest message date, so the two
									// agree.
									Session.WriteMessageToDb(
											new DbMessage(sms.GetSender(),
													2, 
													sms.GetText(),
													(byte) 2,
													date,
													255,
													true,
													"",
													"",
													0));
		
									
									long chatId = Session.GetConversationId(sms.GetSender());
									
									Session.UpdateChatLatestMessageDate(chatId,
											date);
									
									MessagesActivity.UpdateScreen();
									MessageConversationsFragment.UpdateScreen();
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Session.logMessage("SMSReceiver", "Invalid SMS", e);	
		}
	}
	
	public boolean IsPhoneNumber(String sender)
	{
		//Digits, plus and minus signs only
		return sender.matches("^[0-9\\+\\-]*$");
	}
	
	/**
	 * Used only when the country code is 1. Example: "5551234567" (10 characters) becomes
	 * "15551234567", while an 11-character number comes back unchanged.
	 */
	protected String HandleLocalUSNumber(String sender)
	{
		if (sender.length() <= 10)
		{
			sender = new StringBuilder(String.valueOf("1")).append(sender).toString();
		}
		
		return sender;
	}

	protected class SMS
	{
		protected String sender;
		protected String text;
		
		// Built for each SMS, from the link Session.onCreate has put in AppStrings
		protected final String removeString = new StringBuilder(String.valueOf(AppStrings.AppProtocolLink))
		.append("provision?webtoken=")
		.toString();
		
		protected final String protocolRegex = new StringBuilder(String.valueOf(AppStrings.AppProtocolLink))
		.append("provision\\?webtoken=")
		.append("\\d{6,16}")
		.toString();
		
		/**
		 * The sender goes through Session.ReplaceInvalidDigits and then
		 * CompleteInboundPhoneNumber; the text is kept as received.
		 */
		public SMS(String pSender, String pText)
		{
			String tmpSender = Session.ReplaceInvalidDigits(pSender);
			
			tmpSender = ServerHub.callDetails.CompleteInboundPhoneNumber(tmpSender); 
			
			sender = tmpSender;
			
			text = pText;
		}
		
		protected void HandleActivationSMS()
		{
			//Look for a provisioning link and pass its token on
			Pattern p = Pattern.compile(protocolRegex);
			Matcher m = p.matcher(text);

			if (m.find())
			{
				// Only the first match is used. Stripping the fixed prefix leaves just the token:
				// the link followed by provision?webtoken=12345678 gives "12345678", and a longer
				// digit run is cut to its first 16 digits.
				String basePageUrl = m.group(0);
				
				basePageUrl = basePageUrl.replace(removeString, "");
				
				MainActivity.ShowProvisioningIntent(basePageUrl);
			}
		}
		
		public String GetSender()
		{
			return sender;
		}
		
		public String GetText()
		{
			return text;
		}
	}
}
