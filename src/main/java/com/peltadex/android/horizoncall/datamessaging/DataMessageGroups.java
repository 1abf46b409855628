package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

public class DataMessageGroups extends DataMessage
{
    protected String messageText;

    public DataMessageGroups(String text, String from)
    {
        super("9994");
        this.messageText = text;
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
