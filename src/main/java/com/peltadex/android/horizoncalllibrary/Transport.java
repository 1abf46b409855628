package com.peltadex.android.horizoncalllibrary;

/** How a request reaches the node: over the data connection, or as an SMS. */
public enum Transport
{
	Tcp,
	Sms
}
