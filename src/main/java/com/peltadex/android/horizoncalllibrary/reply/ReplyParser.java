package com.peltadex.android.horizoncalllibrary.reply;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeLoader;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Deobfuscator;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the binary-encoded response from the server.
 */

public class ReplyParser {


    private static final String tag = ReplyParser.class.getName();

    /**
     * Set only by readHeader, from the first four header bytes.
     */
    private int payloadLength;
    private String message;
    private ArrayList<String> genericData;
    private byte[] headerBytes;
    private byte entryCount;

    /**
     * Produces nine fields, each ending in a semicolon, the last being width and height joined by
     * a comma, for example 1080,2400;.
     */
    public static String getDeviceInfo() {

        String deviceInfo = Build.MANUFACTURER + ";";
        deviceInfo += Build.BRAND + ";";
        deviceInfo += Build.MODEL + ";";
        deviceInfo += Build.VERSION.RELEASE + ";";

        deviceInfo += Session.appName + ";";
        deviceInfo += Session.appVersionName + ";";
        deviceInfo += Session.appVersionCode + ";";
        deviceInfo += Session.clientType + ";";
        deviceInfo += Session.screenWidth + "," + Session.screenHeight + ";";


        return deviceInfo;
    }

    protected ReplyStatus toStatus(byte code) {
        return ReplyStatus.fromCode(code);
    }

    /**
     * Read a reply and return a status code (e.g. OK)
     *
     * @param socket the socket the reply is read from
     * @return the status of the reply (e.g. OK)
     */
    public ReplyStatus readReply(SocketConnection socket, boolean shouldReadStatus, ReplyStatus requestStatus) throws IOException {
        ReplyStatus status;
        boolean didRetrieveFinalBitFromConnection = false;
        // A caller that has already read the status byte passes it in instead, so the byte is not
        // consumed twice.
        if (shouldReadStatus) {
            status = ReplyStatus.fromCode(socket.readByte());
        } else {
            status = requestStatus;
        }
        // Only a KeepOpen status keeps the socket for further use after the frames are read.
        boolean appendReply = status == ReplyStatus.KeepOpen;

        // The message data may be trickling in over multiple blocks,
        // Keep processing them until a flag clearly shows we are finished
        do {
            byte[] headerData = new byte[8];

            // A short header read ends the loop early without a final flag, and the method goes on
            // to the close-or-keep step.
            if (socket.read(headerData, headerData.length, SocketConnection.DEFAULT_TIMEOUT) != headerData.length) {
                Session.logDebug(tag, "Response bytes not received.   Request response is broken on the socket for this request.  Existing loop.");
                break;
            }

            ByteBuffer headerBytes = ByteBuffer.wrap(headerData);
            headerBytes.order(ByteOrder.LITTLE_ENDIAN);

            int mainTextLength = headerBytes.getInt();
            short extraDataLength = headerBytes.getShort();
            // The entry count is a signed byte, so a count above 127 reads as negative and no
            // entries are parsed.
            setEntryCount(headerBytes.get());
            byte responseCode = headerBytes.get();

            // A zero body length skips both the message and the entries, even if the header counts
            // some.
            if (mainTextLength > 0) {
                byte[] body = new byte[mainTextLength];

                socket.read(body, body.length, SocketConnection.DEFAULT_TIMEOUT);

                ByteBuffer bodyBytes = ByteBuffer.wrap(body);

                bodyBytes.order(ByteOrder.LITTLE_ENDIAN);

                // The message has no length prefix in the body; its size comes from the header.
                if (extraDataLength > 0) {
                    byte[] message = readField(bodyBytes, extraDataLength);
                    Deobfuscator deobfuscator = new Deobfuscator();

                    setMessage(new String(deobfuscator.deobfuscate(message)));

                }

                if (getEntryCount() > 0) {
                    // Each frame with entries replaces the list, so after several frames only the
                    // last frame's entries remain. The message is replaced only by frames that
                    // carry one.
                    setGenericData(new ArrayList<String>());
                    for (int i = 0; i < getEntryCount(); i++) {
                        String entry = "";
                        short entryLength = readFieldLength(bodyBytes);
                        if (entryLength > 0) {
                            byte[] entryData = readField(bodyBytes, entryLength);
                            Deobfuscator deobfuscator = new Deobfuscator();
                            entry = new String(deobfuscator.deobfuscate(entryData));
                        }
                        getGenericData().add(entry);
                    }
                }
            }

            // Any response code other than 1 means more frames follow.
            if (responseCode == 1) {
                didRetrieveFinalBitFromConnection = true;
            }

        } while (!didRetrieveFinalBitFromConnection);      // Did the connection return the final byte?

        if (appendReply) {
            // The KeepOpen socket is passed on, and the result depends on whether useSocket
            // accepts it.
            status = RegistrationTask.useSocket(socket) ? ReplyStatus.OK : ReplyStatus.Error;
        } else {
            // Any other status ends by sending the CloseSocket code (12); a failed write is
            // ignored and OK is returned.
            try {
                socket.write(ReplyStatus.CloseSocket.getCode());
            } catch (Exception ex) {
            }
            status = ReplyStatus.OK;
        }

        return status;
    }

