/*
 * Packs a list of typed segments into one little-endian byte array, and parses such an array back
 * into segments, then turns those segments into a DataMessage. Both constructors fill the same two
 * fields, the segment list and the byte array, so every getter behaves the same however the
 * message was made. GetMessage uses HasType and GetSegmentByType to pick the message kind from the
 * segment types present. It also applies group membership, sender and credit-balance side effects.
 * The path getters hand the matching segment to RawDataMessageSegment, which writes the segment's
 * bytes to a timestamped file and returns its name or path.
 */
package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.SyncTask;
import com.peltadex.android.horizoncall.datamessaging.DataMessage;
import com.peltadex.android.horizoncall.datamessaging.DataMessageAdvert;
import com.peltadex.android.horizoncall.datamessaging.DataMessageBinaryFile;
import com.peltadex.android.horizoncall.datamessaging.DataMessageGpsCoords;
import com.peltadex.android.horizoncall.datamessaging.DataMessageGroupInvite;
import com.peltadex.android.horizoncall.datamessaging.DataMessageJPEG;
import com.peltadex.android.horizoncall.datamessaging.DataMessageMP4;
import com.peltadex.android.horizoncall.datamessaging.DataMessagePNG;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegment;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentAdvert;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentBinary;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentCreditUpdate;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentDuration;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentFile;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentFilename;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentFrom;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentGroupMembers;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentJPEG;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentMP4;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentPNG;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentText;
import com.peltadex.android.horizoncall.datamessaging.DataMessageSegmentVoicemail;
import com.peltadex.android.horizoncall.datamessaging.DataMessageText;
import com.peltadex.android.horizoncall.datamessaging.DataMessageVoicemail;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.GroupMember;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * The purpose of this class is to encapsulate the underlying dynamic byte array
 * structure of the variable length data message. It contains an array of child
 * raw data message segments.
 * 
 * 
 * A data message contains several segments of different types. The calling application
 * can ask the class to return the raw string value e.g. for text messages, or it can ask
 * for the path to a file that it has written out to the filesystem. 
 * 
 *         
 *         
 *         The underlying byte buffer is of the following structure:
 *         
 *         <pre>
 *         
 *         +---------+-------------+---------------+-----------------+---------------+------+------------------+
 *         | Version | Segment Cnt | Segment1 Type | Segment1 Length | Segment1 Data | ...  | Segment n Data   |
 *         +---------+-------------+---------------+-----------------+---------------+------+------------------+
 *         | 1 Byte  |  1 Byte     | 1 Byte        | 4 Bytes         | Length - 5    | ...  | Length - 5       |
 *         +---------+-------------+---------------+-----------------+---------------+------+------------------+
 * 
 *         
 *         </pre>
 */
public class RawDataMessage
{
	/**
	 * Used only when a credit update fails; the other log calls use LogTag, which holds the
	 * RawDataMessageSegment class name.
	 */
	private static final String		logTag							= RawDataMessage.class.getName();
	/**
	 * Segments in wire order; the lookups below return the first match, so a later segment of the
	 * same type is reached only through GetSegment or the loops that do not break.
	 */
	private List <RawDataMessageSegment>	dataMessageSegments;
	/**
	 * Total bytes: the two header bytes plus each segment's GetLength, or the full array length
	 * when parsed.
	 */
	private int							length;
	private byte []						data;
	/**
	 * Written as the first byte; a parsed message whose first byte differs gets no segments.
	 */
	public static final byte			VERSION							= 0;
	private static final String		LogTag							= RawDataMessageSegment.class.getName();

