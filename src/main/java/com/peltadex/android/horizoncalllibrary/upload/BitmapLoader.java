package com.peltadex.android.horizoncalllibrary.upload;

import android.app.Activity;
import android.graphics.Bitmap;

import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.reply.PutDataRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one message to the node as a data message (PutDataRequest to the conversation's number,
 * or to the group's id) and handles the result as MessageSendTask does. The packet's segments
 * follow the message type: the text; a picture, video or voicemail read from its file (a
 * voicemail with its seconds); a GIF or sticker id; a recalled message's id; credit; typing;
 * progress media; any other file as binary with its name. Media carry their caption as text, a
 * group message its sender, a timed message its time to live, an e-mail its subject. In a
 * secure conversation with a key the packet goes encrypted in one segment. The statics decode
 * pictures scaled down for previews and sending.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BitmapLoader extends MessageSendTask implements UploadTask
{
	private static final String TAG = BitmapLoader.class.getName();
	protected static final Charset UTF8 = Charset.forName("UTF-8");

	protected byte messageType;
	/** The message's id; for a sent message Clock made it; for a recall, the recalled message's. */
	protected long messageId;
	protected byte priority;
	protected final boolean secure;
	protected final int timedSeconds;
	protected String filePath = "";
	protected String caption = "";
	protected String subject = "";
	protected String url = "";
	protected long groupId = -1;
	protected String groupName = "";
	protected String contactKey = "";
	protected long senderNumber;
	protected int duration;
	protected int amount;
	protected Sticker sticker;
	/** Failures are only logged: no dialogs (typing and seen notices). */
	protected boolean silent;

	public BitmapLoader(Activity activity, long rowId, CallInfo message, long messageId, boolean secure, int timedSeconds)
	{
		super(activity, rowId, message.getNumber(), message.getMessage(), message.getNumber(), messageId, false, 0);
		this.messageType = message.getType();
		this.messageId = messageId;
		this.filePath = StringUtils.isEmpty(message.getReference()) ? "" : message.getReference();
		this.secure = secure;
		this.timedSeconds = timedSeconds;
	}

	public BitmapLoader(Activity activity, long rowId, String number, String text, byte type, String filePath,
			String messageKey, long time, boolean secure, int timedSeconds)
	{
		super(activity, rowId, number, text, number, time, false, 0);
		this.messageType = type;
		this.priority = type;
		this.filePath = filePath == null ? "" : filePath;
		this.messageId = StringUtils.isNumeric(messageKey) ? Long.parseLong(messageKey) : time;
		this.secure = secure;
		this.timedSeconds = timedSeconds;
	}

	/** The picture at path, decoded at a power-of-two reduction that keeps both sides at least size. */
	public static Bitmap load(String path, int size)
	{
		return DataMessageUploader.DecodeBitmap(path, size);
	}

	/** Scales the picture at path down (as load) and writes it back in its own format. */
	public static void resize(String path, int size)
	{
		Bitmap bitmap = load(path, size);
		if (bitmap == null)
			return;
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Unable to resize " + path, e);
		}
	}

	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setContactKey(String contactKey)
	{
		this.contactKey = contactKey;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setSticker(Sticker sticker)
	{
		this.sticker = sticker;
	}

	public void setSenderNumber(long number)
	{
		this.senderNumber = number;
	}

	/** The node's id of the message a recall takes back, as MessageListTask marks it recalled. */
	public void setRecallId(long recallId)
	{
		this.messageId = recallId;
	}

	public void setSilent(boolean silent)
	{
		this.silent = silent;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public void setMessageType(byte messageType)
	{
		this.messageType = messageType;
	}

	public void setDuration(int seconds)
	{
		this.duration = seconds;
	}

	public void setMessageBody(String text)
	{
		this.messageBody = text;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	/** Starts the send on the thread pool. */
	public void start(Void... params)
	{
		Execute(params);
	}

	public void send()
	{
		start();
	}

	/** Where the message goes: the group's id, else the conversation's number (0 when it has no digits). */
	protected long getRecipient()
	{
		if (groupId > 0)
			return groupId;
		String digits = Session.normalizeNumber(phoneNumber);
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	protected static MessageSegment segment(MessageType type, byte[] data)
	{
		return new MessageSegment(type.getCode(), data);
	}

	protected static MessageSegment text(MessageType type, String text)
	{
		return segment(type, (text == null ? "" : text).getBytes(UTF8));
	}

	protected static byte[] intBytes(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	protected static byte[] readFile(String path) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(new File(path), "r");
		try
		{
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		}
		finally
		{
			file.close();
		}
	}

	/** The segments of the message, by its type. */
	protected List<MessageSegment> getSegments() throws IOException
	{
		List<MessageSegment> segments = new ArrayList<MessageSegment>();
		String words = StringUtils.isNotEmpty(caption) ? caption : messageBody;
		if (messageType == MessageType.Jpeg.getCode() || messageType == MessageType.Png.getCode())
		{
			segments.add(new MessageSegment(messageType, readFile(filePath)));
			segments.add(text(MessageType.Text, words));
		}
		else if (messageType == MessageType.Mp4.getCode())
		{
			// A video's reference holds the sent file, then the original: "clip.mp4;orig.mp4".
			segments.add(segment(MessageType.Mp4, readFile(filePath.split(";")[0])));
			segments.add(text(MessageType.Text, words));
		}
		else if (messageType == MessageType.VoiceMail.getCode() || messageType == MessageType.VoiceMailGreeting.getCode())
		{
			segments.add(new MessageSegment(messageType, readFile(filePath)));
			segments.add(segment(MessageType.Duration, intBytes(duration)));
		}
		else if (messageType == MessageType.Giphy.getCode())
		{
			// The GIF's id is the folder its URL names: ".../media/<id>/200w.gif".
			String gif = StringUtils.isNotEmpty(url) ? url : filePath;
			String[] parts = gif.split("/");
			segments.add(text(MessageType.Giphy, parts.length > 1 ? parts[parts.length - 2] : gif));
		}
		else if (messageType == MessageType.Sticker.getCode() && sticker != null)
		{
			segments.add(segment(MessageType.Sticker, sticker.getIdBytes()));
			segments.add(text(MessageType.Text, words));
		}
		else if (messageType == MessageType.RecallMessage.getCode())
		{
			segments.add(segment(MessageType.RecallMessage, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(messageId).array()));
		}
		else if (messageType == MessageType.Receipt.getCode())
		{
			segments.add(segment(MessageType.Receipt, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(messageId).array()));
		}
		else if (messageType == MessageType.TypingOrSeen.getCode())
		{
			segments.add(segment(MessageType.TypingOrSeen, new byte[] { 1 }));
		}
		else if (messageType == MessageType.CreditTransfer.getCode())
		{
			segments.add(segment(MessageType.CreditTransfer, intBytes(amount)));
			segments.add(text(MessageType.Text, messageBody));
		}
		else if (messageType == MessageType.ProgressMedia.getCode())
		{
			segments.add(text(MessageType.ProgressMedia, new File(filePath).getName()));
			segments.add(segment(filePath.endsWith(".mp3") ? MessageType.Mp3 : MessageType.VoiceMail, readFile(filePath)));
		}
		else if (messageType != MessageType.Text.getCode() && StringUtils.isNotEmpty(filePath) && new File(filePath).isFile())
		{
			segments.add(segment(MessageType.Binary, readFile(filePath)));
			segments.add(text(MessageType.FileName, new File(filePath).getName()));
		}
		else
		{
			segments.add(text(MessageType.Text, messageBody));
		}
		if (StringUtils.isNotEmpty(subject))
			segments.add(text(MessageType.EmailSubject, subject));
		if (timedSeconds > 0)
			segments.add(segment(MessageType.TimeToLive, intBytes(timedSeconds)));
		if (groupId > 0)
		{
			long sender = senderNumber != 0 ? senderNumber : Settings2.getLong(SettingKey.UserExt);
			segments.add(text(MessageType.From, String.valueOf(sender)));
		}
		return segments;
	}

	/**
	 * The packet the node gets: the segments, or in a secure conversation with a key, the
	 * segments' packet encrypted with that key in one Encrypted segment.
	 */
	protected MessagePacket getPacket() throws IOException
	{
		String from = String.valueOf(Settings2.getLong(SettingKey.UserExt));
		MessagePacket packet = new MessagePacket(from, getSegments(), false);
		String key = secure ? Session.getSecureKey(phoneNumber) : null;
		if (key == null)
			return packet;
		List<MessageSegment> encrypted = new ArrayList<MessageSegment>();
		encrypted.add(segment(MessageType.Encrypted, EncryptionKeyManager.encrypt(packet.getRawBytes(), key.getBytes(UTF8))));
		return new MessagePacket(from, encrypted, false);
	}

	/** The packet's bytes; null when a file it needs cannot be read. */
	protected byte[] getBody()
	{
		try
		{
			return getPacket().getRawBytes();
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Unable to build the message to " + phoneNumber, e);
			return null;
		}
	}

	/**
	 * Returns the node's status code, -2 offline or on any failure, or the upload-limit code when
	 * the message is larger than the node takes.
	 */
	protected Integer upload()
	{
		try
		{
			if (!Session.isConnected())
				return -2;
			MessagePacket packet = getPacket();
			if (packet.getRawBytes().length > Settings2.getInt(SettingKey.MaxUploadMessageBytes))
				return (int) uploadLimitCode;
			PutDataRequest request = new PutDataRequest(getRecipient(), packet, messageType, sessionId);
			ReplyStatus status = request.send();
			this.result = request.getResult();
			// The node's id of the message, as the recipient keeps it: the first line of its OK
			if (status == ReplyStatus.OK && result != null && result.getMessages() != null && !result.getMessages().isEmpty() && StringUtils.isNumeric(result.getMessages().get(0)))
				Session.setNodeMessageId(sessionId, Long.parseLong(result.getMessages().get(0)));
			return status == null ? -2 : (int) status.getCode();
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Error sending message to " + phoneNumber, e);
			return -2;
		}
		finally
		{
			sending = false;
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		sending = true;
		return upload();
	}

	@Override
	protected void handleResult(Integer result)
	{
		if (silent)
			Session.logDebug(TAG, "Message of type " + messageType + " to " + phoneNumber + ": " + result);
		else
			super.handleResult(result);
	}
}
