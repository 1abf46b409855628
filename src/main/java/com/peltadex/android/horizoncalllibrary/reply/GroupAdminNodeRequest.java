/*
 * Runs group administration actions against a node over TCP through NodeRequest.send().
 * buildRequest packs the group id and, by action, a permission string or the first affected member
 * into the string array of a GroupAdminMessage. After a reply, handleResponseLines runs the base
 * handling first, then fills groupId, prettyName, userPermissions, owner or groupMemberships from
 * fixed line positions. The getters therefore give reply data only after send() has parsed a
 * reply; before that they hold constructor values or null. status is separate from send()'s return
 * value and changes only through setStatus.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.GroupAdminMessage;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.Message2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAdminNodeRequest extends NodeRequest {
	private final GroupAction operation;
	private String groupId;
	private String prettyName;
	private String permission;
	private List<Long> affectedMembers;
	private Map<Long, Integer> userPermissions;
	private Map<Long,String> groupMemberships;
	/**
	 * Filled from the fifth reply line for GetGroupDetails and shown in toString.
	 */
	private long owner;
	
	/**
	 * Static, so all group requests serialize on one lock inside send().
	 */
	private static final Object LOCK = new Object();

	private ReplyStatus status;
	
	public GroupAdminNodeRequest(GroupAction operation) {
		super(0, MessageType.Admin, MessageType.Unknown.getCode());
		this.operation = operation;		
	}
	
	public GroupAdminNodeRequest(GroupAction operation, String groupId) {
		super(0, MessageType.Admin, MessageType.Unknown.getCode());
		this.operation = operation;		
		this.groupId = groupId;
	}


	public GroupAdminNodeRequest(GroupAction operation, String groupId, List <Long>affectedMembers) {
		super(0, MessageType.Admin, MessageType.Unknown.getCode());
		this.groupId = groupId;
		this.operation = operation;		
		this.affectedMembers = affectedMembers;
	}

	public GroupAdminNodeRequest(GroupAction operation,String groupId, List <Long>affectedMembers, String permissions) {
		super(0, MessageType.Admin, MessageType.Unknown.getCode());
		this.groupId = groupId;
		this.operation = operation;		
		this.affectedMembers = affectedMembers;
		this.permission = permissions;
	}
	
	/** Parses "memberId=permission" pairs separated by commas. */
	@SuppressLint("UseSparseArrays")
	private Map<Long, Integer> parsePermissions(String string)
	{
		// Example: "12=3,15=1" gives {12=3, 15=1}; a repeated id keeps its last value. An empty
		// string or an entry without "=" throws, and send() turns that into an Error status.
		Map<Long, Integer> perms = new HashMap<Long, Integer>();
		String [] strings = string.split(",");
		for (int i = 0; i < strings.length; i++)
		{
			String [] parts  = strings[i].split("=");
			Long key = Long.valueOf(parts[0]);
			Integer value = Integer.valueOf(parts[1]);
			perms.put(key, value);
		}
		return perms;
	}
	
	@Override
	protected ReplyStatus processReply(SocketConnection socket, Message2 request) 
	{

		return ReplyStatus.OK;
	}

	@Override
	protected Message2 buildRequest(byte[] salt, long requestId, boolean reattempt) 
	{
		Message2 retval = null;
		String [] strings = null;
		switch (operation)
		{
		case CreateGroup:
		case AddMember:
		case JoinGroup:
		case RemoveGroupMembers:
		case GetGroupDetails:
		case DeleteGroup:
			// These actions send only the group id.
			strings = new String[1];
			strings[0] = groupId;
			break;
		case AddPermissions:
		case RemovePermissions:
			strings = new String[2];
			strings[0] = groupId;
			strings[1] = permission;
			break;
		case LeaveGroup:
			strings = new String[2];			
			strings[0] = groupId;
			// LeaveGroup needs affectedMembers non-null with at least one id; only the first is
			// sent as text, so [42, 7] sends "42".
			strings[1] = String.valueOf(affectedMembers.get(0));

			break;
		case SetPermissions:
			strings = new String[2];
			strings[0] = groupId;
			strings[1] = permission;
			break;
		default:
			// GetGroups and any other action not listed send an empty string array.
			strings = new String[0];
			break;
		}
		// affectedMembers goes to the message as is, which is null for the one- and two-argument
		// constructors.
		retval = new GroupAdminMessage(salt, affectedMembers, operation, strings);
		
		return retval;
		
	}

	@Override
	protected Transport getProtocol() 
	{
		return Transport.Tcp;
	}

	@Override
	protected void onResponseText(String text) 
	{	
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected void handleResponseLines(int entryCount, List<String> lines) 
	{
		// Base handling runs first so credential, rejection and caller-id lines are processed
		// before group fields are read.
		super.handleResponseLines(entryCount, lines);
		
		switch (operation)
		{
		case JoinGroup:
		case AddMember:
		case AddPermissions:
		case SetPermissions:
		case RemovePermissions:
		case RemoveGroupMembers:
			// Permissions are on the fourth line (index 3); send() calls this only when the data
			// holds at least entryCount lines, so the index is in range.
			if (entryCount > 3)
			{
				userPermissions = parsePermissions(lines.get(3));
			}
			break;
		case DeleteGroup:
			break;
		case GetGroupDetails:
			// A first line starting with "-101" skips parsing and leaves every field as it was.
			if (entryCount > 3 && ! lines.get(0).startsWith("-101"))
			{
				groupId = lines.get(0);
				prettyName = lines.get(1);
				userPermissions = parsePermissions(lines.get(3));
				if (entryCount > 4)
				{
					owner = Long.valueOf(lines.get(4));
				}
			}
			break;
		case GetGroups:
			// Reset on every GetGroups reply, so the map is never null afterwards and stays empty
			// when the second line is blank.
			groupMemberships = new HashMap<Long, String>();
			if (entryCount > 1)
			{
				if (StringUtils.isNotEmpty(lines.get(1)))
				{
					String [] strings = lines.get(1).split(",");
					for (int i = 0; i < strings.length; i++)
					{
						// Example: "7:Team,9:Club" gives {7="Team", 9="Club"}; for "7:a:b" only
						// "a" is kept, and an entry without ":" throws.
						String [] parts = strings[i].split(":");
						groupMemberships.put(Long.valueOf(parts[0]), parts[1]);
					}
				}
			}
			break;
		case CreateGroup:
			if (entryCount > 1)
			{
				// CreateGroup takes the new group's id from the second line.
				groupId = lines.get(1);
			}
			if (entryCount > 3)
			{
				userPermissions = parsePermissions(lines.get(3));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public Object getLock() 
	{
		return LOCK;
	}

	public String getPrefixedGroupId() 
	{
		// A null groupId yields "00null".
		return "00" + groupId;
	}

	
	/** The group's id as the node named it. */
	public String getGroupId()
	{
		return groupId;
	}

	public String getPrettyName() 
	{
		return prettyName;
	}

	public Map <Long, Integer> getUserPermissions()
	{
		return userPermissions;
	}
	
	public Map <Long, String> getGroupMemberships()
	{
		return groupMemberships;
	}

	public void setStatus(ReplyStatus status) 
	{
		this.status = status;
	}

	public ReplyStatus getStatus()
	{
		return status;
	}

	@Override
	public String toString() {
		return "GroupAdminNodeRequest [affectedMembers=" + affectedMembers
				+ ", instruction=" + operation + ", groupId=" + groupId
				+ ", prettyName=" + prettyName + ", permission="
				+ permission + ", userPermissions=" + userPermissions
				+ ", groupMemberships=" + groupMemberships + ", owner=" + owner
				+ ", status=" + status + "]";
	}
	
}
