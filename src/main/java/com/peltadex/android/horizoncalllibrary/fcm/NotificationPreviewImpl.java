/*
 * Holds the preview text, group number and group flag for one push notification, with equality,
 * hashing and a string form over all three fields.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import com.peltadex.android.horizoncalllibrary.StringUtils;

public class NotificationPreviewImpl implements NotificationPreview
{
	private String preview;

	private String groupNumber;

	private boolean group;

	@Override
	public String getPreview()
	{
		return this.preview;
	}

	@Override
	public void setPreview(String preview)
	{
		// A null or empty preview is stored as "", so getPreview returns "" rather than null once
		// setPreview has run.
		this.preview = (StringUtils.isEmpty(preview)) ? "" : preview;
	}

	@Override
	public void setGroup(boolean isGroup)
	{
		this.group = isGroup;
	}

	@Override
	public String getGroupNumber()
	{
		return this.groupNumber;
	}

	@Override
	public void setGroupNumber(String groupNumber)
	{
		// Stored as given, null or empty included. Callers test it with StringUtils.isEmpty.
		this.groupNumber = groupNumber;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		NotificationPreviewImpl that = (NotificationPreviewImpl) o;
		if (group != that.group)
		{
			return false;
		}
		if (preview != null ? !preview.equals(that.preview)
				: that.preview != null)
		{
			return false;
		}
		return groupNumber != null ? groupNumber.equals(that.groupNumber)
				: that.groupNumber == null;
	}

	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals, so equal previews always hash alike.
		int result = preview != null ? preview.hashCode() : 0;
		result = 31 * result + (group ? 1 : 0);
		result = 31 * result + (groupNumber != null ? groupNumber.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "NotificationPreview{" + "preview='" + preview + '\''
				+ ", isGroup=" + group + ", groupNumber='" + groupNumber + '\'' + '}';
	}
}
