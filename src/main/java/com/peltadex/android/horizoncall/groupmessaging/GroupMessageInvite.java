package com.peltadex.android.horizoncall.groupmessaging;

/**
 * The answer to a group invite: the command byte (2) and 1 to accept or 0 to reject, with no
 * member list, as DataMessageSegmentGroupMembers reads type 2.
 */
public class GroupMessageInvite extends GroupMessage
{
	protected byte answer;

	public GroupMessageInvite(byte command, byte answer)
	{
		super(command, null);
		this.answer = answer;
	}

	@Override
	public byte[] GetData()
	{
		return new byte[] { command, answer };
	}
}
