/*
 * Advert message assembled from several parsed segments. The voicemail and duration segments go to
 * the voicemail base class, ID, credit and expiry are copied from the advert segment, and the
 * display text comes from the text segment.
 */
package com.peltadex.android.horizoncall.datamessaging;

import com.peltadex.android.horizoncall.messaging.MessageType;

import java.io.IOException;

public class DataMessageAdvert extends DataMessageVoicemail
{
    protected long advertID;
    protected String advertText;
    protected int credit;
    protected String expirationDate;
    protected String imageFilePath;

    public DataMessageAdvert(DataMessageSegmentAdvert advertSegment, String extension,
        DataMessageSegmentText textSegment, DataMessageSegmentVoicemail voicemailSegment,
        DataMessageSegmentDuration durationSegment, String imageFilePath) throws IOException
    {
        super(extension, voicemailSegment, durationSegment);
        advertID = advertSegment.GetID();
        advertText = textSegment.toString();
        credit = advertSegment.GetCredit();
        // Already converted by the segment into a GMT date string, so it is stored as text rather
        // than ticks.
        expirationDate = advertSegment.GetExpirationDate();
        this.imageFilePath = imageFilePath;
    }

    public long GetID()
    {
        return advertID;
    }

    public int GetCredit()
    {
        return credit;
    }

    public String GetExpirationDate()
    {
        return expirationDate;
    }
    
    public String GetImageFilePath()
    {
        return imageFilePath;
    }

    @Override
    public String toString()
    {
        // Display text is the advert's own text, not anything from the voicemail base.
        return advertText;
    }

    @Override
    public byte GetType()
    {
        return MessageType.ADVERT;
    }
}
