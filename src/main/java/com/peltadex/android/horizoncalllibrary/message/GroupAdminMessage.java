package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

import java.util.List;

/**
 * An admin request on a group: the operation, its string arguments, then the affected members'
 * extensions joined with commas (empty when there are none).
 */
public class GroupAdminMessage extends Message2
{
	public GroupAdminMessage(byte[] salt, List<Long> members, GroupAction operation, String[] arguments)
	{
		super(salt, MessageType.Admin, 0, 0, entries(members, operation, arguments));
	}

	private static String[] entries(List<Long> members, GroupAction operation, String[] arguments)
	{
		String[] entries = new String[arguments.length + 2];
		entries[0] = operation.name();
		System.arraycopy(arguments, 0, entries, 1, arguments.length);
		StringBuilder list = new StringBuilder();
		if (members != null)
			for (Long member : members)
				list.append(list.length() > 0 ? "," : "").append(member);
		entries[entries.length - 1] = list.toString();
		return entries;
	}
}
