package com.peltadex.android.horizoncall.protocol;

import android.os.Environment;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The purpose of this class is to manage the underlying dynamic byte array structure associated with a
 * data message. It knows the type and length of its data and can answer those questions about itself.
 * It allows the user to ask for that data so that instances of the various message segment classes can 
 * be constructed.
 */
public class RawDataMessageSegment
{
	private static final String	LogTag	= RawDataMessageSegment.class.getName();
	public static final String	timeStampFormat		= "yyyy-MM-dd HH-mm-ss-SSS";
	public  static final String	EXTENSION_JPG		= ".jpg";
	public  static final String	EXTENSION_JPEG		= ".jpeg";
	public  static final String	EXTENSION_PNG		= ".png";
	public  static final String	EXTENSION_MP4		= ".mp4";
	public static final String 	CAMERA_FILE_NAME	= "HOR";
	
	private byte				typeSize	= 1;
	private byte				lengthSize	= 4;

	private byte				type;
	private byte []				data;

	public RawDataMessageSegment(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	/**
	 * @return The object of the type that the message contains i.e. String, image file path, video file
	 *         path, or null for other types
	 */
	public Object RealiseSegment()
	{
		Object retVal = null;

		switch (type)
		{
			case 0:
			{
				retVal = GetText();
				break;
			}
			case 3:
			{
				retVal = GetImage(EXTENSION_JPEG);
				break;
			}
			case 4:
			{
				retVal = GetImage(EXTENSION_PNG);
				break;
			}
			case 5:
			{
				retVal = GetVideo();
				break;
			}
		}
		return retVal;
	}

	/**
	 * @return The name of the voicemail file written into the user's voicemail inbox
	 *         directory, or null if it could not be written
	 * @param userExt 
	 */
	public String GetVoicemailPath(String userExt)
	{
		String fileName = GenerateVoicemailFilename(userExt);
		return WriteFile(fileName);
	}
	
	public String GetVoicemailPathWithDuration(String userExt, int duration)
	{
		String fileName = GenerateVoicemailFilename(userExt,duration);
		return WriteFile(fileName);
	}
	
	public int GetDuration()
	{
		int result = 0;
		try
		{
			 result = Convert.ByteArrayToInt(data);
	        
		}
		catch (Exception ex1)
		{
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", ex1);

		}				
		
		return result;
	
	}	
	
	public int GetCreditBalance()
	{
		int result = 0;
		try
		{
			 result = Convert.ByteArrayToInt(data);
	        
		}
		catch (Exception ex1)
		{
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", ex1);

		}				
		
		return result;
	
	}



	/**
	 * @return The string representation of the text message segment
	 */
	private String GetText()
	{
		String result = new String(data);
		return result;
	}

	public static String GenerateVoicemailFilename(String userExt)
	{
		Calendar calendar = Calendar.getInstance();
		String nowDate = GetTimeStamp(calendar);
		String username = ServerHub.userInfo.GetUserExt();
		String filename = nowDate + "_" + userExt +"_" + username  + ".spx";
		return filename;
	}

	private static String GenerateVoicemailFilename(String userExt, int duration)
	{
		Calendar calendar = Calendar.getInstance();
		String nowDate = GetTimeStamp(calendar);
		String username = ServerHub.userInfo.GetUserExt();
		String filename = nowDate + "_" + userExt +"_" + username +"_" + duration  + ".spx";
		return filename;
	}

	private static String GetTimeStamp(Calendar calendar)
	{
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStampFormat, Locale.getDefault());
		 simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 String result = simpleDateFormat.format(calendar.getTime());
		 return result;
	}

	private String WriteFile(String fileName)
	{
		String filePath = FileSystem.GetUserVoicemailInboxDir() + fileName;
		File file = new File(filePath);
		if (file.exists())
		{
			file.delete();
		}

		try
		{
			FileOutputStream os = new FileOutputStream(file.getPath());
			try
			{
				os.write(data);
				os.flush();
			}
			finally
			{
				os.close();
			}
		}
		catch (IOException e)
		{
			Session.logMessage(LogTag, "Exception saving file", e);
			fileName = null;
		}
		return fileName;
	}

	public static String GenerateImageFilename(String extension)
	{
		Calendar calendar = Calendar.getInstance();
		String nowDate = GetTimeStamp(calendar);
		String fileName = CAMERA_FILE_NAME + "-" + nowDate + extension;
		return fileName;
	}

	public static String GenerateVideoFilename()
	{
		Calendar calendar = Calendar.getInstance();
		String nowDate = GetTimeStamp(calendar);
		String fileName = CAMERA_FILE_NAME + "-" + nowDate + EXTENSION_MP4;
		return fileName;
	}
	
	private String GetImage(String extension)
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), GenerateImageFilename(extension));
		if (file.exists())
		{
			file.delete();
		}

		try
		{
			FileOutputStream os = new FileOutputStream(file.getPath());
			try
			{
				os.write(data);
				os.flush();
			}
			finally
			{
				os.close();
			}
			return file.getPath();
		}
		catch (IOException e)
		{
			Session.logMessage("DataMessageSegment", "Exception in Saving JPEG", e);
		}
		return null;
	}

	private String GetVideo()
	{		
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), GenerateVideoFilename());
		if (file.exists())
		{
			file.delete();
		}

		try
		{
			FileOutputStream os = new FileOutputStream(file.getPath());
			try
			{
				os.write(data);
				os.flush();
			}
			finally
			{
				os.close();
			}
			return file.getPath();
		}
		catch (IOException e)
		{
			Session.logMessage("DataMessageSegment", "Exception in Saving JPEG", e);
		}
		return null;
	}

	/**
	 * @return The type of message segment this is i.e. text, jpeg
	 */
	public byte GetType()
	{
		return type;
	}

	/**
	 * @return The length of the raw message segment including its type and length
	 */
	public int GetLength()
	{
		return (data.length + typeSize + lengthSize);
	}

	/**
	 * @return The underlying raw data.
	 */
	public byte [] GetData()
	{
		return data;
	}
}