	/**
	 * Encodes the version, the count, then each segment as type, length and data. Example: one
	 * segment with 5 data bytes has GetLength 5 + 1 + 4 = 10, so length is 2 + 10 = 12 and the
	 * array is 0, 1, type, 10 as four little-endian bytes, then the 5 data bytes.
	 */
	public RawDataMessage(List <RawDataMessageSegment> segments)
	{
		dataMessageSegments = new ArrayList <RawDataMessageSegment>(segments);
		// One byte for the version and one for the segment count.
		length = 1 + 1;
		for (RawDataMessageSegment segment : segments)
		{
			length += segment.GetLength();
		}

		data = new byte [length];

		ByteBuffer dataMessageBuffer = ByteBuffer.wrap(data);
		dataMessageBuffer.order(ByteOrder.LITTLE_ENDIAN);

		dataMessageBuffer.put(VERSION);
		// The count has a single byte on the wire, so the list size is cast down to fit it.
		dataMessageBuffer.put((byte) segments.size());

		for (RawDataMessageSegment segment : segments)
		{
			dataMessageBuffer.put(segment.GetType());
			// The stored length is the whole segment size including its type and length fields,
			// which the parsing constructor undoes by subtracting 5.
			dataMessageBuffer.putInt(segment.GetLength());
			dataMessageBuffer.put(segment.GetData());
		}
	}

	/**
	 * Keeps the given array itself as the message bytes and decodes the segment list from it.
	 * Fewer than two bytes, or a type or length field cut short inside the loop, makes ByteBuffer
	 * throw BufferUnderflowException.
	 */
	public RawDataMessage(byte [] data)
	{
		this.data = data;
		this.length = data.length;

		ByteBuffer dataMessageBuffer = ByteBuffer.wrap(this.data);
		dataMessageBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byte version = dataMessageBuffer.get();
		byte segmentCount = dataMessageBuffer.get();

		if (version == VERSION)
		{
			dataMessageSegments = new ArrayList <RawDataMessageSegment>(segmentCount);
			for (int position = 0; position < segmentCount; position++)
			{
				byte type = dataMessageBuffer.get();
				int segmentLength = dataMessageBuffer.getInt();
				// the stored length includes the type byte and the 4 length bytes
				int segmentDataLength = segmentLength - 1 - 4;
				// A stored length under 5, or one running past the end of the array, stops
				// parsing; segments read before it are kept and the rest are dropped. Example: a
				// stored length of 10 with only 3 bytes left gives 5 > 3, so the loop ends.
				if ((segmentDataLength < 0) || (segmentDataLength > dataMessageBuffer.remaining()))
				{
					break;
				}
				byte segmentData [] = new byte [segmentDataLength];
				dataMessageBuffer.get(segmentData, 0, segmentDataLength);

				dataMessageSegments.add(new RawDataMessageSegment(type, segmentData));
			}
		}
		else
		{
			// Unknown version: an empty list, so HasType is false for every type and GetMessage
			// returns null.
			dataMessageSegments = new ArrayList <RawDataMessageSegment>(0);
		}
	}

	/** 
	 * This method determines the type of the payload by examining the DataMessageSegments' types. It then retrieves
	 * the values of the segments and instantiates the appropriate type of data
	 * message for the payload.
	 * 
	 * @param destinationExt 
	 */
	public DataMessage GetMessage(String destinationExt)
	{
		// Stays null unless a branch below builds a message; the caller gets null when no known
		// type is present, a permission check fails, or writing a file throws.
		DataMessage DataMessage = null;

		// An advert takes precedence over every other type; in that branch the group and credit
		// handling are skipped and only FROM is applied.
		if (HasType(MessageType.ADVERT))
		{
			RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.ADVERT);
			DataMessageSegmentAdvert messageSegmentAdv = new DataMessageSegmentAdvert(rawMessageSegment.GetData());
			try
			{

				RawDataMessageSegment rawTextSegment = GetSegmentByType(MessageType.TEXT);
				DataMessageSegmentText messageSegment = new DataMessageSegmentText(rawTextSegment.GetData());

				RawDataMessageSegment rawVoicemailSegment = GetSegmentByType(MessageType.VOICEMAIL);
				DataMessageSegmentVoicemail voicemailSegment = new DataMessageSegmentVoicemail(rawVoicemailSegment.GetData(), FileSystem.GetUserVoicemailInboxDir());

				RawDataMessageSegment rawDurationSegment = GetSegmentByType(MessageType.DURATION);
				// Without a DURATION segment the duration is built from four zero bytes.
				DataMessageSegmentDuration duration = new DataMessageSegmentDuration(rawDurationSegment != null ? rawDurationSegment.GetData() : new byte [4]);

				RawDataMessageSegment rawPngSegment = GetSegmentByType(MessageType.PNG);
				RawDataMessageSegment rawJpegSegment = GetSegmentByType(MessageType.JPEG);
				// The name comes from the current time in milliseconds, and the full path is
				// formed before any write and passed to the advert as it stands.
				String imageFileName = "LOGO" +  Calendar.getInstance().getTimeInMillis(); 
				String image =  FileSystem.GetUserImagesDir() + imageFileName;
						
				// PNG is written in preference to JPEG; when both are present only the PNG bytes
				// reach the file.
				if(rawPngSegment != null)
					FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawPngSegment.GetData());
				
				else if(rawJpegSegment != null)
					FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawJpegSegment.GetData());
				

