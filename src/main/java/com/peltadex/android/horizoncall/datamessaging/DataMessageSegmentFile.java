/*
 * Base for segments whose payload is a whole file. The constructor copies the payload bytes.
 * WriteFileExternal asks the subclass for a file name and writes the bytes into the directory
 * given at construction. ReadFile reads that same file back, but fileName is set only by
 * WriteFileExternal, so a write must come first. GetTimeStamp formats a moment in UTC for
 * subclasses that build timestamped names.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DataMessageSegmentFile extends DataMessageSegment
{
    private static final String LogTag = DataMessageSegmentFile.class.getName();

    public static final String CAMERA_FILE_NAME = "HOR";
    /**
     * Time fields are separated by hyphens and include milliseconds, so the formatted stamp
     * contains no colons.
     */
    protected static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS";

    protected String fileDir;
    protected String fileName;
    protected byte[] fileData;

    protected DataMessageSegmentFile(byte type, byte[] segmentBytes, String path)
    {
        super(type, segmentBytes);
        fileDir = path;
    }

    @Override
    protected final void HandleBytes(byte[] dataBytes)
    {
        // Copies the payload, so later changes to the caller's array don't alter what gets
        // written. The method is final, so subclasses can't change how file bytes are kept.
        fileData = dataBytes.clone();
    }

    @Override
    public String toString()
    {
        return fileDir;
    }

    /**
     * Returns null when the file is missing or the stream fails to close. A failed read is only
     * logged, and the array is still returned.
     */
    public byte[] ReadFile(String destinationExt)
    {
        File voicefile;
        byte[] voiceBytes = null;
        try
        {
            voicefile = new File(fileDir + "/" + fileName);
            voiceBytes = new byte[(int) voicefile.length()];
            FileInputStream m_in = new FileInputStream(voicefile);

            try
            {
                m_in.read(voiceBytes);
            }
            catch (IOException e)
            {
                Session.logMessage(LogTag, "Voicemail Write Error", e);
            }

            try
            {
                m_in.close();
            }
            catch (IOException e)
            {
                Session.logMessage(LogTag, "Voicemail Stream Closing Error", e);
                return null;
            }
        }
        catch (FileNotFoundException e)
        {
            Session.logMessage(LogTag, "Voicemail File Not Found", e);
            return null;
        }

        return voiceBytes;
    }

    public String WriteFileExternal(String destinationUserext) throws IOException
    {
        // Generate the file name
        fileName = GenerateFileName(destinationUserext);

        // Writes into fileDir with a slash appended. It returns the bare name, which callers join
        // with their own directory.
        FileSystem.WriteBytesToFile(fileDir + "/", fileName, fileData);

        return fileName;
    }

    protected String GetTimeStamp(Calendar callTime)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat,
            Locale.getDefault());

        // ensure that the timezone is UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The instant is formatted in UTC whatever the device zone, e.g. 12:30:45.123 UTC gives
        // 12-30-45-123 for the time part.
        String timestamp = sdf.format(callTime.getTime());

        return timestamp;
    }

    protected abstract String GetFileExtension();

    // Generate the name of the file to write
    protected abstract String GenerateFileName(String destinationUserext);
}
