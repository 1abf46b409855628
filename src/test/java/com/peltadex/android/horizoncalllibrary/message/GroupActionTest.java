package com.peltadex.android.horizoncalllibrary.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.feature.GroupManagementPayload;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GroupActionTest
{
	@Test
	public void membersTravelAsPermissionPairsAndComeBackWithTheirRoles()
	{
		Map<Long, Integer> members = new HashMap<Long, Integer>();
		members.put(101L, 7);
		members.put(102L, 3);
		members.put(103L, 1);
		String encoded = GroupAction.encode(members);
		assertEquals(members, GroupAction.parseMembers(encoded));

		byte[] text = encoded.getBytes(Charset.forName("UTF-8"));
		byte[] segment = new byte[text.length + 1];
		System.arraycopy(text, 0, segment, 1, text.length);
		List<GroupMember> list = new GroupManagementPayload(segment).getMembers();
		assertEquals(3, list.size());
		for (GroupMember member : list)
		{
			if (member.getNumber().equals("101"))
				assertTrue(member.isOwner());
			else if (member.getNumber().equals("102"))
				assertTrue(member.isAdmin());
			else
				assertTrue(!member.isOwner() && !member.isAdmin() && !member.isPending());
		}
		assertEquals("Team;0042;3", new String(GroupAction.merge(GroupAction.encode("Team"), GroupAction.encode("0042;3")), Charset.forName("UTF-8")));
	}
}
