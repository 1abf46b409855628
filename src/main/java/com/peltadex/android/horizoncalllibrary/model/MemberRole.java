package com.peltadex.android.horizoncalllibrary.model;

import com.peltadex.android.horizoncall.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.message.RoleFlags;

/**
 * A group member's role: the permission value the node keeps for it (RoleFlags bits) and the
 * member status the app's GroupMember shows.
 */
public enum MemberRole
{
	CREATOR(RoleFlags.Active | RoleFlags.Admin | RoleFlags.Creator, GroupMemberStatus.Owner),
	ADMIN(RoleFlags.Active | RoleFlags.Admin, GroupMemberStatus.Admin),
	MEMBER(RoleFlags.Active, GroupMemberStatus.Standard);

	private final int value;
	private final byte status;

	MemberRole(int value, byte status)
	{
		this.value = value;
		this.status = status;
	}

	public int getValue()
	{
		return value;
	}

	public byte getStatus()
	{
		return status;
	}
}
