package com.peltadex.android.horizoncalllibrary;

public class Constants
{
	/** Shown after a registration request when the server sent no text of its own. */
	public static final String defaultServerMessage = "Registration could not be completed. Please try again.";
}
