package com.peltadex.android.horizoncalllibrary.fcm;

/**
 * What a message notification shows: the preview text and, for a group message, the group's
 * number. Filled in while the message is fetched, read when the notification is posted.
 */
public interface NotificationPreview
{
	String getPreview();

	void setPreview(String preview);

	void setGroup(boolean isGroup);

	String getGroupNumber();

	void setGroupNumber(String groupNumber);
}
