/*
 * Holds a recent-call entry's name, number, time and call type, exposing the type as its display
 * text.
 */
package com.peltadex.android.horizoncall.support;

import android.text.format.Time;

public class RecentCallEntry
{
    private String name;
    private String number;
    private Time time;
    private CallType type;

    public RecentCallEntry(String name, String number, Time time, CallType type)
    {
        this.name = name;
        this.number = number;
        this.time = time;
        this.type = type;
    }

    public String GetName()
    {
        return name;
    }

    public String GetNumber()
    {
        return number;
    }

    public Time GetTime()
    {
        return time;
    }

    public String GetTypeName()
    {
        // Throws NullPointerException if the entry was built with a null type.
        return type.getText();
    }
}
