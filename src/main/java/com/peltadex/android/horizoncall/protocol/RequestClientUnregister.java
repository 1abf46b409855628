package com.peltadex.android.horizoncall.protocol;

/**
 * Router unregistration: the SessionHeader alone (40 bytes) with UnregisterPhoneTerminal plus
 * Security, sent on a connection of its own. The router answers one byte, 200 when done.
 */
public class RequestClientUnregister
{
	public byte[] data;

	public RequestClientUnregister(byte[] sessionId, String userExt, String terminalId, long billingId)
	{
		data = new SessionHeader(sessionId, InstructionsRouter.UnregisterPhoneTerminal + InstructionsRouter.Security, Long.parseLong(userExt), terminalId, billingId).data;
	}
}
