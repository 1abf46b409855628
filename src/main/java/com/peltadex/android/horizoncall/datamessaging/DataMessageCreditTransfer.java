/*
 * Message carrying an integer credit amount for the destination extension. No file is involved, so
 * GetPath returns null.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

public class DataMessageCreditTransfer extends DataMessage
{
    protected int transferAmount;

    public DataMessageCreditTransfer(String extension, int transferAmount)
    {
        super(extension);
        this.transferAmount = transferAmount;
    }

    @Override
    public String toString()
    {
        // Amount rendered as decimal text, e.g. 250 becomes "250".
        return transferAmount + "";
    }

    @Override
    public String GetPath()
    {
        return null;
    }

    @Override
    public byte GetType()
    {
        return MessageType.CREDIT_TRANSFER;
    }
}
