package com.peltadex.android.horizoncall.datamessaging;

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
        return 14;
    }
}
