package com.peltadex.android.horizoncall.datamessaging;

public class DataMessageGroupInvite extends DataMessage
{
    protected String messageText;

    public DataMessageGroupInvite(String extension, String messageText)
    {
        super(extension);
        this.messageText = messageText;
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
