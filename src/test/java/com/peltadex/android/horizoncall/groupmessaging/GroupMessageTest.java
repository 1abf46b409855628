package com.peltadex.android.horizoncall.groupmessaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentGroupMembers;
import com.peltadex.android.horizoncall.protocol.GroupMemberStatus;

import org.junit.Test;

import java.util.Arrays;

public class GroupMessageTest
{
	@Test
	public void groupMessageReadsBackAsGroupMembersSegment()
	{
		byte[] data = new GroupMessage((byte) 1, Arrays.asList(447700900123L, 15550100100L)).GetData();

		DataMessageSegmentGroupMembers segment = new DataMessageSegmentGroupMembers(data);
		assertEquals(1, segment.GetType());
		assertEquals(2, segment.GetMemberCount());
		assertEquals(447700900123L, segment.GetMember(0).GetLongNumber());
		assertEquals(GroupMemberStatus.Standard, segment.GetMember(0).GetStatus());
		assertEquals(15550100100L, segment.GetMember(1).GetLongNumber());

		// Without members (leave, get members) the count is 0.
		assertArrayEquals(new byte[] {4, 0, 0, 0, 0}, new GroupMessage((byte) 4, null).GetData());
		// An invite answer carries no member list.
		assertArrayEquals(new byte[] {2, 1}, new GroupMessageInvite((byte) 2, (byte) 1).GetData());
	}
}
