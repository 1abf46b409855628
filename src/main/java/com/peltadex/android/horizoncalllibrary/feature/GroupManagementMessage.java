package com.peltadex.android.horizoncalllibrary.feature;

/** A change to a group, such as an invitation. */
public class GroupManagementMessage extends DataMessage
{
	public GroupManagementMessage(String senderExt, String text)
	{
		super(senderExt, MessageType.GroupManagement, text);
	}
}
