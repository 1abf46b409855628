package com.peltadex.android.horizoncall.groupmessaging;

import com.peltadex.android.horizoncall.protocol.GroupMemberStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a group management data message (segment type 14), in the layout
 * DataMessageSegmentGroupMembers reads, little-endian: the command byte, an int member count,
 * then per member a long extension and a status byte (sent as GroupMemberStatus.Standard).
 * Commands: 0 create, 1 add, 3 remove, 4 leave, 5 get members, 6 ban, 7 unban; 2 is the invite
 * answer of GroupMessageInvite. A null member list is sent as a count of 0.
 */
public class GroupMessage
{
	protected byte command;
	protected List<Long> members;

	public GroupMessage(byte command, List<Long> members)
	{
		this.command = command;
		this.members = members != null ? members : new ArrayList<Long>();
	}

	public byte[] GetData()
	{
		ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + members.size() * 9).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(command);
		buffer.putInt(members.size());
		for (Long member : members)
		{
			buffer.putLong(member);
			buffer.put(GroupMemberStatus.Standard);
		}
		return buffer.array();
	}
}
