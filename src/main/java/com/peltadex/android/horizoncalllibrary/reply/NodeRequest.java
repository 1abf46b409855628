/*
 * Base for one request/reply exchange with a node. send() takes the subclass's lock, opens a
 * SocketConnection to the node (plus a failover host when enabled), reads the salt header, writes
 * the message from buildRequest, lets processReply act, and reads the reply through ReplyParser.
 * It then routes reply text to onResponseText and data lines to handleResponseLines, and stores a
 * NodeResponse2. The base line handling stores new credentials, signals rejection, replaces
 * caller-id settings or switches the number formatter. After each attempt except Surf, chargeCall
 * bills the connection at the priority that reply handling left.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.os.Message;

import com.peltadex.android.horizoncalllibrary.ChargeMode;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.Message2;

import java.io.IOException;
import java.util.List;

public abstract class NodeRequest
{

    private static final String TAG = NodeRequest.class.getName();
    protected long requestId;

    /**
     * One parser per request, reused across sends, so its message and data reflect the latest
     * reply.
     */
    protected ReplyParser response;
    protected SocketConnection connection;

    /**
     * -1 means unset: a negative value makes send() take the node id from settings, otherwise this
     * id names both hosts.
     */
    protected int nodeId;
    private final MessageType instruction;
    protected NodeResponse2 result;

    protected final int serviceType;

    /**
     * Starts as RealTime and only ever moves to Default in this class, so a reused instance stays
     * Default once downgraded.
     */
    private ChargeMode priority;

    /**
     * Cleared while a request is being sent.
     */
    private static volatile boolean running = true;

    public NodeRequest(long requestId, MessageType instruction, int serviceType)
    {
        this.requestId = requestId;
        response = new ReplyParser();
        nodeId = -1;
        this.instruction = instruction;
        priority = ChargeMode.RealTime;
        this.serviceType = serviceType;
    }

    private static void setRunning(boolean flag)
    {
        running = flag;
    }

    private String currentNodeHost()
    {
        return NodeAddresses.getNodeHost(nodeId);
    }

    private String currentFailoverHost()
    {
        return NodeAddresses.getFailoverNodeHost(nodeId);
    }

    private ChargeMode getPriority()
    {
        return priority;
    }

    public static boolean isRunning()
    {
        return running;
    }

    protected abstract ReplyStatus processReply(SocketConnection socket, Message2 request) throws IOException;

    protected abstract Message2 buildRequest(byte[] salt, long requestId, boolean reattempt);

    protected abstract Transport getProtocol();

    protected void handleResponseLines(int entryCount, List<String> lines)
    {

        // A credentials line such as "<prefix>;abc;1234" stores token "abc" and PIN "1234"; fewer
        // than three parts throw, and send() reports Error.
        if (entryCount > 0 && StringUtils.isNotEmpty(lines.get(0)) && lines.get(0).startsWith(Strings.CREDENTIALS_PREFIX))
        {
            String[] credData = lines.get(0).split(";");
            AppState.AppSettings.setToken(credData[1]);
            AppState.AppSettings.setPin(credData[2]);
            // An empty Message only signals the handler; the data itself is already in
            // AppSettings.
            AppContext.credentialsUpdateHandler.sendMessage(new Message());
        }
        else if (entryCount > 0 && StringUtils.isNotEmpty(lines.get(0)) && lines.get(0).startsWith("-26"))
        {
            // A first line starting with "-26" only notifies the rejection handler.
            AppContext.rejectedHandler.sendMessage(new Message());
        }
        else if (entryCount > 2)
        {
            // A third line with several ";" fields replaces AppSettings wholesale; a single field
            // only drops priority to Default.
            String[] data = lines.get(2).split(";");
            if (data.length > 1)
            {
                AppState.AppSettings = new CallerIdNumbers(data, instruction);
            }
            else
            {
                priority = ChargeMode.Default;
            }
            // Fifth-line commands act only with exactly five entries and five lines. Example:
            // "TRANSMUTE TO ADVERT,88" looks up the message for advert 88 and passes 0 when that
            // id is not positive.
            if (entryCount == 5)
            {
                if(lines.size() == 5 && StringUtils.hasText(lines.get(4)) && lines.get(4).equals("TRANSMUTE TO CASH")) {
                    Session.logDebug(TAG, "Server has transmuted call back to cash");
                    AppState.NumberFormatter.switchToCash();
                }
                if(lines.size() == 5 && StringUtils.hasText(lines.get(4)) && lines.get(4).startsWith("TRANSMUTE TO ADVERT")) {
                    Session.logDebug(TAG, "Server has transmuted call from cash to advert");
                    final String[] line = lines.get(4).split(",");
                    if(line.length > 1) {
                        final long advertId = Long.parseLong(line[1]);
                        int messageId = Session.getMessageIdForAdvert(advertId);
                        Session.logDebug(TAG, "messageId: "+ messageId + ", advertid: " + advertId);
                        AppState.NumberFormatter.switchToAdvert(messageId > 0 ? messageId : 0, advertId);
                    }
                }
            }
        }
        else
        {
            priority = ChargeMode.Default;
        }
    }

    protected void chargeCall(SocketConnection socket)
    {
        if (socket != null)
        {
            // The charge depends on the socket, the subclass's transport and the current priority,
            // so reply handling must finish before this runs.
            final float charge = AppState.AppSettings.calculateCharge(socket, getProtocol(), getPriority());
            Session.logDebug(getLogTag(), "Charge = " + (int) (charge * 100) + " (" + charge + ") from credit " + AppState.AppSettings.getCredit());

            SettingsFragment.requestScreenUpdate();
        }

    }

    protected abstract void onResponseText(String text);

    public abstract Object getLock();

    public NodeResponse2 getResult()
    {
        return result;
    }

    public ReplyStatus send()
    {
        ReplyStatus result = null;
        // Subclasses that return a static lock serialize every instance's send(); the lock is held
        // for the whole network exchange.
        synchronized (getLock())
        {
            // Cleared for the whole exchange and restored in finally even after an exception.
            NodeRequest.setRunning(false);
            try
            {
                Session.logDebug(TAG, "Starting " + "Request" + " (instruction: " + instruction + ")");

                MessagesActivity.setPendingFlag(true);

                // When not connected, NotConnected is returned without opening a socket, though
                // finally still charges whatever connection the field holds.
                if ((result = checkConnection()) == ReplyStatus.OK)
                {

                    final int basePort = Settings2.getInt(SettingKey.BasePort);
                    long nodeId;
                    // EmailTo requests go to the MasterNode; all others use NodeID.
                    if(this.serviceType == MessageType.EmailTo.getCode()) {
                        nodeId = Settings2.getLong(SettingKey.MasterNode);
                    }
                    else {
                        nodeId = Settings2.getLong(SettingKey.NodeID);
                    }

                    // a configured port of 0 falls back to 3010
                    if(Settings2.getBoolean(SettingKey.AllowFailover)) {
                      connection = new SocketConnection(this.nodeId < 0 ? NodeAddresses.getNodeHost(nodeId) : currentNodeHost()
                          , this.nodeId < 0 ? NodeAddresses.getFailoverNodeHost(nodeId) : currentFailoverHost()
                        , basePort != 0 ? basePort : 3010);
                    }
                    else {
                      connection = new SocketConnection(this.nodeId < 0 ? NodeAddresses.getNodeHost(nodeId) : currentNodeHost(), basePort == 0 ? 3010 : basePort);
                    }
                    // The salt header is read before building, because the message is made from
                    // it.
                    final byte[] salt = response.readHeader(connection);

                    Message2 request = buildRequest(salt, requestId, false);
                    final byte[] requestdata = request.toBytes();

                    connection.write(requestdata);

                    // This status is passed into readReply, which may replace it.
                    result = processReply(connection, request);

                    // For PutDataMessage the reply is read but its status discarded, keeping
                    // processReply's; its flag is false only when that status shows an error.
                    if (instruction != MessageType.PutDataMessage)
                    {
                        result = response.readReply(connection, instruction != MessageType.PutDataMessage || !result.isShowError(), result);
                    }
                    else
                    {
                        response.readReply(connection, instruction != MessageType.PutDataMessage || !result.isShowError(), result);
                    }

                    if (response.getMessage() != null)
                    {
                        onResponseText(response.getMessage());
                    }
                    // Lines are handled only when present in full; otherwise priority drops to
                    // Default.
                    if (response.getEntryCount() > 0 && response.getGenericData() != null && response.getGenericData().size() >= response.getEntryCount())
                    {
                        handleResponseLines(response.getEntryCount(), response.getGenericData());
                    }
                    else
                    {
                        priority = ChargeMode.Default;
                    }
                    // Set only on a complete exchange; after an exception the previous result
                    // remains.
                    this.result = new NodeResponse2(result.getCode(), response.getMessage(), response.getGenericData(), true);
                }

            }
            catch (Exception e)
            {
                Session.logError(getLogTag(), "NodeRequest Send() Exception:" + e.toString(), e);
                // Any exception, including parsing errors in subclasses, becomes Error.
                result = ReplyStatus.Error;
            }
            finally
            {
                // Surf exchanges are never charged.
                if (instruction != MessageType.Surf)
                {
                    chargeCall(connection);
                }
                Session.logDebug(TAG, "Ending " + "Request" + " (instruction: " + instruction + ")");

                NodeRequest.setRunning(true);
            }
        }
        return result;
    }

    protected ReplyStatus checkConnection()
    {
        return Session.isConnected() ? ReplyStatus.OK : ReplyStatus.NotConnected;
    }

    protected String getLogTag()
    {
        return getClass().getName();
    }

}
