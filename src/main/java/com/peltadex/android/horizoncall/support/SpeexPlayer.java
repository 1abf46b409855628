/*
 * Decodes speex audio and plays the resulting PCM through a streaming AudioTrack on the voice call
 * stream. The constructor starts the codec with the call quality and echo preferences from
 * Preferences, then opens an 8000 Hz mono 16-bit track. InitBuffer, Decode, BytesInChunkPlayed and
 * ReleaseDecodeBuffer pass through to the native decoder, and Play writes decoded PCM to the
 * track. Stop releases the track and codec and sets both fields to null, so any later call on this
 * object throws NullPointerException.
 */
package com.peltadex.android.horizoncall.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

public class SpeexPlayer
{
	private static final String logTag="SpeexPlayer";
	protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	protected static final int format = AudioFormat.CHANNEL_OUT_MONO;
	protected static final int minBufferSize = 640;
	protected static final int sampleRate = 8000;
	protected static final int packetSize = 320;
	
	protected Speex speex = new Speex();
	protected AudioTrack track = null;
	
	public SpeexPlayer() throws UnsatisfiedLinkError
	{
		this.speex.Start( Preferences.getInt(Preference.CallQuality), Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize));
		int headerSize = AudioTrack.getMinBufferSize(sampleRate, format, encoding);
		// The buffer is at least 640 bytes, or larger when the platform minimum is bigger. If
		// getMinBufferSize returns a negative error code, max falls back to 640.
		int trackBufferSize = Math.max(minBufferSize, headerSize);
		this.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, format, encoding, trackBufferSize, AudioTrack.MODE_STREAM);
		
		int state = track.getState();
		
		// Playback starts only on an initialized track. Otherwise just the state is logged and the
		// track stays unplayed.
		if(state == AudioTrack.STATE_INITIALIZED)
		{
			this.track.play();
		}
		else
		{
			Session.logMessage(logTag, "AudioRecord failed with error: " + track.getState());
		}
	}
	
	public void InitBuffer(byte[] currentChunk, int offset)
	{
		speex.setDecodeBuffer(currentChunk, offset);
	}
	
	public int Decode(byte[] decodedBuffer)
	{
		return speex.decodeChunk(decodedBuffer);
	}
	
	public int BytesInChunkPlayed()
	{
        // Rounds a partly read byte up to a whole byte: a byte position of 10 with a bit position
        // of 3 returns 11.
        int size = speex.chunkCharPtr();
        int bits = speex.chunkBitPtr();
        if(bits > 0) size ++;
        return size;
	}
	
	public void Play(byte[] pcmBuffer)
	{
		track.write(pcmBuffer, 0, pcmBuffer.length);
	}
	
	public void Pause()
	{
		if(this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			this.track.pause();
	}
	
	public void Unpause()
	{
		if(this.track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
			this.track.play();
	}
	
	public void Stop()
	{
		// stop is called only while playing, but release runs in every case before the track
		// reference is cleared.
		if(this.track != null && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			this.track.stop();
		}
		this.track.release();
		this.track = null;
		
		if(this.speex != null)
		{
			try
			{
				// A native failure while stopping is logged rather than thrown, so the codec
				// reference is still cleared.
				this.speex.Stop();
			}
			catch(UnsatisfiedLinkError e)
			{
				Session.logMessage(logTag, "Speex stopped failed", e);
			}
			
			this.speex = null;
		}
	}

	public void ReleaseDecodeBuffer(byte[] audioBuffer)
	{
		speex.releaseDecodeBuffer(audioBuffer);
	}
}
