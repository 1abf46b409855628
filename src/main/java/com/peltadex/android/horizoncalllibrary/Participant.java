package com.peltadex.android.horizoncalllibrary;

/**
 * One party of a secure conversation, with the group key its packets are encrypted under.
 */
public class Participant
{
	private final String groupKey;

	public Participant(String groupKey)
	{
		this.groupKey = groupKey;
	}

	public String getGroupKey()
	{
		return groupKey;
	}
}
