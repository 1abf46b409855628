/*
 * Fetches the body of one incoming packet from a node over an open SocketConnection, then decodes
 * it and decrypts it when needed. It then sends the receipt acknowledgement and stores or
 * dispatches the message. fetchMessage runs under a class-wide lock and skips packets that Session
 * already marks as handled. It writes a GetDataMessage request built from the PacketHeader, then
 * either only reads the reply (mode equal to ReplyStatus.No) or reads a length-prefixed payload.
 * The payload becomes a MessagePacket whose segments decide key handling, and MessageFactory
 * checks decide whether it is treated as email, notification, control, typing, call, entity, group
 * or plain message. Messages that fail to decrypt wait in the static awaitingKey map until
 * fetchAwaitingKey reconnects and fetches them again.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.os.Message;

import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.feature.DataMessage;
import com.peltadex.android.horizoncalllibrary.feature.Decryptor;
import com.peltadex.android.horizoncalllibrary.feature.EncryptionKeyPayload;
import com.peltadex.android.horizoncalllibrary.feature.MessageFactory;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.TypingMessage;
import com.peltadex.android.horizoncalllibrary.feature.EmailMessage;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Deobfuscator;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.message.OutgoingPacket;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.storage.EncryptedSegment;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class MessageFetchTask implements Callable
{
    private static final String TAG = MessageFetchTask.class.getName();
    /**
     * LOCK is static, so fetches from every instance and connection run one at a time. Two tasks
     * therefore never pass the handled check and process at the same moment.
     */
    private static final Object LOCK = new Object();
    private final SocketConnection connection;
    private final PacketHeader request;
    private final byte mode;
    private final MessageFactory processor;
    /**
     * This is per instance and only ever turns true, after a successful decrypt. It is passed into
     * the rebuilt MessagePacket and into every save call.
     */
    private boolean encrypted = false;
    /** Messages that came before their sender's key, by message id; fetchAwaitingKey fetches them again. */
    private static final Map<Long, PacketHeader> awaitingKey = new ConcurrentHashMap<Long, PacketHeader>();

    public MessageFetchTask(SocketConnection connection, PacketHeader request, byte mode) {
        this.connection = connection;
        this.request = request;
        this.mode = mode;
        this.processor = new MessageFactory();
    }

    public CallInfo fetchMessage() {

        synchronized (LOCK)
        {
            // A packet whose message id is already handled returns null without touching the
            // socket.
            if ( !Session.isPacketHandled(Long.valueOf(request.getMessageId())) )
            {
                try
                {
                    // Both node ids are truncated to a byte, so node 300 becomes 44. Comparing the
                    // two later decides whether a node reply is read.
                    byte nodeId            = (byte) Settings2.getLong(SettingKey.NodeID);
                    byte nodeIdFromPacket  = (byte) request.getNodeId();

                    ReplyParser replyParser = new ReplyParser();

                    // The header is read from the connection before the request is built, because
                    // the outgoing packet is built from it.
                    byte[] bHeader = replyParser.readHeader(connection);

                    // 34 bytes hold four longs (32 bytes) plus the node id byte and the mode byte,
                    // all little-endian, in exactly the order of the puts below.
                    ByteBuffer body = ByteBuffer.wrap(new byte[34]).order(ByteOrder.LITTLE_ENDIAN);

                    body.putLong(request.getHeaderId());
                    body.putLong(request.getMessageId());
                    body.putLong(request.getCdrToken());
                    body.putLong(request.getFrom());
                    body.put(nodeId);
                    body.put(mode);
                    OutgoingPacket packet = new OutgoingPacket(bHeader, com.peltadex.android.horizoncalllibrary.feature.MessageType.GetDataMessage, 0L, 0, (byte) 0, (byte[][]) null, body.array(), false);

                    connection.write(packet.toBytes());

                    // In mode No, only the request is sent and no payload follows. The node reply
                    // is read only when this device's node matches the packet's node.
                    if (mode == ReplyStatus.No.getCode())
                    {
                        if(nodeId == nodeIdFromPacket)
                            replyParser.readReply(connection, true, ReplyStatus.OK);
                    }
                    else //Read payload data
                    {
                        // The payload is preceded by a 4-byte little-endian length, so bytes 10 00
                        // 00 00 mean 16. A length of zero or less falls through to return null.
                        byte[] bLen = new byte[4];
                        connection.readFully(bLen, bLen.length, SocketConnection.READ_TIMEOUT);

                        int len	= ByteBuffer.wrap(bLen).order(ByteOrder.LITTLE_ENDIAN).getInt();

                        if (len > 0)
                        {
                            int bytesRead = 0;

                            // Grow the buffer as data actually arrives instead of trusting the announced length up front
                            byte[] msg = new byte[Math.min(len, 8192)];

                            // The buffer doubles whenever it is full, capped at len. For len 20000
                            // it grows from 8192 to 16384 and then to 20000. The long arithmetic
                            // keeps the doubling from overflowing int.
                            while (bytesRead < len)
                            {
                                if (bytesRead == msg.length)
                                {
                                    msg = Arrays.copyOf(msg, (int) Math.min((long) len, (long) msg.length * 2));
                                }
                                bytesRead += connection.read(msg, bytesRead, msg.length - bytesRead, SocketConnection.READ_TIMEOUT);
                            }

                            // Only a buffer filled to exactly len is processed.
                            if (bytesRead == len)
                            {
                                Deobfuscator deObfuscator = new Deobfuscator();

                                byte[] deObfuscated = deObfuscator.deobfuscate(msg);
                                // The received date is formatted once and reused as the timestamp
                                // for saves and conversation updates.
                                String msgReceived  = DateFormatter.format(request.getReceivedDate());
                                // The sender id comes from the header and the decoded bytes. Its
                                // decimal string keys the key cache, the decryptor and most saves.
                                long outPacketId    = processor.getPacketSenderId(request, deObfuscated);
                                String outPacketIdString = Long.toString(outPacketId);

                                // Check if the message has encryption key.
                                MessagePacket incomingMessage = new MessagePacket(outPacketIdString, deObfuscated, encrypted);
                                // A key segment caches its key version for this sender and asks
                                // EncryptionKeyManager for the key using the user's own extension.
                                // The message is then processed as it is.
                                if (incomingMessage.hasSegment(MessageType.EncryptionKey.getCode()))
                                {
                                    EncryptedSegment encryptedKey = incomingMessage.getSegment(MessageType.EncryptionKey.getCode());
                                    EncryptionKeyPayload keyPayload = new EncryptionKeyPayload(encryptedKey.getData());
                                    String keyVersion = String.valueOf(keyPayload.getKeyVersion());
                                    Session.cacheKeyVersion(outPacketIdString, keyVersion);
                                    long userExt = Settings2.getLong(SettingKey.UserExt);

                                    EncryptionKeyManager keyManager = new EncryptionKeyManager(String.valueOf(userExt), outPacketIdString, keyVersion);
                                    keyManager.requestKey(false);
                                }
                                else if (incomingMessage.hasSegment(MessageType.Encrypted.getCode()))
                                {
                                    // When no key is cached, a KeyRequest is started, and
                                    // decryption is still attempted right after.
                                    if (Session.getCachedKey(outPacketIdString) == null)
                                    {
                                        long conversationId = Long.valueOf(outPacketIdString);

                                        new KeyRequest(AppContext.getInstance(), conversationId, true, false).Execute(new String[0]);
                                    }
                                    EncryptedSegment encryptedSegment = incomingMessage.getSegment(MessageType.Encrypted.getCode());
                                    Decryptor decryptor = new Decryptor(outPacketIdString, encryptedSegment.getData());

                                    byte[] decryptedMessage = decryptor.decrypt(); // Returns null if it can't decrypt
                                    // On a failed decrypt, the cached key is dropped and requested
                                    // again, and the message waits for it (the node keeps it);
                                    // incomingMessage stays the undecrypted packet.
                                    if (decryptedMessage == null)
                                    {
                                        awaitingKey.put(request.getMessageId(), request);
                                        Session.removeCachedKey(outPacketIdString);
                                        long conversationId = Long.valueOf(outPacketIdString);
                                        new KeyRequest(AppContext.getInstance(), conversationId, true, false).Execute(new String[0]);
                                    }
                                    else
                                    {
                                        // From here on, the packet is rebuilt from the plaintext
                                        // and saves are flagged as encrypted.
                                        encrypted = true;
                                        incomingMessage = new MessagePacket(outPacketIdString, decryptedMessage, encrypted);
                                    }
                                }

                                DataMessage dataMessage = incomingMessage.toDataMessage(outPacketIdString);

                                // All three acknowledgement decisions are made before writing.
                                // fallbackMessageId is computed only when the received ack is
                                // skipped and is 0 otherwise.
                                boolean dontSendReceivedAck = processor.shouldSkipReceivedAck(deObfuscated, outPacketId, request.getMessageKey(), incomingMessage); // decide if the message received ack should not be sent back
                                long fallbackMessageId = dontSendReceivedAck ? processor.getFallbackMessageId(deObfuscated, outPacketId, request.getMessageKey(), incomingMessage) : 0L;
                                byte sendReceivedAck = processor.getAckType(deObfuscated, outPacketId, request.getMessageKey(), incomingMessage, dontSendReceivedAck); // ack type to write back

                                // The ack goes out before any storage, so it is sent even when
                                // dataMessage turns out null below.
                                connection.write(sendReceivedAck); // write reply to socket

                                if(nodeId == nodeIdFromPacket)
                                    replyParser.readReply(connection, true, ReplyStatus.OK);

                                // A payload with no usable DataMessage ends here, already
                                // acknowledged and not stored.
                                if (dataMessage == null)
                                {
                                    return null;
                                }

                                String msgToShow	= dataMessage.getDisplayText();

                                // When there is no display text, the message's toString form is
                                // shown instead.
                                if (msgToShow == null || msgToShow.isEmpty())
                                    msgToShow	= dataMessage.toString();

                                byte messageType	= dataMessage.getType();
                                String reference = dataMessage.getReference();
                                String messageStatus = dataMessage.getStatus();
                                int expiration      = dataMessage.getExpiration();
                                if (processor.shouldTrackSender(incomingMessage))
                                {
                                    Session.trackSender(outPacketId);
                                }

                                CallInfo messageInfo;
                                long messageDbId;

                                // Email messages are saved under the sender's email address
                                // instead of the packet sender id.
                                if (processor.isEmailMessage(incomingMessage))
                                {
                                    EmailMessage emailMessage = (EmailMessage) dataMessage;
                                    messageInfo = new CallInfoImpl(emailMessage.getEmailAddress(), 0, msgToShow, messageType, msgReceived, 0, true, reference,
                                            "", request.getMessageId(), request.getHeaderId(), false, null, expiration);
                                    messageDbId = Session.saveMessage((CallInfoImpl) messageInfo, encrypted);
                                }
                                else if (processor.isNotification(incomingMessage))
                                {
                                    // Notifications return the HANDLED marker and skip the
                                    // conversation status and timestamp updates below.
                                    processor.handleNotification(dataMessage, request);
                                    messageInfo = CallInfoImpl.HANDLED;
                                    return messageInfo;
                                }
                                else if (processor.isControlMessage(incomingMessage))
                                {
                                    // Control messages are handled by the processor and produce no
                                    // CallInfo.
                                    processor.handleControlMessage(dataMessage, request);
                                    return null;
                                }
                                else if (processor.isTypingMessage(incomingMessage))
                                {
                                    TypingMessage typingMessage = (TypingMessage) dataMessage;
                                    Session.logDebug(TAG, "TypingOrSeen: Received. TypingAndSeen: " + typingMessage.getTypingState().isTyping());
                                    Date dateSent = new Date();
                                    Date dateReceived = new Date();
                                    // Both dates start as the current time and are passed to
                                    // MessagesActivity helpers. When headerId is 0, dateReceived
                                    // keeps the current time.
                                    MessagesActivity.formatMessageDate(msgReceived, msgReceived, dateSent);
                                    if (request.getHeaderId() != 0)
                                        MessagesActivity.formatTimestamp(request.getHeaderId(), dateReceived);
                                    long packetLif = dateSent.getTime() - dateReceived.getTime();
                                    // Recent unless sent at least 5 seconds after the packet's own timestamp
                                    boolean isRecentPacket = packetLif >= 5000 && dateSent.getTime() >= dateReceived.getTime() ? false : true;
                                    boolean typing = typingMessage.getTypingState().isTyping();
                                    // For group typing the group id is compared, and for direct
                                    // typing the sender is compared.
                                    String senderPhoneNumberString = !processor.isGroupMessage(incomingMessage) ? dataMessage.getSender() : processor.getGroupId(incomingMessage);
                                    String currentConversationId = StringUtils.isEmpty(MessagesActivity.getConversationId()) ? "" : Session.getConversationAddress(MessagesActivity.getConversationId());
                                    String currentConversationPhoneNumberString = "";
                                    try
                                    {
                                        // The open conversation's address is normalized through a
                                        // long parse, so "0415" becomes "415". A non-numeric
                                        // address stays "", which matches only an empty sender.
                                        currentConversationPhoneNumberString = String.valueOf(Long.parseLong(currentConversationId));
                                    }
                                    catch (Exception e)
                                    {
                                        // not a number, stays empty
                                    }

                                    if (currentConversationPhoneNumberString.equals(senderPhoneNumberString))
                                    {
                                        // The typing indicator is posted only for the open
                                        // conversation, only while typing, and only for a recent
                                        // packet.
                                        if (typing && isRecentPacket)
                                        {
                                            Message msgTyping = Message.obtain();
                                            MessagesActivity.typingHandler.sendMessage(msgTyping);
                                        }
                                    }

                                    // Last activity is updated for every typing message, whether
                                    // or not its conversation is open.
                                    long conversationDbId = Session.getConversationDbId(senderPhoneNumberString);
                                    Session.setLastActivity(conversationDbId, DateFormatter.format(request.getReceivedDate()));

                                    if (currentConversationPhoneNumberString.equals(senderPhoneNumberString))
                                    {
                                        if (!typing)
                                        {
                                            Message msgNotTyping = Message.obtain();
                                            MessagesActivity.contactHandler.sendMessage(msgNotTyping);
                                        }
                                    }

                                    // Typing packets are marked handled before returning null, so
                                    // a repeat of the same message id is skipped.
                                    Session.markPacketHandled(Long.valueOf(request.getMessageId()));
                                    return null;
                                }
                                else if (processor.isCallMessage(incomingMessage))
                                {
                                    // Call and entity messages are returned straight from the
                                    // processor, without the conversation updates below.
                                    return processor.handleCallMessage(dataMessage, request);
                                }
                                else if (processor.isEntityMessage(incomingMessage))
                                {
                                    return processor.handleEntityMessage(dataMessage, outPacketIdString, request);
                                }
                                else if (processor.isGroupMessage(incomingMessage)) // If it is a group message
                                {
                                    // A GroupDetails message that is not a group update has its
                                    // payload rebuilt. The stored group name is merged with the
                                    // encoded details, reparsed, and shown through toString.
                                    boolean isSubscriberGroupInfo = !processor.isGroupUpdate(incomingMessage) && messageType == MessageType.GroupDetails.getCode() ? true : false;
                                    if (isSubscriberGroupInfo) // Build subscriber info
                                    {
                                        byte[] groupKey = processor.getGroupKey(incomingMessage);
                                        String gName = Session.getGroupName(groupKey);
                                        byte[] newData = GroupAction.merge(GroupAction.encode(gName), GroupAction.encode(processor.getGroupDetails(incomingMessage)));
                                        incomingMessage.setPayload(newData);
                                        dataMessage = incomingMessage.toDataMessage(outPacketIdString);
                                        msgToShow = dataMessage.toString();
                                    }

                                    // The group record is keyed by group id, and the sender id is
                                    // kept as its own string field.
                                    messageInfo	= new ConversationRecord(processor.getGroupId(incomingMessage), 0, msgToShow, messageType, msgReceived, msgReceived,  0, true, reference,
                                            String.valueOf(outPacketId), request.getMessageId(), request.getHeaderId(), dontSendReceivedAck, null, expiration);

                                    messageDbId = Session.saveGroupMessage((ConversationRecord)messageInfo, processor.getGroupKey(incomingMessage), messageType == MessageType.GroupDetails.getCode() ? processor.getGroupDetails(incomingMessage) : "", encrypted);

                                    if (processor.isGroupUpdate(incomingMessage))
                                    {
                                        // The group update is applied only after the message is
                                        // saved.
                                        processor.applyGroupUpdate(incomingMessage);
                                    }
                                }
                                else if (ConversationRecord.isGroup(outPacketIdString))
                                {
                                    // A sender id that ConversationRecord treats as a group is
                                    // saved as a conversation message with its conversation key.
                                    messageInfo	= new ConversationRecord(outPacketIdString, outPacketId, msgToShow, messageType, msgReceived, 0,  true, reference, request.getMessageId(), request.getHeaderId(), dontSendReceivedAck, null, expiration);
                                    messageDbId = Session.saveConversationMessage((ConversationRecord)messageInfo, processor.getConversationKey(incomingMessage), encrypted);
                                }
                                else
                                {
                                    // When the received ack is skipped, a plain message is filed
                                    // under fallbackMessageId instead of the sender id.
                                    messageInfo	= new CallInfoImpl(dontSendReceivedAck ? String.valueOf(fallbackMessageId) : outPacketIdString , 0, msgToShow, messageType, msgReceived, 0, true, reference,
                                            "", request.getMessageId(), request.getHeaderId(), dontSendReceivedAck, null, expiration);
                                    messageDbId = Session.saveMessage((CallInfoImpl) messageInfo, encrypted);
                                }
                                processor.onMessageStored(dataMessage, messageDbId);

                                // This must resolve to the same address the message was saved
                                // under, so email messages use the email address, group messages
                                // use the group id and skipped-ack messages use the fallback id.
                                String address = processor.isEmailMessage(incomingMessage) ? ((EmailMessage) dataMessage).getEmailAddress()
                                        : processor.isGroupMessage(incomingMessage) ? processor.getGroupId(incomingMessage)
                                        : (dontSendReceivedAck && !ConversationRecord.isGroup(outPacketIdString)) ? String.valueOf(fallbackMessageId) : outPacketIdString;
                                long conversationDbId = Session.getConversationDbId(address);

                                // The conversation status changes only when the message carries
                                // one.
                                if(messageStatus != null)
                                    Session.setConversationStatus(conversationDbId, messageStatus);

                                Session.setLastReceived(conversationDbId, msgReceived);
                                // The last packet time is taken from the header id.
                                Session.setLastPacketTime(request.getHeaderId());

                                return messageInfo;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception is logged and the fetch returns null, with no retry here.
                    Session.logError(TAG, "Exception while executing a get message", e);
                }
            }
            return null;
        }
    }

    /** Fetches again from their node the messages that waited for a key; one whose key is still missing waits on. */
    public static void fetchAwaitingKey()
    {
        // The map is a ConcurrentHashMap, so removing entries while iterating is allowed. Each
        // entry connects to its own node on the stored BasePort. An entry leaves the map only
        // after connect succeeds, so an unreachable node keeps its message for the next call.
        for (PacketHeader header : awaitingKey.values())
        {
            SocketConnection node = new SocketConnection(NodeAddresses.getNodeHost(header.getNodeId()), Settings2.getInt(SettingKey.BasePort));
            if (node.connect())
            {
                awaitingKey.remove(header.getMessageId());
                // The fetch runs on the caller's thread under LOCK, with mode OK, and its result
                // is discarded. A second failed decrypt puts the message back in the map.
                new MessageFetchTask(node, header, ReplyStatus.OK.getCode()).call();
            }
        }
    }

    @Override
    public Object call()
    {
        // call just returns fetchMessage's result, which can be null, a CallInfo or the HANDLED
        // marker.
        return fetchMessage();
    }
}
