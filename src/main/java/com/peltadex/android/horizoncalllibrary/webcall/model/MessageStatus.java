package com.peltadex.android.horizoncalllibrary.webcall.model;

/**
 * Read state of a message shown in the web companion.
 */
public enum MessageStatus {
	Unread,
	Read
}
