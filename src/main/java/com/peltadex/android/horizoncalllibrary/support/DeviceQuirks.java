/*
 * Identifies devices by substring matches on Build.MODEL and combines those matches with stored
 * settings. isProblemDevice covers three of the models, while needsUnmutedMic is true when the
 * audio profile setting is 2, the force-unmuted-mic setting is on, or the model matches N915.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

public class DeviceQuirks {

	public static final String problemModels[] = {"LG-F320", "D803", "DS1203"};

	public static boolean isProblemDevice(){
        return (isM1Metal() || isM571C() || isM2Note());
	}
        
	protected static boolean modelMatches(String model) {
		// contains is case-sensitive, so "m2 note" does not match a model reported as "M2 Note".
		return (Build.MODEL.contains(model));
	}

    public static boolean isM2Note() {
        return modelMatches("m2 note");
    }

    public static boolean isM571C() {
        return modelMatches("M571C");
    }

    public static boolean isM1Metal() {
        return modelMatches("m1 metal");
    }

    protected static boolean isSghM919() {
        return modelMatches("SGH-M919");
    }
    
    protected static boolean isN915() {
        return modelMatches("N915");
    }
    
	public static boolean needsUnmutedMic(){
		return (Settings2.getInt(SettingKey.AudioProfile) == 2) ||
			   Settings2.getBoolean(SettingKey.ForceUnmutedMic) ||
               isN915();
	}

    public static boolean isSghM919Device(){
        return (isSghM919());
    }


}
