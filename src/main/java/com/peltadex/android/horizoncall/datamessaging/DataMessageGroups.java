/*
 * Group management message addressed to the admin group number from GroupCommands. It carries text
 * and a sender that are both set at construction.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.protocol.GroupCommands;

public class DataMessageGroups extends DataMessage
{
    protected String messageText;

    public DataMessageGroups(String text, String from)
    {
        super(GroupCommands.AdminGroupNumber);
        this.messageText = text;
        // Assigns the inherited sender field directly, so SetFrom is not needed for these
        // messages.
        this.from = from;
    }

    @Override
    public String toString()
    {
        return messageText;
    }

    @Override
    public String GetPath()
    {
        return null;
    }

    @Override
    public byte GetType()
    {
        return MessageType.GROUP_MANAGEMENT;
    }
}
