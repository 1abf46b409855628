package com.peltadex.android.horizoncalllibrary.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.GiftCentreActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's notifications. An id is the two-digit type followed by NotificationIds.fromNumber
 * of the number it is about, so a type, or a type and a number, can be cleared: 10 missed calls,
 * 20 messages, 30 the call in progress, 40 new items, 50 adverts.
 */
public class NotificationHelper
{
	public static final int MISSED_CALL = 10;
	public static final int MESSAGE = 20;
	public static final int CALL = 30;
	public static final int NEW_ITEM = 40;
	public static final int ADVERT = 50;

	protected static final String CHANNEL = "HorizonCallLibrary";
	private static final String TAG = NotificationHelper.class.getName();

	protected static final Set<Integer> shown = new HashSet<Integer>();
	protected static int callNotificationId;

	protected static int idOf(int type, String number)
	{
		return Integer.parseInt(type + "" + NotificationIds.fromNumber(number));
	}

	protected static NotificationManager manager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected static void post(Context context, int id, Intent target, String title, String text, boolean ongoing)
	{
		NotificationManager nm = manager(context);
		if (nm == null)
			return;
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, id, target,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= 26)
		{
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		builder.setSmallIcon(R.drawable.icon_app).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setWhen(System.currentTimeMillis())
				.setOngoing(ongoing).setAutoCancel(!ongoing);
		nm.notify(id, builder.build());
		synchronized (shown)
		{
			shown.add(id);
		}
	}

	/**
	 * A message from a number or a group: titled with its name, showing the preview when previews
	 * are on and there is one, else only that a message came. Tapping opens the conversation.
	 */
	public static void showMessageNotification(Context context, String number, String preview, String messageId)
	{
		String text = Settings2.getBoolean(SettingKey.ShowMessagePreview) && StringUtils.isNotEmpty(preview)
				? preview : context.getString(R.string.Text_New_Message);
		Intent open = new Intent(context, MessagesActivity.class);
		open.putExtra("ARG_USEREXT", number);
		Session.logDebug(TAG, "Message notification for " + number + " (message " + messageId + ")");
		post(context, idOf(MESSAGE, number), open, Session.getDisplayName(number, true), text, false);
	}

	public static void showMissedCall(Context context, String number)
	{
		String name = Session.getDisplayName(number, true);
		post(context, idOf(MISSED_CALL, number), new Intent(context, AppContext.class),
				context.getString(R.string.Text_Missed_Call), context.getString(R.string.Text_Missed_Call_Text) + " " + name, false);
	}

	/** While the call screen is away: a lasting notification that brings it back. */
	public static void showCallNotification(Context context, String number)
	{
		callNotificationId = idOf(CALL, number);
		post(context, callNotificationId, new Intent(context, CallActivity.class), Session.appName,
				String.format(context.getString(R.string.Text_Ongoing_Call_Notification), Session.getDisplayName(number, true)), true);
	}

	public static void cancelCallNotification(Context context)
	{
		cancelType(context, CALL);
	}

	/** After a call has finished the call notification goes. */
	public static void update(CallActivity activity)
	{
		if (!Session.isCallActive())
			cancelCallNotification(activity != null ? activity : Session.getContext());
	}

	public static void showNewItem(Context context, int itemType, String text)
	{
		post(context, idOf(NEW_ITEM, String.valueOf(itemType)), new Intent(context, GiftCentreActivity.class),
				Session.appName, text, false);
	}

	/** An advert came from the number: the gift centre holds it. */
	public static void showAdvert(Context context, String from)
	{
		post(context, idOf(ADVERT, from), new Intent(context, GiftCentreActivity.class),
				Session.getDisplayName(from, true), context.getString(R.string.Text_New_Message), false);
	}

	/** The missed call notifications, once the recent calls have been seen. */
	public static void clearNotifications()
	{
		cancelType(Session.getContext(), MISSED_CALL);
	}

	public static void cancelForNumber(String number)
	{
		cancel(Session.getContext(), MESSAGE, NotificationIds.fromNumber(number));
	}

	public static void cancel(Context context, int type, int numberId)
	{
		cancelId(context, Integer.parseInt(type + "" + numberId));
	}

	protected static void cancelType(Context context, int type)
	{
		Set<Integer> ids;
		synchronized (shown)
		{
			ids = new HashSet<Integer>(shown);
		}
		for (int id : ids)
		{
			if (String.valueOf(id).startsWith(String.valueOf(type)))
				cancelId(context, id);
		}
	}

	protected static void cancelId(Context context, int id)
	{
		NotificationManager nm = manager(context);
		if (nm != null)
			nm.cancel(id);
		synchronized (shown)
		{
			shown.remove(id);
		}
	}
}
