package com.peltadex.android.horizoncall.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Through the native glue (stubs/speex on libspeex): a voicemail chunk and a call packet.
 */
@RunWith(RobolectricTestRunner.class) // the natives load into one class loader: the sandbox's, where the library's Speex loads them too
public class SpeexTest
{
	static byte[] Tone(int frame)
	{
		byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++)
		{
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000.0));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}

	static double Rms(byte[] pcm, int offset, int samples)
	{
		double sum = 0;
		for (int i = 0; i < samples; i++)
		{
			short sample = (short) ((pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8));
			sum += sample * (double) sample;
		}
		return Math.sqrt(sum / samples);
	}

	@Test
	public void encodedChunkAndCallPacketDecodeBackToTheTone()
	{
		Speex encoder = new Speex();
		Speex decoder = new Speex();
		encoder.Start(8, 0, 0);
		decoder.Start(8, 0, 0);

		byte[] chunk = new byte[3100];
		encoder.startChunk(chunk);
		for (int frame = 0; frame < 50; frame++)
			encoder.encodeChunkPacket(Tone(frame));
		encoder.finishChunk(chunk);
		int length = encoder.chunkCharPtr() + (encoder.chunkBitPtr() > 0 ? 1 : 0);

		decoder.setDecodeBuffer(chunk, length);
		byte[] pcm = new byte[320];
		int frames = 0;
		while (decoder.decodeChunk(pcm) > 0)
			frames++;
		assertEquals(50, frames);
		assertTrue(Rms(pcm, 0, 160) > 3000);

		byte[] packet = new byte[229];
		byte[] played = new byte[1600];
		int packetLength = 0;
		for (int frame = 0; frame < 5; frame++)
			packetLength = encoder.appJNI(Tone(frame), null, packet, played, frame, 0, new byte[320], false, true, false, true);
		assertTrue(packetLength > 9 && packetLength < 229);
		decoder.appJNI(Tone(0), packet, new byte[229], played, 0, 0, new byte[320], false, false, false, true);
		assertTrue(Rms(played, 0, 800) > 3000);

		encoder.Stop();
		decoder.Stop();
	}
}
