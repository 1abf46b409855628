package com.peltadex.android.horizoncalllibrary.messaging;

/** Whether a stored message came in (received, Direction 0) or went out (sent by this user). */
public enum CallDirection
{
	OUTBOUND,
	INBOUND
}
