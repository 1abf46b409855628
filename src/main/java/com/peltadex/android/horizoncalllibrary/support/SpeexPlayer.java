/*
 * Plays decoded speech through a voice-call AudioTrack at 8000 Hz mono 16-bit, driving a Speex
 * object. The caller sets an input buffer with setInput, calls decodeFrame and writeAudio, and
 * returns the buffer through releaseInput. pausePlayback and resumePlayback toggle the track.
 * stopPlayback frees the track and codec and nulls the audioTrack field, so the methods other than
 * stopPlayback must not be called afterwards.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;

public class SpeexPlayer 
{
	protected AudioTrack audioTrack;
	protected Speex speex;
	
	public SpeexPlayer()
	{
		audioTrack = null;
		
		speex = new Speex();
	    // The encoder is set up from call-quality and echo settings.
	    speex.initEncoder(Settings2.getInt(SettingKey.CallQuality), Settings2.getInt(SettingKey.EchoTailLength), Settings2.getInt(SettingKey.EchoDelayBufferSize), false, false);
	    
	    int playBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    // Keeps at least 640 bytes, which is 320 samples or 40 ms at 8000 Hz, even when the device
	    // minimum is smaller.
	    playBufferSize = Math.max(640, playBufferSize);
	    audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);

	    int state = audioTrack.getState();
	    
	    // If the track fails to initialise, the failure is only logged and playback is not
	    // started, though writeAudio still writes to the track.
	    if (state == AudioTrack.STATE_INITIALIZED)
	    {
	        audioTrack.play();
	    }
	    else
	    {
	    	Session.logMessage("SpeexPlayer", "AudioRecord failed with error: " + audioTrack.getState());
	    }
	}
	
	/**
	 * Adds one to the char pointer whenever the bit pointer is nonzero. For example, 10 and 3 give
	 * 11.
	 */
	public int getBufferPosition()
	{
		int bufferPosition = speex.chunkCharPtr();
		if (speex.chunkBitPtr() > 0)
		{
			bufferPosition++;
		}
		return bufferPosition;
	}
	
	public int decodeFrame(byte[] inPcmData)
	{
		return speex.decodeChunk(inPcmData);
	}
	
	public void setInput(byte[] inputBuffer, int requestedBufferSize)
	{
		speex.setDecodeBuffer(inputBuffer, requestedBufferSize);
	}
	
	public void pausePlayback()
	{
		// Each state check makes a repeated pause, or a resume when not paused, do nothing.
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
			audioTrack.pause();
        }
	}
	
	public void writeAudio(byte[] pcmData)
	{
        audioTrack.write(pcmData, 0, pcmData.length);
	}
	
	public void resumePlayback()
	{
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
        {
            audioTrack.play();
        }
	}
	
	public void releaseInput(byte[] inputBuffer)
	{
		speex.releaseDecodeBuffer(inputBuffer);
	}
	
	public void stopPlayback()
	{
        if (audioTrack != null)
	    {
	        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
	        {
	            audioTrack.stop();
	        }
	        audioTrack.release();
	    }
        audioTrack = null;
        
		// A native link failure in release is logged rather than thrown, and speex is nulled
		// either way.
		if (speex != null)
		{
			try
			{
				speex.release();
			}
			catch(UnsatisfiedLinkError e)
			{
				Session.logError("SpeexPlayer", "Speex stopped failed", e);
			}
			speex = null;
		}
	}
}
