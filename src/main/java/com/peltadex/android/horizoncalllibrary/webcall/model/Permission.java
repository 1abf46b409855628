package com.peltadex.android.horizoncalllibrary.webcall.model;

/**
 * What the app lets the web companion do.
 */
public enum Permission {
	None
}
