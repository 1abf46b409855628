package com.peltadex.android.horizoncalllibrary.upload;

/**
 * A message on its way to the node, as the conversation screen holds it while it sets where the
 * message goes: a group's id and key, then start.
 */
public interface UploadTask
{
	void setGroupId(long groupId);

	void setContactKey(String contactKey);

	void start(Void... params);
}
