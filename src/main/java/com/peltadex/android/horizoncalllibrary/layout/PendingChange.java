package com.peltadex.android.horizoncalllibrary.layout;

/** Profile fields changed on the settings screen and not yet sent to the server. */
public enum PendingChange
{
	FriendlyName,
	ProfilePicture
}
