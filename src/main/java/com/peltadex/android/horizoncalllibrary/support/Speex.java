/*
 * Wraps the native speex library; the static initializer loads it once when the class is first
 * used and logs instead of failing if it is absent. Most members are native declarations; the Java
 * side only tracks whether init has run, so release calls destroy just once per initEncoder.
 * initEncoder chooses init's last flag from the API level and the device info string.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

/**
* Bindings to the native speex audio codec library.
*/
public class Speex {

    static {
        // If loading fails, later calls to the native methods throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("speex");
        } catch (UnsatisfiedLinkError err) {
            Session.logException("Speex", "Failed to load speex library!", err);
        }
    }

    public native String getInfo();

    public native String getData();

    public native void releaseDecodeBuffer(byte[] byteOut);

    public native float setQuality(int i);

    public native int appJNI(byte[] byteIn, byte[] bsOut, byte[] bsIn, byte[] byteOut, int size,
            int nsamples, byte[] data, boolean isEncoder, boolean isForWav, boolean isAMRMode);

    public native int init(int nsamples, int codeRate, int qualityIn, boolean vbr, boolean isAMRMode, boolean platformSupported);

    public native int chunkBitPtr();

    public native int chunkCharPtr();

    public native void startChunk(byte[] chunkLen);

    public native void finishChunk(byte[] toFile);

    public native void getChunk(byte[] byteOut);

    public native int decodeChunk(byte[] byteIn);

    public native int destroy();

    public native void encodeChunkPacket(byte[] toFile);

    public native int setDecodeBuffer(byte[] byteIn, int size);

    public static int encodeMode = 1;
    public static int decodeMode = 1;
    /**
     * Set by initEncoder and cleared by release; it does not depend on init's result.
     */
    public boolean initialized = false;

    /**
     * Clearing the flag before destroy means repeated release calls reach native code only once.
     */
    public void release() {
        if (initialized) {
            initialized = false;
            destroy();
        }
    }

    /**
     * init's return value is not checked, so initialized becomes true even when init reports an
     * error.
     */
    public void initEncoder(int sampleRate, int frameSize, int vbr_quality, boolean vbr, boolean usePlanar) {

        initialized = true;
        String deviceInfo = ReplyParser.getDeviceInfo();

        // The last flag is set on API 21 and newer, except on Meizu devices.
        init(sampleRate, frameSize, vbr_quality, vbr, usePlanar,
                Build.VERSION.SDK_INT >= 21 && !deviceInfo.contains("Meizu"));
    }
}
