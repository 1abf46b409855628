/*
 * MP4 video message. The media base class writes the segment to storage and resolves its path, and
 * this class only supplies the bracketed video label.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.support.Convert;

import java.io.IOException;

public class DataMessageMP4 extends DataMessageMediaFile
{
        
    public DataMessageMP4(String extension, DataMessageSegmentFile videoSegment) throws IOException
    {
        super(extension, videoSegment);
    }

    @Override
    public String toString()
    {
        return Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
    }
}
