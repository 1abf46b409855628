package com.peltadex.android.horizoncall.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peltadex.android.horizoncall.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification that opens the main class (R.string.Preference_Main_Class_Name) with an action
 * MainActivity.onNewIntent handles. Its id is the two-digit type followed by GetNumberId of the
 * extension, so UserNotification can clear notifications by type (10 missed calls, 20 messages,
 * 30 the ongoing call) and by extension. Subclasses fill the builder and call Build.
 */
public abstract class BaseNotification
{
	protected static final String ChannelId = "HorizonCall";

	protected int notificationIdNumber;
	protected Notification notification;
	protected Notification.Builder builder;

	protected BaseNotification(Context context, int type, String destinationExt, String action, HashMap<String, String> extras)
	{
		notificationIdNumber = Integer.parseInt(type + "" + GetNumberId(destinationExt));

		Intent intent = new Intent(action);
		intent.setComponent(new ComponentName(context.getPackageName(), context.getString(R.string.Preference_Main_Class_Name)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null)
		{
			for (Map.Entry<String, String> extra : extras.entrySet())
				intent.putExtra(extra.getKey(), extra.getValue());
		}

		// The id as request code keeps one PendingIntent, with its own extras, per notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationIdNumber, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(ChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(ChannelId);
		}
		builder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true);
	}

	protected void Build(int icon, String title, String text, int count)
	{
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text);
		if (count > 1)
			builder.setNumber(count);
		notification = builder.build();
	}

	public int GetNotificationID()
	{
		return notificationIdNumber;
	}

	/**
	 * The extension's last seven digits as a number (non-digits dropped, 0 when none are left), so
	 * that the type prefix and this number fit in an int id.
	 */
	public static int GetNumberId(String destinationExt)
	{
		String digits = String.valueOf(destinationExt).replaceAll("[^0-9]", "");
		if (digits.length() > 7)
			digits = digits.substring(digits.length() - 7);
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}
}
