/*
 * Runs the background loop that registers the device with a server, holds a polling socket open,
 * and turns each incoming instruction into database writes, replies and screen updates.
 * runRegistrationLoop registers, reads the socket in a 100 ms loop and hands each instruction to
 * processIncoming, which picks a handler by the instruction byte. Data messages pass through
 * processPushData into processDataMessage. processDataMessage either stores the message itself or
 * starts a fetch on a second connection and returns a Future, which run() later drains on its own
 * thread. The static connection and back-off fields are shared by all of these methods. Any UI
 * work is sent through publishProgress codes, which handleProgress maps to actions.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.ChargeMode;
import com.peltadex.android.horizoncalllibrary.Participant;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.fcm.NotificationPreview;
import com.peltadex.android.horizoncalllibrary.fcm.NotificationPreviewImpl;
import com.peltadex.android.horizoncalllibrary.ResponseReader.EncryptionKeyManager;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceRingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.GoogleInAppPurchasesActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.feature.DataMessage;
import com.peltadex.android.horizoncalllibrary.feature.Decryptor;
import com.peltadex.android.horizoncalllibrary.feature.EmailMessage;
import com.peltadex.android.horizoncalllibrary.feature.EncryptionKeyPayload;
import com.peltadex.android.horizoncalllibrary.feature.MessageFactory;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.ScreenshotMessage;
import com.peltadex.android.horizoncalllibrary.feature.TypingMessage;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.network.Registrar;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.packets.AdminCommand;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.packets.ConferenceJoinHeader;
import com.peltadex.android.horizoncalllibrary.message.Deobfuscator;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.packets.PushAckHeader;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.wire.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Background task that owns the registration loop (doInBackground) and also acts as the Runnable
 * for the thread that drains pending message downloads (run); both loops stop when running is
 * cleared by stop().
 */
public class RegistrationTask extends ExecutorCompatTask implements Runnable {
	private static final String logTag = RegistrationTask.class.getName();
	/**
	 * Cleared only by stop(); both runRegistrationLoop and run() check it on every pass.
	 */
	protected volatile boolean running = false;
	/**
	 * Together with autoRegister, this decides whether the outer loop tries to register at all;
	 * setConnected updates it from outside.
	 */
	protected volatile boolean connected = false;
	/**
	 * Starts as the inverse of the DoNotDisturb setting. It is cleared by registerWithServer when
	 * the app is unconfigured or in do-not-disturb, and by processIncoming when the server sends a
	 * cancel.
	 */
	protected volatile boolean autoRegister = false;
	/**
	 * Set when a registration attempt fails. While it is true, the inner read loop breaks on its
	 * next sleep check, and the outer loop uses it to stay in the failed state.
	 */
	protected volatile boolean registrationFailed = false;
	protected volatile boolean processing = false;

	/**
	 * Taken from System.nanoTime() in the constructor.
	 */
	protected long startNanos = 0;

	/**
	 * Serialises the download-and-store section of processDataMessage for instruction 8, so a
	 * polling-socket copy and a push copy of the same message cannot both pass the messageIdExists
	 * check at once.
	 */
	public static final Object downloadLock = new Object();
	protected static final Object sharedLock = new Object();
	protected static final Object flagLock = new Object();

	protected static boolean refreshRequested = false;
	/**
	 * Maps a header id to the single-thread executor fetching that message on a separate
	 * connection. processDataMessage uses it to tell whether a fetch for the same header is still
	 * running, and removes the entry once the executor has terminated.
	 */
	private static final Map<Long, ExecutorService> executorsByHeaderId = new ConcurrentHashMap<Long, ExecutorService>();

	/**
	 * Host name resolved from the NodeID setting on each registration pass; an empty value makes
	 * the status update report the not-registered state.
	 */
	public static String nodeId = "";
	/**
	 * Refreshed from the BasePort setting before each registration.
	 */
	public static int basePort = 3010;
	/**
	 * Base pause of the outer-loop back-off. At 500 it is multiplied by backOffMultiplier; above
	 * 500 it is slept in 500 ms steps with no multiplier.
	 */
	public static int backOffPauseMs = 500;// Set back to 500 once we have successfully established
											// a connection

	public static int backOffMultiplier = 1;// Doubled after each back-off wait while below 120

	/**
	 * Static so that runRegistrationLoop can release whatever acquireLocks stored; both stay null
	 * when push notifications are in use.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;

	/**
	 * The single polling socket shared by every reader and writer in this class; useSocket swaps
	 * it, and the registration loop closes it and sets it to null before each new registration.
	 */
	protected static SocketConnection connection;

	/**
	 * Passed to Registrar.register on the next attempt and then reset to None, so each reason is
	 * reported once.
	 */
	private static AnalyticsEvent pendingRefreshReason = AnalyticsEvent.None;

	public static void setPendingRefreshReason(final AnalyticsEvent reason) {
		pendingRefreshReason = reason;
	}

	public static void requestRefresh() {
		refreshRequested = true;
	}

	/**
	 * Adopts a socket opened elsewhere as the polling connection. It writes KeepOpen and reads one
	 * reply byte. Only an OK reply closes the old connection, installs the new one and resets the
	 * back-off to 500 ms with multiplier 1. A null socket returns false without any I/O.
	 */
	public static boolean useSocket(final SocketConnection socketConn) throws IOException {
		boolean succeeded = false;
		if (null != socketConn) {
			ReplyStatus resultSetting;

			socketConn.write(ReplyStatus.KeepOpen.getCode());

			// Blocks for the server's single-byte answer; any code other than OK leaves the
			// current connection in place and returns false.
			resultSetting = AppState.toResultCode(socketConn.readByte());

			if (resultSetting == ReplyStatus.OK) {
				if (null != connection) {
					connection.close();
				}

				connection = socketConn;

				// Set back to 500 once we have successfully established a connection
				backOffPauseMs = 500;
				backOffMultiplier = 1;

				succeeded = true;
			}
		}

		return succeeded;
	}

	/**
	 * Snapshots the connection and do-not-disturb state once. Later changes reach the loop only
	 * through setConnected, setAutoRegister or stop.
	 */
	public RegistrationTask() {
		running = true;
		connected = Session.isConnected();
		autoRegister = !Settings2.getBoolean(SettingKey.DoNotDisturb);
		registrationFailed = false;
		startNanos = System.nanoTime();
		pendingFutures = new LinkedBlockingQueue<Future<CallInfo>>();
		messageFactory = new MessageFactory();
	}

	/**
	 * Returns the caller's number instead of the fallback when the message text begins with
	 * "<B>Subject". For example, a text "<B>Subject: Hi" with number 123 gives "123"; any other
	 * text gives the fallback. A null message would throw here.
	 */
	private final String subjectOr(final String fallback, final CallInfo info) {
		final String preview = info.getMessage();
		return preview.startsWith("<B>Subject") ? info.getNumber() : fallback;
	}

	/**
	 * Entry point for the background work; the Integer it returns (always -1 from
	 * runRegistrationLoop) reaches onPostExecute or onCancelled.
	 */
	@Override
	protected Object doInBackground(final Object[] arg0) {
		return runRegistrationLoop();
	}

	@Override
	protected void onCancelled() {
		Session.logDebug(logTag, "onCancelled() Called");
		super.onCancelled();
	}

	@Override
	protected void onCancelled(final Object result) {
		handleCancelled((Integer) result);
	}

	@Override
	protected void onPostExecute(final Object result) {
		handlePostExecute((Integer) result);
	}

	/**
	 * Every publishProgress call in this class passes a String array whose first element is a
	 * numeric code, and handleProgress dispatches on that code.
	 */
	@Override
	protected void onProgressUpdate(final Object[] values) {
		handleProgress((String[]) values);
	}

	/**
	 * Fixed-size most-recent-first list. New items go to index 0, and once capacity slots are used
	 * up each add removes the last, oldest, element. Only add and contains take the internal lock.
	 */
	class BoundedRecentList<E> extends ArrayList<E> {
		/**
		 * Counts free slots rather than the maximum size. It reaches zero after capacity adds and
		 * stays there.
		 */
		private volatile int capacity;
		private final Object lock = new Object();

		public BoundedRecentList(final int capacity) {
			super(capacity);
			this.capacity = capacity;
		}

		@Override
		public boolean add(final E object) {
			// With capacity 100, the first 100 adds only decrement the counter. The 101st removes
			// the element at index 99, which is the first one added, then inserts the new id at
			// index 0, so the size stays at 100.
			synchronized (lock) {
				// Once full, drop the oldest entry for every new one
				if (capacity == 0) {
					super.remove(size() - 1);
				} else {
					capacity--;
				}
				super.add(0, object);
				return true;
			}
		}

		@Override
		public boolean contains(final Object object) {
			synchronized (lock) {
				return super.contains(object);
			}
		}
	}

	/**
	 * Remembers the last 100 message ids seen by processPushAck, so repeated acks for the same id
	 * are answered OK without a database lookup.
	 */
	private final BoundedRecentList<Long> recentMessageIds = new BoundedRecentList<Long>(100);
	/**
	 * Filled by processPushData with fetches that had not finished when the header was handled,
	 * and drained by run() on the background thread.
	 */
	private final BlockingQueue<Future<CallInfo>> pendingFutures;
	private final MessageFactory messageFactory;

