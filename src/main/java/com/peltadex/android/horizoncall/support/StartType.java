/*
 * Modes passed when opening an activity; ShowMessage in RecentCallsAdapter passes NONE and
 * ANONYMOUS_OFF.
 */
package com.peltadex.android.horizoncall.support;

public enum StartType
{
	NONE,
	MESSAGE,
	SMS,
	VOICEMAIL,
	TAKE_PICTURE,
	TAKE_VIDEO,
	GET_LOCATION,
	SELECT_PICTURE,
	SELECT_VIDEO,
	SELECT_FILE,
	SHARED_MESSAGE,
	SHARED_FILE,
	SHARED_LOCATION,
	SMS_INVITE,
	KEEP_ANONYMOUS,
	ANONYMOUS_ON,
	ANONYMOUS_OFF
}
