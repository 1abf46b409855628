/*
 * Group invitation message holding only free text for the destination extension. It has no file,
 * so GetPath returns null.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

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
        // Uses the same type byte as DataMessageGroups.
        return MessageType.GROUP_MANAGEMENT;
    }
}