	/**
	 * Handles one data header and returns null when nothing needs showing, the HANDLED marker, a
	 * stored record, or a CallInfoImpl wrapping a fetch Future. Instruction 8 with a payload is
	 * read, decoded and stored under downloadLock. Instruction 10 starts a fetch on a separate
	 * connection. Instruction 8 with zero length is only answered. When isOnPollingSocket is false
	 * the payload comes from the header itself and no socket replies are written. The preview
	 * object is filled in for the caller's notification.
	 */
	public CallInfo processDataMessage(final PacketHeader header, final boolean isOnPollingSocket,
			final NotificationPreview inOutNotificationPreview)
			throws IOException {
		try {
			final int downloadsRemainingInit = header.getLength();
			int downloadsRemaining = downloadsRemainingInit;
			boolean isEncryptedPayload = false;

			final long headerId = header.getHeaderId();
			final long messageId = header.getMessageId();

			// Both conditions are needed: a zero-length instruction 8 falls through to the last
			// branch instead of entering the download.
			if ((downloadsRemainingInit > 0) && (header.getInstruction() == 8)) {
				synchronized (downloadLock) {
					Session.logDebug(logTag, "Entering downloadlock: " + header.toString());
					Session.getGreatestHeaderId();

					boolean wasReceivedEarlier = false;
					// A message id already in the session is a duplicate. On the polling socket it
					// is acknowledged and dropped. A push copy goes on so that its preview can be
					// filled in further down.
					if (Session.messageIdExists(header.getMessageId())) {
						wasReceivedEarlier = true;

						if (isOnPollingSocket) {
							connection.write(ReplyStatus.Ack.getCode());
						} else {
							Session.logDebug(logTag,
									"Push notification.  Skipping NO protocol step: " + header.toString());
						}

						if (isOnPollingSocket) {
							return null;
						}
					} else {
						// Recording the header id and replying OK both happen before the payload
						// is read, so the server sends the body only after this reply.
						Session.recordHeaderId(header.getHeaderId());
						if (isOnPollingSocket) {
							connection.write(ReplyStatus.OK.getCode());
						} else {
							Session.logDebug(logTag,
									"Push notification.  Skipping OK protocol step: " + header.toString());
						}

						wasReceivedEarlier = false;
					}

					byte[] messageBytes = null;
					// A push copy carries its payload in the header; a polling copy must read
					// exactly getLength() bytes from the socket below.
					if (!isOnPollingSocket) {
						messageBytes = header.getPayload();
						Session.logDebug(logTag, "Setting message bytes from base64 Push notification payload: "
								+ header.getPayloadBase64());
					}
					byte messageType = MessageType.Unknown.getCode();

					if (isOnPollingSocket) {
						final ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
						// The buffer is capped at 8192 bytes. For a length of 20000 the loop reads
						// 8192, 8192 and then 3616 bytes, lowering downloadsRemaining to zero.
						final byte[] chunk = new byte[Math.min(downloadsRemainingInit, 8192)];
						while (downloadsRemaining > 0) {
							final int actualReceived = connection.read(chunk, 0,
									Math.min(chunk.length, downloadsRemaining),
									SocketConnection.DEFAULT_TIMEOUT);
							if (actualReceived > 0) {
								receivedBytes.write(chunk, 0, actualReceived);
							}
							downloadsRemaining -= actualReceived;
						}
						messageBytes = receivedBytes.toByteArray();
					} else {
						Session.logDebug(logTag,
								"Push notification.  Skipping message download from socket: " + header.toString());
					}

					Session.logDebug(logTag, "messageBytes about to deobfuscate.  Size: " + messageBytes.length);

					final Deobfuscator deobfuscator = new Deobfuscator();
					// The raw bytes are decoded before any parsing; the sender id and the
					// MessagePacket below are both read from the decoded bytes.
					messageBytes = deobfuscator.deobfuscate(messageBytes);

					Session.logDebug(logTag, "messageBytes deobfuscated.  Size: " + messageBytes.length);

					Calendar receivedDate = header.getReceivedDate();
					Session.logDebug(logTag, "Received date: " + receivedDate.toString());
					final String receivedDateStr = DateFormatter.format(receivedDate);

					final long callerId = messageFactory.getPacketSenderId(header, messageBytes);

					Session.logDebug(logTag, "CallerId: " + callerId);

					final String from = Long.toString(callerId);

					MessagePacket messageOperation = new MessagePacket(from, messageBytes, false);
					boolean messageWasEncrypted = false;

					// A key segment only announces which key version the sender now uses. It
					// stores that version and asks EncryptionKeyManager for the key, and does so
					// only the first time the message is seen. isEncryptedPayload stays false
					// because the packet content itself is not decrypted.
					if (messageOperation.hasSegment(MessageType.EncryptionKey.getCode())) {

						messageWasEncrypted = true;
						if (!wasReceivedEarlier) {
							final MessageSegment eKPart = messageOperation.getSegment(MessageType.EncryptionKey.getCode());

							final EncryptionKeyPayload eKPayload = new EncryptionKeyPayload(eKPart.getData());

							final String compositeKeyContactNumberIdLookup = from;
							final String compositeKeyVersionIdLookup = String
									.valueOf(eKPayload.getKeyVersion());

							Session.setEncryptionKeyVersion(compositeKeyContactNumberIdLookup, compositeKeyVersionIdLookup);

							final long myContactId = Settings2.getLong(SettingKey.UserExt);

							Session.logDebug(logTag, "EncryptionKey Segment: Id: " + compositeKeyVersionIdLookup
									+ ", messageId: " + messageId + ", headerId: " + headerId);

							final EncryptionKeyManager keyRequest = new EncryptionKeyManager(
									String.valueOf(myContactId),
									compositeKeyContactNumberIdLookup,
									compositeKeyVersionIdLookup);

							keyRequest.requestKey(false);

							messageWasEncrypted = true;
							isEncryptedPayload = false;
						}

					} else if (messageOperation.hasSegment(MessageType.Encrypted.getCode())) {

						// An encrypted segment is decrypted with the sender's key. Publishing
						// 10013 makes handleProgress start a KeyRequest for that contact, both
						// when the contact has no participants and when decryption returns null.
						messageWasEncrypted = true;
						isEncryptedPayload = true;
						if (!wasReceivedEarlier) {
							final String compositeKeyContactNumberIdLookup = from;

							ArrayList<Participant> participants = null;

							participants = Session.getParticipants(compositeKeyContactNumberIdLookup);

							if (null == participants || (participants.size() == 0)) {
								publishProgress(new String[] { "10013", compositeKeyContactNumberIdLookup });
							}

							final MessageSegment eContent = messageOperation.getSegment(MessageType.Encrypted.getCode());

							// Decrypt the encrypted content
							final byte[] decryptedContent = new Decryptor(compositeKeyContactNumberIdLookup,
									eContent.getData()).decrypt();

							// On a failed decrypt, messageOperation keeps the undecrypted packet
							// and the cached key is dropped. On success the packet is rebuilt from
							// the decrypted bytes with the decrypted flag set.
							if (null == decryptedContent) {
								// No key for this sender: drop the cached key and request a new one
								Session.removeKeyCache(compositeKeyContactNumberIdLookup);

								publishProgress(new String[] { "10013", compositeKeyContactNumberIdLookup });
								messageWasEncrypted = true;
								isEncryptedPayload = true;
							} else {
								messageOperation = new MessagePacket(from, decryptedContent, true);
								messageWasEncrypted = true;
								isEncryptedPayload = true;
							}
						}
					}

					// This flag also decides whether records are keyed by getFallbackMessageId or
					// by the sender, and it is stored on the screenshot, group and conversation
					// records.
					final boolean messageIdIsOk = messageFactory.shouldSkipReceivedAck(messageBytes, callerId,
							header.getMessageKey(), messageOperation);

					final long messageIdToUse = messageIdIsOk ? messageFactory.getFallbackMessageId(messageBytes, callerId,
							header.getMessageKey(), messageOperation) : 0;

					final byte data = messageFactory.getAckType(messageBytes, callerId, header.getMessageKey(),
							messageOperation, messageIdIsOk);

					// The ack byte chosen by the factory is written only on the polling socket,
					// after decryption and before the message is turned into a DataMessage object.
					if (isOnPollingSocket) {
						connection.write(data);
					} else {
						Session.logDebug(logTag,
								"Push notification.  Skipping ack to polling socket: " + header.toString());
					}

					DataMessage messageObject = null;

					if (null == messageOperation) {
						return null;
					}

					messageObject = messageOperation.toDataMessage(from);

					Session.logDebug(logTag, "Deserialized datamessage object: " + messageOperation);

					if (null == messageObject) {
						return null;
					}

					CallInfo info = null;

					final boolean hasPartyChangePassedAway = Session.isHidden(from);

					// A hidden conversation is restored, refreshed and marked visible when a new,
					// unencrypted message other than a typing or seen notice arrives from that
					// sender. The "00" prefix is how these calls name a conversation built from
					// the numeric sender.
					if (!wasReceivedEarlier && hasPartyChangePassedAway && !isEncryptedPayload
							&& (messageObject.getType() != MessageType.TypingOrSeen.getCode())) {
						Session.restoreConversation("00" + from);
						Session.refreshConversation("00" + from);

						Session.setConversationState("00" + from, false, true);
						MessagesActivity.refreshOnUiThread();
					}

					String previewTitle = messageObject.getDisplayText();

					if (null == previewTitle || previewTitle.isEmpty()) {
						previewTitle = messageObject.toString();
					}

					messageType = messageObject.getType();
					final String messageSubject = messageObject.getReference();
					final String hashcode = messageObject.getStatus();

					// Duplicate push copies stop here. They only enrich the caller's notification
					// with group info and a preview, then return null, so nothing is stored twice.
					if (wasReceivedEarlier && !isOnPollingSocket && null != inOutNotificationPreview) {
						Session.logDebug(logTag,
								"GCM Push and message is already received on polling socket. notificationPreview BEFORE: "
										+ inOutNotificationPreview);
						if (messageFactory.isGroupMessage(messageOperation)) {
							inOutNotificationPreview.setGroupNumber(messageFactory.getGroupId(messageOperation));
							inOutNotificationPreview.setGroup(true);
						}

						if ((messageType == MessageType.Text.getCode())
								&& Settings2.getBoolean(SettingKey.ShowMessagePreview)
								&& !messageWasEncrypted) {
							String fetchedPreviewMessage = previewTitle;
							if (null != previewTitle) {
								// Texts over 256 characters are cut to 252 characters plus " ...",
								// giving exactly 256. For example, a 300-character text becomes
								// its first 252 characters followed by " ...".
								if (previewTitle.length() > 256) {
									fetchedPreviewMessage = previewTitle.substring(0, 256 - 4)
											+ " ...";
								}
							}

							inOutNotificationPreview.setPreview(fetchedPreviewMessage);
						}

						Session.logDebug(logTag,
								"GCM Push and message is already received on polling socket. notificationPreview AFTER: "
										+ inOutNotificationPreview);

						return null;
					}

					// The expiration value is copied into each record built below, as its last
					// constructor argument.
					final int flags = messageObject.getExpiration();

					// Profile image update request
					if (messageFactory.shouldTrackSender(messageOperation)) {
						Session.requestProfileImage(callerId);
					}

					long insertId = -1;
					// The branches below are tried in order, and the first factory test that
					// matches decides how the message is handled. Notification, typing, entity,
					// call and control messages return early, so they skip the shared bookkeeping
					// at the end of the method.
					if (messageFactory.isEmailMessage(messageOperation)) {
						messageType = MessageType.EmailFrom.getCode();
						final EmailMessage emailMessage = (EmailMessage) messageObject;
						// Email records are keyed by the email address, not by the numeric sender,
						// and the conversation lookups below use the address as well.
						final CallInfoImpl emailRecord = new CallInfoImpl(emailMessage.getEmailAddress(), 0,
								previewTitle, messageType, receivedDateStr,
								0, true, messageSubject,
								emailMessage.getForwardedBy(), header.getMessageId(),
								header.getHeaderId(), false, null, flags);// Email is not encrypted

						// Insert our message and increment our message count (in the DB)
						insertId = Session.saveMessage(emailRecord,
								isEncryptedPayload);

						final long conversationIdToUse = Session.getConversationId(emailMessage.getEmailAddress());

						// Set the hash in the database if we have one
						if (hashcode != null) {
							Session.setConversationHash(conversationIdToUse, hashcode);
						}

						Session.setLastReceivedDate(conversationIdToUse, receivedDateStr);

						info = emailRecord;
					}

					// Receipt messages from other endpoints
					else if (messageFactory.isNotification(messageOperation)) {
						// Returning the HANDLED marker tells processPushData not to treat the
						// result as a fetch Future.
						messageFactory.handleNotification(messageObject, header);
						return CallInfoImpl.HANDLED;
					}

					// Typing indicator messages from others
					else if (messageFactory.isTypingMessage(messageOperation)) {
						Session.logDebug(logTag, "TypingOrSeen: Received. TypingAndSeen: "
								+ ((TypingMessage) messageObject).getTypingState().isTyping());

						// Both dates start as now. The first is then set from the received-date
						// string and the second from the header id, when that id is non-zero, by
						// the two MessagesActivity helpers.
						Date newestTSD = new Date();
						Date tosd = new Date();

						MessagesActivity.formatMessageDate(receivedDateStr, receivedDateStr, newestTSD);

						if (header.getHeaderId() != 0L) {
							MessagesActivity.formatTimestamp(header.getHeaderId(), tosd);
						}

						// Get the gap between them
						final long gap = newestTSD.getTime() - tosd.getTime();

						// Only show the indicator when this message is less than 5 seconds older than the newest one
						boolean isRecent = gap < 5000 || newestTSD.getTime() < tosd.getTime();

						// A typing notice for the open conversation goes to typingHandler only
						// when it is recent; a stopped-typing notice goes to contactHandler. For
						// example, a gap of 3000 ms counts as recent and 6000 ms does not, and a
						// header time later than the newest time also counts as recent.
						final boolean isTyping = ((TypingMessage) messageObject).getTypingState().isTyping();

						String msgConversationId = "";

						if (messageFactory.isGroupMessage(messageOperation)) {
							msgConversationId = messageFactory.getGroupId(messageOperation);
						} else {
							msgConversationId = messageObject.getSender();
						}

						String currentOpenConversationId = "";
						// Is there currently an open conversation
						if (StringUtils.isEmpty(MessagesActivity.getConversationId())) {
							currentOpenConversationId = "";
						} else {
							currentOpenConversationId = Session.normalizeNumber(MessagesActivity.getConversationId());
						}

						// Remove any padding
						try {
							// Parsing and printing as a long strips leading zeros, so "00123"
							// becomes "123" and matches the unpadded sender or group id. A value
							// that does not parse becomes empty and matches nothing.
							currentOpenConversationId = String.valueOf(Long
									.parseLong(currentOpenConversationId));
						} catch (final Exception ex) {
							currentOpenConversationId = "";
						}

						if (currentOpenConversationId.equals(msgConversationId) && isTyping) {
							if (isRecent) {
								MessagesActivity.typingHandler.sendMessage(Message.obtain());
							}
						}

						{
							final long id = Session.getConversationId(msgConversationId);
							final String date = DateFormatter.format(header.getReceivedDate());
							Session.setLastSeenDate(id, date);
						}

						if (currentOpenConversationId.equals(msgConversationId) && !isTyping) {
							MessagesActivity.contactHandler.sendMessage(Message.obtain());
						}

						// The typing message id is recorded, and null is returned so that no
						// record is stored or shown.
						Session.recordTypingMessageId(Long.valueOf(header.getMessageId()));

						return null;
					}

					// Screenshot messages
					else if (messageFactory.isScreenshot(messageOperation)) {
						messageType = MessageType.Screenshot.getCode();

						((ScreenshotMessage) messageObject).getState().isSet();

						String msgConversationId = "";

						if (messageFactory.isGroupMessage(messageOperation)) {
							msgConversationId = messageFactory.getGroupId(messageOperation);
						} else {
							msgConversationId = messageObject.getSender();
						}

						String currentOpenConversationId = "";
						// Is there currently an open conversation
						if (StringUtils.isEmpty(MessagesActivity.getConversationId())) {
							currentOpenConversationId = "";
						} else {
							currentOpenConversationId = Session.normalizeNumber(MessagesActivity.getConversationId());
						}

						// Remove any padding
						try {
							currentOpenConversationId = String.valueOf(Long
									.parseLong(currentOpenConversationId));
						} catch (final Exception ex) {
							currentOpenConversationId = "";
						}

						// The preview names the sender and the screenshot notice
						previewTitle = Session.getDisplayName(messageObject.getSender(), true) + " "
								+ Strings.screenshotTaken;
						// Screenshot notices are stored as records whose text is the sender's
						// display name followed by the screenshot notice, keyed by the group id or
						// the sender.
						final CallInfoImpl screenshotRecord = new CallInfoImpl(msgConversationId, 0,
								previewTitle, messageType, receivedDateStr, 0,
								true, messageSubject, ((ScreenshotMessage) messageObject).getReference(),
								header.getMessageId(), header.getHeaderId(), messageIdIsOk, null, flags);

						insertId = Session.saveMessage(screenshotRecord,
								isEncryptedPayload);

						final long conversationIdToUse = Session.getConversationId(((ScreenshotMessage) messageObject).getSender());

						// Set the hash in the database if we have one
						if (hashcode != null) {
							Session.setConversationHash(conversationIdToUse, hashcode);
						}

						Session.setLastReceivedDate(conversationIdToUse, receivedDateStr);

						final long id2 = Session.getConversationId(msgConversationId);
						final String date2 = DateFormatter.format(header.getReceivedDate());
						Session.setLastReceivedDate(id2, date2);

						info = screenshotRecord;
					}

					// Incoming conference call invite
					else if (messageFactory.isEntityMessage(messageOperation)) {
						return messageFactory.handleEntityMessage(messageObject, from, header);
					}

					// Received a call back request
					else if (messageFactory.isCallMessage(messageOperation)) {
						return messageFactory.handleCallMessage(messageObject, header);
					}

					// Client join notification
					else if (messageFactory.isControlMessage(messageOperation)) {
						messageFactory.handleControlMessage(messageObject, header);
						return null;
					}

					// Group message of some kind.
					else if (messageFactory.isGroupMessage(messageOperation)) {
						// For a group-details message that is not an update, the stored group name
						// and the new details are encoded and merged into the packet payload. The
						// message is then rebuilt so that its preview text reflects the merged
						// details.
						if (!messageFactory.isGroupUpdate(messageOperation)
								&& messageType == MessageType.GroupDetails.getCode()) {
							final byte[] rawPayload = GroupAction.encode(Session.getGroupName(messageFactory
									.getGroupKey(messageOperation)));

							final byte[] rawGroupDetails = GroupAction.encode(messageFactory
									.getGroupDetails(messageOperation));

							final byte[] groupDetailPayload = GroupAction.merge(rawPayload, rawGroupDetails);

							messageOperation.setPayload(groupDetailPayload);

							messageObject = messageOperation.toDataMessage(from);
							previewTitle = messageObject.toString();
						}

						if ((messageType == MessageType.Text.getCode())
								&& Settings2.getBoolean(SettingKey.ShowMessagePreview)
								&& !messageWasEncrypted) {
							String fetchedPreviewMessage = previewTitle;
							if (null != previewTitle) {
								if (previewTitle.length() > 256) {
									fetchedPreviewMessage = previewTitle.substring(0, 256 - 4)
											+ " ...";
								}
							}

							inOutNotificationPreview.setPreview(fetchedPreviewMessage);
						}

						// This branch writes to inOutNotificationPreview without a null check,
						// unlike the one-to-one branch below.
						inOutNotificationPreview.setGroupNumber(messageFactory.getGroupId(messageOperation));
						inOutNotificationPreview.setGroup(true);

						final ConversationRecord messageObject2 = new ConversationRecord(
								messageFactory.getGroupId(messageOperation), 0,
								previewTitle, messageType, receivedDateStr, receivedDateStr,
								0, true, messageSubject,
								String.valueOf(callerId), header.getMessageId(), header.getHeaderId(),
								messageIdIsOk, null, flags);

						// Group datamessage inserts it's own record
						Session.saveGroupMessage(
								messageObject2,
								messageFactory.getGroupKey(messageOperation),
								messageType == MessageType.GroupDetails.getCode() ? messageFactory.getGroupDetails(
										messageOperation) : "", isEncryptedPayload);

						// Apply the group update after the record is stored
						if (messageFactory.isGroupUpdate(messageOperation)) {
							// The update is applied only after saveGroupMessage has stored the
							// record; insertId is then set to -1, since group saving returns no id
							// here.
							messageFactory.applyGroupUpdate(messageOperation);
						}

						insertId = -1;
						info = messageObject2;
					}

					// Everything else goes to the regular conversation
					else {
						// A sender id that counts as a group is stored through
						// insertConversationMessage; any other sender gets a CallInfoImpl keyed by
						// the fallback id when messageIdIsOk, or by the sender otherwise.
						if (ConversationRecord.isGroup(from)) {
							if ((messageType == MessageType.Text.getCode())
									&& Settings2.getBoolean(SettingKey.ShowMessagePreview)
									&& !messageWasEncrypted) {
								String fetchedPreviewMessage = previewTitle;
								if (null != previewTitle) {
									if (previewTitle.length() > 256) {
										fetchedPreviewMessage = previewTitle.substring(0, 256 - 4)
												+ " ...";
									}
								}

								inOutNotificationPreview.setPreview(fetchedPreviewMessage);
							}

							final ConversationRecord messageObject2 = new ConversationRecord(from, callerId,
									previewTitle, messageType, receivedDateStr, 0, true,
									messageSubject, header.getMessageId(),
									header.getHeaderId(), messageIdIsOk, null, flags);

							insertId = Session.insertConversationMessage(
									messageObject2,
									messageFactory.isOneToOne(messageOperation), isEncryptedPayload);

							info = messageObject2;
						} else {
							if (null != inOutNotificationPreview
									&& (messageType == MessageType.Text.getCode())
									&& Settings2.getBoolean(SettingKey.ShowMessagePreview)
									&& !messageWasEncrypted) {
								String fetchedPreviewMessage = previewTitle;
								if (null != previewTitle) {
									if (previewTitle.length() > 256) {
										fetchedPreviewMessage = previewTitle.substring(0, 256 - 4)
												+ " ...";
									}
								}

								inOutNotificationPreview.setPreview(fetchedPreviewMessage);
							} else {
								Session.logDebug(logTag,
										"messageType: " + messageType
												+ ", Preferences.getBoolean(Preference.ShowMessagePreview):"
												+ Settings2.getBoolean(SettingKey.ShowMessagePreview)
												+ ", messageWasEncrypted:" + messageWasEncrypted);
							}

							Session.logDebug(logTag, "Writing message to DB: ");

							final CallInfoImpl record = new CallInfoImpl(
									messageIdIsOk ? String.valueOf(messageIdToUse) : from,
									0,
									previewTitle,
									messageType,
									receivedDateStr,
									0,
									true,
									messageSubject,
									"",
									header.getMessageId(), header.getHeaderId(), messageIdIsOk, null, flags);

							insertId = Session.saveMessage(record,
									isEncryptedPayload);

							Session.logDebug(logTag, "Message written to DB: " + record.toString());

							info = record;
						}
					}

					// Mark this message as received and notify the client
					messageFactory.onMessageStored(messageObject, insertId);
					// Code 1003 makes handleProgress refresh the app and the message list once the
					// message is stored.
					publishProgress(new String[] { "1003" });

					// The hash and last-received date are written against the group conversation
					// for group messages and against the sender otherwise. For email and
					// screenshots this repeats writes already made in those branches.
					final long conversationIdToUse = messageFactory.isGroupMessage(messageOperation) ? Session
							.getConversationId(messageFactory.getGroupId(messageOperation)) : Session.getConversationId(from);

					// Set the hash in the database if we have one
					if (hashcode != null) {
						Session.setConversationHash(conversationIdToUse, hashcode);
					}

					Session.setLastReceivedDate(conversationIdToUse, receivedDateStr);

					return info;
				}
			}

			// Push data header: the message is fetched on a separate connection
			else if (header.getInstruction() == 10) {
				// Instruction 10 only announces a message. The reply tells the server whether to
				// send it, and the body is fetched by MessageFetchTask on a new connection to the
				// node named in the header.
				long greatestReceivedId = Session.getGreatestHeaderId();
				boolean messageIdExists = Session.messageIdExists(header.getMessageId());
				final long headerIdToFetch = header.getHeaderId();

				Session.logDebug(logTag, "PushDataHeader for headerId: " + headerIdToFetch);

				boolean wasFinished = false;
				final ExecutorService existingExecutor = executorsByHeaderId.get(headerIdToFetch);
				if (null != existingExecutor) {
					try {
						// The executor was shut down right after its fetch was submitted, so
						// awaitTermination returns true within one second once that fetch has
						// ended. An interrupt counts as finished and restores the thread's
						// interrupt flag.
						wasFinished = existingExecutor.awaitTermination(1, TimeUnit.SECONDS);
					} catch (final InterruptedException e) {
						wasFinished = true;
						Thread.currentThread().interrupt();
					}

					if (wasFinished) {
						executorsByHeaderId.remove(headerIdToFetch);
					}

					greatestReceivedId = Session.getGreatestHeaderId();
					messageIdExists = Session.messageIdExists(header.getMessageId());
				}

				byte reply = ReplyStatus.OK.getCode();

				// RetryLater is sent while an earlier fetch for this header is still running
				// (returning at once) or when the message id is not yet stored. A stored message
				// that is not being fetched gets No.
				if ((null != existingExecutor && !wasFinished) || !messageIdExists
						|| (null == existingExecutor && !messageIdExists)) {
					connection.write(ReplyStatus.RetryLater.getCode());

					// The previous download is still running
					if (null != existingExecutor && !wasFinished) {
						return null;
					}
				} else {
					Session.logDebug(logTag,
							"REPLYING NO TO MESSAGE: existingExecutor != null ? " + (existingExecutor != null)
									+ ", wasFinished: " + wasFinished + ", headerId (" + headerIdToFetch
									+ ")> greatestHeaderId (" + greatestReceivedId + "): "
									+ (headerIdToFetch > greatestReceivedId)
									+ ", !messageIdExists" + !messageIdExists);

					reply = ReplyStatus.No.getCode();
					connection.write(ReplyStatus.No.getCode());
				}

				final String formattedHost = NodeAddresses.getNodeHost(header.getNodeId());

				final SocketConnection mediaConnection = new SocketConnection(formattedHost,
						Settings2.getInt(SettingKey.BasePort));
				final ExecutorService executor = Executors
						.newSingleThreadExecutor();

				// A fetch is started only when the new connection succeeds and the reply was not
				// No. The executor is kept in the map under the header id and shut down, which
				// still lets the submitted task run to the end.
				if (mediaConnection.connect() && reply != ReplyStatus.No.getCode()) {
					final Future future = executor.submit(new MessageFetchTask(mediaConnection,
							header, reply));
					executorsByHeaderId.put(headerIdToFetch, executor);
					// The returned CallInfoImpl carries the Future; processPushData either reads
					// it at once or queues it for run().
					executor.shutdown();

					return new CallInfoImpl(future);
				}

				executor.shutdown();
				mediaConnection.close();
				return null;
			}

			else if ((downloadsRemainingInit == 0) && (header.getInstruction() == 8)) {
				// An empty instruction 8 on the polling socket is answered No; a push copy is
				// logged and ignored.
				if (isOnPollingSocket) {
					connection.write(ReplyStatus.No.getCode());
					return null;
				}

				Session.logDebug(logTag,
						"Push notification.  Skipping No protocol step on zero-length message"
								+ header);

				return null;
			}
		} catch (final IOException ex) {
			Session.logError(logTag, "Exception Auto-Downloading Voicemail", ex);
			throw ex;
		} finally {
			// Runs whether the method returns, returns early or throws, so every polling-socket
			// header is logged through AppState.logSession.
			if (isOnPollingSocket) {
				AppState.logSession("PushDataMessage", connection);
			}
		}

		return null;
	}

