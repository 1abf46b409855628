/*
 * Builds and sends one data message for a stored row. doInBackground first checks connectivity and
 * login. It then decides whether the destination is an app user, asking the server unless this is
 * already known. Next it builds a primary payload chosen by the type byte, plus optional extra
 * segments, and checks the payload's size and the sender's credit before handing a RawDataMessage
 * to the server. The primary payload is inserted at index 0, ahead of the from, duration,
 * filename, text, image and audio segments. Group message, duration and advert credit must be
 * attached before the task runs, because doInBackground reads them. The integer it returns is what
 * the base class's onPostExecute reports.
 */
package com.peltadex.android.horizoncall.uploader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataMessageUploader extends AbstractFileUploader<Void, String, Integer>
{
	private static final String logTag = DataMessageUploader.class.getName();

	/**
	 * Set true when the destination is already known as an app user or the server confirms it with
	 * reply 1.
	 */
	protected boolean isAppUser;
	private long dataMessageBytes = 0;
	public static final String CreditManagementNumber = "9995";
	public static final String CreditManagementNumberFull = "009995";
	public static final long GroupManagementNumber = 9994;
	public static final int MAX_IMAGE_PIXEL_WIDTH = 640;
	private static final int COMPRESSION_QUALITY = 80;

	protected GroupMessage groupMessage;
	protected int duration;
	protected int advertCredit;
	/**
	 * Becomes true only for credit transfers (type 12) and is passed through to
	 * PutUserDataMessage.
	 */
	protected boolean signTwice = false;
	/**
	 * Optional image path, read only by the advert type 20 to add a JPEG or PNG segment.
	 */
	protected String imagePath;

	public DataMessageUploader(Activity activity, long rowId, DbMessage dbMessage)
	{
		super(activity, rowId, dbMessage);
	}
	
	/**
	 * filePath is not always a file. For type 12 it is the transfer destination, for type 19 a
	 * "lat;lng;scale" string, and for destination 009995 the number whose app-user status is
	 * checked.
	 */
	public DataMessageUploader(Activity activity, long rowId, String destinationExt, String message, byte type, String filePath, String from)
	{
		super(activity, rowId, destinationExt, message, from);
		this.type = type;
		this.filePath = filePath;
	}
	
	public DataMessageUploader(Activity activity, long rowId, String destinationExt, String message, byte type, String filePath, String from, String imagePath)
	{
		this(activity, rowId, destinationExt, message, type, filePath, from);
		this.imagePath = imagePath;
	}
	
	/**
	 * Uses row id -1 for a message that has no stored row.
	 */
	public DataMessageUploader(Activity activity, DbMessage dbMessage)
	{
		super(activity, -1, dbMessage);
	}
	
	public void AttachGroupMessage(GroupMessage groupMessage)
	{
		this.groupMessage = groupMessage;
	}
	
	/**
	 * Read as the duration segment for text types 0 and 2, and as the transferred amount in
	 * hundredths for credit transfers.
	 */
	public void AddDuration(int duration)
	{
		this.duration = duration;
	}
	
	public void AddAdvertCredit(int credit)
	{
		this.advertCredit = credit;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// Stays 6 for any exception before the server call and for a null payload; the base class
		// shows 6 as an upload failure.
		int retval = 6;
		try
		{																
			byte[] messageData = null;
			RawDataMessage rawMsg;
			List<RawDataMessageSegment> rawMsgSegments = new ArrayList<RawDataMessageSegment>();
			
			// -2 is shown as no connection and 9 as an expired session; both return before any
			// server work.
			if(Session.IsOnline() == false)
			{
				return -2;
			}
			
			if(Session.IsLoggedIn() == false)
			{
				return 9;
			}
			
			final String tmpTerminalID = Preferences.getString(Preference.TerminalID);
			final long tmpBillingID = Preferences.getLong(Preference.BillingID);
			// A destination whose cleaned digits still fail to parse throws NumberFormatException,
			// which the catch below turns into 6.
			final String destUserextStr2 = Session.RemoveInvalidLongDigits(destinationExt);
			
			long destUserext = Long.parseLong(destUserextStr2);
			long userextToCheck = destUserext;
			boolean isAppUserSend = false;
			// For the credit-management number 009995, filePath carries the real recipient, and
			// that number is the one checked as an app user.
			if(destUserextStr2.equalsIgnoreCase(CreditManagementNumberFull))
			{
				String destUserextStr = Session.RemoveInvalidLongDigits(filePath);
				userextToCheck = Long.parseLong(destUserextStr);
				isAppUserSend = Session.IsAppUser(filePath);
			}
			else
			{
				isAppUserSend = Session.IsAppUser(destUserextStr2);
			}
			// Skips the server lookup for a known app user, for type 2, and for the group
			// management number 9994; only the first case sets isAppUser.
			if(isAppUserSend || type == 2 || (destUserext == GroupManagementNumber))
			{
				if(isAppUserSend)
					isAppUser = true;
			}
			else
			{
				// Reply 1 marks an app user, 3 returns -5, and 23 returns 23 as out of credit; any
				// other reply falls through and the send goes on.
				int checkUserExtReply = Session.Server.CheckUserExt(tmpTerminalID, tmpBillingID, userextToCheck);
				if(checkUserExtReply == 1) //IS Horizon Call User 
				{
					isAppUser = true;
				}
				else if(checkUserExtReply == 3)
				{
					isAppUser = false;
					if(destUserextStr2.equalsIgnoreCase(CreditManagementNumberFull) == true)
					{
						// Points destinationExt at the real recipient so the invite dialog shown
						// for -5 names them rather than 009995.
						destinationExt = filePath;
					}
					return -5;
				}
				else if(checkUserExtReply == 23)
				{
					return 23;
				}
			}
			
			// A from segment is added only for a non-null, non-empty sender.
			if(from != null && from.equalsIgnoreCase("") == false)
			{
				rawMsgSegments.add(new RawDataMessageSegment(MessageType.FROM, from.getBytes()));
			}

			// Text types send the message bytes; a duration segment is added only when a positive
			// duration was attached.
			if(type == 0 || type == 2)
			{
				messageData = HandleText();			
				if(duration > 0)
				{
					byte[] durationBytes = Convert.IntToByteArray(duration);
					rawMsgSegments.add(new RawDataMessageSegment(MessageType.DURATION, durationBytes));
				}
			}
			else if(type == 1)
			{
				// File-based types check that the file's length fits in memory before reading it,
				// returning -121 otherwise.
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				// The voicemail duration is read from the entry named by the path relative to the
				// outbox directory; this local duration hides the field.
				String fileName = filePath.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
				VoicemailEntry entry = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
				int duration = entry.getDuration();
				messageData = HandleFile();
				
				if(duration > 0)
				{
					byte[] durationBytes = Convert.IntToByteArray(duration);
					rawMsgSegments.add(new RawDataMessageSegment(MessageType.DURATION, durationBytes));
				}
			}
			else if(type == 3)
			{
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				// Images are downsampled and recompressed rather than sent as stored: JPEG for
				// type 3 and PNG for type 4.
				messageData = HandleImage(CompressFormat.JPEG);
			}
			else if(type == 4)
			{
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				messageData = HandleImage(CompressFormat.PNG);
			}
			else if(type == 5)
			{
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				messageData = HandleFile();
			}
			else if(type == 9)
			{
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				// A generic file also carries a FILENAME segment holding only the last path
				// component.
				messageData = HandleFile();
				File file = new File(filePath);
				String fileName = file.getName();
				rawMsgSegments.add(new RawDataMessageSegment(MessageType.FILENAME, fileName.getBytes()));
			}
			else if(type == 19)
			{
				// The GPS payload is added as a GPS_COORDS segment here and again at index 0 as
				// the primary segment.
				messageData = HandleGPSCoords();
				if(messageData != null)
					rawMsgSegments.add(new RawDataMessageSegment(MessageType.GPS_COORDS, messageData));
			}
			else if(type == 14)
			{
				messageData = HandleGroupManagement();
			}
			else if(type == 12)
			{
				// The transfer recipient comes from filePath, and signTwice makes the server call
				// sign the message twice.
				messageData = HandleCreditTransfer(filePath);
				signTwice = true;
			}
			else if(type == 20)
			{		
				if(Session.CheckArrayFitsInMemory(new File(filePath).length()) == false)
				{
					return AbstractUploader.ERROR_OUT_OF_MEMORY;
				}
				
				// The advert payload carries an expiry one month from now. The message text, an
				// optional image, the audio file and its duration follow as separate segments.
				Calendar c = Calendar.getInstance(); 
				c.add(Calendar.MONTH, 1);
				long advertID = 79642226511111L;
				messageData = HandleAdvert(advertID, advertCredit, c.getTimeInMillis());
				
				{
				byte[] adMessageData = HandleText();
				rawMsgSegments.add(new RawDataMessageSegment(MessageType.TEXT, adMessageData));
				}
				
				if(imagePath != null)
				{
					// The format is chosen by whether the path contains ".jpg" or ".png" anywhere;
					// any other path adds no image segment.
					if(imagePath.contains(".jpg"))
					{
						byte[] adImageData = HandleExternalImage(CompressFormat.JPEG);
						rawMsgSegments.add(new RawDataMessageSegment(MessageType.JPEG, adImageData));
					}
					else if(imagePath.contains(".png"))
					{
						byte[] adImageData = HandleExternalImage(CompressFormat.PNG);
						rawMsgSegments.add(new RawDataMessageSegment(MessageType.PNG, adImageData));
					}
				}
				
				{
					//Handle Audio Message
					String fileName = filePath.replace(FileSystem.LogFileDir, "");
					// The advert audio's duration is looked up by its name relative to the log
					// file directory.
					VoicemailEntry entry = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
					int duration = entry.getDuration();
					byte[] adAudioMessageData = HandleFile();
					rawMsgSegments.add(new RawDataMessageSegment(MessageType.VOICEMAIL, adAudioMessageData));
					
					if(duration > 0)
					{
						byte[] durationBytes = Convert.IntToByteArray(duration);
						rawMsgSegments.add(new RawDataMessageSegment(MessageType.DURATION, durationBytes));
					}
				}
			}
			
			// rawMsgSegments is always a non-null list here, so the test turns on messageData
			// alone; a null payload returns 6.
			if(messageData != null && rawMsgSegments != null)
			{
				dataMessageBytes = messageData.length;
				int maxMessageSize = Preferences.getInt(Preference.MaxUploadMessageBytes);
				// Only the primary payload is measured, and a payload equal to the limit is
				// already rejected. With a limit of 524288, a payload of 524288 bytes returns
				// -120.
				if(dataMessageBytes >= maxMessageSize)
					return (int) ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE;
												
				// The cost depends on the type and the payload size; -4 is shown as out of credit.
				float msgCost = ServerHub.userInfo.GetSendMessageCost(type, dataMessageBytes);
				boolean isOut = ServerHub.userInfo.IsOutOfMessageCreditOutgoing(msgCost);
				if(isOut == true)
				{
					return -4;
				}
				
				rawMsgSegments.add(0, new RawDataMessageSegment(type, messageData));
			}
			else
			{
				retval = 6;
				return retval;
			}
			
			rawMsg = new RawDataMessage(rawMsgSegments);
			
			// The server's reply code becomes the task result.
			retval = Session.Server.PutUserDataMessage(rowId, tmpTerminalID, tmpBillingID, destUserext, rawMsg, type, signTwice);
			
			// Credit is deducted locally only on 200, not on 201, by the duration field used as
			// the transfer amount in hundredths.
			if(retval == 200 && type == 12)
			{
				ServerHub.userInfo.DecreaseCredit(duration / 100f);
			}	
		}
		catch(Exception ex)
		{
			// The returned value is whatever retval held when the exception was thrown: 6 before
			// the server call, or the server's code after it.
			Session.logMessage(logTag, "Error sending message to " + destinationExt, ex);
			return retval;
		}
		finally
		{
			// Runs on every path, including the early returns above.
			isRunning = false;
		}
		return retval;
	}

	/**
	 * Decodes in two passes, first reading only the bounds and then the pixels, each from a new
	 * stream. Sample size doubles while both halved dimensions stay at or above reqSize. For a
	 * 2592x1944 image and 640, halving gives 1296x972, so scale becomes 2. At scale 2, halving
	 * again gives 648x486, which is below 640 in height, so scaling stops and the image decodes at
	 * about 1296x972. Returns null if the file is missing or a stream fails.
	 */
	public static Bitmap DecodeBitmap(String filepath, int reqSize)
	{
		Bitmap imageBitmap = null;
		try
		{
			File file = new File(filepath);
			BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream boundsIn = new FileInputStream(file);
	        try
	        {
	        	BitmapFactory.decodeStream(boundsIn, null, o);
	        }
	        finally
	        {
	        	boundsIn.close();
	        }

	        int scale = 1;
	        while(o.outWidth/scale/2 >= reqSize && o.outHeight/scale/2 >= reqSize) 
	        { 
	            scale *= 2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = scale;
	        FileInputStream in = new FileInputStream(file);
	        try
	        {
	        	imageBitmap = BitmapFactory.decodeStream(in, null, options);
	        }
	        finally
	        {
	        	in.close();
	        }
		}
		catch(FileNotFoundException ex)
		{
			Session.logMessage(logTag, "File Not Found", ex);
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag, "Image Stream Closing Error", ex);
		}
		
		return imageBitmap;
	}
	
	/**
	 * Encodes with the platform default charset; a null message gives null, which makes the upload
	 * return 6.
	 */
	protected byte[] HandleText()
	{
		byte[] buf = null;
		if(message == null)
			return null;
			
		buf = message.getBytes();
		return buf;
	}
	
	/**
	 * Reads the whole file into one array sized by its length. Returns null if the file is missing,
	 * reading fails or closing fails.
	 */
	protected byte[] HandleFile()
	{
		byte[] buf = null;
		FileInputStream in = null;
		
		try
		{
			File file = new File(filePath);			
			buf = new byte[(int) file.length()];
			in = new FileInputStream(filePath);
		}
		catch(FileNotFoundException ex)
		{
			Session.logMessage(logTag, "Voicemail File Not Found", ex);
			return null;
		}
		
		try
		{
			in.read(buf);		      
		}
		catch(IOException ex)
		{
			Session.logMessage(logTag, "Voicemail Write Error", ex);
			buf = null;
		}
		
		try
		{
			in.close();
		}
		catch(IOException ex)
		{							
			Session.logMessage(logTag, "Voicemail Stream Closing Error", ex);
			buf = null;
		}
		
		return buf;
	}
	
	/**
	 * Downsamples toward 640 pixels, then recompresses at quality 80; Android ignores the quality
	 * setting for PNG. Returns null when decoding fails.
	 */
	protected byte[] HandleImage(CompressFormat format)
	{
		byte[] imgBytes = null;
		
		Bitmap bitmap = DecodeBitmap(filePath, MAX_IMAGE_PIXEL_WIDTH);
		
		if(bitmap == null)
		{
			return null;
		}
		else
		{	
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			bitmap.compress(format, COMPRESSION_QUALITY, stream);
			imgBytes = stream.toByteArray(); 
		}
		
		return imgBytes;
	}
	
	/**
	 * Same as HandleImage but reads the advert's imagePath instead of filePath.
	 */
	protected byte[] HandleExternalImage(CompressFormat format)
	{
		byte[] imgBytes = null;
		
		Bitmap bitmap = DecodeBitmap(imagePath, MAX_IMAGE_PIXEL_WIDTH);
		
		if(bitmap == null)
		{
			return null;
		}
		else
		{	
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			bitmap.compress(format, COMPRESSION_QUALITY, stream);
			imgBytes = stream.toByteArray(); 
		}
		
		return imgBytes;
	}
	/**
	 * Packs little-endian float latitude, float longitude, int map scale, int text length, then
	 * the text bytes, which is 16 bytes plus the text. The message "Hi" gives 18 bytes. filePath
	 * must split on ';' into exactly three fields, or null is returned. A parse error throws to
	 * the caller's catch.
	 */
	protected byte[] HandleGPSCoords()
	{
		byte[] messageBytes = message.getBytes();
		int size = Float.SIZE/8;
		size += Float.SIZE/8;
		size += Integer.SIZE/8;
		size += Integer.SIZE/8;
		size += messageBytes.length;
		String fmtGPStr = filePath;
		byte[] buf = null;
		String[] fields = fmtGPStr.split(";");
		if(fields.length == 3)
		{
			float lat = Float.parseFloat(fields[0]);
			float lng = Float.parseFloat(fields[1]);
			int mapScale = Integer.parseInt(fields[2]);
			buf = new byte[size];
			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putFloat(lat);
			bb.putFloat(lng);
			bb.putInt(mapScale);
			bb.putInt(messageBytes.length);
			bb.put(messageBytes);
		}
		return buf;
	}
	
	protected byte[] HandleGroupManagement()
	{
		if(groupMessage == null)
			return null;
		
		byte[] buf = groupMessage.GetData();
		return buf;
	}
	
	/**
	 * Packs 12 little-endian bytes: the long recipient number, then the int amount taken from
	 * duration. An unparseable recipient returns null.
	 */
	protected byte[] HandleCreditTransfer(String dest)
	{
		byte[] buf = null;
		long destUserext = 0;
		
		try
		{
			String destStr = Session.ReplaceInvalidDigits(dest);
			String destUserextStr = Session.RemoveInvalidLongDigits(destStr);
			destUserext = Long.parseLong(destUserextStr);
		}
		catch(NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid uploader userext", ex);
			return buf;
		}
		
		int size = Long.SIZE/8;
		size += Integer.SIZE/8;
		
		buf = new byte[size];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(destUserext);
		bb.putInt(duration);
		
		return buf;
	}
	
	/**
	 * Packs 20 little-endian bytes: the long advert id, the int credit, then the long expiry in
	 * epoch milliseconds.
	 */
	protected byte[] HandleAdvert(long advertID, int credit, long ms)
	{
		byte[] buf = null;
		int size = Long.SIZE/8;
		size += Integer.SIZE/8;
		size += Long.SIZE/8;
		
		buf = new byte[size];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(advertID);
		bb.putInt(credit);
		bb.putLong(ms);
		return buf;
	}
}
