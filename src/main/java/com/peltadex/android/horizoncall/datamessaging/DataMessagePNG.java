/*
 * PNG image message. It relies on the media base class for writing and path handling and, like the
 * JPEG message, displays a bracketed image label.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.support.Convert;

import java.io.IOException;

public class DataMessagePNG extends DataMessageMediaFile
{
	public DataMessagePNG(String extension, DataMessageSegmentFile imageSegment) throws IOException
	{
		super(extension, imageSegment);
	}

	@Override
	public String toString()
	{	
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
	}
	
}
