package com.peltadex.android.horizoncall.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signature: SHA-1 over the message, then R (the session id, or the request's own random
 * bytes before a session exists), then the three terminal pins and the user pin as 8-byte
 * little-endian longs. The server holds the same pins and recomputes it; 20 bytes result.
 */
public class LibSec
{
	public static final int SignatureLength = 20;

	public static byte[] CreateSignature_v2(byte[] msg, byte[] R, long terminalPin1, long terminalPin2, long terminalPin3, long userPin) throws NoSuchAlgorithmException, IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream(msg.length + R.length + 32);
		stream.write(msg);
		stream.write(R);

		ByteBuffer pins = ByteBuffer.allocate(32);
		pins.order(ByteOrder.LITTLE_ENDIAN);
		pins.putLong(terminalPin1);
		pins.putLong(terminalPin2);
		pins.putLong(terminalPin3);
		pins.putLong(userPin);
		stream.write(pins.array());

		return MessageDigest.getInstance("SHA-1").digest(stream.toByteArray());
	}
}
