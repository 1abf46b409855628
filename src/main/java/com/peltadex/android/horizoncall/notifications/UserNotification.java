/*
 * Posts Android status-bar notifications for ongoing calls, missed calls, voicemail, text and data
 * messages, and cancels them by id, by type, or by type and extension. Each Notify method bumps a
 * per-extension counter through GetCount, builds its text from that count, keeps the new
 * notification in a static field and hands it to NotifyUser or OngoingNotifyUser, which record the
 * posted id in currentNotifications. The clearing methods read a type and an extension back out of
 * the decimal digits of those recorded ids. The Reset methods only zero the counters and leave
 * posted notifications in place.
 */
package com.peltadex.android.horizoncall.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UserNotification 
{
	/**
	 * Keys naming each notification kind; OngoingCallNotification is passed to the
	 * OngoingNotification constructor when an ongoing call is posted.
	 */
	public static final String NewTextMessageNotification = "INewTextMessageNotify";
	public static final String NewPictureMessageNotification = "INewPictureNotify";
	public static final String NewVoicemailNotification = "INewVoicemailNotify";
	public static final String MissedCallNotification = "IMissedCallNotify";
	public static final String OngoingCallNotification = "IOngoingCallNotify";
	
	/** Holds the set of current notifications */
	private static Set<Integer> currentNotifications = new HashSet<Integer>();
	
	/**
	 * Each field holds the most recent notification of its kind and is replaced on every Notify
	 * call; ClearOngiongCallNotification reads the ongoing one to find the id to cancel.
	 */
	private static OngoingNotification ongoingCallNotification;
	private static MissedCallNotification missedCallNotification;
	
	private static NewVoicemailNotification voicemailNotification;
	private static NewTextMessageNotification textMessageNotification;
	private static NewDataMessageNotification pictureMessageNotification;
	
	/**
	 * Counts per extension since the last reset. newMessagesCount is shared by voicemail, text and
	 * data messages, so a voicemail followed by a text from the same extension gives the text a
	 * count of 2.
	 */
	private static HashMap<String,Integer> missedCallCount = new HashMap<String,Integer>();
	private static HashMap<String,Integer> newMessagesCount = new HashMap<String,Integer>();
    
	/**
     * Fires a notification item.
     */
	private static void NotifyUser(Context context, BaseNotification notification, String destinationExt)
	{
		// Retrieve the notification manager and publish the notification to the user
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// With no notification manager nothing is posted and the id is not recorded.
		if (nm != null)
		{
		    // Android replaces any showing notification that has the same id, so repeats for one
		    // id update a single entry instead of stacking.
		    nm.notify(notification.notificationIdNumber, notification.notification);
		    
		    // currentNotifications is a set, so reposting an id already recorded adds nothing.
		    try
		    {
		    	// Add the notification id to our list of current notifications
		    	currentNotifications.add(notification.notificationIdNumber);
		    }
		    catch (Exception ex)
		    {
		    	Session.logMessage("Notifications", "Could not add notification to list.", ex);
		    }
		}
	}
	
	/**
     * Fires an ongoing notification item.
     */
	private static void OngoingNotifyUser(Context context, OngoingNotification notification, String destinationExt)
	{
		// Retrieve the notification manager and publish the notification to the user
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (nm != null)
		{
		    nm.notify(notification.notificationIdNumber, notification.notification);
		    
		    try
		    {
		    	// Add the notification id to our list of current notifications
		    	currentNotifications.add(notification.notificationIdNumber);
		    }
		    catch (Exception ex)
		    {
		    	Session.logMessage("Notifications", "Could not add notification to list.", ex);
		    }
		}
	}
	
	/**
	 * Clears a given notification for the user.
	 * @param id is the id of the notification message
	 */
	protected static void ClearNotification (Context context, int id) throws IllegalArgumentException
	{
		// Checked here because calling getSystemService on a null context would otherwise throw
		// NullPointerException.
		if (context == null) throw new IllegalArgumentException("Context cannot be null");
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(id);
	}
	
	/**
	 * Cancels every recorded id whose first two decimal digits equal type; for example, id 1201234
	 * has prefix 12 and so matches type 12. An id below 10 has no two-digit prefix, so substring
	 * throws, and the catch logs and abandons the rest of the pass, including the removeAll.
	 */
	public static void ClearNotificationsByType(Context context, int type)
	{
		try
		{
			// Matches are collected and removed after the loop because removing from a HashSet
			// during a for-each loop throws ConcurrentModificationException.
			Set<Integer> elementsToRemove = new HashSet<Integer>();
			
			for (int notificationIdObject : currentNotifications)
			{
				int notificationId = Integer.valueOf(notificationIdObject);
				// The first two digits of a notification id encode its type
				int notificationType = Integer.parseInt(String.valueOf(notificationId).substring(0,2));
				
				if (type == notificationType)
				{
					elementsToRemove.add(notificationId);
					
					// Remove notification
					ClearNotification(context, notificationId);
				}
			}
			
			// Now remove any elements
			currentNotifications.removeAll(elementsToRemove);
		}
		catch (Exception ex)
		{
			Session.logMessage("Notifications", "Could not remove notification of type " + type + " from the list.", ex);
		}
	}
	
	/**
	 * Cancels recorded ids whose two-digit prefix equals type and whose remaining digits equal
	 * destinationExt. Id 1201234 parses as type 12 and extension 1234, and id 120123 parses as
	 * extension 123 because leading zeros vanish in the int parse.
	 */
	public static void ClearNotificationsByTypeAndExtension(Context context, int type, int destinationExt)
	{
		try
		{
			Set<Integer> elementsToRemove = new HashSet<Integer>();
			
			for (int notificationIdObject : currentNotifications)
			{
				int notificationId = Integer.valueOf(notificationIdObject);
				String idString = String.valueOf(notificationId);
				
				// Type prefix followed by the user extension
				int notificationType = Integer.parseInt(idString.substring(0,2));
				// An id of exactly two digits leaves an empty tail, so parseInt throws and the
				// catch ends the pass.
				int userExt = Integer.parseInt(idString.substring(2, idString.length()));
				
				if (type == notificationType && destinationExt == userExt)
				{
					elementsToRemove.add(notificationId);
					
					// Remove notification
					ClearNotification(context, notificationId);
				}
			}
			
			// Now remove any elements
			currentNotifications.removeAll(elementsToRemove);
		}
		catch (Exception ex)
		{
			Session.logMessage("Notifications", "Could not remove notifications of " + type + " for user " + destinationExt, ex);
		}
	}
	
	/**
	 * Does nothing until an ongoing call has been posted, and then cancels by the id that the
	 * stored object reports.
	 */
	public static void ClearOngiongCallNotification(Context context)
	{
		if (context != null && ongoingCallNotification != null) ClearNotification(context, ongoingCallNotification.GetNotificationID());
	}
	
	/**
	 * Increments the count stored for destinationExt, writes it back into the caller's map and
	 * returns it. A missing key starts at 1, so three calls for one extension return 1, 2 and 3.
	 */
	public static int GetCount (String destinationExt, HashMap<String,Integer> list)
	{
		int count = 1;
		
		if (list.containsKey(destinationExt))
		{
			// Get the old count
			count = list.get(destinationExt).intValue();
			
			// Increment the count
			count++;
		}
		
		// Store the new count
		list.put(destinationExt, count);
		
		return count;
	}
	
	/**
	 * The contact name is looked up through Session and formatted into the ongoing-call text; the
	 * new object replaces ongoingCallNotification.
	 */
	public static void NotifyOngoingCall(Context context, String destinationExt)
	{
		String replaceString = String.format(AppStrings.Text_Ongoing_Call_Notification, Session.GetNameFromPhoneNumber(destinationExt));
		
		ongoingCallNotification = new OngoingNotification(context,destinationExt,replaceString,Session.ReplaceAppName(AppStrings.Text_Return_To_App),OngoingCallNotification);
		
		// Fire off the notification
		OngoingNotifyUser(context, ongoingCallNotification,destinationExt);
	}

	/**
	 * Passes the extension in extras under EXTRA_CONTACT_USEREXT and the running count into
	 * MissedCallNotification.
	 */
	public static void NotifyMissedCall(Context context, String destinationExt)
	{
		HashMap<String,String> extras = new HashMap<String,String>();
		String message = "";
		
		extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
		int count = GetCount(destinationExt,missedCallCount);
		
		// A count of 1 gives the singular text followed by the name; a count of 3 gives "3", the
		// plural text and then the name.
		if (count > 1) 
		{
			message = count + " " + AppStrings.Text_Missed_Calls_Text + " " +  Session.GetNameFromPhoneNumber(destinationExt);
		}
		else
		{
			message = AppStrings.Text_Missed_Call_Text + " " +  Session.GetNameFromPhoneNumber(destinationExt);
		}

		missedCallNotification = new MissedCallNotification(context,destinationExt,count,message,extras);
		
		// Fire off the notification
		NotifyUser(context, missedCallNotification, destinationExt);
	}

	/**
	 * Uses the shared newMessagesCount. A count above 1 reads "Name: N" plus the new-messages
	 * text; a count of 1 gives the name and the singular text.
	 */
	public static void NotifyNewVoicemail(Context context, String destinationExt)
	{
		HashMap<String,String> extras = new HashMap<String,String>();
		extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
		int count = GetCount(destinationExt,newMessagesCount);
        
        // Format the message
        String message = "";
		if (count > 1)
		{
			message = Session.GetNameFromPhoneNumber(destinationExt+"") + ": " + count + " " + AppStrings.Text_New_Messages;
		}
		else
		{
			message = Session.GetNameFromPhoneNumber(destinationExt+"") + " " + AppStrings.Text_New_Message_Text;
		}
        
		voicemailNotification = new NewVoicemailNotification(context,destinationExt,count,message,extras);
		
		// Fire off the notification
		NotifyUser(context, voicemailNotification,destinationExt);
	}

	/**
	 * The first text from an extension shows its body; every later one until a reset shows only
	 * "N" plus the new-messages text.
	 */
	public static void NotifyTextMessage(Context context, String destinationExt, String messageBody)
	{
		HashMap<String,String> extras = new HashMap<String,String>();
		extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
		int count = GetCount(destinationExt,newMessagesCount);
        
        // Format the message
        String message = messageBody;
		if (count > 1)
		{
			message = count + " " + AppStrings.Text_New_Messages;
		}

		// The constructor here takes the message before the count, the reverse of the other
		// message constructors.
		textMessageNotification = new NewTextMessageNotification(context,destinationExt,message,count,extras);
		
		// Fire off the notification
		NotifyUser(context, textMessageNotification,destinationExt);
	}

	/**
	 * Formats its text the same way as voicemail and shares the same counter, but stores the
	 * result in pictureMessageNotification.
	 */
	public static void NotifyNewDataMessage(Context context, String destinationExt)
	{
		HashMap<String,String> extras = new HashMap<String,String>();
		extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
		int count = GetCount(destinationExt,newMessagesCount);
        
        // Format the message
        String message = "";
		if (count > 1)
		{
			message = Session.GetNameFromPhoneNumber(destinationExt+"") + ": " + count + " " + AppStrings.Text_New_Messages;
		}
		else
		{
			message = Session.GetNameFromPhoneNumber(destinationExt+"") + " " + AppStrings.Text_New_Message_Text;
		}
        
		pictureMessageNotification = new NewDataMessageNotification(context,destinationExt,count,message,extras);
		
		// Fire off the notification
		NotifyUser(context, pictureMessageNotification,destinationExt);
	}
	
	/**
	 * Clears every missed-call counter, so the next missed call from any extension reads singular
	 * again.
	 */
	public static void ResetMissedCalls ()
	{
		missedCallCount.clear();
	}
	
	public static void ResetMissedCalls(String destinationExt)
	{
		missedCallCount.remove(destinationExt);
	}
	
	/**
	 * Resets voicemail, text and data counts together, since they share one map.
	 */
	public static void ResetNewMessages ()
	{
		newMessagesCount.clear();
	}
	
	public static void ResetNewMessages(String destinationExt)
	{
		newMessagesCount.remove(destinationExt);
	}
}
