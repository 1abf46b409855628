/*
 * Holds a phone number with its type code as text and turns that code into a label.
 */
package com.peltadex.android.horizoncall.support;

import com.peltadex.android.horizoncall.Session;

public class PhoneNumberEntry
{

    private String number;
    private String type;

    public PhoneNumberEntry(String type, String number)
    {
        this.type = type;
        this.number = number;
    }

    public String GetNumber()
    {
        return number;
    }

    public String GetType()
    {
        // The type text is parsed as an integer: 1, 2 and 3 map to mobile, home and work, any
        // other number gives an empty string, and text that is not a number, or null, is logged
        // and also gives an empty string, so callers never get null.
        String textType = "";

        try
        {
            switch (Integer.parseInt(this.type))
            {
            case 1:
                textType = "mobile";
                break;
            case 2:
                textType = "home";
                break;
            case 3:
                textType = "work";
                break;
            default:
                textType = "";
            }
        }
        catch (Exception ex)
        {
            Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", ex);
            textType = "";
        }
        
        return textType;
    }
}
