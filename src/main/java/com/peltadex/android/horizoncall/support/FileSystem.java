package com.peltadex.android.horizoncall.support;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * The app's folders on external storage. Every folder path ends in "/" so a file name can be
 * appended; the Get*Dir methods create the folder when it is missing.
 */
public class FileSystem
{
	protected static final String logTag = FileSystem.class.getName();
	protected static final String LogFileName = "log.txt";

	public static final String LogFileDir = Environment.getExternalStorageDirectory().getPath() + "/HorizonCall/";

	public static boolean IsSDCardAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String GetUserVoicemailInboxDir()
	{
		return GetDir(LogFileDir + "Voicemail/Inbox/");
	}

	public static String GetUserVoicemailOutboxDir()
	{
		return GetDir(LogFileDir + "Voicemail/Outbox/");
	}

	public static String GetUserImagesDir()
	{
		return GetDir(LogFileDir + "Images/");
	}

	protected static String GetDir(String path)
	{
		new File(path).mkdirs();
		return path;
	}

	/**
	 * Writes the bytes as the whole file, replacing any file of that name.
	 */
	public static void WriteBytesToFile(String dir, String fileName, byte[] data) throws IOException
	{
		WriteBytesToExitingFile(dir, fileName, data, data.length);
	}

	/**
	 * Writes the first length bytes as the file's content, over a file made by CreateFile.
	 */
	public static void WriteBytesToExitingFile(String dir, String fileName, byte[] data, int length) throws IOException
	{
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try
		{
			out.write(data, 0, length);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Creates an empty file, and its folder; true when the file exists afterwards.
	 */
	public static boolean CreateFile(String dir, String fileName) throws IOException
	{
		new File(dir).mkdirs();
		File file = new File(dir, fileName);
		file.createNewFile();
		return file.exists();
	}

	public static void LogMessageToSDCard(String tag, String message)
	{
		LogMessageToSDCard(tag, message, null);
	}

	/**
	 * Appends a timestamped line, and the stack trace when given, to the log file. Failures are
	 * only written to logcat.
	 */
	public static void LogMessageToSDCard(String tag, String message, Throwable ex)
	{
		if (!IsSDCardAvailable())
			return;

		try
		{
			new File(LogFileDir).mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(new File(LogFileDir, LogFileName), true));
			try
			{
				writer.println(Convert.GetGMTString(Calendar.getInstance()) + " " + tag + ": " + message);
				if (ex != null)
					ex.printStackTrace(writer);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			Log.e(logTag, "Could not write to the log file.", e);
		}
	}
}
