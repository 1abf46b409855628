package com.peltadex.android.horizoncalllibrary.feature;

/**
 * A group's details as the node keeps them: "groupId;name;owner;members" (members as
 * "memberId=permission" pairs joined with commas). Shown as the group's name.
 */
public class GroupDetailsMessage extends DataMessage
{
	private final String details;

	public GroupDetailsMessage(String senderExt, String details, String group, String displayName)
	{
		super(senderExt, MessageType.GroupDetails, displayName != null && displayName.length() > 0 ? displayName : group);
		this.details = details;
	}

	public String getDetails()
	{
		return details;
	}
}
