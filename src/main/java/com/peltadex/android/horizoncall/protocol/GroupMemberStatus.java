/*
 * Byte status codes for group members, with gaps between values: Owner 0, Admin 10, Standard 20,
 * invites 30 and 31, Banned 99.
 */
package com.peltadex.android.horizoncall.protocol;

public class GroupMemberStatus {

	public static byte Owner = 0;
	public static byte Admin = 10;
	public static byte Standard = 20;
	public static byte Banned = 99;
	public static byte PendingInvite = 30;	
	public static byte CancelInvite = 31;
}
