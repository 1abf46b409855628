/*
 * Extends DbMessage for group messages, passes every field through to its constructors and adds a
 * static check that recognises group numbers by their prefix. The constructors that take a long
 * userId fix the direction at 0, which is Direction.INCOMING, so the group id goes through inbound
 * number completion. Those constructors also store the user id as text in reference2.
 */
package com.peltadex.android.horizoncall.messaging;

public class GroupTextMessage extends DbMessage {
	
	public static String openBrace = "<";
	public static String closingBrace = ">";
	protected static String GroupNumber = "999";
	protected static String PlusGroupNumber = "+999";
	public static String InternationGroupNumber = "00999";
	protected static String HashGroupNumber = "#999";
	protected String groupId;

	public GroupTextMessage(String number, int direction, String message, byte type, String date, String date2, int status, boolean isNew, String reference, String reference2, int cost) {
		super(number, direction, message, type, date, date2, status, isNew, reference, reference2, cost);
	}
	
	public GroupTextMessage(String groupID, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2, int cost){
		super(groupID, direction, message, type, date, status, isNew, reference, reference2, cost);
	}

	public GroupTextMessage(String groupId, long userId, String message, byte type, String date, String date2, int status, boolean isNew, String reference, int cost) {
		super(groupId, 0 , message, type, date, date2, status, isNew, reference, Long.toString(userId), cost);
	}
	
	public GroupTextMessage(String groupId, long userId, String message, byte type, String date, int status, boolean isNew, String reference, int cost){
		super(groupId, 0, message, type, date, status, isNew, reference, Long.toString(userId), cost);
	}
	
	@Override
	public String GetFormattedMessage()
	{
		return message;
	}
	
	public static boolean IsGroupMessage(String userExt)
	{
		// Only the plain and international prefixes are tested, so "999123" and "00999123" give
		// true while "+999123" gives false. A null argument throws a NullPointerException.
		if(userExt.startsWith(GroupNumber) || userExt.startsWith(GroupTextMessage.InternationGroupNumber))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
