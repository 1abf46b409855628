package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** A voicemail recorded by holding the voicemail button in a conversation: sent on release; its recipient's app receives it and plays it. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailJobTest extends AppServerFixture
{
	ServiceController<CallManager> service;
	ShadowAudioTrack.OnAudioDataWrittenListener speaker;

	@After
	public void stopService()
	{
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		if (service != null)
			service.destroy();
	}

	/** The voicemail button held for about two seconds while the microphone hears a tone (in real time, 16 bytes a millisecond), then released. */
	static void HoldVoicemailButton(MessagesActivity conversation) throws Exception
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			int sample;

			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				try
				{
					Thread.sleep(sizeInBytes / 16);
				}
				catch (InterruptedException stopped)
				{
					return 0;
				}
				for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2, sample++)
				{
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					audioData[i] = (byte) value;
					audioData[i + 1] = (byte) (value >> 8);
				}
				return sizeInBytes;
			}
		});
		View button = conversation.buttonOptionVoicemail;
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// held past the long press: recording
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(2000);
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void aVoicemailIsRecordedSentReceivedAndPlayed() throws Exception
	{
		final long to = Provisioned("7700901101");
		final long from = Provisioned("7700901102");
		MessagesActivity conversation = SendTextJobTest.Conversation(String.valueOf(to));

		HoldVoicemailButton(conversation);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return Status() == 0;
			}
		}));
		assertTrue(OtherUser.Waiting(server, to).length() > 100);
		// and charged
		assertEquals(200, Session.Server.GetUserNewsMobileGeneric(Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID), false));
		assertEquals((server.startCredit - server.voicemailPrice) / 100f, ServerHub.userInfo.GetCreditBalance(), 0.001f);

		// The recipient's phone: its service registers with the router and the voicemail is pushed and saved
		Provisioned("7700901101");
		ServerHub.userInfo = new com.peltadex.android.horizoncall.protocol.UserInfoGeneric();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return new AppDb().getReadableDatabase().rawQuery("SELECT _id FROM Messages WHERE Type = 1 AND Direction = 0", null).moveToFirst();
			}
		}));
		// A screen tall enough for the placeholder conversation layout's views and the list
		RuntimeEnvironment.setQualifiers("+h2000dp");
		// The recipient opens the conversation and taps the voicemail's play button
		SendTextJobTest.Conversation(ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(from)));
		final int[] played = new int[2];
		speaker = new ShadowAudioTrack.OnAudioDataWrittenListener()
		{
			public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format)
			{
				for (int i = 0; i + 1 < pcm.length; i += 2, played[0]++)
					if (Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) > 1000)
						played[1]++;
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);
		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return MessagesActivity.listViewMessages.getChildCount() == 1;
			}
		}));
		MessagesActivity.listViewMessages.getChildAt(0).findViewById(R.id.linearLayoutPlayMessage).performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Is_New FROM Messages WHERE Type = 1 AND Direction = 0", null);
				return row.moveToFirst() && row.getInt(0) == 0;
			}
		}));
		// Over a second of the recorded tone played, not silence
		assertTrue(played[0] > 8000 && played[1] > played[0] / 5);
	}

	static int Status() throws Exception
	{
		Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Status FROM Messages WHERE Type = 1", null);
		return row.moveToFirst() ? row.getInt(0) : -1;
	}

	@Test
	public void withoutCreditTheRecordingIsKeptUnsent() throws Exception
	{
		server.startCredit = 0;
		final long to = Provisioned("7700901103");
		Provisioned("7700901104");
		MessagesActivity conversation = SendTextJobTest.Conversation(String.valueOf(to));

		HoldVoicemailButton(conversation);

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return Status() == 4;
			}
		}));
		// and stays so: no upload is tried
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(4, Status());
		assertEquals("", OtherUser.Waiting(server, to));
	}
}