    /**
     * Returns empty when there are no caller ids. Otherwise, when no line is picked, it falls back
     * to the user caller id setting and then to the first listed caller id.
     */
    public String pickCallerId(long calleeNr) {

        List<String> cids = CallerIdNumbers.getCallerIds();

        String cid = "";

        if ((cids != null) && (cids.size() > 0)) {

            CountryCodeLoader ccl = new CountryCodeLoader();

            List<String> countryCodes = new ArrayList<String>();

            ccl.loadCountries(AppContext.getContext(), countryCodes, new ArrayList<String>(), new ArrayList<String>(), "");

            // Sorts country codes shortest first, so the prefix loop below takes the shortest code
            // that matches. With codes 1 and 1242, a line starting with 1242 gets prefix 1.
            Collections.sort(countryCodes, new Comparator<Object>() {
                public int compareLength(String o1, String o2) {
                    if (o1.length() == o2.length())
                        return 0;

                    return o1.length() > o2.length() ? 1 : -1;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                        return compareLength((String)lhs, (String)rhs);
                }
                }
            );


            boolean useAutomaticCallerIdSelection = false;
            try {
                // A missing resource or activity leaves automatic selection off, because any
                // exception is swallowed.
                useAutomaticCallerIdSelection = AppContext
                        .activity
                        .getResources()
                        .getBoolean(com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes.Preference_Uses_Automatic_CallerId_Selection);
            }

            catch (Exception ex) {
            }

            if (useAutomaticCallerIdSelection) {

                for (String line : cids) {

                    String prefix = "";

                    for (String countryCode : countryCodes) {
                        if (line.startsWith(countryCode)) {
                            prefix = countryCode;
                            break;
                        }
                    }

                    // The user's own caller id wins when it shares the line's prefix; otherwise
                    // the line is used when the callee number shares it. The first match ends the
                    // scan.
                    if (String.valueOf(Settings2.get(SettingKey.UserCID)).startsWith(prefix)) {
                        cid = String.valueOf(Settings2.get(SettingKey.UserCID));
                        break;
                    } else if (String.valueOf(calleeNr).startsWith(prefix)) {
                        cid = line;
                        break;
                    }

                }
            }

            if ("".equals(cid)) {
                cid = String.valueOf(Settings2.get(SettingKey.UserCID));
            }

            // Reached when the user caller id setting is itself empty.
            if ("".equals(cid)) {
                cid = cids.get(0);
            }

        }

        return cid;
    }


    private static short readFieldLength(ByteBuffer buffer) throws IOException {
        // A length prefix needs two bytes; fewer means the body is truncated.
        if (buffer.remaining() < 2) {
            throw new IOException("Reply body ends before field length");
        }
        return buffer.getShort();
    }

    private static byte[] readField(ByteBuffer buffer, int length) throws IOException {
        // Accepts lengths from 0 up to the bytes left. A short length with its top bit set arrives
        // negative, for example 0x8000 as -32768, and is rejected.
        if (length < 0 || length > buffer.remaining()) {
            throw new IOException("Reply field length " + length + " exceeds remaining body of " + buffer.remaining() + " bytes");
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setGenericData(ArrayList<String> genericData) {
        this.genericData = genericData;
    }

    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }

    public byte[] readHeader(SocketConnection socket) throws IOException {

        // The first four little-endian bytes give the payload length; the remaining four are
        // stored and returned as raw header bytes.
        byte[] payloadLengthBytes = new byte[8];
        byte[] headerBytes = new byte[4];

        socket.read(payloadLengthBytes, 8, SocketConnection.DEFAULT_TIMEOUT);

        ByteBuffer payloadBytes = ByteBuffer.wrap(payloadLengthBytes);
        payloadBytes.order(ByteOrder.LITTLE_ENDIAN);
        setPayloadLength(payloadBytes.getInt());

        payloadBytes.get(headerBytes);

        setHeaderBytes(headerBytes);


        return headerBytes;
    }

    public NodeResponse readNodeResponse(final SocketConnection socket) throws IOException {
        // The status byte comes before the frame header. It is widened to int here and narrowed
        // back to byte in NodeResponse2, so 200 survives as -56 both ways.
        final byte requestStatus = socket.readByte();

        byte[] headerData = new byte[8];
        ByteBuffer headerBytes = ByteBuffer.wrap(headerData);
        headerBytes.order(ByteOrder.LITTLE_ENDIAN);

        socket.read(headerData, headerData.length, SocketConnection.DEFAULT_TIMEOUT);

        final int mainTextLength = headerBytes.getInt();
        final short messageLength = headerBytes.getShort();
        final byte entryCount = headerBytes.get();
        byte isFinalResponse = headerBytes.get();

        final int count = entryCount;
        String text = "";
        final List<String> reply = new ArrayList<String>(count);

        if (mainTextLength > 0) {
            byte[] body = new byte[mainTextLength];

            socket.read(body, body.length, SocketConnection.DEFAULT_TIMEOUT);

            ByteBuffer bodyBytes = ByteBuffer.wrap(body);

            bodyBytes.order(ByteOrder.LITTLE_ENDIAN);

            if (messageLength > 0) {
                Deobfuscator deobfuscator = new Deobfuscator();
                byte[] message = readField(bodyBytes, messageLength);
                text = new String(deobfuscator.deobfuscate(message));
            }

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    String entry = "";
                    short entryLength = readFieldLength(bodyBytes);
                    if (entryLength > 0) {
                        Deobfuscator deobfuscator = new Deobfuscator();
                        byte[] entryData = readField(bodyBytes, entryLength);
                        entry = new String(deobfuscator.deobfuscate(entryData));
                    }
                    reply.add(entry);
                }
            }
        }

        // The message text becomes the comma-separated reply that NodeResponse2 parses, and only a
        // final flag of exactly 1 marks the response final.
        return NodeResponse2.create(requestStatus, text, reply, isFinalResponse == 1);
    }


    public String getMessage() {
        return message;
    }

    public void setEntryCount(byte entryCount) {
        this.entryCount = entryCount;
    }

    public ArrayList<String> getGenericData() {
        return genericData;
    }

    public byte getEntryCount() {
        return entryCount;
    }

}