	/**
	 * Main loop. It starts the run() thread and takes the wake and wifi locks. While running, it
	 * registers whenever connected and autoRegister, reads the socket until a break, updates the
	 * status, then sleeps for the back-off. On exit it releases the locks and reports the
	 * disconnected state.
	 */
	protected Integer runRegistrationLoop(final Void... args) {
		Thread.currentThread().setName("RegistrationThread");

		// Poll pending message downloads on a separate thread
		startRegistrationThread();

		acquireLocks();

		// Always reset to 500 whenever what is supposed to be a fresh start
		backOffPauseMs = 500;
		backOffMultiplier = 1;

		long firstTickToday = System.currentTimeMillis();

		// IOExceptions are swallowed and other exceptions logged, so a failing pass only leads to
		// the back-off sleep and another attempt.
		while (running) {
			try {

				// Each pass that registers starts from a fresh socket; the old connection is
				// closed and cleared before registerWithServer opens a new one.
				if (connected && autoRegister) {
					if (null != connection) {
						connection.close();
						connection = null;
					}

					// Reconnect once the registration is 10 minutes old
					final long registrationExpiry = System.currentTimeMillis() + 600000;

					basePort = Settings2.getInt(SettingKey.BasePort);
					nodeId = NodeAddresses.getNodeHost(Settings2
							.getLong(SettingKey.NodeID));

					registrationFailed = false;
					// A refresh registration is asked for until one succeeds and
					// RegisterRefreshCompleted is stored; after that the flag passes false.
					if (registerWithServer(!Settings2.getBoolean(SettingKey.RegisterRefreshCompleted), false)) {
						if (AppContext.instance != null)
							AppContext.hideConnectionWarning();
						firstTickToday = System.currentTimeMillis();
						// Set back to 500 once we have successfully established a connection
						backOffPauseMs = 500;
						backOffMultiplier = 1;

						Session.logDebug(logTag,
								"backOffPause: reset the back off pause now that we have successfully registered: "
										+ backOffPauseMs);

						registrationFailed = false;

						publishProgress(new String[] { "10010" });

						// Inner read loop. It handles one instruction whenever bytes are available
						// and sleeps 100 ms between checks. It leaves when processIncoming returns
						// false, when available() is negative, when registration is flagged
						// failed, when the 10-minute expiry passes, or when any of the loop
						// conditions turns false.
						while (running && connected && autoRegister && (connection != null)) {
							final int numberOfBytesAvailable = connection.available();

							if (numberOfBytesAvailable > 0) {
								if (!processIncoming(connection)) {
									Session.logDebug(logTag, "ProcessData() failed. Breaking inner loop...");
									break;
								}
							} else if (numberOfBytesAvailable == 0) {
								// No data is available, still refresh the online status
								AppContext.refreshConnectionStatus();
							} else if (numberOfBytesAvailable < 0) {
								Session.logDebug(logTag,
										"IsAvailable() detected broken socket. Reconnecting...");
								break;
							}

							if (refreshRequested) {
								refreshRequested = false;
							}

							// Short sleep between reads to keep the CPU idle
							try {
								// Once registrationExpiry has passed, about 10 minutes after
								// registration, the loop breaks, and the outer loop closes the
								// socket and registers again.
								if (!registrationFailed && (registrationExpiry >= System.currentTimeMillis())) {
									Thread.sleep(100L);
								} else {
									Session.logDebug(logTag,
											"ShouldReconnect / Registration period expired has been set. Breaking inner loop...");
									break;
								}
							} catch (final InterruptedException e) {
								Session.logError(logTag, "100ms Sleep failed in RegistrationThread.", e);
							}
						}
					} else {
						if (AppContext.instance != null)
							AppContext.showConnectionWarning();

						// Flag that registration failed so we get into a downed state
						registrationFailed = true;

						// firstTickToday is reset only on success. So once failures have lasted
						// over 60 s and the pause is still the base 500, the pause is replaced by
						// a random value from 5000 to 600000 ms, which the sleep below then uses
						// in 500 ms steps.
						Session.logDebug(logTag, "ProcessRegistration() failed.");

						// If registration has been failing for over 60s, switch to a random back off
						if (((System.currentTimeMillis() - firstTickToday) > 60000) && backOffPauseMs == 500) {
							// back off between 5 sec and 10 minutes
							backOffPauseMs = randomBetween(5000, 600000);
							backOffMultiplier = 1;
							Session.logDebug(logTag,
									"Registration has been failing for longer than 60000, setting backOffPause to "
											+ backOffPauseMs);
						}
					}
				}
				// This status update and sleep run after every pass, including a successful one
				// whose read loop has ended.
				try {
					// Update the widget with the appropriate status

					// Have we not registered yet?
					if (StringUtils.isEmpty(nodeId)) {
						// The widget status depends on whether nodeId is empty, then on
						// Session.isConnected(). Code 10009 makes handleProgress set the
						// no-connection state.
						AppState.AppSettings.setStatus(-6);
						publishProgress(new String[] { "10009" });
					} else if (Session.isConnected()) {
						AppState.AppSettings.setStatus(200);
					} else {
						AppState.AppSettings.setStatus(1);
						publishProgress(new String[] { "10009" });
					}

					AppContext.refreshConnectionStatus();

					// A pause above 500 ms is slept in 500 ms steps until the whole pause has
					// passed, with no multiplier, for example 20 steps for 10000 ms.
					if (backOffPauseMs > 500) {
						long tenSecondSleepStart = System.currentTimeMillis();
						long elapsedTime = 0;
						while (elapsedTime < backOffPauseMs) {
							Thread.sleep(500L);
							final long endTime = System.currentTimeMillis();
							elapsedTime = endTime - tenSecondSleepStart;
						}
					} else {
						// At the base pause, the loop sleeps 500 ms at a time until 500 ×
						// backOffMultiplier ms have passed.
						long registrationBackOffSleepStart = System.currentTimeMillis();
						long elapsedTime = 0;
						while (elapsedTime < (backOffPauseMs * backOffMultiplier)) {
							Thread.sleep(backOffPauseMs);
							final long endTime = System.currentTimeMillis();
							elapsedTime = endTime - registrationBackOffSleepStart;
						}

						// The multiplier doubles 1, 2, 4 … 64, 128 and stops there, because 128 is
						// not below 120. The longest base wait is therefore 500 × 128 = 64000 ms.
						if (backOffMultiplier < 120) {
							backOffMultiplier *= 2;
						}
					}
				} catch (final InterruptedException e) {
					Session.logError(logTag, backOffPauseMs + "ms Sleep failed in RegistrationThread.",
							e);
				}
			} catch (final IOException e) {
				// Connection errors are retried on the next pass
			} catch (final Exception e) {
				Session.logError(logTag, "Generic Exception in RegistrationThread", e);
			}

		}

		Session.logDebug(logTag, "Releasing wifi and wake locks");

		// Release the locks
		if (null != wifiLock) {
			// The locks are created without reference counting, so one release frees each no
			// matter how often acquire was called.
			wifiLock.release();
			if (AppContext.instance != null)
				AppContext.hideConnectionWarning();
		}
		if (null != wakeLock) {
			wakeLock.release();
			if (AppContext.instance != null)
				AppContext.hideConnectionWarning();
		}

		publishProgress(new String[] { "10009" });

		Session.logDebug(logTag, "+++ Leaving the loop! +++");

		// -1 is returned on every exit and reaches handlePostExecute or handleCancelled.
		return -1;
	}

