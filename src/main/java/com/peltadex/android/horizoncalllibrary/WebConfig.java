package com.peltadex.android.horizoncalllibrary;

public class WebConfig
{
	/** The base of the links the server sends (the provisioning link in its SMS), as the app's app_protocol_link. */
	public static final String BASE_URL = "horizoncall://";
}
