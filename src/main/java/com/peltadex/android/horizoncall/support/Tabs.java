/*
 * Tab indexes in display order; SwitchTabGestureDetector wraps between TAB_RECENTS and
 * TAB_CONTACTS.
 */
package com.peltadex.android.horizoncall.support;

public class Tabs
{
	public static final int TAB_RECENTS = 0;
	public static final int TAB_CONVERSATIONS = 1;
	public static final int TAB_CONTACTS = 2;
}
