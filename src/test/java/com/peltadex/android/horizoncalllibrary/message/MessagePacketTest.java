package com.peltadex.android.horizoncalllibrary.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.feature.DataMessage;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagePacketTest
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Test
	public void segmentsGoOutAsVersionCountAndTypeLengthDataAndReadBack()
	{
		Session.context = RuntimeEnvironment.getApplication();
		MessagePacket sent = new MessagePacket("4471234", Arrays.asList(
				new MessageSegment(MessageType.Text.getCode(), "Hello".getBytes(UTF8)),
				new MessageSegment(MessageType.From.getCode(), "4475555".getBytes(UTF8))), true);
		byte[] raw = sent.getRawBytes();
		assertEquals(2 + 5 + 5 + 5 + 7, raw.length);
		assertEquals(2, raw[0]);
		assertEquals(2, raw[1]);
		assertEquals(MessageType.Text.getCode(), raw[2]);
		assertEquals(5, raw[3]);

		MessagePacket received = new MessagePacket("00999123", raw, false);
		assertTrue(received.hasSegment(MessageType.From.getCode()));
		assertEquals("Hello", new String(received.findFirstSegment(MessageType.Text.getCode()).getData(), UTF8));
		DataMessage message = received.toDataMessage("00999123");
		assertEquals("Hello", message.getDisplayText());
		assertEquals("4475555", message.getSender());
	}

	/** In a version 0 packet each segment's length counts its 5-byte type and length header too. */
	@Test
	public void aVersionZeroPacketsSegmentsHoldOnlyTheirData()
	{
		Session.context = RuntimeEnvironment.getApplication();
		byte[] raw = { 0, 1, MessageType.Text.getCode(), 10, 0, 0, 0, 'H', 'e', 'l', 'l', 'o' };
		MessagePacket received = new MessagePacket("00999123", raw, false);
		assertEquals("Hello", new String(received.findFirstSegment(MessageType.Text.getCode()).getData(), UTF8));
	}

	@Test
	public void anAdvertWithoutADurationIsRead()
	{
		Session.context = RuntimeEnvironment.getApplication();
		byte[] advert = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putLong(7).putInt(250).putLong(621355968000000000L).array();
		MessagePacket sent = new MessagePacket("00999123", Arrays.asList(
				new MessageSegment(MessageType.Advert.getCode(), advert),
				new MessageSegment(MessageType.Text.getCode(), "Fly for less".getBytes(UTF8))), true);
		DataMessage message = new MessagePacket("00999123", sent.getRawBytes(), false).toDataMessage("00999123");
		assertEquals("Fly for less", message.getDisplayText());
	}
}