	/**
	 * Reached from progress codes 1003 and 1008.
	 */
	protected void refreshMessages() {
		AppContext.refresh();
		MessagesActivity.refreshOnUiThread();
	}

	protected void handlePostExecute(final Integer result) {
		Session.logDebug(logTag, "onPostExecute() Called with " + result);

		super.onPostExecute(result);
	}

	/**
	 * Inclusive on both ends: nextInt(max - min + 1) gives 0 to max - min. For 5000 and 600000
	 * that is nextInt(595001) + 5000, so 5000 to 600000.
	 */
	public int randomBetween(final int min, final int max) {
		final Random random = new Random();

		return random.nextInt((max - min) + 1) + min;
	}

	/**
	 * Locks are taken only when push notifications are off, because then only the polling socket
	 * can deliver messages. A partial wake lock keeps the CPU running and a high-performance wifi
	 * lock keeps wifi up.
	 */
	private void acquireLocks() {
		// Ensure cpu doesn't shut off
		if (!Settings2.getBoolean(SettingKey.UsingPushNotifications)) {
			final PowerManager pm = (PowerManager) Session.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistrationThreadWakeLock");
			wakeLock.setReferenceCounted(false);
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			// Keep wifi on
			final WifiManager wm = (WifiManager) Session.getContext().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RegistrationThreadWifiLock");
			wifiLock.setReferenceCounted(false);
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		}
	}

