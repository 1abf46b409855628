/*
 * Segment with type byte 14 whose payload starts with a group message type byte, optionally
 * followed by a member count and one record per member. GetType reports that inner group message
 * type rather than the segment type 14, and the member accessors read the parsed list.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.groupmessaging.GroupMemberComparator;
import com.peltadex.android.horizoncall.support.GroupMember;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataMessageSegmentGroupMembers extends DataMessageSegment
{
    protected int groupMessageType;
    protected int memberCount;
    protected List<GroupMember> groupMembers;

    public DataMessageSegmentGroupMembers(byte[] segmentBytes)
    {
        super((byte) 14, segmentBytes);
    }

    @Override
    protected void HandleBytes(byte[] dataBytes)
    {
        groupMembers = new ArrayList<GroupMember>();
        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        groupMessageType = buffer.get();

        // These group message types carry no member list
        if (groupMessageType == 2
            || groupMessageType == 8)
        {
            // For these types memberCount stays 0 and the list stays empty.
            return;
        }

        // Each member record is 9 bytes, an 8-byte extension and a creator flag byte, so a count
        // of 2 needs 18 more bytes.
        memberCount = buffer.getInt();
        for (int i = 0; i < memberCount; i++)
        {
            long userext = buffer.getLong();
            byte groupCreator = buffer.get();
            GroupMember member = new GroupMember(userext, groupCreator);
            groupMembers.add(member);
        }
    }

    @Override
    public String toString()
    {
        return null;
    }

    public int GetMemberCount()
    {
        return memberCount;
    }

    public GroupMember GetMember(int pos)
    {
        // Positions outside 0 to memberCount-1 return null instead of throwing.
        if (memberCount == 0 || pos < 0 || pos >= memberCount)
            return null;
        return groupMembers.get(pos);
    }

    public List<GroupMember> GetMembers()
    {
        return groupMembers;
    }

    public List<GroupMember> GetSortedMembers()
    {
        // Sorts the stored list in place, so GetMembers returns the new order afterwards.
        Collections.sort(groupMembers, new GroupMemberComparator());
        return groupMembers;
    }

    @Override
    public byte GetType()
    {
        return (byte) groupMessageType;
    }
}
