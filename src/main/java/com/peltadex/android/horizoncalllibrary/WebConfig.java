package com.peltadex.android.horizoncalllibrary;

public class WebConfig
{
	/** The web server's base address, on this machine; page names are appended to it. */
	public static final String BASE_URL = "http://127.0.0.1:8080/";
}
