/*
 * Java binding to a native speex library that is loaded once when the class initialises. A failed
 * load is only logged, so later native calls throw UnsatisfiedLinkError. Start and Stop track the
 * started flag so destroy runs once per Start. The native methods cover preprocessing, echo
 * estimation, chunked encoding and decoding, and silence packets.
 */
package com.peltadex.android.horizoncall.support;

import com.peltadex.android.horizoncall.Session;

public class Speex
{
	public boolean started = false;
	public static final int packetSize = 320;
	
	static
	{
		try
		{
			System.loadLibrary("speex");
		}
		catch(UnsatisfiedLinkError e){
			Session.logMessage("Speex", "Failed to load speex library!", e);
		}
	}
	
	/**
	 * The flag is set before init, so even if init throws, a later Stop still calls destroy.
	 */
	public void Start(int quality, int echoTail, int echoDelay) throws UnsatisfiedLinkError
	{
		started = true;
		init(quality, echoTail, echoDelay);
	}
	
	/**
	 * A repeated Stop does nothing because the flag is cleared before destroy.
	 */
	public void Stop() throws UnsatisfiedLinkError
	{
		if(started)
		{
			started = false;
			destroy();
		}
	}
	
	public native int init(int quality, int echoTail, int echoDelay);
	public native int destroy();
	public native float setQuality(int quality);
	public native int preprocess(byte[] pcmBuffer);
	public native void preprocess_estimate_update(byte[] echoBuffer);
	
	public native int appJNI(byte[] pcmBufferIn, byte[] pcmBufferOut, byte[] absBufferIn, byte[] absBufferOut, int frameCount, int samples, byte[] filterBuffer, boolean bufferUnderrun, boolean echoOn, boolean gainControlOn, boolean speexPPOn);
	
	public native int setDecodeBuffer(byte[] encodedBuffer, int offset);
	public native int decodeChunk(byte[] encodedBuffer);
	
	public native void	getChunk(byte[] bytesToSend); 
	public native void	startChunk(byte[] encodedBuffer); 
	public native void	finishChunk(byte[] encodedBuffer);
	public native void encodeChunkPacket(byte[] bytesToSend);
	public native int bitsRemaining();
	public native void releaseDecodeBuffer(byte[] encodedBuffer);
	public native int getSilencePacket(byte[] packetOut, byte[] encodedBuffer); 
	
	public native int chunkBitPtr(); 
	public native int chunkCharPtr();
}
