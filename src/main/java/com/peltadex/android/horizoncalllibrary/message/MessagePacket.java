/*
 * Encodes and decodes a packet of typed segments, then turns a packet into one app message. A
 * packet is a version byte and a one-byte segment count, followed by a type byte, a little-endian
 * int length and the data for each segment. One constructor builds these bytes from segments; the
 * other parses received bytes back into segments, skipping oversized or truncated ones.
 * parseMessage picks a single primary segment type in a fixed order and builds the matching
 * DataMessage, often writing media files, storing keys or updating UI state along the way.
 * Trailing segments (group management, time to live, sender, credit update, new item) are then
 * applied on top, except in branches that return early.
 */
package com.peltadex.android.horizoncalllibrary.message;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.feature.AdvertMessage;
import com.peltadex.android.horizoncalllibrary.feature.AdvertPayload;
import com.peltadex.android.horizoncalllibrary.feature.BinaryMessage;
import com.peltadex.android.horizoncalllibrary.feature.BinaryPayload;
import com.peltadex.android.horizoncalllibrary.feature.CreditTransferPayload;
import com.peltadex.android.horizoncalllibrary.feature.CreditUpdatePayload;
import com.peltadex.android.horizoncalllibrary.feature.DataFileMessage;
import com.peltadex.android.horizoncalllibrary.feature.DataMessage;
import com.peltadex.android.horizoncalllibrary.feature.Decryptor;
import com.peltadex.android.horizoncalllibrary.feature.DurationPayload;
import com.peltadex.android.horizoncalllibrary.feature.EmailFromPayload;
import com.peltadex.android.horizoncalllibrary.feature.EmailMessage;
import com.peltadex.android.horizoncalllibrary.feature.EmailSubjectPayload;
import com.peltadex.android.horizoncalllibrary.feature.EncryptionKeyPayload;
import com.peltadex.android.horizoncalllibrary.feature.FileNamePayload;
import com.peltadex.android.horizoncalllibrary.feature.GiphyMessage;
import com.peltadex.android.horizoncalllibrary.feature.GiphyPayload;
import com.peltadex.android.horizoncalllibrary.feature.GpsMessage;
import com.peltadex.android.horizoncalllibrary.feature.GpsPayload;
import com.peltadex.android.horizoncalllibrary.feature.GroupDetailsMessage;
import com.peltadex.android.horizoncalllibrary.feature.GroupDetailsPayload;
import com.peltadex.android.horizoncalllibrary.feature.GroupManagementMessage;
import com.peltadex.android.horizoncalllibrary.feature.GroupManagementPayload;
import com.peltadex.android.horizoncalllibrary.feature.JpegMessage;
import com.peltadex.android.horizoncalllibrary.feature.JpegPayload;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.MetaDataMessage;
import com.peltadex.android.horizoncalllibrary.feature.MetaDataPayload;
import com.peltadex.android.horizoncalllibrary.feature.Mp4Message;
import com.peltadex.android.horizoncalllibrary.feature.Mp4Payload;
import com.peltadex.android.horizoncalllibrary.feature.NewItemPayload;
import com.peltadex.android.horizoncalllibrary.feature.NewJoinerMessage;
import com.peltadex.android.horizoncalllibrary.feature.NewJoinerPayload;
import com.peltadex.android.horizoncalllibrary.feature.Payload;
import com.peltadex.android.horizoncalllibrary.feature.PngMessage;
import com.peltadex.android.horizoncalllibrary.feature.PngPayload;
import com.peltadex.android.horizoncalllibrary.feature.ProgressMediaMessage;
import com.peltadex.android.horizoncalllibrary.feature.ProgressMediaPayload;
import com.peltadex.android.horizoncalllibrary.feature.RecallMessage;
import com.peltadex.android.horizoncalllibrary.feature.RecallPayload;
import com.peltadex.android.horizoncalllibrary.feature.ScreenshotMessage;
import com.peltadex.android.horizoncalllibrary.feature.ScreenshotPayload;
import com.peltadex.android.horizoncalllibrary.feature.SenderPayload;
import com.peltadex.android.horizoncalllibrary.feature.StickerMessage;
import com.peltadex.android.horizoncalllibrary.feature.StickerPayload;
import com.peltadex.android.horizoncalllibrary.feature.TextMessage;
import com.peltadex.android.horizoncalllibrary.feature.TextPayload;
import com.peltadex.android.horizoncalllibrary.feature.TimeToLivePayload;
import com.peltadex.android.horizoncalllibrary.feature.TypingMessage;
import com.peltadex.android.horizoncalllibrary.feature.TypingPayload;
import com.peltadex.android.horizoncalllibrary.feature.VoiceMailPayload;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.layout.SettingsMainActivity;
import com.peltadex.android.horizoncalllibrary.model.MemberRole;
import com.peltadex.android.horizoncalllibrary.storage.EncryptedSegment;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyByIdRequest;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagePacket {

	private static final String TAG = MessagePacket.class.getName();

	/*
	 * Offset added to a segment's length to get the number of bytes to read,
	 * keyed by the packet version
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Byte, Integer> headerOffsets;
	/**
	 * Set by both constructors. It is passed to the media payloads, and for voice mail it also
	 * picks which media directory is used.
	 */
	private boolean isLocal = false;

	static {
		// Version 2 lengths count data bytes only, so the offset is 0. Version 0 lengths are
		// reduced by 5, so a stored 15 reads 10 data bytes. Only versions 0 and 2 have entries,
		// and the parser checks the version before the lookup, so get never returns null there.
		Map<Byte, Integer> aMap = new HashMap<>();
		aMap.put((byte) 0, -5);
		aMap.put((byte) 2, 0);

		// Wrap in an unmodifiable map so it's immutable
		headerOffsets = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Segments are framed in the version 2 layout. totalLength is 2 header bytes plus 5 header
	 * bytes per segment plus each data length, so segments of 3 and 10 bytes give 2 + 8 + 15 = 25.
	 */
	public MessagePacket(String sender, List<MessageSegment> segments, boolean isLocal) {
		// The list is copied, so later changes to the caller's list do not alter this packet's
		// segments; the bytes below are still written from the caller's list during this call.
		this.segments = new ArrayList<>(segments);
		this.sender = sender;
		this.isLocal = isLocal;

		Iterator<MessageSegment> i = segments.iterator();
		totalLength = 2;
		while (i.hasNext()) {
			totalLength += (5 + i.next().getLength());
		}

		rawBytes = new byte[totalLength];

		ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
		// Lengths must be little-endian to match the byte order the parsing constructor reads
		// with.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) 2);
		// The count is narrowed to one byte, and the parser reads it back signed, so a packet with
		// more than 127 segments comes back as a negative count and parses to no segments.
		buffer.put((byte) segments.size());

		i = segments.iterator();
		while (i.hasNext()) {
			MessageSegment nextSegment = i.next();

			buffer.put(nextSegment.getType());
			buffer.putInt(nextSegment.getLength());
			// The buffer holds exactly getLength bytes per segment. Data longer than getLength
			// makes put throw BufferOverflowException, and shorter data leaves zero bytes before
			// the next header.
			buffer.put(nextSegment.getData());
		}
	}

	/**
	 * The caller's array is kept as rawBytes without copying, and totalLength is its full length.
	 * displayName starts empty here, while after the other constructor it stays null until
	 * setDisplayName is called.
	 */
	public MessagePacket(String sender, byte[] rawBytes, boolean isLocal) {
		this.rawBytes = rawBytes;
		this.sender = sender;
		displayName = "";
		totalLength = rawBytes.length;

		ByteBuffer buffer = ByteBuffer.wrap(this.rawBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.isLocal = isLocal;
		byte currentType = buffer.get();
		// The count byte is read signed, so stored values 128 to 255 become negative and the
		// segment loop runs zero times.
		int segmentCount = buffer.get();

		// Any other version yields an empty segment list, so parseMessage returns null and
		// getFirstType throws.
		if (currentType == 0 || currentType == 2) {
			segments = new ArrayList<>(segmentCount);
			// Read once per packet; segments whose stored length exceeds this limit are skipped
			// rather than kept.
			int maxUploadMessageBytes = Settings2.getInt(SettingKey.MaxUploadMessageBytes);
			for (int currentSegment = 0; currentSegment < segmentCount; currentSegment++) {
				// Fewer than 5 bytes left means there is no room for another type and length
				// header, so the remaining iterations read nothing.
				if (buffer.remaining() >= 5) {
					byte newMessageType = buffer.get();
					int segmentEndPoint = buffer.getInt();
					int readLength = segmentEndPoint + headerOffsets.get(currentType);
					// A negative length, or one running past the end of the buffer, stops parsing
					// while keeping the segments already read. For example, with 8 bytes remaining
					// in a version 2 packet, a stored length of 12 ends the loop.
					if (segmentEndPoint < 0 || readLength < 0 || readLength > buffer.remaining()) {
						break;
					}
					// The limit is compared with the stored length, not readLength; for version 0
					// the stored length is 5 more than the bytes read. A skipped segment advances
					// the position past its data so the next header lines up.
					if (segmentEndPoint <= maxUploadMessageBytes) {
						byte[] newBytes = new byte[readLength];
						buffer.get(newBytes, 0, readLength);
						segments.add(new MessageSegment(newMessageType, newBytes));
					} else {
						buffer.position(buffer.position() + readLength);
					}
				}
			}
		} else {
			segments = new ArrayList<>(0);
		}
	}

	/**
	 * After the first constructor this is the freshly encoded buffer; after the second it is the
	 * received array. Neither is rebuilt when setPayload replaces a segment.
	 */
	private byte[] rawBytes;
	private String sender;
	/**
	 * Passed to GroupDetailsMessage. It is empty after parsing, and null after building from
	 * segments unless setDisplayName is called first.
	 */
	private String displayName;
	private int totalLength;
	/**
	 * Kept in wire order; findSegment, findFirstSegment and setPayload all rely on that order.
	 */
	protected List<MessageSegment> segments;

	/**
	 * copy is 1-based: with types Png, Text, Png, findSegment(Png, 2) returns the third segment. A
	 * copy of 0 or less, or larger than the number of matches, returns null.
	 */
	public MessageSegment findSegment(byte messageType, int copy) {

		int foundCount = 0;
		for (int currentSegment = 0; currentSegment < segments.size(); currentSegment++) {

			if (segments.get(currentSegment).getType() == messageType) {

				foundCount++;
				if (foundCount == copy) {
					return segments.get(currentSegment);
				}
			}
		}

		return null;
	}

	/**
	 * Throws IndexOutOfBoundsException when no segment was parsed, for example after an unknown
	 * version byte.
	 */
	public int getFirstType() {
		return segments.get(0).getType();
	}

	/**
	 * A linear scan. parseMessage calls this before each findFirstSegment, so every type it checks
	 * scans the list twice.
	 */
	public boolean hasSegment(byte messageType) {

		for (MessageSegment currentSegment : segments) {

			if (currentSegment.getType() == messageType) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Segment types are tested in a fixed priority order, and only the first matching primary type
	 * builds the message, so a packet with both Sticker and Jpeg becomes a sticker. Branches that
	 * return directly skip the trailing steps at the end; the others leave dataMessage, possibly
	 * null, for those steps. senderExt is used in stored keys and file names.
	 */
	public DataMessage parseMessage(String senderExt) {
		DataMessage dataMessage = null;

		// Email messages skip the common handling of the trailing segments
		if (hasSegment(MessageType.EmailFrom.getCode())) {
			// This branch expects EmailSubject, Text and From segments as well. When one is
			// absent, findFirstSegment returns null and getData on it throws NullPointerException.
			MessageSegment fromSegment = findFirstSegment(MessageType.EmailFrom.getCode());
			EmailFromPayload fromPayload = new EmailFromPayload(fromSegment.getData());

			MessageSegment subjectSegment = findFirstSegment(MessageType.EmailSubject.getCode());
			EmailSubjectPayload subjectPayload = new EmailSubjectPayload(subjectSegment.getData());

			MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
			TextPayload textPayload = new TextPayload(textSegment.getData());

			MessageSegment fromSenderSegment = findFirstSegment(MessageType.From.getCode());
			SenderPayload senderPayload = new SenderPayload(fromSenderSegment.getData());

			dataMessage = new EmailMessage(fromPayload, subjectPayload, textPayload, senderPayload);

			dataMessage.setFrom(senderPayload.toString());

			// Replaces the packet's sender with the address taken from the email message, so
			// getSender returns that address afterwards.
			sender = ((EmailMessage) dataMessage).getEmailAddress();
		} else {
			if (hasSegment(MessageType.EncryptionKey.getCode())) {
				MessageSegment encryptionKeySegment = findFirstSegment(MessageType.EncryptionKey.getCode());
				EncryptionKeyPayload encryptionKeyPayload = new EncryptionKeyPayload(encryptionKeySegment.getData());

				// Stores the key under senderExt without building a message, so dataMessage stays
				// null while the trailing steps still run.
				Session.storeEncryptionKey(senderExt, String.valueOf(encryptionKeyPayload.getKey()));
			} else if (hasSegment(MessageType.Sticker.getCode())) {
				MessageSegment stickerSegment = findFirstSegment(MessageType.Sticker.getCode());
				StickerPayload stickerPayload = new StickerPayload(stickerSegment.getData());
				TextPayload textPayload = null;

				// Text is optional for stickers; when it is absent, a null text payload is passed
				// through.
				if (hasSegment(MessageType.Text.getCode())) {
					MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
					textPayload = new TextPayload(textSegment.getData());
				}

				try {
					dataMessage = new StickerMessage(stickerPayload, senderExt, textPayload);

				} catch (IOException e) {
					// An IOException while building the sticker leaves dataMessage null.
					Session.logWarning(TAG, "Error parsing Stickers message");
				}
			} else if (hasSegment(MessageType.Giphy.getCode())) {
				MessageSegment giphySegment = findFirstSegment(MessageType.Giphy.getCode());
				GiphyPayload giphyPayload = new GiphyPayload(giphySegment.getData());

				try {
					dataMessage = new GiphyMessage(giphyPayload, senderExt);
					File giphyFile = new File(dataMessage.getFilePath());
					// The animation is fetched by id only when no file exists yet at the message's
					// path; the message is returned either way.
					if (!giphyFile.exists()) {
						GiphyByIdRequest giphyByIdRequest = new GiphyByIdRequest(AppContext.getActivity(), giphyPayload.getGiphyId());
						giphyByIdRequest.execute();
					}
				} catch (IOException e) {
					Session.logWarning(TAG, "Error parsing Giphy message");
				}
			} else if (hasSegment(MessageType.Advert.getCode())) {
				// This branch returns directly, so group, time to live, credit and new item
				// segments in the same packet are ignored; it applies From itself below.
				MessageSegment conversationSegment = findFirstSegment(MessageType.Advert.getCode());
				AdvertPayload advertPayload = new AdvertPayload(conversationSegment.getData());

				try {

					// Text is required here. Without it, getData on a null segment throws
					// NullPointerException, which the IOException handler does not catch.
					MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
					TextPayload textPayload = new TextPayload(textSegment.getData());

					MessageSegment voiceMailSegment = findFirstSegment(MessageType.VoiceMail.getCode());

					VoiceMailPayload voiceMailPayload = null;
					if (voiceMailSegment != null) {
						voiceMailPayload = new VoiceMailPayload(voiceMailSegment.getData(), StoragePaths.getMediaDir(false), isLocal);
					}

					MessageSegment durationSegment = findFirstSegment(MessageType.Duration.getCode());
					// A missing Duration segment is replaced by 4 zero bytes.
					DurationPayload durationPayload = new DurationPayload(durationSegment != null ? durationSegment.getData() : new byte[4]);

					MessageSegment pngSegment = findFirstSegment(MessageType.Png.getCode());
					MessageSegment jpegSegment = findFirstSegment(MessageType.Jpeg.getCode());

					// The small image is the first Png, or else the first Jpeg, saved under LOGO
					// plus the current milliseconds. The logo path is built even when neither
					// segment exists and no file is written.
					String smallFileName = "LOGO" + Calendar.getInstance().getTimeInMillis();
					String logo = StoragePaths.getImageDir() + smallFileName;

					if (pngSegment != null) {
						StoragePaths.writeFile(StoragePaths.getImageDir(), smallFileName, pngSegment.getData());
					} else if (jpegSegment != null) {
						StoragePaths.writeFile(StoragePaths.getImageDir(), smallFileName, jpegSegment.getData());
					}

					String largeFileName = "";
					// Only adverts without voice mail get a large image, taken from the second Png
					// or else the second Jpeg, because the first copies went to the small logo.
					if (voiceMailPayload == null) {
						largeFileName = "LARGE" + Calendar.getInstance().getTimeInMillis();
						String largeLogo = StoragePaths.getImageDir() + largeFileName;

						pngSegment = findSegment(MessageType.Png.getCode(), 2);
						jpegSegment = findSegment(MessageType.Jpeg.getCode(), 2);

						if (pngSegment != null) {
							StoragePaths.writeFile(StoragePaths.getImageDir(), largeFileName, pngSegment.getData());
						} else if (jpegSegment != null) {
							StoragePaths.writeFile(StoragePaths.getImageDir(), largeFileName, jpegSegment.getData());
						}

						dataMessage = new AdvertMessage(advertPayload, senderExt, textPayload, durationPayload, logo, largeLogo);
					} else {
						dataMessage = new AdvertMessage(advertPayload, senderExt, textPayload, voiceMailPayload, durationPayload, logo);
					}

					if (hasSegment(MessageType.From.getCode())) {
						MessageSegment fromSegment = findFirstSegment(MessageType.From.getCode());
						SenderPayload senderPayload = new SenderPayload(fromSegment.getData());

						if (senderPayload != null) {
							dataMessage.setFrom(senderPayload.toString());
						}
					}

					return dataMessage;
				} catch (IOException e) {
					// A write failure happens before the AdvertMessage is assigned, so this
					// returns null.
					Session.logError(TAG, "Error writing file when creating AdvertMessage", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.MetaData.getCode())) {
				MessageSegment metaDataSegment = findFirstSegment(MessageType.MetaData.getCode());
				MetaDataPayload brandingPayload = new MetaDataPayload(metaDataSegment.getData());

				try {
					String profilePicture = "";
					// Only a positive user id stores a picture; otherwise profilePicture stays
					// empty. For user id 42 with a Png segment, the file is 42_profile_picture.png
					// and any 42_profile_picture.jpg is deleted, so only one format remains.
					if (brandingPayload.getUserId() > 0) {
						MessageSegment pngSegment = findFirstSegment(MessageType.Png.getCode());
						MessageSegment jpegSegment = findFirstSegment(MessageType.Jpeg.getCode());
						String extension = "jpg";
						String backupExtension = "png";
						if (pngSegment != null) {
							extension = "png";
							backupExtension = "jpg";
						}
						String fileName = brandingPayload.getUserId() + "_" + "profile_picture" + "." + extension;
						String backupFileName = brandingPayload.getUserId() + "_" + "profile_picture" + "." + backupExtension;
						profilePicture = StoragePaths.getImageDir() + fileName;
						File profilePictureFile = new File(StoragePaths.getImageDir(), fileName);
						if (profilePictureFile.exists()) {
							profilePictureFile.delete();
						}
						File backupFile = new File(StoragePaths.getImageDir(), backupFileName);
						if (backupFile.exists()) {
							backupFile.delete();
						}
						if (pngSegment != null) {
							StoragePaths.writeFile(StoragePaths.getImageDir(), fileName, pngSegment.getData());
						} else if (jpegSegment != null) {
							StoragePaths.writeFile(StoragePaths.getImageDir(), fileName, jpegSegment.getData());
						}
					}

					// Returned directly, so trailing segments are not applied to this message.
					return new MetaDataMessage(senderExt, brandingPayload, profilePicture);
				} catch (IOException e) {
					Session.logError(TAG, "Error writing file when creating MetaData Message", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.ProgressMedia.getCode())) {
				MessageSegment metaDataSegment = findFirstSegment(MessageType.ProgressMedia.getCode());
				ProgressMediaPayload progressMediaPayload = new ProgressMediaPayload(metaDataSegment.getData());

				try {
					String progressMediaFileName = "";
					// An Mp3 segment takes precedence over a VoiceMail segment for the extension.
					// For sender 1001 with an Mp3 segment, the name is 1001_progress_media.mp3 and
					// any .spx copy is deleted first.
					if (StringUtils.hasText(progressMediaPayload.getMediaName())) {
						MessageSegment voiceMailSegment = findFirstSegment(MessageType.VoiceMail.getCode());
						MessageSegment mp3Segment = findFirstSegment(MessageType.Mp3.getCode());
						String extension = mp3Segment != null ? "mp3" : "spx";
						String backupExtension = voiceMailSegment != null ? "spx" : "mp3";
						String fileName = senderExt + "_" + "progress_media" + "." + extension;
						String backupFileName = senderExt + "_" + "progress_media" + "." + backupExtension;
						progressMediaFileName = StoragePaths.getMediaDir(false) + fileName;
						String backupProgressMediaFileName = StoragePaths.getMediaDir(false) + backupFileName;
						File progressMediaFile = new File(StoragePaths.getMediaDir(false), fileName);
						if (progressMediaFile.exists()) {
							progressMediaFile.delete();
						}
						File backupFile = new File(StoragePaths.getMediaDir(false), backupFileName);
						if (backupFile.exists()) {
							backupFile.delete();
						}
						if (mp3Segment != null) {
							StoragePaths.writeFile(StoragePaths.getMediaDir(false), fileName, mp3Segment.getData());
						} else if (voiceMailSegment != null) {
							StoragePaths.writeFile(StoragePaths.getMediaDir(false), backupFileName, voiceMailSegment.getData());
						}
					}

					// Returned directly. progressMediaFileName stays empty when the payload has no
					// media name.
					return new ProgressMediaMessage(senderExt, progressMediaPayload, progressMediaFileName);
				} catch (IOException e) {
					Session.logError(TAG, "Error writing progress media file when creating MetaData Message for " + senderExt, e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.NewJoiner.getCode())) {
				MessageSegment newJoinerSegment = findFirstSegment(MessageType.NewJoiner.getCode());
				NewJoinerPayload newJoinerPayload = new NewJoinerPayload(newJoinerSegment.getData());

				try {

					// The NewJoiner, TypingOrSeen, Screenshot and Recall branches each return
					// directly, and any exception while building their message returns null.
					return new NewJoinerMessage(senderExt, newJoinerPayload, newJoinerPayload.getUserExt());

				} catch (Exception e) {
					Session.logError(TAG, "Error getting new joiner user ext from segment " + senderExt, e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.TypingOrSeen.getCode())) {
				MessageSegment typingOrSeenSegment = findFirstSegment(MessageType.TypingOrSeen.getCode());
				TypingPayload typingOrSeenPayload = new TypingPayload(typingOrSeenSegment.getData());

				try {
					return new TypingMessage(String.valueOf(senderExt), typingOrSeenPayload);
				} catch (Exception e) {
					Session.logError(TAG, "Error processing TypingOrSeen DM", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.Encrypted.getCode())) {
				MessageSegment encryptedSegment = findFirstSegment(MessageType.Encrypted.getCode());

				Decryptor decryptor = new Decryptor(senderExt, encryptedSegment.getData());

				return dataMessage;
			} else if (hasSegment(MessageType.Screenshot.getCode())) {
				MessageSegment screenshotDetectedSegment = findFirstSegment(MessageType.Screenshot.getCode());
				ScreenshotPayload screenshotDetectedPayload = new ScreenshotPayload(screenshotDetectedSegment.getData());

				try {
					return new ScreenshotMessage(String.valueOf(senderExt), screenshotDetectedPayload);
				} catch (Exception e) {
					Session.logError(TAG, "Error processing Screenshot DM", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.RecallMessage.getCode())) {
				MessageSegment recallSegment = findFirstSegment(MessageType.RecallMessage.getCode());
				RecallPayload recallPayload = new RecallPayload(recallSegment.getData());

				try {
					return new RecallMessage(String.valueOf(senderExt), recallPayload);
				} catch (Exception e) {
					Session.logError(TAG, "Error processing RecallMessage DM", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.Jpeg.getCode())) {

				// A disabled image, video or binary type leaves dataMessage null, but the trailing
				// steps still run.
				if (AppSettings.instance.isTypeEnabled(MessageType.Jpeg.getCode())) {

					MessageSegment jpegSegment = findFirstSegment(MessageType.Jpeg.getCode());
					JpegPayload jpegPayload = new JpegPayload(jpegSegment.getData(), isLocal);

					// The formatted placeholder is used as the text unless a Text segment supplies
					// one.
					String text = DateFormatter.format(Strings.PhotoMessage);
					if (hasSegment(MessageType.Text.getCode())) {

						MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
						TextPayload textPayload = new TextPayload(textSegment.getData());
						text = textPayload.toString();
					}
					try {
						dataMessage = new JpegMessage(senderExt, jpegPayload, text);
					} catch (IOException e) {
						Session.logError(TAG, "Unable to write file.", e);
					}
				}
			} else if (hasSegment(MessageType.Png.getCode())) {

				if (AppSettings.instance.isTypeEnabled(MessageType.Png.getCode())) {

					MessageSegment pngSegment = findFirstSegment(MessageType.Png.getCode());
					PngPayload pngPayload = new PngPayload(pngSegment.getData(), isLocal);

					String text = DateFormatter.format(Strings.PhotoMessage);
					if (hasSegment(MessageType.Text.getCode())) {

						MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
						TextPayload textPayload = new TextPayload(textSegment.getData());
						text = textPayload.toString();
					}
					try {
						dataMessage = new PngMessage(senderExt, pngPayload, text);
					} catch (IOException e) {
						Session.logError(TAG, "Unable to write file.", e);
					}
				}
			} else if (hasSegment(MessageType.Mp4.getCode())) {

				if (AppSettings.instance.isTypeEnabled(MessageType.Mp4.getCode())) {

					MessageSegment mp4Segment = findFirstSegment(MessageType.Mp4.getCode());
					Mp4Payload mp4Payload = new Mp4Payload(mp4Segment.getData(), isLocal);

					String text = DateFormatter.format(Strings.VideoMessage);
					if (hasSegment(MessageType.Text.getCode())) {

						MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
						TextPayload textPayload = new TextPayload(textSegment.getData());
						text = textPayload.toString();
					}
					try {
						dataMessage = new Mp4Message(senderExt, mp4Payload, text);
					} catch (IOException e) {
						Session.logError(TAG, "Unable to write file.", e);
					}
				}
			} else if (hasSegment(MessageType.Text.getCode())) {

				MessageSegment textSegment = findFirstSegment(MessageType.Text.getCode());
				TextPayload textPayload = new TextPayload(textSegment.getData());

				DataMessage textMessage = new TextMessage(senderExt, textPayload.toString());

				if (hasSegment(MessageType.CreditTransfer.getCode())) {
					MessageSegment creditSegment = findFirstSegment(MessageType.CreditTransfer.getCode());
					CreditTransferPayload transferPayload = new CreditTransferPayload(creditSegment.getData());
					float intendedValue = transferPayload.getAmount() + AppSettings.instance.getCredit() * 100.0F;
					return dataMessage;
				}

				dataMessage = textMessage;

			} else if (hasSegment(MessageType.VoiceMail.getCode())) {

				MessageSegment voiceSegment = findFirstSegment(MessageType.VoiceMail.getCode());
				// The media directory here depends on isLocal, unlike the advert branch, which
				// always uses getMediaDir(false).
				VoiceMailPayload voiceMailPayload = new VoiceMailPayload(voiceSegment.getData(), StoragePaths.getMediaDir(isLocal), isLocal);

				try {
					// Duration is optional; without it the two-argument DataFileMessage
					// constructor is used.
					if (hasSegment(MessageType.Duration.getCode())) {

						MessageSegment durationSegment = findFirstSegment(MessageType.Duration.getCode());
						DurationPayload durationPayload = new DurationPayload(durationSegment.getData());

						if (durationPayload != null) {

							dataMessage = new DataFileMessage(senderExt, voiceMailPayload, durationPayload);
						}
					} else {

						dataMessage = new DataFileMessage(senderExt, voiceMailPayload);
					}
				} catch (IOException e) {
					Session.logError(TAG, "Error writing file when creating DataFileMessageType", e);
					return dataMessage;
				}
			} else if (hasSegment(MessageType.Binary.getCode())) {

				if (AppSettings.instance.isTypeEnabled(MessageType.Binary.getCode())) {

					Payload fileNamePayload = null;

					// A binary file is accepted only with a FileName segment whose name passes
					// isValidFileName; otherwise no message is built.
					if (hasSegment(MessageType.FileName.getCode())) {

						MessageSegment fileNameSegment = findFirstSegment(MessageType.FileName.getCode());
						fileNamePayload = new FileNamePayload(fileNameSegment.getData());
					}

					if (fileNamePayload != null) {

						String fileName = fileNamePayload.toString();

						if (StringUtils.isValidFileName(fileName)) {

							MessageSegment binarySegment = findFirstSegment(MessageType.Binary.getCode());
							BinaryPayload binaryPayload = new BinaryPayload(binarySegment.getData(), fileName, isLocal);

							try {
								dataMessage = new BinaryMessage(senderExt, binaryPayload);
							} catch (IOException e) {
								Session.logError(TAG, "Unable to write binary file", e);
							}
						}
					}
				}
			}

			else if (hasSegment(MessageType.GpsCoords.getCode())) {

				MessageSegment gpsSegment = findFirstSegment(MessageType.GpsCoords.getCode());
				GpsPayload gpsPayload = new GpsPayload(gpsSegment.getData());

				dataMessage = new GpsMessage(senderExt, gpsPayload);
			}

			else if (hasSegment(MessageType.GroupDetails.getCode())) {

				MessageSegment groupSegment = findFirstSegment(MessageType.GroupDetails.getCode());
				GroupDetailsPayload groupPayload = new GroupDetailsPayload(groupSegment.getData());

				// Uses the packet's sender and displayName, so setDisplayName must be called
				// before parsing for the name to reach this message.
				GroupDetailsMessage groupDetailsMessage = new GroupDetailsMessage(senderExt, groupPayload.toString(), sender, displayName);
				dataMessage = groupDetailsMessage;
				// Members sit in the fourth ';'-separated field of the details; with fewer than
				// four fields, no member list is sent.
				String[] detailsArray = groupDetailsMessage.getDetails().split(";");

				if (detailsArray.length > 3) {

					Map<Long, Integer> members = GroupAction.parseMembers(detailsArray[3]);
					List<GroupMember> groupMemberList = new ArrayList<>(members.keySet().size());
					for (long key : members.keySet()) {
						int value = members.get(key);
						// Active entries become admins or plain members by their role flag;
						// inactive ones use the constructor that takes no role.
						if (RoleFlags.isActive(value)) {
							if (RoleFlags.isAdmin(value)) {
								GroupMember admin = new GroupMember(String.valueOf(key), MemberRole.ADMIN);
								groupMemberList.add(admin);
							} else {
								GroupMember member = new GroupMember(String.valueOf(key), MemberRole.MEMBER);
								groupMemberList.add(member);
							}
						} else {
							GroupMember blocked = new GroupMember(String.valueOf(key));
							groupMemberList.add(blocked);
						}
					}

					// Hands the full member list for senderExt to the messages screen.
					MessagesActivity.onContactsLoaded(senderExt, groupMemberList);
				}
			}

			// Trailing steps from here on run after any primary branch that did not return,
			// including branches that left dataMessage null.
			if (hasSegment(MessageType.GroupManagement.getCode())) {

				MessageSegment groupSegment = findFirstSegment(MessageType.GroupManagement.getCode());
				GroupManagementPayload groupManagementPayload = new GroupManagementPayload(groupSegment.getData());

				// A non-empty member list is loaded. Only when there are no members does action 2
				// return an invitation, which replaces anything built above and skips the later
				// trailing steps.
				if (groupManagementPayload.getMemberCount() > 0) {

					MessagesActivity.onContactsLoaded(senderExt, groupManagementPayload.getMembers());
				} else if (groupManagementPayload.getAction() == 2) {

					// action 2 is a group invitation
					return new GroupManagementMessage(senderExt, "[Invite]");
				}
			}

			if (hasSegment(MessageType.TimeToLive.getCode())) {

				MessageSegment ttlSegment = findFirstSegment(MessageType.TimeToLive.getCode());

				TimeToLivePayload ttlPayload = new TimeToLivePayload(ttlSegment.getData());

				if (ttlPayload != null) {

					// Applied only when a message was built above.
					int duration = ttlPayload.getTimeToLive();

					if (dataMessage != null) {

						dataMessage.setTimeToLive(duration);
					}
				}
			}

			if (hasSegment(MessageType.From.getCode())) {

				MessageSegment fromSegment = findFirstSegment(MessageType.From.getCode());
				SenderPayload senderPayload = new SenderPayload(fromSegment.getData());

				if (senderPayload != null) {

					// This local shadows the sender field, so the field keeps its earlier value.
					String sender = senderPayload.toString();

					if (dataMessage != null) {

						dataMessage.setFrom(sender);
					}
				}
			}

			// The payload's contents are not read here; its presence only triggers a settings
			// screen refresh, and a failure there is logged.
			if (hasSegment(MessageType.CreditUpdate.getCode())) {

				MessageSegment creditSegment = findFirstSegment(MessageType.CreditUpdate.getCode());
				CreditUpdatePayload creditUpdatePayload = new CreditUpdatePayload(creditSegment.getData());

				if (creditUpdatePayload != null) {

					try {
						SettingsFragment.requestScreenUpdate();
					} catch (Exception e) {
						Session.logError(TAG, "Credit Update failed:", e);
					}
				}
			}

			if (hasSegment(MessageType.NewItem.getCode())) {

				MessageSegment newItemSegment = findFirstSegment(MessageType.NewItem.getCode());
				final NewItemPayload newItem = new NewItemPayload(newItemSegment.getData());
				// The item is recorded first. A notification is shown only when the item has
				// non-empty text.
				Session.addNewItem(newItem);

				if (newItem.getText() != null && newItem.getText().length() > 0) {
					NotificationHelper.showNewItem(Session.context, newItem.getItemType(), newItem.getText());
				}

				try {
					// Badges are refreshed only when an activity is available, on its UI thread.
					// Item types 1-6, 7-11, 12-18, 19-21, 22-24 and 25-26 each refresh one
					// screen's badges, so type 9 calls AppContext.refreshBadges; other types
					// refresh nothing.
					if (AppContext.getActivity() != null) {
						AppContext.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (newItem.getItemType() >= 1 && newItem.getItemType() <= 6) {
									SettingsFragment.updateNewItemBadges();
								}

								if (newItem.getItemType() >= 7 && newItem.getItemType() <= 11) {
									AppContext.refreshBadges();
								}

								if (newItem.getItemType() >= 12 && newItem.getItemType() <= 18) {
									SettingsMainActivity.updateAllBadges();
								}

								if (newItem.getItemType() >= 19 && newItem.getItemType() <= 21) {
									MessagesActivity.updateNewItemBadges();
								}

								if (newItem.getItemType() >= 22 && newItem.getItemType() <= 24) {
									ConversationsFragment.refreshBadges();
								}

								if (newItem.getItemType() >= 25 && newItem.getItemType() <= 26) {
									DialpadFragment.refreshBadges();
								}
							}
						});
					}
				} catch (ExceptionInInitializerError error) {
					// ExceptionInInitializerError is an Error, not an Exception, so it needs its
					// own catch. When this call is made off the UI thread, the runnable runs later
					// and its failures are not caught here.
					Session.logWarning(TAG, "Failed to refresh UI after downloading New Item DM " + error);
				} catch (RuntimeException error) {
					Session.logWarning(TAG, "Failed to refresh UI after downloading New Item DM " + error);
				} catch (Exception error) {
					Session.logWarning(TAG, "Failed to refresh UI after downloading New Item DM " + error);
				}
			}
		}

		// Null when no branch built a message, for example for an empty packet or an encryption
		// key packet.
		return dataMessage;
	}

	/**
	 * Returns the earliest segment of the type in wire order, or null, giving the same result as
	 * findSegment(type, 1).
	 */
	public MessageSegment findFirstSegment(byte messageType) {

		for (int currentSegment = 0; currentSegment < segments.size(); currentSegment++) {

			if (segments.get(currentSegment).getType() == messageType) {

				return segments.get(currentSegment);
			}
		}

		return null;
	}

	/** The first segment of the type, as secure messaging data; null when there is none. */
	public EncryptedSegment getSegment(byte messageType) {
		MessageSegment segment = findFirstSegment(messageType);
		return segment == null ? null : new EncryptedSegment(segment.getType(), segment.getData());
	}

	/**
	 * Gives the same result as parseMessage, including its file writes and UI side effects.
	 */
	public DataMessage toDataMessage(String senderExt) {
		return parseMessage(senderExt);
	}

	/** Replaces the group details segment's data (a group's stored name merged with its details). */
	public void setPayload(byte[] payload) {
		// Every GroupDetails segment is replaced, not just the first; rawBytes and totalLength
		// keep the earlier encoding.
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).getType() == MessageType.GroupDetails.getCode()) {
				segments.set(i, new MessageSegment(MessageType.GroupDetails.getCode(), payload));
			}
		}
	}

	/** The address the packet came from: a user's extension, or a group's id. */
	public String getSender() {
		return sender;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in the packet.
	 */
	public byte[] getRawBytes() {
		return rawBytes;
	}

	public int getTotalLength() {
		return totalLength;
	}

	@Override
	public String toString() {
		// Each segment summary is followed by '|', so summaries S1 and S2 give S1|S2| and an empty
		// packet gives an empty string.
		StringBuilder stringBuilder = new StringBuilder();

		Iterator<MessageSegment> i = segments.iterator();
		while (i.hasNext()) {

			stringBuilder.append(i.next().getSummary());
			stringBuilder.append("|");
		}

		return stringBuilder.toString();
	}

	/**
	 * Must be called before parseMessage to affect a GroupDetails message.
	 */
	public void setDisplayName(String name) {

		displayName = name;
	}
}
