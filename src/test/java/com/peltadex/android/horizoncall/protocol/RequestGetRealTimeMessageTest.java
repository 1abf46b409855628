package com.peltadex.android.horizoncall.protocol;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class RequestGetRealTimeMessageTest
{
	@Test
	public void voicemailPushCarriesAShortSizeAndDataPushAnIntSize()
	{
		ByteBuffer voicemail = ByteBuffer.allocate(RequestGetRealTimeMessage.LegacyMessageHeaderLength).order(ByteOrder.LITTLE_ENDIAN);
		voicemail.put(new MiniHeader(InstructionsTerminal.PushVoicemail).data).putLong(4477001L).putShort((short) 60000);
		RequestGetRealTimeMessage pushedVoicemail = new RequestGetRealTimeMessage(voicemail.array());
		assertEquals(4477001L, pushedVoicemail.GetUserExt());
		assertEquals(60000, pushedVoicemail.GetSize());

		ByteBuffer data = ByteBuffer.allocate(RequestGetRealTimeMessage.DataMessageHeaderLength).order(ByteOrder.LITTLE_ENDIAN);
		data.put(new MiniHeader(InstructionsTerminal.PushData).data).putLong(4477002L).putInt(300000);
		RequestGetRealTimeMessage pushedData = new RequestGetRealTimeMessage(data.array());
		assertEquals(InstructionsTerminal.PushData, pushedData.GetInstruction());
		assertEquals(4477002L, pushedData.GetUserExt());
		assertEquals(300000, pushedData.GetSize());
	}
}
