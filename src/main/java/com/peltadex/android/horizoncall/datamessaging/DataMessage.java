/*
 * Common base of all data messages. It holds the destination extension given at construction and
 * an optional sender, while subclasses supply display text, path and type byte.
 */
package com.peltadex.android.horizoncall.datamessaging;

public abstract class DataMessage
{
    protected String destinationExt = null;
    /**
     * Stays null until SetFrom is called or a subclass assigns it.
     */
    protected String from = null;

    protected DataMessage(String extension)
    {
        destinationExt = extension;
          
    }
    
    public String GetDestinationExt()
    {
        return destinationExt;
    }
    
    public String GetFrom()
    {
        return from;
    }
    
    public void SetFrom(String ext)
    {
        from = ext;
    }
    
    public abstract String toString();
    public abstract String GetPath();
    public abstract byte GetType();
}
