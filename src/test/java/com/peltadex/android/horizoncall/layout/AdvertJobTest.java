package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.network.TCPSocket;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncalllibrary.layout.AdvertActivity;
import com.peltadex.android.horizoncalllibrary.layout.ShowAdvertActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A call from the dialpad without credit: the advert the stand-in delivered is shown, and after its countdown the call it sponsors goes through. */
@RunWith(RobolectricTestRunner.class)
public class AdvertJobTest extends AppServerFixture
{
	@Test
	public void aDeliveredAdvertSponsorsTheCallAfterItsCountdown() throws Exception
	{
		Provisioned("7700900701");
		final long callee = Login();
		TCPSocket calleePhone = OutgoingCallJobTest.RegisteredPhone(callee);
		server.startCredit = 0;
		long me = Provisioned("7700900702");
		ServerHub.userInfo = new UserInfoGeneric();
		Login();
		Preferences.setBoolean(Preference.SendSyncPacket, true); // the activation reply's sync flag, as ProvisioningActivity saves it
		OutgoingCallJobTest.CallingToneHeard();

		// Called from the dialpad: without an advert, the user is out of credit
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Preferences.setInt(Preference.CountryCode, 44);
		main.findViewById(R.id.toggleButtonKeypad).performClick();
		ShadowLooper.idleMainLooper();
		DialpadFragment.ContactFilter.SetText("00" + callee);
		View dial = main.getSupportFragmentManager().findFragmentByTag(MainActivity.DialpadFragmentTag).getView().findViewById(R.id.buttonCall);
		dial.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.Error_Out_Of_Credit), ((TextView) MainActivity.dialogFragmentOk.getDialog().findViewById(R.id.textViewMessage)).getText().toString());

		// Delivered, then the next login says the user's calls are sponsored
		Page("https://127.0.0.1/advert?to=" + me + "&from=447700900799&credit=250&text=Fly+for+less");
		Login();
		Robolectric.buildActivity(SettingsActivity.class).setup().get().buttonSync.performClick();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Session.GetActiveAdverts() == 1;
			}
		}));
		dial.performClick();
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(AdvertActivity.class.getName(), shown.getComponent().getClassName());
		AdvertActivity adverts = Robolectric.buildActivity(AdvertActivity.class, shown).setup().get();
		ListView list = (ListView) adverts.findViewById(android.R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewBanner).performClick();
		ActivityController<ShowAdvertActivity> full = Robolectric.buildActivity(ShowAdvertActivity.class, shadowOf(adverts).getNextStartedActivity()).create().start().resume();
		Button call = (Button) full.get().findViewById(R.id.buttonCall);
		assertEquals("2.5", ((TextView) full.get().findViewById(R.id.textViewUnitsValue)).getText().toString());
		assertEquals("5", call.getText().toString());

		full.visible(); // the countdown runs as the screen is drawn
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(full.get().getString(R.string.Text_Call), call.getText().toString());
		OtherUser.AnswerNextCall(server, callee);
		call.performClick();
		CallActivity placed = Robolectric.buildActivity(CallActivity.class, shadowOf(full.get()).getNextStartedActivity()).setup().get();
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return OtherUser.InCall(server, callee);
			}
		}));
		placed.EndCall(null);
		calleePhone.Close();
	}

	@Test
	public void anAdvertWithoutADurationIsRead() throws Exception
	{
		byte[] advert = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putLong(7).putInt(250).putLong(621355968000000000L).array();
		byte[] body = new RawDataMessage(Arrays.asList(new RawDataMessageSegment(MessageType.ADVERT, advert), new RawDataMessageSegment(MessageType.TEXT, "Fly for less".getBytes("UTF-8")),
				new RawDataMessageSegment(MessageType.VOICEMAIL, new byte[0]))).GetBytes();
		assertEquals("Fly for less", new RawDataMessage(body).GetMessage("447700900799").toString());
	}
}
