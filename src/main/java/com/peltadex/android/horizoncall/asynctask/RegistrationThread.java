/*
 * Keeps the device registered with the VoIP router over one long-lived TCP connection and handles
 * what the server pushes on it. doInBackground opens the socket and calls ProcessRegistration. It
 * then polls the socket every 100 ms and passes each incoming header to ProcessData, which
 * dispatches to HandleIncomingMessage (and from there DownloadMessage) or to HandleIncomingCall.
 * Other threads steer the loop through the volatile flags with their setters, the static
 * ShouldPing flag and Shutdown. Unregister talks to the server on a separate socket and stops
 * re-registration; the connection socket is static and so shared by every instance.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.datamessaging.DataMessage;
import com.peltadex.android.horizoncall.datamessaging.DataMessageAdvert;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.messaging.MessageAdvert;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.network.TCPSocket;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.DataChargeType;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RequestClientRegister;
import com.peltadex.android.horizoncall.protocol.RequestClientUnregister;
import com.peltadex.android.horizoncall.protocol.RequestGetRealTimeMessage;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class RegistrationThread extends AbstractLoginTask{
	private static final String logTag = RegistrationThread.class.getName();

	// MIDLAN User-Notification
	protected final static int InstructionShowNotification = 10012;
	/**
	 * Nanoseconds, to compare with System.nanoTime(): 1000×1000×1000 ns is one second, so ×60×10
	 * gives 600,000,000,000 ns, ten minutes. Every factor is a long, so the product does not
	 * overflow int.
	 */
	protected final static long PingInterval = 1000L*1000L*1000L * 60L * 10L; // Every 10 minutes.
    /**
     * Static, so the connection is shared by every instance and by the null check in Unregister;
     * doInBackground replaces it on each reconnect and closes it when its loop ends.
     */
    protected static TCPSocket socket;
	/**
	 * These flags are volatile because Shutdown and the public setters write them from other
	 * threads while doInBackground reads them on each pass of its loops.
	 */
	protected volatile boolean shouldWork = false;
	protected volatile boolean networkAvailable = false;
	protected volatile boolean shouldRegister = false;
	protected volatile boolean shouldReconnect = false;
	/**
	 * A System.nanoTime() value, meaningful only as a difference against a later nanoTime reading,
	 * never as wall-clock time.
	 */
	protected long lastSentPing = 0;
    /**
     * Raised by SetShouldPing and cleared by the inner loop just before it pings, so one request
     * yields one ping.
     */
    protected static boolean ShouldPing = false;

	public RegistrationThread(Activity activity) {
		super(activity);
		this.shouldWork = true;
		this.networkAvailable = Session.IsOnline();
		this.shouldReconnect = false;

        // Registration starts only when the app is configured and AutoRegister is on; otherwise
        // the loop idles until SetShouldRegister(true) is called.
        if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
            this.shouldRegister = false;
        } else {
            this.shouldRegister = Preferences.getBoolean(Preference.AutoRegister);
        }

		// Starting the clock now means TimeToPing first returns true ten minutes after
		// construction, not at once.
		this.lastSentPing = System.nanoTime();
	}

	protected void onPostExecute(Integer result) {
		Session.logMessage(logTag, "onPostExecute() Called with " + result);
		super.onPostExecute(result);
	}

	protected Integer doInBackground(Integer... params) {
		// Each pass either holds a registered session in the inner loop or falls through to the
		// 500 ms idle step; exceptions are logged and the loop runs again until Shutdown clears
		// shouldWork.
		while (shouldWork) {
			try {
				if (networkAvailable && shouldRegister) {
					// Any previous connection is closed before a fresh one is opened, so a
					// reconnect never leaves two sockets open to the router.
					if (socket != null) {
						socket.Close();
					}

					socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());

					if (socket.IsConnected()) {
						if (ProcessRegistration()) {
							shouldReconnect = false;
							publishProgress(InstructionHideWarning);
							// Leaving this loop, by a break or by a flag changing, drops to the
							// warning and idle step below, and the next outer pass reconnects and
							// re-registers if still allowed.
							while (shouldWork && networkAvailable && shouldRegister) {
								// Inner Loop (seize receive)
								int bytesFound = socket.IsAvailable();
								if (bytesFound > 0) {
									if (!ProcessData(socket)) {
										Session.logMessage(logTag,
												"ProcessData() failed. Breaking inner loop...");
										break;
									}
								} else if (bytesFound < 0) {
									Session.logMessage(logTag,
											"IsAvailable() detected broken socket. Reconnecting...");
									break;
								}

								// The flag is cleared before sending, so a failed ping is not
								// retried on this socket; the break forces a reconnect instead,
								// and after a good ping the sync runs if enabled.
								if (ShouldPing){
                                    ShouldPing = false;

                                    if (!SendPing()) {
                                        Session.logMessage(logTag,"Ping failed. Reconecting...");
                                        break;
                                    }
                                    Session.logMessage(logTag,"Ping successful!");
                                    StartSync();
                                }

                                if (shouldReconnect) {
									Session.logMessage(logTag, "ShouldReconnect has been set. Breaking inner loop...");
									break;
								}

								// The 100 ms pause keeps the poll from spinning; an interrupt is
								// only logged and the loop goes on.
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									Session.logMessage(logTag,
											"100ms Sleep failed in RegistrationThread.", ex);
								}
							}
						} else {
							Session.logMessage(logTag, "ProcessRegistration() failed.");
						}
					} else {
						Session.logMessage(logTag, "Socket.IsConnected() failed.");
					}
				}

				// Reached whenever no session is active: the warning is shown, the user status is
				// set to 1 and redrawn, and the 500 ms sleep paces connection attempts.
				try {
					publishProgress(InstructionShowWarning);
					if (ServerHub.userInfo != null) {
						ServerHub.userInfo.SetUserStatus(1);
					}
					publishProgress(InstructionUpdateStatus);
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					Session.logMessage(logTag, "500ms Sleep failed in RegistrationThread.", ex);
				}
			} catch (IOException ex) {
				Session.logMessage(logTag, "IOException in RegistrationThread", ex);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Generic Exception in RegistrationThread", ex);
			}
		}
		// After Shutdown the shared socket is closed and -1 is returned as the task result.
		if (socket != null) {
			socket.Close();
		}
		publishProgress(InstructionShowWarning);
		Session.logMessage(logTag, "+++ Leaving the loop! +++");
		return -1;
	}

	protected void onCancelled() {
		Session.logMessage(logTag, "onCancelled() Called");
		super.onCancelled();
	}

	protected void onCancelled(Integer result) {
		Session.logMessage(logTag, "onCancelled(result) Called with " + result);
		super.onCancelled(result);
	}

	/**
	 * Returns false to make the caller drop the connection: on a cancel header, on a timeout or IO
	 * error, and when HandleIncomingCall reports status 6. Every push it handles returns true.
	 */
	protected boolean ProcessData(TCPSocket socket) {
		boolean bRetVal = false;
		byte[] pollingSocketData = new byte[1024];

		try {
			// The mini header is read first; bytesReceived counts those bytes so each branch below
			// knows how many more to read.
			int bytesReceived = socket.Receive(pollingSocketData, MiniHeader.Length, 0);
			// The instruction code is the byte at index 5 of the header; the first byte is tested
			// separately for the cancel marker.
			int instruction = (int) pollingSocketData[5];

			// A first byte of 0x05 is handled as a cancel: AutoRegister is turned off in
			// preferences and in this task, so the inner loop stops and no reconnect follows until
			// registration is enabled again; bRetVal stays false.
			if (pollingSocketData[0] == 0x05) {
				Session.logMessage(logTag, "Cancel received from server. Disable Auto-register.");
				Preferences.setBoolean(Preference.AutoRegister, false);
				this.shouldRegister = false;

				Session.logMessage("CancelReceived", "Bytes Out: " + socket.GetByteCountOut());
				Session.logMessage("CancelReceived", "Bytes In : " + socket.GetByteCountIn());
			} else {
				// For instruction 0x3C one more byte is read, and if it is 0x12 that same byte is
				// sent back.
				if (instruction == 0x3C) {
                    // This is the ping response.
                    if (socket.ReadByte() == (byte) 0x12) {
                        socket.Send((byte)0x12);
                    }
                    bRetVal = true;
				} else if (instruction == InstructionsTerminal.PushTextMessage ||
                           instruction == InstructionsTerminal.PushVoicemail) {
					// Receive may return fewer bytes than asked, so reading repeats until the
					// header length is reached; with 10 bytes in and a required length of 30 it
					// asks for 20, then for whatever is still short.
					while (bytesReceived < RequestGetRealTimeMessage.LegacyMessageHeaderLength) {
						int bytesRead = socket.Receive(pollingSocketData, MiniHeader.Length,
								RequestGetRealTimeMessage.LegacyMessageHeaderLength
										- bytesReceived, TCPSocket.ConnectionTimeout);
						bytesReceived += bytesRead;
					}

					// The subtype passed on is 0 for a text push and 1 for a voicemail push.
					byte type = (byte) ((instruction == InstructionsTerminal.PushTextMessage) ? 0 : 1);
					this.HandleIncomingMessage(pollingSocketData, instruction, type);
					bRetVal = true;
				} else if (instruction == InstructionsTerminal.PushData) {
					// This is a Data Message.
					while (bytesReceived < RequestGetRealTimeMessage.DataMessageHeaderLength) {
						int bytesRead = socket.Receive(pollingSocketData, MiniHeader.Length, 
								RequestGetRealTimeMessage.DataMessageHeaderLength - bytesReceived,
								TCPSocket.ConnectionTimeout);
						bytesReceived += bytesRead;
					}

					// Look for subtype, if it is there.
					byte subtype = (byte) 0x7F;
					int available = socket.IsAvailable();
					if (available > 0) {
						byte[] tmp = new byte[available];
						// Exactly one trailing byte is taken as the subtype; more than one are
						// read off and discarded without handling the push, which still returns
						// true so the connection stays up.
						if (available != 1) {
                            //Bleeding out the rest of the bytes!
                            socket.Receive(tmp, available, TCPSocket.ConnectionTimeout);
                            bRetVal = true;
                            return bRetVal;
						} else {
							subtype = socket.ReadByte();
						}
					}

					this.HandleIncomingMessage(pollingSocketData, instruction, subtype);
					bRetVal = true;
				} else {
					// This is a simple phone, CallRequest.
					while (bytesReceived < 34) {
						int bytesRead = socket.Receive(pollingSocketData, MiniHeader.Length,
								34 - bytesReceived, TCPSocket.ConnectionTimeout);
						bytesReceived += bytesRead;
					}

					int status = this.HandleIncomingCall(pollingSocketData, instruction);

					// Status 6 makes ProcessData return false, breaking the inner loop so the
					// connection is rebuilt; data usage is logged only for other results.
					if (status == 6) {
						return false;
					}

					ServerHub.PrintDataUsage("IncomingCall", ServerHub.GetTcpMinUnits(), socket,
							DataChargeType.TCP);
					bRetVal = true;
				}
			}
		} catch (SocketTimeoutException ex) {
			Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
		}

		return bRetVal;
	}

	/**
	 * Chooses between declining a push and downloading it: it declines when auto-download is off
	 * or the user lacks credit for the computed cost, and otherwise downloads, stores and
	 * announces the message.
	 */
	protected void HandleIncomingMessage(byte[] pollingSocketData, int instruction, byte subtype) throws IOException {
		RequestGetRealTimeMessage getRealTimeMessage = new RequestGetRealTimeMessage(
				pollingSocketData);
		CallManager.UpdateLastActive();
		
		boolean shouldAutoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
		// The sender extension is completed to a full number once, so notifications and the
		// messages screen compare the same string.
		final String contactNumber = ServerHub.callDetails
    			.CompleteInboundPhoneNumber("" + getRealTimeMessage.GetUserExt());
		
		// Units come from the text or voicemail rate, or for data pushes from the subtype's rate,
		// and GetDownloadMessageCost combines them with the announced size.
		float dataMsgUnits = 0;
		if (instruction == InstructionsTerminal.PushTextMessage) {
			dataMsgUnits = ServerHub.userInfo.GetTextMinUnits();
		} else if (instruction == InstructionsTerminal.PushVoicemail) {
			dataMsgUnits = ServerHub.userInfo.GetVmailMinUnits();
		} else {
			dataMsgUnits = ServerHub.GetDataMessageMinUnits(subtype);
		}
		float messageCost = ServerHub.userInfo.GetDownloadMessageCost(dataMsgUnits,
				getRealTimeMessage.GetSize());

		if (!shouldAutoDownload
				|| ServerHub.userInfo.IsOutOfMessageCreditIncoming(messageCost)) {
            // Sending 0x05 declines the download; the user is notified, the matching pending count
            // for text, voicemail or data rises by one, and the settings screen is refreshed.
            socket.Send((byte) 0x05);

            UserNotification.NotifyNewDataMessage(Session.getContext(), contactNumber);

            if (instruction == InstructionsTerminal.PushTextMessage) {
                int textMsgCount = ServerHub.userInfo.GetTextMessageCount();
                ServerHub.userInfo.SetTextMessageCount(++textMsgCount);
            } else if (instruction == InstructionsTerminal.PushVoicemail) {
                int voiceMsgCount = ServerHub.userInfo.GetVoicemailCount();
                ServerHub.userInfo.SetVoiceMessageCount(++voiceMsgCount);
            } else if (instruction == InstructionsTerminal.PushData) {
                int dataMsgCount = ServerHub.userInfo.GetDataMessageCount();
                ServerHub.userInfo.SetDataMessageCount(++dataMsgCount);
            }
            SettingsActivity.UpdateScreen();

			ServerHub.PrintDataUsage("PushMessageNoAutoDownload",
					ServerHub.userInfo.GetTcpMinUnits(), socket, DataChargeType.TCP);
		} else {
			// A download is attempted only when FileSystem reports the card available; otherwise
			// the push is declined.
			if (!FileSystem.IsSDCardAvailable()) {
				// Notify User of error.
				publishProgress(InstructionErrorSDCard);
				// Pull eject cord.
				socket.Send((byte) 0x05);
			} else {
				// Cost is kept in hundredths, truncated toward zero: a messageCost of 0.129
				// becomes 12.
				int cost = (int)(100.00f * messageCost);
				final DbMessage dbMsg = this.DownloadMessage(getRealTimeMessage, subtype, cost);
				// A null result means the data push could not be parsed into a message, so nothing
				// is announced.
				if (dbMsg != null){
					publishProgress(InstructionUpdateConversations);

					// The UI decision runs on the main activity's UI thread because it reads
					// MessagesActivity state; with no activity a notification is posted directly.
					Activity activity = MainActivity.getInstance();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// When the messages screen is hidden, its contact is switched to
								// this sender and a notification posted; when it is visible and
								// showing this sender the screen is refreshed instead, and
								// otherwise a notification is posted.
								if (MessagesActivity.IsHidden) {
									// Create a notification for the incoming
									// message.
									if (!contactNumber
											.equalsIgnoreCase(MessagesActivity
													.GetContactUserext())) {
										if (dbMsg != null) {
											MessagesActivity
													.SetContactUserext(contactNumber);
										}
									}
									UserNotification.NotifyTextMessage(
											Session.getContext(), contactNumber,
											dbMsg.GetMessage());
								} else {
									if (!MessagesActivity.IsHidden
											&& contactNumber
													.equalsIgnoreCase(MessagesActivity
															.GetContactUserext())) {
										publishProgress(InstructionShowMessages);

									} else {
										UserNotification.NotifyTextMessage(
												Session.getContext(), contactNumber,
												dbMsg.GetMessage());
									}
								}
							}
						});
					} else {
						UserNotification.NotifyTextMessage(Session.getContext(),
								contactNumber, dbMsg.GetMessage());
					}
				}
			}
		}
	}

	/**
	 * Accepts the push with 0xC8, reads the body, then an 8-byte sender field, confirms with 0xC8
	 * again and stores the result. The finally block logs data usage even when an IOException is
	 * rethrown, in which case the units logged are 0.
	 */
	protected DbMessage DownloadMessage(RequestGetRealTimeMessage getRealTimeMessage, byte messageType, int cost) throws IOException {
		float dataMsgUnits = 0;
		try{
			socket.Send((byte)0xC8);
			
			int size = getRealTimeMessage.GetSize();
			// A negative size would make the buffer sizes below invalid, so it is rejected as an
			// IOException before anything is allocated.
			if (size < 0) {
				throw new IOException("Invalid message size: " + size);
			}

			// Buffer grows with the data actually received rather than the announced size.
			int chunkSize = Math.min(size, 8192);
			// The chunk is reused for every read: a size of 20000 gives a chunk of 8192 and reads
			// of 8192, 8192 and 3616. A size of 0 skips the loop and yields an empty body.
			ByteArrayOutputStream messageStream = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];

			int offset = 0;

			while (offset < size) {
				int bytesRead = socket.Receive(chunk, 0, Math.min(chunk.length, size - offset),
						TCPSocket.ConnectionTimeout);
				// A negative count becomes an IOException, so it never reaches write or moves
				// offset backward.
				if (bytesRead < 0) {
					throw new IOException("Connection closed while receiving message.");
				}
				messageStream.write(chunk, 0, bytesRead);
				offset += bytesRead;
			}
			byte[] messageData = messageStream.toByteArray();

			// The 8 bytes after the body hold the sender, decoded below as a little-endian long
			// and used only for group messages.
			byte[] phoneData = new byte[8];
			
			socket.Receive(phoneData, phoneData.length,
					TCPSocket.ConnectionTimeout);
			
			socket.Send((byte)0xC8);

			Calendar cal = Calendar.getInstance();
			String date = Convert.GetGMTString(cal);
			String conversationId = Long.toString(getRealTimeMessage.GetUserExt());
			
			RawDataMessage rdm = null;
			DataMessage dataMsg = null;
			String message = null;
			int rawMsgFormat = 0xFF;
			String filePath = null;
			String sender = null;
			// The instruction picks how the body is read. A data push is parsed with
			// RawDataMessage and overrides messageType, sender and path; a text body becomes a
			// String in the platform default charset; a voicemail body is written to a .spx file
			// in the voicemail inbox, named date_conversation_ownExtension.
			if (getRealTimeMessage.GetInstruction() == InstructionsTerminal.PushData) {
				rdm = new RawDataMessage(messageData);
				dataMsg = rdm.GetMessage(conversationId);
				
				// A data push that does not parse returns null before anything is stored; the
				// finally block still logs usage with 0 units.
				if (dataMsg == null){
					return null;
				}
				
				message = dataMsg.toString();
				messageType = dataMsg.GetType();
				rawMsgFormat = 0;
				filePath = dataMsg.GetPath();
				sender = dataMsg.GetFrom();
			} else if (getRealTimeMessage.GetInstruction() == InstructionsTerminal.PushTextMessage) {
				message = new String(messageData);
				messageType = MessageType.TEXT;
				rawMsgFormat = 255;
				filePath = null;
			} else if (getRealTimeMessage.GetInstruction() == InstructionsTerminal.PushVoicemail) {
				// Save message to file.
				filePath = date + "_" + conversationId + "_" + ServerHub.userInfo.GetUserExt()
						+ ".spx";
				FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(),
						filePath, messageData);
				message = "";
				messageType = MessageType.VOICEMAIL;
				rawMsgFormat = 0;
			}

			ServerHub.userInfo.ResetMinCreditRequiredForDownload(messageType);

			ByteBuffer byteBuffer = ByteBuffer.wrap(phoneData);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			long actualSender = byteBuffer.getLong();
			
			
			DbMessage dbMsg = null;
			// Group conversations record the decoded sender; other messages are built as a plain
			// DbMessage with 0 where the group form passes the sender.
			if (GroupTextMessage.IsGroupMessage(conversationId)){
				dbMsg = new GroupTextMessage(conversationId, actualSender, message, messageType, date, rawMsgFormat, true, filePath, cost);
			}else{
				dbMsg = new DbMessage(conversationId, 0, message, messageType, date, rawMsgFormat, true, filePath, "", cost);
			}
			
		
			// The database id returned here links an advert record to its message when the data
			// push was an advert.
			long msgId = Session.WriteMessageToDb(dbMsg);
			if (dataMsg instanceof DataMessageAdvert){
				DataMessageAdvert dma = (DataMessageAdvert)dataMsg;
				String imagefilename = dma.GetImageFilePath();
				long advertID = dma.GetID();
				int credit = dma.GetCredit();
				int duration = dma.GetDuration();
				String expdate = dma.GetExpirationDate();
				Session.WriteAdvertToDb(new MessageAdvert(msgId, advertID, duration,credit,imagefilename,expdate));
			}
			
			// Usage is charged at the advert rate (type 0x0A) when the raw message carries that
			// type, otherwise at the rate for the final messageType.
			if (rdm != null && rdm.HasType((byte) 0x0A)) {
				// Use the advertisement download cost value.
				dataMsgUnits = ServerHub.GetDataMessageMinUnits((byte)0x0A);
			} else {
				dataMsgUnits = ServerHub.GetDataMessageMinUnits(messageType);
			}
			
			// The conversation row gets the sender, when a data push named one, and this message's
			// date.
			long chatId = Session.GetConversationId(conversationId);
			if (sender != null){
				Session.UpdateChatFromField(chatId, sender);
			}
			Session.UpdateChatLatestMessageDate(chatId, date);
			return dbMsg;
		}catch(IOException ex){
			Session.logMessage(logTag,"Exception Auto-Downloading Message",ex);
			throw ex;
		}finally{
			ServerHub.PrintMTDataUsage("PushMessage", dataMsgUnits, socket, DataChargeType.DATA);
		}
	}

	/**
	 * Returns the ServerRouting code if it is not 200, otherwise the Ringing code; the ringing
	 * screen starts only when both calls return 200.
	 */
	protected int HandleIncomingCall(byte[] pollingSocketData, int instruction) {
		int errorCode = 0;
		int status = 0;

		errorCode = Session.Server.ServerRouting(socket, pollingSocketData);
		status = -1;

		if (errorCode != 200) {
			Session.logMessage(logTag, "ServerRouting Failed - Error Code: " + errorCode);

			status = errorCode;
		} else {
			errorCode = Session.Server.Ringing();

			if (errorCode != 200) {
				Session.logMessage(logTag, "Ringing Failed - Error Code: " + errorCode);

				status = errorCode;
			} else {
				// The caller id is completed and stored back in callDetails before the intent
				// carries it.
				String completeCid = ServerHub.callDetails.CompleteInboundPhoneNumber(
						ServerHub.callDetails.GetPhoneNumber());

				ServerHub.callDetails.SetPhoneNumber(completeCid);
				final Context context = Session.getContext();
				Intent callActivity = new Intent(context, RingingActivity.class);
				callActivity.putExtra("PhoneNumber", completeCid);
				callActivity.putExtra("ExtraAppCall", true);
				if (instruction == InstructionsTerminal.LocalVoipServerPhoneRouting) {
					callActivity.putExtra("LocalCall", true);
				}
				// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
				// context that is not an Activity.
				callActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callActivity);

				status = errorCode;
			}
		}

		return status;
	}

	public void SetShouldReconnect(boolean reconnect) {
		this.shouldReconnect = reconnect;
	}

	public void SetNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}

	public void SetShouldRegister(boolean shouldRegister) {
		this.shouldRegister = shouldRegister;
	}

	/**
	 * Compares nanoTime with lastSentPing plus ten minutes and, when due, moves lastSentPing to
	 * now, so it returns true at most once per interval.
	 */
	protected boolean TimeToPing() {
		boolean isTime = false;
		// True once PingInterval has passed since the last ping.

		long now = System.nanoTime();
		if (now > this.lastSentPing + RegistrationThread.PingInterval) {
			Session.logMessage(logTag, "Sending Ping...");
			this.lastSentPing = now;
			isTime = true;
		}

		return isTime;
	}

    public static void SetShouldPing(){
	    ShouldPing = true;
    }

    /**
     * Sends the ping byte twice, one second apart; any IOException makes it return false, which
     * makes the inner loop reconnect.
     */
    protected boolean SendPing(){
	    boolean didSendPing = false;
	    try{
            Session.logMessage(logTag, "Sending Ping...");
            socket.SendPingByte();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Session.logMessage(logTag, "Thread failed to sleep during SendPing()", ex);
            }

            socket.SendPingByte();
            didSendPing = true;
        } catch (IOException ex){
            Session.logMessage(logTag, "Exception sending ping to server.", ex);
            didSendPing = false;
        }
        return didSendPing;
    }

    /**
     * Acts only when the SendSyncPacket preference is on: it starts a SyncTask with argument 2 on
     * the main activity and resends unsent messages.
     */
    protected void StartSync(){
		boolean shouldSync = Preferences.getBoolean(Preference.SendSyncPacket);
		if (shouldSync) {
			SyncTask sync = new SyncTask(MainActivity.getInstance());
			sync.Execute(new Integer[]{2});
			Session.AutoSendUnsentMessages();
		}
	}

	/**
	 * Only clears the flag; the loop notices at its next check, after any current sleep or read,
	 * and then closes the socket.
	 */
	public void Shutdown() {
		this.shouldWork = false;
	}
	
	/**
	 * Requires an existing registration socket but sends the unregister request on a new temporary
	 * one. It returns the one-byte reply as an int, or -1 when there is no socket or on any
	 * exception. shouldRegister is cleared in finally in every case, even on the early return, so
	 * the inner loop stops and no reconnect follows.
	 */
	public int Unregister() {
		int errorCode = -1;
		
		TCPSocket tempSocket = null;

		try {
			if (socket == null) {
				return errorCode;
			}
			
				String terminalId = Preferences.getString(Preference.TerminalID);
				long billingId = Preferences.getLong(Preference.BillingID);

				
				RequestClientUnregister data = new RequestClientUnregister(
						ServerHub.userInfo.sessionId,
						ServerHub.userInfo.GetUserExt(), terminalId, billingId);
				
				tempSocket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
	
				tempSocket.Send(data.data);
	
				byte errorByte = tempSocket.ReadByte();
				errorCode = Convert.ByteToInt(errorByte);
	
				// A 200 reply sets the user status to 1 and refreshes the settings screen.
				if (errorCode == 200) {
					ServerHub.userInfo.SetUserStatus(1);
					SettingsActivity.UpdateScreen();
				}
			
		} catch (Exception ex) {
			Session.logMessage(logTag, "Unregister", ex);
			errorCode = -1;
		}finally{
			shouldRegister = false;
			if (tempSocket != null){
				ServerHub.PrintDataUsage("Unregister", ServerHub.GetTcpMinUnits(), tempSocket, DataChargeType.TCP);
				tempSocket.Close();
			}
		}

		return errorCode;
	}

	/**
	 * Returns true only when the server answers UserStatus.Registered. Missing configuration or
	 * AutoRegister turns registration off, and a failed login also disables AutoRegister. Any
	 * other reply or an IO failure waits ten seconds, so the outer loop does not retry at once.
	 */
	protected boolean ProcessRegistration() {
		boolean retVal = false;
		long userExt = 0;
		String terminalId = "";
		long billingId = 0;
		boolean enableNotify = false;
		byte latByte;
		byte lngByte;

		if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
			shouldRegister = false;
			return retVal;
		} else if (!Preferences.getBoolean(Preference.AutoRegister)) {
			shouldRegister = false;
			return retVal;
		}

		CallManager.SetReregisterTimestamp();

		userExt = Preferences.getLong(Preference.UserExt);
		terminalId = Preferences.getString(Preference.TerminalID);
		billingId = Preferences.getLong(Preference.BillingID);
		enableNotify = Preferences.getBoolean(Preference.RealTimeVoicemail);
		latByte = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
		lngByte = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));

		try {
			// A login is made first when the user is NotConnected; 1 means success, and any other
			// result disables AutoRegister, publishes a code for that result plus 10008, and ends
			// registration.
			if (ServerHub.userInfo.GetUserStatus() == UserStatus.NotConnected) {
				int loginResults = Session.Server.GetUserInfoMobileGeneric(userExt, terminalId,
						billingId);
				if (loginResults == 1) {
					publishProgress(10009);
				} else {
					Session.logMessage(logTag, "Invalid response [" + loginResults
							+ "] during Registration Login(). Disabling Auto-Register");
					Preferences.setBoolean(Preference.AutoRegister, false);
					if (loginResults == 203) {
						publishProgress(1007);
					} else if (loginResults == 3) {
						publishProgress(10010);
					} else if (loginResults == 0) {
						publishProgress(10011);
					} else if (loginResults == 2) {
						publishProgress(10011);
					} else {
						publishProgress(10011);
					}

					publishProgress(10008);
					shouldRegister = false;
					return retVal;
				}
			}

			RequestClientRegister data = new RequestClientRegister(ServerHub.userInfo.sessionId,
					userExt, terminalId, billingId, enableNotify, latByte, lngByte);

			// The socket normally comes from doInBackground; one is opened here only if none
			// exists.
			if (socket == null) {
				socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
			}

			socket.Send(data.data);

			// The one-byte reply becomes both the stored user status and the success test.
			byte errorByte = socket.ReadByte();
			int errorCode = Convert.ByteToInt(errorByte);

			ServerHub.userInfo.SetUserStatus(errorCode);
			publishProgress(InstructionUpdateStatus);

			if (errorCode == UserStatus.Registered) {
				retVal = true;
				MainActivity.PlayRegistrationSound();

				this.StartSync();

			} else {
				Session.logMessage(logTag, "Unable to register (Error: " + errorCode + ")");
				
				try{
					Thread.sleep(10000);
				}catch(InterruptedException ex){
					Session.logMessage(logTag,"Unable to sleep after socket fail.",ex);
				}
			}
		} catch (NoSuchAlgorithmException ex) {
			// A NoSuchAlgorithmException from building the request turns AutoRegister off, since
			// retrying on this device cannot succeed.
			shouldRegister = false;
			Preferences.setBoolean(Preference.AutoRegister, false);
			Session.logMessage(logTag, "No SHA1 on this phone!", ex);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Register socket failed to connect.", ex);
			
			try {
				Thread.sleep(10000);
			} catch (InterruptedException iex) {
				Session.logMessage(logTag, "Unable to sleep after socket fail.", iex);
			}
			
			Session.logMessage(logTag, "Error connecting to server. Quit.", ex);
		}

		return retVal;
	}
}
