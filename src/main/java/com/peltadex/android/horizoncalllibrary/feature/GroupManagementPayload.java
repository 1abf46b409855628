package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.RoleFlags;
import com.peltadex.android.horizoncalllibrary.model.MemberRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A change to a group: one action byte (2 an invitation), then the members as
 * "memberId=permission" pairs joined with commas.
 */
public class GroupManagementPayload extends Payload
{
	public GroupManagementPayload(byte[] data)
	{
		super(data);
	}

	public byte getAction()
	{
		return data.length > 0 ? data[0] : 0;
	}

	public Map<Long, Integer> getPermissions()
	{
		return GroupAction.parseMembers(text(1));
	}

	public int getMemberCount()
	{
		return getPermissions().size();
	}

	public List<GroupMember> getMembers()
	{
		List<GroupMember> members = new ArrayList<GroupMember>();
		for (Map.Entry<Long, Integer> member : getPermissions().entrySet())
		{
			int permission = member.getValue();
			String number = String.valueOf(member.getKey());
			if (RoleFlags.isCreator(permission))
				members.add(new GroupMember(number, MemberRole.CREATOR));
			else if (RoleFlags.isAdmin(permission))
				members.add(new GroupMember(number, MemberRole.ADMIN));
			else
				members.add(new GroupMember(number));
		}
		return members;
	}
}