	public void setAutoRegister(final boolean arg) {
		autoRegister = arg;
	}

	/**
	 * Finishes a data header read by processIncoming. It reads and decodes the UTF-8 display name
	 * from the socket when its length is non-zero, then passes the header to processDataMessage as
	 * a polling-socket message. Offline, it publishes 1001 and writes the byte 5 to the server
	 * instead.
	 */
	protected void processPushData(final byte[] messageBytes, final int instruction) throws IOException {
		final PacketHeader header = new PacketHeader(messageBytes);
		final short displayNameLength = header.getDisplayNameLength();

		// The display name follows the fixed header on the socket, so it must be read before
		// processDataMessage reads any payload bytes.
		if (displayNameLength > 0) {
			final byte[] dname = new byte[displayNameLength];
			connection.readFully(dname, displayNameLength, SocketConnection.DEFAULT_TIMEOUT);

			final Deobfuscator deobfuscator = new Deobfuscator();
			final byte[] cleartextBytes = deobfuscator.deobfuscate(dname);

			final String dispName = new String(cleartextBytes, "UTF-8");
			header.setDisplayName(dispName);
		}

		CallManager.updateLastUpdate();

		if (Session.IsOnline()) {
			// The preview starts empty and not grouped; processDataMessage fills it in, but this
			// method does not read it afterwards.
			final NotificationPreview notificationPreview = new NotificationPreviewImpl();
			notificationPreview.setGroupNumber("");
			notificationPreview.setGroup(false);
			notificationPreview.setPreview("");

			final CallInfo messageObject = processDataMessage(header, true, notificationPreview);
			final String fromNumber = AppState.NumberFormatter.format(String
					.valueOf(header.getFrom()));

			if (null != messageObject) {
				MessagesActivity.notifyNewMessage(messageObject);

				// The marker objects and records without a Future are shown at once. A Future that
				// has already finished is read here, and one still running is queued for run() so
				// that this socket thread is not blocked.
				if ((messageObject != CallInfoImpl.SKIPPED) && (messageObject != CallInfoImpl.HANDLED)
						&& (messageObject != CallInfoImpl.EMPTY) && (null != messageObject.getFuture())) {
					// Code 1002 refreshes the app and its badges. 1008 raises a message
					// notification and 10011 shows an advert, chosen by whether the message type
					// is Advert.
					try {
						// If the download is already done, show the result now
						if (messageObject.getFuture().isDone()) {
							final CallInfo result = (CallInfo) messageObject.getFuture().get();

							if (null != result) {
								publishProgress(new String[] { "1002" });

								// Message is done, show it to the user
								if (messageObject.getType() != MessageType.Advert.getCode()) {
									// When MessagesActivity.contactKey2 is set, the notification
									// is addressed to MessagesActivity.groupId instead of the
									// sender.
									publishProgress(new String[] {
											"1008",
											StringUtils.isNotEmpty(MessagesActivity.contactKey2) ? MessagesActivity.groupId
											: subjectOr(fromNumber, messageObject),
											result.getMessage(),
											messageObject.getNumber() });
								} else {
									publishProgress(new String[] {
											"10011",
											StringUtils.isNotEmpty(MessagesActivity.contactKey2) ? MessagesActivity.groupId
											: subjectOr(fromNumber, messageObject),
											result.getMessage(),
											messageObject.getNumber() });
								}
							}

						} else {
							// Queue the download; run() picks up the result
							pendingFutures.put(messageObject.getFuture());
						}
					} catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (final Exception e) {
						Session.logError(logTag,
								"Exception while fetching future result for GetDataMessage s",
								e);
					}
				} else {
					publishProgress(new String[] { "1002" });

					// Message is done, show it to the user
					if (messageObject.getType() != MessageType.Advert.getCode()) {
						publishProgress(new String[] {
								"1008",
								subjectOr(fromNumber, messageObject),
								messageObject.getMessage(),
								messageObject.getNumber() });
					} else {
						publishProgress(new String[] {
								"10011",
								subjectOr(fromNumber, messageObject),
								messageObject.getMessage(),
								messageObject.getNumber() });
					}
				}
			}
		} else {
			// Code 1001 makes handleProgress show the no-internet toast.
			publishProgress(new String[] { "1001" });
			// No internet, discard the message
			connection.write((byte) 5);
		}

	}