				DataMessage = new DataMessageAdvert(messageSegmentAdv, destinationExt,messageSegment, voicemailSegment, duration, image);

				if (HasType(MessageType.FROM))
				{
					RawDataMessageSegment rawFromSegment = GetSegmentByType(MessageType.FROM);
					DataMessageSegmentFrom fromSegment = new DataMessageSegmentFrom(rawFromSegment.GetData());
					String from = null;
					if (fromSegment != null)
					{
						from = fromSegment.toString();
						DataMessage.SetFrom(from);
					}
				}

			}catch(IOException ex)
			{
				// An IOException from the segment constructors or the image write discards the
				// whole advert.
				Session.logMessage(LogTag, "Error writing file when creating AdvertMessage", ex);
				return null;
			}
		}
		else
		{
			// Only the first type present in this chain of text, voicemail, JPEG, PNG, MP4, binary
			// and GPS decides the message kind; for example, a message with both TEXT and JPEG
			// becomes a text message and its JPEG is never written.
			if (HasType(MessageType.TEXT))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.TEXT);
				DataMessageSegmentText messageSegment = new DataMessageSegmentText(rawMessageSegment.GetData());
				String message = messageSegment.toString();
				DataMessage = new DataMessageText(destinationExt, message);
			}
			else if (HasType(MessageType.VOICEMAIL))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.VOICEMAIL);
				DataMessageSegmentVoicemail voicemailSegment = new DataMessageSegmentVoicemail(rawMessageSegment.GetData(), FileSystem.GetUserVoicemailInboxDir());

				try
				{

					// With a DURATION segment the voicemail carries its length; otherwise the
					// two-argument constructor is used.
					if (HasType(MessageType.DURATION))
					{
						RawDataMessageSegment rawDurationSegment = GetSegmentByType(MessageType.DURATION);
						DataMessageSegmentDuration duration = new DataMessageSegmentDuration(rawDurationSegment.GetData());
						if (duration != null)
						{

							DataMessage = new DataMessageVoicemail(destinationExt, voicemailSegment, duration);
						}
					}
					else
					{
						DataMessage = new DataMessageVoicemail(destinationExt, voicemailSegment);
					}
				}
				catch (IOException ex)
				{
					Session.logMessage(LogTag, "Error writing file when creating DataFileMessageType", ex);
					return null;
				}
			}
			else if (HasType(MessageType.JPEG))
			{
				// Each media branch needs the permission for the given number; when it is missing,
				// or the file write throws and is only logged, DataMessage stays null.
				if (ServerHub.userInfo.HasDataSegmentPermission(3))
				{
					RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.JPEG);
					DataMessageSegmentJPEG jpegSegment = new DataMessageSegmentJPEG(rawMessageSegment.GetData());

					try
					{
						DataMessage = new DataMessageJPEG(destinationExt, jpegSegment);
					}
					catch (IOException ex)
					{
						Session.logMessage(LogTag, "Unable to write file.", ex);
					}
				}
			}
			else if (HasType(MessageType.PNG))
			{
				if (ServerHub.userInfo.HasDataSegmentPermission(4))
				{
					RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.PNG);
					DataMessageSegmentPNG pngSegment = new DataMessageSegmentPNG(rawMessageSegment.GetData());

					try
					{
						DataMessage = new DataMessagePNG(destinationExt, pngSegment);
					}
					catch (IOException ex)
					{
						Session.logMessage(LogTag, "Unable to write file.", ex);
					}
				}
			}
			else if (HasType(MessageType.MP4))
			{
				if (ServerHub.userInfo.HasDataSegmentPermission(5))
				{
					RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.MP4);
					DataMessageSegmentMP4 mp4Segment = new DataMessageSegmentMP4(rawMessageSegment.GetData());

					try
					{
						DataMessage = new DataMessageMP4(destinationExt, mp4Segment);
					}
					catch (IOException ex)
					{
						Session.logMessage(LogTag, "Unable to write file.", ex);
					}
				}
			}
			else if (HasType(MessageType.BINARY))
			{
				if (ServerHub.userInfo.HasDataSegmentPermission(9))
				{
					DataMessageSegment filenameSegment = null;
					// A binary file needs a FILENAME segment with a non-empty name; without one
					// nothing is built and the binary bytes are ignored.
					if (HasType(MessageType.FILENAME))
					{

						RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.FILENAME);
						filenameSegment = new DataMessageSegmentFilename(rawMessageSegment.GetData());

					}

					if (filenameSegment != null)
					{
						String filename = filenameSegment.toString();
						if ((filename != null) && !filename.equalsIgnoreCase(""))
						{
							RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.BINARY);
							DataMessageSegmentFile binarySegment = new DataMessageSegmentBinary(rawMessageSegment.GetData(),
																								filename);

							try
							{
								DataMessage = new DataMessageBinaryFile(destinationExt, binarySegment);
							}
							catch (IOException ex)
							{
								Session.logMessage(LogTag, "Unable to write binary file", ex);
							}
						}
					}
				}
			}
			else if (HasType(MessageType.GPS_COORDS))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.GPS_COORDS);
				DataMessageSegmentGPSCoords GPSCoordsSegment = new DataMessageSegmentGPSCoords(rawMessageSegment.GetData());
				DataMessage = new DataMessageGpsCoords(destinationExt, GPSCoordsSegment);
			}

			// Group, sender and credit handling run after the kind is chosen, whichever kind it
			// was.
			if (HasType(MessageType.GROUP_MANAGEMENT))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.GROUP_MANAGEMENT);
				DataMessageSegmentGroupMembers segment = new DataMessageSegmentGroupMembers(rawMessageSegment.GetData());
				// A non-empty member list is stored against the destination and leaves DataMessage
				// as it is; an empty list whose decoded segment reports type 2 replaces whatever
				// the chain above built with an invite.
				if (segment.GetMemberCount() > 0)
				{
					List <GroupMember> groupMembers = segment.GetSortedMembers();
					MessagesActivity.SetGroupMembers(destinationExt, groupMembers);
				}
				else
				{
					if(segment.GetType() == 2)
						DataMessage = new DataMessageGroupInvite(destinationExt, "[Invite]");
				}
			}



			// The sender is attached only when a message was built; the advert branch always has
			// one by this point.
			if (HasType(MessageType.FROM))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.FROM);
				DataMessageSegmentFrom messageSegment = new DataMessageSegmentFrom(rawMessageSegment.GetData());
				String from = null;
				if (messageSegment != null && DataMessage != null)
				{
					from = messageSegment.toString();
					DataMessage.SetFrom(from);
				}
			}
			// A credit update acts on the application and its screens, not on the returned
			// message.
			if (HasType(MessageType.CREDIT_UPDATE))
			{
				RawDataMessageSegment rawMessageSegment = GetSegmentByType(MessageType.CREDIT_UPDATE);                
				DataMessageSegmentCreditUpdate creditUpdate = new DataMessageSegmentCreditUpdate(rawMessageSegment.GetData());
				if (creditUpdate != null)
				{
					try
                    {
						// A negative balance triggers a fresh login and registration; otherwise
						// Session.IgnoreBalanceUpdateCheck is set and a SyncTask is run with the
						// single parameter 4. The settings screen is refreshed in both cases.
						if (creditUpdate.GetCreditBalance() < 0)
						{
							SettingsActivity.LoginAndReregister();                 
						}
						else
						{
							Session.IgnoreBalanceUpdateCheck = true;                        	
							SyncTask creditSync = new SyncTask(MainActivity.getInstance());                                                
							Integer [] params = new Integer [1];
							params [0] = 4;                                 
							creditSync.Execute(params);
						}                                             
						SettingsActivity.UpdateScreen();
                    }
					catch (Exception ex)
                    {
                        // Any failure here is logged and swallowed, so the message built above is
                        // still returned.
                        Session.logMessage(logTag, "Credit Update failed:", ex);
                    }
				}
			}
		}

		return DataMessage;
	}

	/**
	 * @param messageType
	 * @return True if it has that type
	 */
	public boolean HasType(byte messageType)
	{
		// Linear scan that stops at the first segment of the requested type.
		boolean retVal = false;
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if (segment.GetType() == messageType)
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * @param messageType
	 * @return The segment matching the given type
	 */
	public RawDataMessageSegment GetSegmentByType(byte messageType)
	{
		// Returns the first segment of the type, or null when none matches.
		RawDataMessageSegment retVal = null;
		for (int i = 0; i < dataMessageSegments.size(); i++)
		{
			if (dataMessageSegments.get(i).GetType() == messageType)
			{
				retVal = dataMessageSegments.get(i);
				break;
			}
		}
		return retVal;
	}

	/**
	 * @return The String associated with the text segment or null
	 *         if there is no text
	 */
	public String GetMessageString()
	{
		String text = null;
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			// Type 0 is the code RealiseSegment decodes as text, using the platform default
			// charset.
			if (segment.GetType() == 0)
			{
				text = (String) segment.RealiseSegment();
				break;
			}
		}
		return text;
	}

	/**
	 * @return The name of the voicemail file written for messages containing
	 *         an audio voicemail or null if there is not one
	 */
	public String GetVoicemailPath(String recipientExt)
	{
		// Writes the first type 1 segment's bytes to a new timestamped file in the voicemail inbox
		// and returns its file name; null when there is no such segment or the write fails.
		String voicemailFilename = null;
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if (segment.GetType() == 1)
			{
				voicemailFilename = segment.GetVoicemailPath(recipientExt);
				break;
			}
		}
		return voicemailFilename;
	}
	
	/**
	 * The duration comes from the last type 7 segment, because that loop does not break, and
	 * defaults to 0. It becomes part of the voicemail file name.
	 */
	public String GetVoicemailPathWithDuration(String recipientExt)
	{
		String voicemailFilename = null;
		int duration = 0;
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if (segment.GetType() == 7)
			{
				duration = segment.GetDuration();
			}
		}
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if (segment.GetType() == 1)
			{
				voicemailFilename = segment.GetVoicemailPathWithDuration(recipientExt,duration);
				break;
			}
		}
		return voicemailFilename;
	}

	public int GetCreditBalance()
	{
		// The last type 10 segment wins; with none, the balance is 0.
		int credit = 0;
		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if (segment.GetType() == 10)
			{
				credit = segment.GetCreditBalance();
			}
		}
		return credit;
	}


	public String GetImagePath()
	{
		// The first type 3 or 4 segment is written under the public DCIM directory with a .jpeg or
		// .png name. Each call writes another timestamped copy and returns its path, or null on
		// failure.
		String imagePath = null;

		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			if ((segment.GetType() == 3) || (segment.GetType() == 4))
			{
				imagePath = (String) segment.RealiseSegment();
				break;
			}
		}

		return imagePath;
	}
	public String GetMP4Path()
	{
		String MP4Path = null;

		for (RawDataMessageSegment segment : dataMessageSegments)
		{
			// Type 5 is written the same way with an .mp4 name.
			if (segment.GetType() == 5)
			{
				MP4Path = (String) segment.RealiseSegment();
				break;
			}
		}

		return MP4Path;
	}


	/**
	 * @return The raw bytes of the data message
	 */
	public byte [] GetBytes()
	{
		// The same array the message holds, not a copy, so changing it changes this message's
		// bytes but not its parsed segments.
		return data;
	}

	/**
	 * @return The length of the data message in bytes
	 */
	public int GetLength()
	{
		// For a parsed message this is the array length, which can include trailing bytes that no
		// segment consumed.
		return length;
	}

	public RawDataMessageSegment GetSegment(int position)
	{
		RawDataMessageSegment retVal = null;

		// Out-of-range positions, negatives included, give null instead of throwing.
		if ((position >= 0) && (position < dataMessageSegments.size()))
		{
			retVal = dataMessageSegments.get(position);
		}

		return retVal;
	}
}
