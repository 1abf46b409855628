package com.peltadex.android.horizoncalllibrary.messaging;

import android.app.Activity;
import android.content.Context;

import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Tells a group's members of a change to the group (made, member added, permissions changed,
 * left...): the record's text goes with a group management segment (the action, then the
 * members and their permissions) and, once the group's name is set, its details (id;name).
 */
public class MessageTask extends BitmapLoader
{
	protected final GroupAction action;
	protected final Map<Long, Integer> members;

	public MessageTask(Context context, long rowId, CallInfo record, long time, long userExt, GroupAction action,
			Map<Long, Integer> members, boolean secure)
	{
		super(context instanceof Activity ? (Activity) context : null, rowId, record, time, secure, record.getExpiration());
		setSenderNumber(userExt);
		this.action = action;
		this.members = members;
	}

	@Override
	protected List<MessageSegment> getSegments() throws IOException
	{
		List<MessageSegment> segments = super.getSegments();
		byte[] memberText = GroupAction.encode(GroupAction.encode(members));
		byte[] management = new byte[memberText.length + 1];
		management[0] = (byte) action.ordinal();
		System.arraycopy(memberText, 0, management, 1, memberText.length);
		segments.add(0, new MessageSegment(MessageType.GroupManagement.getCode(), management));
		if (StringUtils.isNotEmpty(groupName))
			segments.add(text(MessageType.GroupDetails, groupId + ";" + groupName));
		return segments;
	}
}
