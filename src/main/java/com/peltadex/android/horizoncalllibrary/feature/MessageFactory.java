package com.peltadex.android.horizoncalllibrary.feature;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

/**
 * Decides what a received message packet is and what to do with it, by the segments it carries
 * and the header it came with: who sent it, which acknowledgement the node gets, whether it is
 * stored, and the handling of the kinds that are not (server notices, joiners and recalls,
 * typing).
 */
public class MessageFactory
{
	/** The extension the message came from. */
	public long getPacketSenderId(PacketHeader header, byte[] data)
	{
		return header.getFrom();
	}

	/**
	 * A copy of a message this user sent from elsewhere (the sender is the user's own
	 * extension): it gets no received acknowledgement and is filed under its recipient.
	 */
	public boolean shouldSkipReceivedAck(byte[] data, long sender, String recipient, MessagePacket packet)
	{
		return sender == Settings2.getLong(SettingKey.UserExt) && !String.valueOf(sender).equals(recipient);
	}

	/** The conversation a copy of the user's own message is filed under: its recipient. */
	public long getFallbackMessageId(byte[] data, long sender, String recipient, MessagePacket packet)
	{
		return Long.parseLong(recipient);
	}

	/**
	 * Typing indicators are acknowledged as such, copies with a plain Ack, everything else OK (the
	 * node then tells the sender it was delivered); one still encrypted (its key not here yet) is
	 * not taken (RetryLater): the node keeps it until it is fetched again with the key.
	 */
	public byte getAckType(byte[] data, long sender, String recipient, MessagePacket packet, boolean skipReceivedAck)
	{
		if (packet.hasSegment(MessageType.Encrypted.getCode()))
			return ReplyStatus.RetryLater.getCode();
		if (isTypingMessage(packet))
			return ReplyStatus.AckTyping.getCode();
		return skipReceivedAck ? ReplyStatus.Ack.getCode() : ReplyStatus.OK.getCode();
	}

