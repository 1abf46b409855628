/*
 * String prefixes for group commands. Those ending in a space leave room for an argument to
 * follow, while Leave and Members end without one; AdminGroupNumber holds a fixed number.
 */
package com.peltadex.android.horizoncall.protocol;

public class GroupCommands {
	public final static String CreateGroup = "*#CREATEGROUP_A ";
	public final static String Add = "*#ADD ";
	public final static String Remove = "*#REMOVE ";
	public final static String Leave = "*#LEAVE";
	public final static String Members = "*#MEMBERS_A";
	public final static String Ban = "*#BAN ";
	public final static String UnBan = "*#UNBAN ";
	public final static String AdminGroupNumber = "9994";
	
}
