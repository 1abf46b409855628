/*
 * Records one call's type, number, duration, units and data used, stamped with the local date and
 * time at which the object is created.
 */
package com.peltadex.android.horizoncall.support;

import java.util.Calendar;

public class RecentCall
{
    private int duration;
    private int units;
    private int dataUsed;
    private String date;
    private CallType type;
    private String number;

    public RecentCall(CallType type, String number, int duration, int units, int dataUsed)
    {
        this.type = type;
        this.number = number;

        // The date comes from the clock at construction, not from the caller, so an entry built
        // some time after the call carries that later time.
        Calendar cal = Calendar.getInstance();

        date = Convert.GetLocalDateTime(cal);

        this.duration = duration;
        this.units = units;
        this.dataUsed = dataUsed;
    }

    public CallType GetType()
    {
        return type;
    }

    public String GetTypeString()
    {
        return type.getText();
    }

    public String GetNumber()
    {
        return number;
    }

    public String GetDate()
    {
        return date;
    }

    public int GetDuration()
    {
        return duration;
    }

    public int GetUnits()
    {
        return units;
    }

    public int GetDataUsed()
    {
        return dataUsed;
    }
}
