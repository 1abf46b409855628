package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

/**
 * Router registration (63 bytes): SessionHeader with RegisterPhoneClient plus Security, a notify
 * byte (1 = push messages in real time), latitude and longitude bytes, then the LibSec signature
 * of those 43 bytes with the session id as R. The router answers one byte, 200 when registered,
 * and keeps the socket for pushes.
 */
public class RequestClientRegister
{
	public byte[] data = new byte[SessionHeader.Length + 3 + LibSec.SignatureLength];

	public RequestClientRegister(byte[] sessionId, long userExt, String terminalId, long billingId, boolean notify, byte latitude, byte longitude) throws NoSuchAlgorithmException, IOException
	{
		SessionHeader header = new SessionHeader(sessionId, InstructionsRouter.RegisterPhoneClient + InstructionsRouter.Security, userExt, terminalId, billingId);

		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(header.data);
		byteBuffer.put((byte) (notify ? 1 : 0));
		byteBuffer.put(latitude);
		byteBuffer.put(longitude);

		byte[] msg = new byte[byteBuffer.position()];
		System.arraycopy(data, 0, msg, 0, msg.length);
		byteBuffer.put(LibSec.CreateSignature_v2(msg, sessionId,
				Preferences.getLong(Preference.TerminalPin1), Preferences.getLong(Preference.TerminalPin2),
				Preferences.getLong(Preference.TerminalPin3), Preferences.getLong(Preference.UserPIN)));
	}
}
