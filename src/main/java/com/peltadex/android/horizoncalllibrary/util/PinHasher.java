package com.peltadex.android.horizoncalllibrary.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a request text for the servers: a digest of the text's bytes followed by the pins, each
 * an 8-byte big-endian long (as the REST and purchase signatures beside it). SHA-512 unless an
 * algorithm is named. The servers hold the same pins and recompute it.
 */
public class PinHasher
{
	public static byte[] hash(String text, long... pins) throws NoSuchAlgorithmException
	{
		return hash(text, "SHA-512", pins);
	}

	public static byte[] hash(String text, long pin1, long pin2, long pin3, long pin4, String algorithm) throws NoSuchAlgorithmException
	{
		return hash(text, algorithm, pin1, pin2, pin3, pin4);
	}

	private static byte[] hash(String text, String algorithm, long... pins) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(text.getBytes());
		ByteBuffer buffer = ByteBuffer.allocate(8 * pins.length);
		for (long pin : pins)
			buffer.putLong(pin);
		return digest.digest(buffer.array());
	}
}
