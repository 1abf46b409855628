/*
 * Holds one call's type, number, duration, units and data used as given to the constructor, plus a
 * timestamp of the moment of construction formatted by DateFormatter; getTypeName returns the
 * type's text.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncall.support.CallType;

import java.util.Calendar;

public class CallRecord {

    private CallType type;
    private String number;
    private int duration;
    private int units;
    private String timestamp;
    private int dataUsed;

    public CallRecord(CallType type, String number, int duration, int units, int dataUsed) {
        this.type = type;
        this.number = number;
        // The time is taken when the record is built, not passed in by the caller.
        this.timestamp = DateFormatter.formatDateTime(Calendar.getInstance());
        this.duration = duration;
        this.units = units;
        this.dataUsed = dataUsed;
    }

    public String getTypeName() {
        return type.getText();
    }

    public String getNumber() {
        return number;
    }

    public int getDuration() {
        return duration;
    }

    public int getUnits() {
        return units;
    }

    public int getDataUsed() { return dataUsed; }
}