	/**
	 * Handles a delivery ack for a sent message. It reads the display name only from the polling
	 * socket; on a push copy the name buffer stays zero-filled. It replies OK when the id is known
	 * and Error otherwise, records the id in recentMessageIds, refreshes the app, and updates
	 * delivery state for the conversation.
	 */
	public void processPushAck(final byte[] messageBytes, final boolean isOnPollingSocket)
			throws IOException {
		final PushAckHeader header = new PushAckHeader(messageBytes);
		final short displayNameLength = header.getDisplayNameLength();

		if (displayNameLength > 0) {
			final byte[] dname = new byte[displayNameLength];

			if (isOnPollingSocket) {
				connection.readFully(dname, displayNameLength, SocketConnection.DEFAULT_TIMEOUT);
			}

			final Deobfuscator deobfuscator = new Deobfuscator();
			final byte[] cleartextBytes = deobfuscator.deobfuscate(dname);

			final String dispName = new String(cleartextBytes, "UTF-8");
			header.setDisplayName(dispName);
		}

		Session.logDebug(logTag, header.toString());

		CallManager.updateLastUpdate();

		if (Session.IsOnline()) {
			final long messageId = header.getMessageId();
			// The recent list is checked first, and the message store is looked up only on a miss.
			// The id is added in both branches, so a second ack for the same id is answered OK
			// without another lookup.
			final boolean receivedPreviously = recentMessageIds.contains(messageId);

			if (receivedPreviously || Session.hasMessage(header.getMessageKey())) {
				if (isOnPollingSocket) {
					connection.write(ReplyStatus.OK.getCode());
				}

				recentMessageIds.add(messageId);
			} else {
				if (isOnPollingSocket) {
					connection.write(ReplyStatus.Error.getCode());
				}

				recentMessageIds.add(messageId);
			}

			publishProgress(new String[] { "1002" });
			publishProgress(new String[] { "1003" });

			// This block runs only when Session.lastDeliveryStatus is zero or above; a status of 1
			// is taken to mean delivery was seen on the polling socket.
			if (Session.lastDeliveryStatus >= 0) {
				final String deliveredTo = Session.lastDeliveryConversation;

				final Date newestTSD = new Date();
				final Date msgTSD = new Date();

				MessagesActivity.formatMessageDate(deliveredTo, deliveredTo, newestTSD);
				if (header.getMessageId() != 0L) {
					MessagesActivity.formatTimestamp(header.getMessageId(), msgTSD);
				}
				// The indicator is suppressed when the newest time is at least 5000 ms after the
				// message time. For example, times of 10 s and 3 s give a gap of 7000, which is
				// suppressed, while a message time later than the newest time is never suppressed.
				final boolean supress = (((newestTSD.getTime() - msgTSD.getTime()) >= 5000L) && (newestTSD
						.getTime() >= msgTSD.getTime()));

				final boolean deliveredToOnPollingSocket = Session.lastDeliveryStatus == 1;
				final String deliveredToGroupId = String.valueOf(header.getConversationId());
				String currentOpenConversationId = "";
				if (StringUtils.isEmpty(MessagesActivity.getConversationId())) {
					currentOpenConversationId = "";
				} else {
					currentOpenConversationId = Session.normalizeNumber(MessagesActivity.getConversationId());
				}

				// Remove any padding
				try {
					currentOpenConversationId = String.valueOf(Long.parseLong(currentOpenConversationId));
				} catch (final Exception ex) {
					currentOpenConversationId = "";
				}

				// typingHandler is signalled for an open group conversation or the conversation
				// the ack names, but only for polling-socket delivery that is not suppressed.
				// contactHandler is signalled for the open conversation when delivery was not
				// marked as polling-socket.
				if ((ConversationRecord.isGroup(MessagesActivity.getConversationId())
						|| currentOpenConversationId.equals(deliveredToGroupId))
						&& deliveredToOnPollingSocket && !supress) {
					MessagesActivity.typingHandler.sendMessage(Message.obtain());
				}

				final long id = Session.getConversationId(deliveredToGroupId);
				Session.setLastSeenDate(id, DateFormatter.format(header.getDeliveredDate()));
				Session.setLastReceivedDate(id, DateFormatter.format(header.getDeliveredDate()));

				if (currentOpenConversationId.equals(deliveredToGroupId) && !deliveredToOnPollingSocket) {
					MessagesActivity.contactHandler.sendMessage(Message.obtain());
				}
			}

			AppState.logTraffic("PushAck", connection, Transport.Tcp, ChargeMode.Default);
		} else {
			publishProgress(new String[] { "1001" });

			if (isOnPollingSocket) {
				connection.write((byte) 5);
			}
		}
	}

	/**
	 * Dispatches progress codes from publishProgress, with values[0] as the code and later
	 * elements as its arguments. Unknown codes do nothing. Codes 10013 and 1008 expect the contact
	 * id or sender in values[1].
	 */
	protected void handleProgress(final String... values) {
		super.onProgressUpdate(values);

		if (values.length >= 1) {
			final String progressNotificationValue = values[0];

			// Requests a fresh key for the contact in values[1]; this is published whenever a
			// message cannot be decrypted or its sender has no participants.
			if (progressNotificationValue.equalsIgnoreCase("10013")) {
				long contactId = Long.valueOf(values[1]);

				new KeyRequest(AppContext.getActivity(), contactId, true, false).Execute(new String[0]);

			} else if (progressNotificationValue.equalsIgnoreCase("1005")) {
				AppContext.refreshConnectionStatus();
			} else if (progressNotificationValue.equalsIgnoreCase("1001")) {
				AppContext.showToast(Strings.noInternet);
			} else if (progressNotificationValue.equalsIgnoreCase("1002")) {
				AppContext.refresh();
				AppContext.refreshBadges();
			} else if (progressNotificationValue.equalsIgnoreCase("10009")) {
				AppContext.setNoConnection(true);
			} else if (progressNotificationValue.equalsIgnoreCase("10010")) {
				AppContext.setNoConnection(false);
			} else if (progressNotificationValue.equalsIgnoreCase("10011")) {
				final String result = values[1];
				// Use the advert handler instead
				NotificationHelper.showAdvert(Session.getContext(), result);
			} else if (progressNotificationValue.equalsIgnoreCase("10012")) {
				Session.logDebug(logTag, "Progress update received: InstructionClientJoinConference");
			} else if (progressNotificationValue.equalsIgnoreCase("1008")) {
				// For 1008, values[1] is the sender, values[2] the text, and values[3], when
				// present, the number, which is treated as a group id when it starts with "00999"
				// or "999".
				if (values.length >= 3) {
					final String from = values[1];
					final String messageText = values[2];

					String preview = "";
					String groupId = "";

					// If group message
					if (values.length > 3) {
						if (values[3].startsWith("00999") || values[3].startsWith("999")) {
							groupId = values[3];
						}
					}

					// Notifications are switched on or off per conversation through a setting
					// named "NotificationsEnabled" plus the group id, or the sender when there is
					// no group.
					final boolean notificationsEnabled = Settings2.getBoolean("NotificationsEnabled"
							+ (StringUtils.isEmpty(groupId) ? from : groupId));

					final boolean justStarted = MessagesActivity.isLoading;

					// What conversation is currently open?
					final String mainActConvId = StringUtils.isBlank(MessagesActivity.getConversationId()) ? "0"
							: MessagesActivity.getConversationId();

					// A blank or missing group id in MessagesActivity counts as 0, so parseLong
					// does not throw on an empty string.
					long mainGroupId = Long.parseLong(StringUtils.isBlank(MessagesActivity.groupId) ? "0"
							: MessagesActivity.groupId);

					// False if it IS the same as the open conversation
					final boolean isMessageForConversationOpenInMainActivity = StringUtils.isNotEmpty(groupId) ? (Long
							.parseLong(groupId) != mainGroupId)
							: (!Session.normalizeNumber(from).equals(mainActConvId));

					// Despite its name, the flag is true when the message belongs to a
					// conversation other than the open one. A notification is shown if
					// notifications are enabled and either the message list is still loading or
					// the message is for another conversation. The list is refreshed in both
					// cases.
					if (notificationsEnabled
							&& (justStarted || (!justStarted && isMessageForConversationOpenInMainActivity))) {
						// Texts that start with "<B>" have their first line dropped and "<BR/>"
						// turned into line breaks. For example, "<B>Subject: Hi\nLine1<BR/>Line2"
						// becomes "Line1\nLine2".
						if ((messageText != null) && messageText.startsWith("<B>")) {
							preview = messageText.substring(messageText.indexOf('\n') + 1)
									.replace("<BR/>", "\n");
						} else {
							preview = messageText;
						}

						String fromToShow = from;

						// Existing contact, prefer to show number
						if ((values.length > 3) && (Session.contactExists(Session.getContext(), values[3]))) {
							// When values[3] matches a stored contact, the notification names that
							// number instead of the sender from values[1].
							fromToShow = values[3];
						}

						NotificationHelper.showMessageNotification(Session.getContext(),
								(!StringUtils.isEmpty(groupId)) ? groupId : fromToShow, preview, "");
						refreshMessages();
					} else {
						refreshMessages();
					}
				}
			} else if (progressNotificationValue.equalsIgnoreCase("1003")) {
				refreshMessages();
			}
		}
	}

