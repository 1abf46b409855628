package com.peltadex.android.horizoncalllibrary.message;

import android.annotation.SuppressLint;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * What a group admin request asks of the node, and the group texts it exchanges. A group's
 * members travel as "memberId=permission" pairs joined with commas ("101=3,102=1"; the
 * permission bits are RoleFlags), its details as texts joined with ';'.
 */
public enum GroupAction
{
	CreateGroup,
	AddMember,
	JoinGroup,
	RemoveGroupMembers,
	GetGroupDetails,
	DeleteGroup,
	AddPermissions,
	RemovePermissions,
	SetPermissions,
	LeaveGroup,
	GetGroups;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] encode(String text)
	{
		return text.getBytes(UTF8);
	}

	/** Joins group texts with ';'. */
	public static byte[] merge(byte[] first, byte[] second)
	{
		byte[] merged = new byte[first.length + 1 + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		merged[first.length] = ';';
		System.arraycopy(second, 0, merged, first.length + 1, second.length);
		return merged;
	}

	/** The members as "memberId=permission" pairs joined with commas; empty for none. */
	public static String encode(Map<Long, Integer> members)
	{
		StringBuilder text = new StringBuilder();
		if (members != null)
			for (Map.Entry<Long, Integer> member : members.entrySet())
				text.append(text.length() > 0 ? "," : "").append(member.getKey()).append('=').append(member.getValue());
		return text.toString();
	}

	/** Reads "memberId=permission" pairs; a repeated id keeps its last permission, an empty text gives none. */
	@SuppressLint("UseSparseArrays")
	public static Map<Long, Integer> parseMembers(String text)
	{
		Map<Long, Integer> members = new HashMap<Long, Integer>();
		if (text == null || text.trim().length() == 0)
			return members;
		for (String pair : text.split(","))
		{
			String[] parts = pair.trim().split("=");
			members.put(Long.valueOf(parts[0]), Integer.valueOf(parts[1]));
		}
		return members;
	}

	/** The members and permissions of a group as stored with it. */
	public static Map<Long, Integer> getMemberRoles(String members)
	{
		return parseMembers(members);
	}
}
