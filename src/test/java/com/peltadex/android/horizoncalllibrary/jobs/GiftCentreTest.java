package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AdvertActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.GiftCentreActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.ShowAdvertActivity;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.packets.PushAckHeader;
import com.peltadex.android.horizoncalllibrary.reply.PutDataRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** An advert delivered to the user is shown in the gift centre; its full view offers a call once its countdown ends, which the node routes; a voice advert shown sends its advertiser a receipt and plays. */
@RunWith(RobolectricTestRunner.class)
public class GiftCentreTest extends RestJobFixture
{
	@Test
	public void aDeliveredAdvertIsShownAndItsCallButtonWorksAfterTheCountdown() throws Exception
	{
		long callee = Provision("447700900502").getLong("Cli");
		JSONObject user = Provision("447700900501");
		Use(user);
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.setInt(SettingKey.CountryCode, 44);
		Rejoiner.stopTones(); // as LibraryCallTest: Robolectric's MediaPlayer would wait for the main thread
		SocketConnection calleePhone = OtherUser.OnNode(library, callee);
		OtherUser.AnswerNextLibraryCall(library, callee);
		SocketConnection polling = polling(user);
		library.Advertise(user.getLong("Cli"), 447700900599L, 77, 250, "Fly for less");
		fetch(user, polling); // the node announces it, and the library fetches it as it does any message

		open(AppContext.class);
		GiftCentreActivity gifts = open(GiftCentreActivity.class);
		ListView active = (ListView) gifts.getFragmentManager().findFragmentById(R.id.frameLayoutController).getView().findViewById(R.id.listViewAdverts);
		assertEquals(1, active.getAdapter().getCount());
		View row = active.getAdapter().getView(0, null, active);
		assertEquals("2.5", ((TextView) row.findViewById(R.id.textViewUnitsValue)).getText().toString());
		row.findViewById(R.id.imageViewBanner).performClick(); // an advert without a voice file opens in full
		assertEquals(ShowAdvertActivity.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());

		// The screen the app shows a user who dials without credit, with the number dialled
		Intent dialled = new Intent(RuntimeEnvironment.getApplication(), AdvertActivity.class).putExtra("PhoneNumber", "00" + callee);
		ActivityController<AdvertActivity> advertList = Robolectric.buildActivity(AdvertActivity.class, dialled).setup();
		AdvertActivity adverts = advertList.get();
		ListView list = (ListView) adverts.findViewById(android.R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewBanner).performClick();
		Intent full = shadowOf(adverts).getNextStartedActivity();
		assertEquals(ShowAdvertActivity.class.getName(), full.getComponent().getClassName());
		ActivityController<ShowAdvertActivity> shown = Robolectric.buildActivity(ShowAdvertActivity.class, full).create().start().resume();
		ShowAdvertActivity advert = shown.get();
		Button call = (Button) advert.findViewById(R.id.buttonCall);
		assertEquals(View.VISIBLE, call.getVisibility());
		assertEquals("5", call.getText().toString());
		shadowOf(advert).clearNextStartedActivities();
		call.performClick(); // during the countdown a tap does nothing
		assertNull(shadowOf(advert).getNextStartedActivity());

		shown.visible(); // the countdown runs as the screen is drawn
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(advert.getString(R.string.Text_Call), call.getText().toString());
		call.performClick();
		Intent placed = shadowOf(advert).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), placed.getComponent().getClassName());
		shown.pause().stop().destroy();
		advertList.pause().stop().destroy();
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, placed).setup().get();
		for (int wait = 0; wait < 100 && OtherUser.InLibraryCall(library, callee) == 0; wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		screen.EndCall(null);
		calleePhone.close();
		assertEquals(user.getLong("Cli"), OtherUser.InLibraryCall(library, callee));
	}

	/** An advert deleted in the gift centre (long press, Delete) leaves its list, the last one too. */
	@Test
	public void aDeletedAdvertLeavesTheGiftCentre() throws Exception
	{
		JSONObject user = Provision("447700900504");
		Use(user);
		Settings2.set(SettingKey.AlreadyConfigured, true);
		SocketConnection polling = polling(user);
		library.Advertise(user.getLong("Cli"), 447700900599L, 79, 250, "Fly for less");
		fetch(user, polling);

		open(AppContext.class);
		GiftCentreActivity gifts = open(GiftCentreActivity.class);
		ListView active = (ListView) gifts.getFragmentManager().findFragmentById(R.id.frameLayoutController).getView().findViewById(R.id.listViewAdverts);
		while (active.getAdapter().getCount() > 0) // an earlier test's advert may stay
		{
			int shown = active.getAdapter().getCount();
			active.getAdapter().getView(0, null, active).findViewById(R.id.imageViewBanner).performLongClick();
			((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOptions)).getChildAt(0).performClick();
			assertEquals(shown - 1, active.getAdapter().getCount());
		}
	}

	@Test
	public void aVoiceAdvertShownInTheGiftCentreSendsItsAdvertiserAReceipt() throws Exception
	{
		JSONObject advertiser = Provision("447700900503");
		JSONObject user = Provision("447700900501");
		SocketConnection polling = polling(user);
		SocketConnection advertiserPhone = OtherUser.OnNode(library, advertiser.getLong("Cli"));
		Use(advertiser); // a voice advert: advert (id, credit, expiry in .NET ticks), text, voice file, seconds, logo
		byte[] advert = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putLong(78).putInt(250).putLong(621355968000000000L + (System.currentTimeMillis() + 86400000L) * 10000L).array();
		MessagePacket packet = new MessagePacket(advertiser.getString("Cli"), Arrays.asList(new MessageSegment(MessageType.Advert.getCode(), advert),
				new MessageSegment(MessageType.Text.getCode(), "Hear this".getBytes("UTF-8")), new MessageSegment(MessageType.VoiceMail.getCode(), new byte[] { 1, 2, 3 }),
				new MessageSegment(MessageType.Duration.getCode(), new byte[] { 5, 0, 0, 0 }), new MessageSegment(MessageType.Png.getCode(), new byte[] { 1 })), true);
		assertEquals(ReplyStatus.OK, new PutDataRequest(user.getLong("Cli"), packet, 30, 78L).send());
		fetch(user, polling);
		byte[] delivered = new byte[PushAckHeader.Length]; // the node tells the advertiser it was delivered
		advertiserPhone.readFully(delivered, delivered.length, SocketConnection.DEFAULT_TIMEOUT);
		advertiserPhone.write(ReplyStatus.OK.getCode());

		open(AppContext.class);
		GiftCentreActivity gifts = open(GiftCentreActivity.class);
		ListView active = (ListView) gifts.getFragmentManager().findFragmentById(R.id.frameLayoutController).getView().findViewById(R.id.listViewAdverts);
		// the row shown (the newest: an earlier test's advert may stay) sends the receipt, which the node relays to the advertiser
		View row = active.getAdapter().getView(active.getAdapter().getCount() - 1, null, active);
		byte[] push = new byte[PacketHeader.Length];
		advertiserPhone.readFully(push, push.length, SocketConnection.DEFAULT_TIMEOUT);
		assertEquals(user.getLong("Cli"), new PacketHeader(push).getFrom());
		advertiserPhone.close();

		final int[] played = new int[1]; // its play button plays the voice file on the speaker
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener()
		{
			public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format)
			{
				played[0] += pcm.length;
			}
		});
		row.findViewById(R.id.buttonPlay).performClick();
		for (int wait = 0; wait < 50 && played[0] == 0; wait++)
			Thread.sleep(100);
		assertTrue(played[0] > 0);
	}

	/** An advert delivered to the user shows, with its play control, in the conversation with its advertiser. */
	@Test
	public void aDeliveredAdvertIsShownInItsConversation() throws Exception
	{
		JSONObject user = Provision("447700900505");
		Use(user);
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.setInt(SettingKey.CountryCode, 44);
		SocketConnection polling = polling(user);
		library.Advertise(user.getLong("Cli"), 447700900599L, 80, 250, "Fly for less");
		fetch(user, polling);

		AppContext.openConversation("+447700900599", ActionType.MESSAGE, null, null);
		ActivityController<MessagesActivity> chat = Robolectric.buildActivity(MessagesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.listViewMessages);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("Fly for less", ((TextView) row.findViewById(R.id.textViewAdvertMessage)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutPlayMessage).getVisibility());
		chat.pause().stop().destroy();
	}

	/** Shown again (the screen resumed), the advert's call button counts down again before a tap calls. */
	@Test
	public void aResumedAdvertCountsDownAgainBeforeItsCallButtonWorks() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowAdvertActivity.class).putExtra(ShowAdvertActivity.showCallKey, true);
		ActivityController<ShowAdvertActivity> shown = Robolectric.buildActivity(ShowAdvertActivity.class, intent).create().start().resume().visible();
		ShowAdvertActivity advert = shown.get();
		Button call = (Button) advert.findViewById(R.id.buttonCall);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(advert.getString(R.string.Text_Call), call.getText().toString());
		shown.pause().resume();
		assertEquals("5", call.getText().toString());
		call.performClick();
		assertNull(shadowOf(advert).getNextStartedActivity());
		shown.pause().stop().destroy();
	}
}