	/**
	 * Reads one instruction header from the socket and routes it by the byte at index 5; each
	 * branch reads the rest of its fixed-size header before handling it. It returns false to make
	 * the registration loop reconnect: on a cancel, on a read timeout or IOException, on a failed
	 * call read, or when a call reply is Cancel.
	 */
	protected boolean processIncoming(final SocketConnection connection) {
		boolean shouldContinueLooping = false;
		final byte[] instruction = new byte[2048];
		int bytesRead = 0;

		try {
			bytesRead = connection.readFully(instruction, WireFormat.HeaderLength, 0);
			final byte instructionType = instruction[5];
			// A first byte of 5 is handled as a server cancel: do-not-disturb is stored and
			// autoRegister cleared, so the outer loop stops registering until something sets it
			// again.
			if (instruction[0] == 5) {
				Session.logDebug(logTag, "Cancel received from server. Disable Auto-register.");
				Settings2.setBoolean(SettingKey.DoNotDisturb, true);

				autoRegister = false;
				Session.logDebug("CancelReceived", "Bytes Out: " + connection.getBytesOut());
				Session.logDebug("CancelReceived", "Bytes In : " + connection.getBytesIn());

				shouldContinueLooping = false;
			} else {
				if (instructionType == 69) {
					Session.logDebug(logTag, "Incoming ClientJoinConference Request.  Instruction: "
							+ instructionType);
					while (bytesRead < 44) {
						final int actualRead = connection.read(instruction, WireFormat.HeaderLength,
								ConferenceJoinHeader.Length - bytesRead, SocketConnection.DEFAULT_TIMEOUT);
						bytesRead += actualRead;
					}
					handleConferenceJoin(instruction, instructionType);
				} else if (instructionType == 60) {
					// An operation byte is followed by a 2-byte name length read with ByteBuffer's
					// default big-endian order, so the bytes 0x00 0x10 give 16. Then come that
					// many encoded name bytes, which are run as an AdminCommand.
					final byte operation = connection.readByte();

					final byte[] nameLengthBytes = new byte[2];
					connection.readFully(nameLengthBytes, 2, SocketConnection.DEFAULT_TIMEOUT);
					final ByteBuffer bb = ByteBuffer.wrap(nameLengthBytes);
					final short nameLength = bb.getShort();

					if (nameLength > 0) {
						final byte[] nameLengthCiphertext = new byte[nameLength];
						RegistrationTask.connection.readFully(nameLengthCiphertext, nameLength,
								SocketConnection.DEFAULT_TIMEOUT);
						final Deobfuscator deobfuscator = new Deobfuscator();
						final byte[] formattedNameBytes = deobfuscator.deobfuscate(nameLengthCiphertext);

						final String custom = new String(formattedNameBytes, "UTF-8");
						new AdminCommand().execute(custom, false);

						AppState.logTraffic("AdminCommand (CheckIfRegistered)", connection, Transport.Tcp,
								ChargeMode.Default);
					}

					// Reply to the online status request
					if (operation == 18) {
						// Operation 18 must be answered with 18 when the user shares online
						// status, and with 23 otherwise.
						if (Settings2.getBoolean(SettingKey.ShareOnlineStatus)) {
							connection.write((byte) 18);
						} else {
							connection.write((byte) 23);
						}
					}

					Session.logDebug("AdminCommand", "Bytes Out: " + connection.getBytesOut());
					Session.logDebug("AdminCommand", "Bytes In : " + connection.getBytesIn());
				} else if (instructionType == 8 || instructionType == 10) {
					Session.logDebug(logTag, "Incoming Data Message.  Instruction: " + instructionType);
					// Reading continues until the whole PacketHeader has arrived, because
					// processPushData parses the header from this buffer.
					while (bytesRead < PacketHeader.Length) {
						final int actualRead = connection.read(instruction, WireFormat.HeaderLength,
								PacketHeader.Length - bytesRead, SocketConnection.DEFAULT_TIMEOUT);
						bytesRead += actualRead;
					}

					processPushData(instruction, instructionType);
				} else if (instructionType == 9) {
					Session.logDebug(logTag, "Incoming Data Message Ack.");
					// The ack header is read to its full PushAckHeader length before
					// processPushAck parses it.
					while (bytesRead < PushAckHeader.Length) {
						final int actualRead = connection.read(instruction, WireFormat.HeaderLength,
								PushAckHeader.Length - bytesRead, SocketConnection.DEFAULT_TIMEOUT);
						bytesRead += actualRead;
					}

					processPushAck(instruction, true);
				} else if (instructionType == 71) {
					Session.logDebug(logTag, "(1) Incoming Transfer!");

					// Transfer header is 56 bytes
					while (bytesRead < CallHeader.Length) {
						// A read error here is treated as a bad call header; processIncoming
						// returns false and the socket is replaced on the next registration.
						try {
							Session.logDebug(logTag, "(2) Read call bytes");
							final int actualRead = connection.read(instruction, WireFormat.HeaderLength,
									CallHeader.Length - bytesRead, SocketConnection.DEFAULT_TIMEOUT);
							bytesRead += actualRead;
						} catch (final Exception ex) {
							Session.logError(logTag,
									"Error processing incoming call ... may not even have been a call.  instruction was "
											+ instructionType, ex);
							return false;
						}
					}

					// A Cancel reply ends the read loop, and a Busy reply adds a missed-call
					// record and notification for the caller, provided the caller number is
					// numeric and not hidden.
					final byte reply = handleTransfer(instruction, instructionType).getCode();
					Session.logDebug(logTag, "Call handled with reply " + reply);
					if (reply == ReplyStatus.Cancel.getCode()) {
						return false;
					}

					if (reply == ReplyStatus.Busy.getCode()) {
						if (AppState.NumberFormatter != null
								&& StringUtils.isNumeric(AppState.NumberFormatter.getNumber())
								&& !Session.isHidden(AppState.NumberFormatter.getNumber())) {
							final long id = Session.lookupCallerId(Long.valueOf(
									AppState.NumberFormatter.getNumber()).longValue());

							final String from = AppState.NumberFormatter.format(String
									.valueOf(id));

							Session.addCallRecord(new CallRecord(CallType.MISSED, from, 0, 0, 0));
							NotificationHelper.showMissedCall(Session.getContext(), from);
						}
					}

					AppState.logTraffic("IncomingCall", connection, Transport.Tcp, ChargeMode.RealTime);

				} else {
					// Any instruction not matched above is handled as an incoming call and passed
					// to routeIncomingMessage once IncomingCallHandler.CallLength bytes are read.
					Session.logDebug(logTag, "(1) Incoming Call!");

					// Call header is 53 bytes even if no call payload is used
					while (bytesRead < IncomingCallHandler.CallLength) {
						try {
							Session.logDebug(logTag, "(2) Read call bytes");
							final int actualRead = connection.read(instruction, WireFormat.HeaderLength,
									IncomingCallHandler.CallLength - bytesRead, SocketConnection.DEFAULT_TIMEOUT);
							bytesRead += actualRead;
						} catch (final Exception ex) {
							Session.logError(logTag,
									"Error processing incoming call ... may not even have been a call.  instruction was "
											+ instructionType, ex);
							return false;
						}
					}

					final byte reply = routeIncomingMessage(instruction, instructionType).getCode();
					Session.logDebug(logTag, "Call handled with reply " + reply);
					if (reply == ReplyStatus.Cancel.getCode()) {
						return false;
					}

					if (reply == ReplyStatus.Busy.getCode()) {
						if (AppState.NumberFormatter != null
								&& StringUtils.isNumeric(AppState.NumberFormatter.getNumber())
								&& !Session.isHidden(AppState.NumberFormatter.getNumber())) {
							final long id = Session.lookupCallerId(Long.valueOf(
									AppState.NumberFormatter.getNumber()).longValue());

							final String from = AppState.NumberFormatter.format(String
									.valueOf(id));

							Session.addCallRecord(new CallRecord(CallType.MISSED, from, 0, 0, 0));
							NotificationHelper.showMissedCall(Session.getContext(), from);
						}
					}

					AppState.logTraffic("IncomingCall", connection, Transport.Tcp, ChargeMode.RealTime);

				}

				shouldContinueLooping = true;
			}
		} catch (final SocketTimeoutException e) {
			Session.logError(logTag, "Timout during ProcessData() receive.", e);
			shouldContinueLooping = false;
		} catch (final IOException e) {
			Session.logError(logTag, "Timout during ProcessData() receive.", e);
			shouldContinueLooping = false;
		}

		return shouldContinueLooping;
	}

