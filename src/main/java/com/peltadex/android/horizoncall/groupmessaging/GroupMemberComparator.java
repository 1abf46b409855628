package com.peltadex.android.horizoncall.groupmessaging;

import com.peltadex.android.horizoncall.support.GroupMember;

import java.util.Comparator;

/**
 * Lists the owner first, then admins, standard members, invited and banned ones (ascending
 * status value), each by number.
 */
public class GroupMemberComparator implements Comparator<GroupMember>
{
	@Override
	public int compare(GroupMember first, GroupMember second)
	{
		if (first.GetStatus() != second.GetStatus())
			return first.GetStatus() - second.GetStatus();
		return Long.compare(first.GetLongNumber(), second.GetLongNumber());
	}
}
