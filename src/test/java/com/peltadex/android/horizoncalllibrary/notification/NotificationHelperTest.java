package com.peltadex.android.horizoncalllibrary.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A message notification shows the message's preview only while previews are on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest
{
	private Application context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		Session.context = context;
	}

	private String shownText(String number)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(NotificationHelper.idOf(NotificationHelper.MESSAGE, number));
		return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theNotificationShowsThePreviewWhilePreviewsAreOn()
	{
		Settings2.setBoolean(SettingKey.ShowMessagePreview, true);
		NotificationHelper.showMessageNotification(context, "4471234", "See you at six", "1");
		assertEquals("See you at six", shownText("4471234"));
	}

	@Test
	public void withPreviewsOffOnlyTheArrivalIsShown()
	{
		Settings2.setBoolean(SettingKey.ShowMessagePreview, false);
		NotificationHelper.showMessageNotification(context, "4471234", "See you at six", "1");
		assertEquals(context.getString(R.string.Text_New_Message), shownText("4471234"));
	}
}