	/**
	 * Registers the user's extension through Registrar and returns true only on an OK reply. An
	 * unconfigured app or do-not-disturb clears autoRegister and returns false without contacting
	 * the server, so the loop stops trying. A failed attempt sleeps 10 s before returning.
	 */
	protected boolean registerWithServer(final boolean refresh, final boolean forceRegister) {
		boolean didRegister = false;

		// Don't do anything if we're not configured
		if (!Settings2.getBoolean(SettingKey.AlreadyConfigured)) {
			autoRegister = false;
		} else if (Settings2.getBoolean(SettingKey.DoNotDisturb))// Don't register
																	// during do not
																	// disturb either
		{
			autoRegister = false;
		} else {
			// CallManager.markRejoin is called before each registration attempt.
			CallManager.markRejoin();

			final long myUserExtension = Settings2.getLong(SettingKey.UserExt);
			ReplyStatus processRegistrationErrorCode = ReplyStatus.Unknown;
			processRegistrationErrorCode = Registrar.register(
					myUserExtension, refresh, forceRegister, pendingRefreshReason);
			// The pending reason is cleared whatever the result, so it is sent with one attempt
			// only.
			pendingRefreshReason = AnalyticsEvent.None;

			if (StringUtils.isEmpty(nodeId)) {
				AppState.AppSettings.setStatus(-6);
			}

			AppContext.refreshConnectionStatus();

			// Registration worked
			if (processRegistrationErrorCode == ReplyStatus.OK) {
				// After a successful registration, a licence check runs if none has succeeded yet,
				// and a purchase screen is started when purchases are still pending.
				if (!Settings2.getBoolean(SettingKey.LicenceCheckSuccessful)) {
					AppContext.checkLicence();
				}

				// Complete pending Google in app purchases
				if (Settings2.getBoolean(SettingKey.HasPendingGooglePurchases)) {
					final Intent googleBillingIntent = new Intent(AppContext.getActivity(),
							GoogleInAppPurchasesActivity.class);
					googleBillingIntent.putExtra("EXTRA_COMPLETE_PURCHASE", true);
					AppContext.getActivity().startActivity(googleBillingIntent);
				}

				publishProgress(new String[] { "10010" });
				// RegisterRefreshCompleted is stored only after a refresh registration succeeds,
				// so failed refreshes are retried on the next pass.
				if (refresh) {
					Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, true);
				}
				AppContext.onRegistered();

				AppState.AppSettings.setStatus(200);
				didRegister = true;
			} else {
				try {
					Thread.sleep(10000);
				} catch (final InterruptedException e) // Registration fail,
														// pause for a moment So
														// we don't flood the
														// server
				{
					Session.logError(logTag, "Unable to sleep after socket fail.", e);
				}
			}
		}

		return didRegister;
	}

	protected void handleCancelled(final Integer result) {
		Session.logDebug(logTag, "onCancelled(result) Called with " + result);

		super.onCancelled(result);
	}

	public void setConnected(final boolean argConnected) {
		this.connected = argConnected;
	}

	/**
	 * Answers a conference-join header. It reads the display name, replies OK followed by the
	 * conversation id as an 8-byte little-endian long, stores the conference number in
	 * ConferenceSupport, and opens the conference ringing screen with the formatted conference and
	 * inviter numbers.
	 */
	protected void handleConferenceJoin(final byte[] messageBytes, final int instruction)
			throws IOException {
		final ConferenceJoinHeader header = new ConferenceJoinHeader(messageBytes);

		final short displayNameLength = header.getDisplayNameLength();
		if (displayNameLength > 0) {
			final byte[] dname = new byte[displayNameLength];
			connection.readFully(dname, displayNameLength, SocketConnection.DEFAULT_TIMEOUT);

			final Deobfuscator deobfuscator = new Deobfuscator();
			final byte[] cleartextBytes = deobfuscator.deobfuscate(dname);

			final String dispName = new String(cleartextBytes, "UTF-8");
			header.setDisplayName(dispName);
		}

		// The OK byte must come before the 8-byte id; for id 1 the bytes sent are 01 00 00 00 00
		// 00 00 00.
		connection.write(ReplyStatus.OK.getCode());

		// Send back the conversation id
		connection.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(header.getConversationId()).array());

		// Conference state is reset before the new conference number is stored.
		ConferenceSupport.reset();

		final String conferenceNumberExt = String.valueOf(header.getConferenceNumber());
		final String callerUserExt = String.valueOf(header.getCallerExt());
		final String conversationIdString = String.valueOf(header.getConversationId());
		final float dataCoefRealTime = header.getDataCoefRealTime();
		final String callerIdAgain = String.valueOf(header.getNumberDialled());

		Session.logDebug(logTag, "ClientJoinConference push notification received: instruction: " + instruction
				+ ", callerUserExt:" + callerUserExt + ", conversationId:" + conversationIdString
				+ ", dataCoefRealTime:" + dataCoefRealTime + ", conferenceNumber:"
				+ conferenceNumberExt + ", numberDialled:" + callerIdAgain);

		final Context c = Session.getContext();

		final String friendlyConferenceNumber = AppState.NumberFormatter
				.format(conferenceNumberExt);

		final String friendlyCallerNumber = AppState.NumberFormatter
				.format(callerUserExt);

		ConferenceSupport.setConferenceNumber(conferenceNumberExt);

		final Intent intent = new Intent(c, ConferenceRingingActivity.class);
		intent.putExtra("ExtraConferenceNumber", friendlyConferenceNumber);
		intent.putExtra("ExtraInviterNumber", friendlyCallerNumber);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);

		Session.logDebug(logTag, "Client join conference polling socket request received: " + header.toString());
	}

	/**
	 * Lets the call handler read the incoming call from the socket, then rings and opens the
	 * ringing screen if routing returned OK. Instruction 15 is reported as OK whatever routing
	 * returned and does not ring. The returned status drives the Cancel and Busy handling in
	 * processIncoming.
	 */
	protected ReplyStatus routeIncomingMessage(final byte[] messageBytes,
			final int instruction) {
		ReplyStatus serverRoutingErrorCode = Session.callHandler.routeIncomingCall(connection,
				messageBytes);

		if (instruction == 15) {
			Session.logDebug(logTag, "Incoming Message Routing");

			serverRoutingErrorCode = ReplyStatus.OK;
		} else {
			Session.logDebug(logTag, "(6) Routing completed with " + serverRoutingErrorCode);

			if (serverRoutingErrorCode != ReplyStatus.OK) {
				Session.logDebug(logTag, "(6) ServerRouting Failed - Error Code: " + serverRoutingErrorCode);
			} else {
				serverRoutingErrorCode = ReplyStatus.OK;

				if (instruction != 15) {
					serverRoutingErrorCode = Session.callHandler.ring();
				}
				if (serverRoutingErrorCode != ReplyStatus.OK) {
					Session.logDebug(logTag, "(13) Ringing Failed - Error Code: " + serverRoutingErrorCode);
				} else {
					Session.logDebug(logTag, "(13) Ringing finished with " + serverRoutingErrorCode);

					final String formattedRecipientNumber = AppState.NumberFormatter
							.format(AppState.NumberFormatter.getNumber());

					AppState.NumberFormatter.setNumber(formattedRecipientNumber);
					// Instructions 11 and 12 mark the call as outbound; every other routed
					// instruction is inbound.
					AppState.NumberFormatter.isOutbound = ((instruction == 11) || (instruction == 12));

					final Context c = Session.getContext();

					Session.logDebug(logTag, "(14) Showing ringing screen");

					final Intent intent = new Intent(c, RingingActivity.class);
					intent.putExtra("PhoneNumber", formattedRecipientNumber);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
				}
			}
		}

		return serverRoutingErrorCode;
	}

	/**
	 * Body of the thread started by startRegistrationThread. It waits on pendingFutures, blocks on
	 * each fetch until it finishes, and publishes the same refresh and notification codes as
	 * processPushData. The poll timeout lets the loop notice that running was cleared.
	 */
	@Override
	public void run() {
		while (running) {
			try {
				final Future<CallInfo> f = pendingFutures.poll(SocketConnection.DEFAULT_TIMEOUT,
						TimeUnit.MILLISECONDS);

				if (f != null) {
					// get() blocks this thread, not the socket reader, until MessageFetchTask
					// finishes; an exception from the fetch is logged and the loop goes on.
					final CallInfo result = f.get();

					if (null != result) {
						publishProgress(new String[] { "1002" });

						// Message is done, show it to the user
						if (result.getType() != MessageType.Advert.getCode()) {
							publishProgress(new String[] { "1008",
									result.getNumber(), result.getMessage(), result.getNumber() });
							// Skips the advert publish below, so each result gets either 1008 or
							// 10011, never both.
							continue;
						}
						publishProgress(new String[] { "10011",
								result.getNumber(), result.getMessage(), result.getNumber() });
					}
				}
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (final Exception e) {
				Session.logError(logTag,
						"Exception while polling progress for GetDataMessage s", e);
			}
		}
	}

	/**
	 * shutdown() lets the single submitted run() go on; the executor's thread ends when run()
	 * returns after stop().
	 */
	private void startRegistrationThread() {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this);
		executor.shutdown();
	}

	public void stop() {
		running = false;
	}

	/**
	 * processing is written under flagLock.
	 */
	public void setProcessing(final boolean argProcessing) {
		synchronized (RegistrationTask.flagLock) {
			processing = argProcessing;
		}
	}

	/**
	 * Reads a transfer header through the call handler; a null header gives Error. Otherwise it
	 * accepts the transfer and stores the caller name, conversation id and call id in
	 * AppState.NumberFormatter. It then starts the ringing screen marked as a transfer, and
	 * returns acceptTransfer's status to processIncoming.
	 */
	protected ReplyStatus handleTransfer(final byte[] messageBytes,
			final int instruction) {
		final CallHeader call = Session.callHandler.readTransfer(connection,
				messageBytes);

		ReplyStatus serverRoutingErrorCode;

		// If we didn't get the call header, give up
		if (call == null) {
			Session.logDebug(logTag, "(6) Transfer (polling socket) Failed");
			serverRoutingErrorCode = ReplyStatus.Error;
		} else {
			// The ringing screen below is launched after acceptTransfer whatever status it
			// returned.
			serverRoutingErrorCode = Session.callHandler.acceptTransfer(call);

			final String formattedRecipientNumber = AppState.NumberFormatter
					.format(AppState.NumberFormatter.getNumber());

			AppState.NumberFormatter.setNumber(formattedRecipientNumber);
			AppState.NumberFormatter.isOutbound = false;

			final Context c = Session.getContext();
			Session.logDebug(logTag, "(14) Showing ringing screen (transfer");

			AppState.NumberFormatter.callerName = call.getCallerName();
			AppState.NumberFormatter.setConversationId(call.getConversationId());

			AppState.NumberFormatter.callId = call.getCallId();

			final Intent intent = new Intent(c, RingingActivity.class);
			intent.putExtra("PhoneNumber", formattedRecipientNumber);
			intent.putExtra("ExtraIsTransfer", true);
			intent.putExtra("ExtraCallRole", call.getCallRole());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}

		return serverRoutingErrorCode;
	}
}
