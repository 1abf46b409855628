/*
 * Detects particular handset models by looking for known model codes inside Build.MODEL, and
 * combines those checks with audio preferences to decide audio behaviour in calls. CheckModel does
 * a substring test, so a code matches any model string that contains it. ChangeVoIPProfile and
 * ShouldSetModeInCommunication read Preferences on every call, so they follow preference changes
 * at once.
 */
package com.peltadex.android.horizoncall.support;

import android.os.Build;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;

public class PhoneModel
{
    public static final String Samsung_Galaxy_Ace = "GT-S58301i";
    public static final String Samsung_Galaxy_Young = "GT-S5360";
    public static final String Samsung_Galaxy_II = "GT-I9100";
    public static final String Samsung_Galaxy_S5 = "SM-G900";
    public static final String Samsung_Galaxy_S4_Mini = "GT-I919";
    public static final String Samsung_Galaxy_Note_3 = " SM-N900";
    public static final String ZTE_BLADE = "ZTE-BLADE";
    public static final String ZTE_BLADE_PRDOUCT = "CSE_P729V";
    public static final String ZTE_T_U880 = "ZTE-T U880";
    public static final String LG_Nexus_5 = "Nexus 5";
    public static final String Phicomm650D = "N915";
    /**
     * Any one of these codes counts as this model; IsLGLTEWarp checks them in order and stops at
     * the first match.
     */
    public static final String[] LG_G2 = new String[] {"LG-F320", "D803", "DS1203"};
    public static final String MI1 = "MI 1";
    public static final String MI2 = "MI 2";
    
    public static String GetModel()
    {
        return Build.MODEL;
    }
    
    public static boolean IsZTE()
    {
        return CheckModel(ZTE_BLADE) || CheckModel(ZTE_BLADE_PRDOUCT);
    }
    
    public static boolean IsZTEU880()
    {
        return CheckModel(ZTE_T_U880);
    }
    
    protected static boolean IsGalaxyS5()
    {
        return CheckModel(Samsung_Galaxy_S5);    
    }
    
    protected static boolean IsGalaxyS4_Mini()
    {
        return CheckModel(Samsung_Galaxy_S4_Mini);    
    }
    
    protected static boolean IsGalaxyNote3()
    {
        return CheckModel(Samsung_Galaxy_Note_3);    
    }
    
    public static boolean IsNexus5()
    {
        return CheckModel(LG_Nexus_5);
    }
    
    public static boolean IsLGLTEWarp()
    {
        boolean lgG2 = false;
        
        for (String model : LG_G2)
        {
            if (CheckModel(model))
            {
                lgG2 = true;
                break;
            }
        }
        
        return lgG2;
    }
    
    protected static boolean IsGalaxyAce()
    {
        return CheckModel(Samsung_Galaxy_Ace);    
    }
    
    protected static boolean IsPhicomm650D()
    {
        return CheckModel(Phicomm650D);
    }
    
    public static boolean IsMI1()
    {
        return CheckModel(MI1);
    }
    
    public static boolean IsMI2()
    {
        return CheckModel(MI2);
    }
    
    protected static boolean CheckModel(String model)
    {
        // Case-sensitive substring match, so "Nexus 5" also matches a model name that carries more
        // text around it.
        return Build.MODEL.contains(model);
    }
    
    public static boolean ChangeVoIPProfile()
    {
        boolean change = false;
        
        // True when the audio profile preference is 2, or else when ForceUnmutedMic is set or the
        // device is the N915 model; for example profile 1, flag off and another device give false,
        // while the same with the flag on gives true.
        if(Preferences.getInt(Preference.AudioProfile) != 2)
        {
            change = Preferences.getBoolean(Preference.ForceUnmutedMic);
            
            if(!change && !PhoneModel.IsPhicomm650D())
                change = false;
            else
                change = true;
            
        }
        else
        {
            change = true;
        }
        
        return change;
    }
    
    public static boolean ShouldSetModeInCommunication()
    {
        // Profile 3 turns this on for any device; otherwise it holds only for the S5, S4 Mini and
        // Note 3 codes.
        return Preferences.getInt(Preference.AudioProfile) == 3 || IsGalaxyS5() || IsGalaxyS4_Mini() || IsGalaxyNote3();
    }
    
    public static boolean UsesKitKat()
    {
        // API level 19 is Android 4.4.
        return android.os.Build.VERSION.SDK_INT >= 19;
    }
}