	/** A profile (MetaData) from the sender. */
	public boolean shouldTrackSender(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.MetaData.getCode());
	}

	public boolean isEmailMessage(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.EmailFrom.getCode());
	}

	/** A server notice (new items, a credit update) with no text: shown when read, not stored. */
	public boolean isNotification(MessagePacket packet)
	{
		return (packet.hasSegment(MessageType.NewItem.getCode()) || packet.hasSegment(MessageType.CreditUpdate.getCode()))
				&& !packet.hasSegment(MessageType.Text.getCode());
	}

	public void handleNotification(DataMessage message, PacketHeader header)
	{
		Session.markPacketHandled(Long.valueOf(header.getMessageId()));
	}

	/** A contact who joined, or a recall of a message the sender sent. */
	public boolean isControlMessage(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.NewJoiner.getCode()) || packet.hasSegment(MessageType.RecallMessage.getCode());
	}

	/** A joiner becomes an app user; a recalled message is removed. */
	public void handleControlMessage(DataMessage message, PacketHeader header)
	{
		if (message instanceof NewJoinerMessage)
		{
			Session.addAppUser(String.valueOf(((NewJoinerMessage) message).getUserExt()));
		}
		else if (message instanceof RecallMessage)
		{
			DatabaseHelper.getInstance().getWritableDatabase().delete("Messages", "MessageId=?",
					new String[] { String.valueOf(((RecallMessage) message).getRecalledId()) });
		}
		Session.markPacketHandled(Long.valueOf(header.getMessageId()));
	}

	public boolean isTypingMessage(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.TypingOrSeen.getCode());
	}

	public boolean isScreenshot(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.Screenshot.getCode());
	}

	/** The media a caller plays while their call rings here. */
	public boolean isCallMessage(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.ProgressMedia.getCode());
	}

	/** Stored under the caller, so it plays when their call rings. */
	public CallInfo handleCallMessage(DataMessage message, PacketHeader header)
	{
		CallInfoImpl info = new CallInfoImpl(String.valueOf(header.getFrom()), 0, message.getDisplayText(), message.getType(),
				DateFormatter.format(header.getReceivedDate()), 0, true, message.getFilePath(), "", header.getMessageId(),
				header.getHeaderId(), false, null, 0);
		Session.saveMessage(info, false);
		return info;
	}

	/** An invitation into a group (a group management segment with the invite action). */
	public boolean isEntityMessage(MessagePacket packet)
	{
		MessageSegment management = packet.findFirstSegment(MessageType.GroupManagement.getCode());
		return management != null && new GroupManagementPayload(management.getData()).getAction() == 2;
	}

	/** Stored in the inviting group's conversation. */
	public CallInfo handleEntityMessage(DataMessage message, String sender, PacketHeader header)
	{
		ConversationRecord record = new ConversationRecord(sender, 0, message.getDisplayText(), message.getType(),
				DateFormatter.format(header.getReceivedDate()), 0, true, "", String.valueOf(header.getFrom()), header.getMessageId(),
				header.getHeaderId(), false, null, 0);
		Session.saveMessage(record, false);
		return record;
	}

	/**
	 * A member's message relayed by a group: it comes from the group's address and names its
	 * member (From) or carries the group's details or members. A group's own notices carry
	 * neither and are kept as the conversation's.
	 */
	public boolean isGroupMessage(MessagePacket packet)
	{
		return ConversationRecord.isGroup(packet.getSender()) && (packet.hasSegment(MessageType.From.getCode())
				|| packet.hasSegment(MessageType.GroupDetails.getCode()) || packet.hasSegment(MessageType.GroupManagement.getCode()));
	}

	public String getGroupId(MessagePacket packet)
	{
		return packet.getSender();
	}

	public boolean isOneToOne(MessagePacket packet)
	{
		return !isGroupMessage(packet);
	}

	/** A change to the group's members (not an invitation). */
	public boolean isGroupUpdate(MessagePacket packet)
	{
		return packet.hasSegment(MessageType.GroupManagement.getCode()) && !isEntityMessage(packet);
	}

	/** Keeps the group's new members and permissions with its conversation. */
	public void applyGroupUpdate(MessagePacket packet)
	{
		MessageSegment management = packet.findFirstSegment(MessageType.GroupManagement.getCode());
		ContentValues values = new ContentValues();
		values.put("UserPermissions", GroupAction.encode(new GroupManagementPayload(management.getData()).getPermissions()));
		DatabaseHelper.getInstance().getWritableDatabase().update("Chats", values,
				"GroupID IN (SELECT _id FROM Groups WHERE Number=?)", new String[] { Session.storedAddress(getGroupId(packet)) });
	}

	/** The group's key: its address. */
	public byte[] getGroupKey(MessagePacket packet)
	{
		return GroupAction.encode(getGroupId(packet));
	}

	/** The key of the conversation a message is filed under: its sender's address. */
	public byte[] getConversationKey(MessagePacket packet)
	{
		return GroupAction.encode(packet.getSender());
	}

	/** The group details text without its first field (the group's id). */
	public String getGroupDetails(MessagePacket packet)
	{
		MessageSegment details = packet.findFirstSegment(MessageType.GroupDetails.getCode());
		if (details == null)
			return "";
		String text = new GroupDetailsPayload(details.getData()).toString();
		int separator = text.indexOf(';');
		return separator < 0 ? "" : text.substring(separator + 1);
	}

	/** An advert's details are kept beside its stored message (as the app's Adverts rows). */
	public void onMessageStored(DataMessage message, long messageDbId)
	{
		if (message instanceof AdvertMessage && messageDbId > 0)
		{
			AdvertMessage advert = (AdvertMessage) message;
			ContentValues values = new ContentValues();
			values.put("fMessageID", messageDbId);
			values.put("AdvertID", advert.getAdvertId());
			values.put("Duration", advert.getDuration());
			values.put("TotalBalance", advert.getCredit());
			values.put("CurrentBalance", advert.getCredit());
			values.put("AdvertBanner", advert.getLogo());
			values.put("ExpirationDate", advert.getExpirationDate());
			values.put("LargeAdvertImage", advert.getLargeLogo());
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			db.insert("Adverts", null, values);
		}
	}

}
