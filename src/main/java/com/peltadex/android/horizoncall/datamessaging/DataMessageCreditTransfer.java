package com.peltadex.android.horizoncall.datamessaging;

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
        return 12;
    }
}
