package com.peltadex.android.horizoncall.voicemail;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncall.messaging.MessageAdvert;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.Speex;

import java.io.IOException;
import java.util.Calendar;

/**
 * Records mono 16-bit PCM at 8000 Hz, Speex-encodes it into one in-memory buffer and writes that
 * buffer to the outbox once the loop ends.
 */
public class VoicemailRecorder extends AbstractAsyncTask<String, String, Boolean>
{
	
	private static final String logTag = VoicemailRecorder.class.getName();
	
	protected long rowId;
	
	protected String fileName;
	
	protected AudioRecord recorder = null;
	
	protected static final int sampleRate = 8000;
	
	protected static final int format = AudioFormat.CHANNEL_IN_MONO;
	
	protected static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * One frame is 160 samples of 16 bits, which is 20 ms at 8000 Hz.
	 */
	protected static final int packetSize = 320;
	
	/**
	 * Caps the encoded output. Recording stops early once another full chunk might not fit.
	 */
	protected static final int maxFileSize = 65536; //64KB
	
	protected volatile boolean isRecording;
	
	protected Speex speex;
	
	protected int duration;
	
	public VoicemailRecorder(long rowId, String fileName)
	{
		this.rowId = rowId;
		this.fileName = fileName;
	}

	@Override
	protected Boolean doInBackground(String... arg0)
	{
		Boolean success = true;
		
		// Acts as a toggle. A call while a recording is running ends the loop and returns false.
		if (isRecording)
		{
			isRecording = false;
			success = false;
		}
		else
		{
			isRecording = true;			
			success = RecordVoicemail();
		}

		return success;
	}

	@Override
	protected void onPreExecute()
	{
		
	}

	@Override
	protected void onPostExecute(Boolean result)
	{				
		
	}
	
	//An audio source might exist in the AudioSource class 
	//but not be supported by the phone manufacturer.	
	protected boolean GetAudioSource(int bufferSize)
	{
		boolean supported = false;
		
		// Tries sources in order from DEFAULT up to VOICE_RECOGNITION. If none initialises,
		// recorder holds the last one tried, already released.
		for (int source = MediaRecorder.AudioSource.DEFAULT; 
				source <= MediaRecorder.AudioSource.VOICE_RECOGNITION; source++)
		{			
			recorder = new AudioRecord(source, sampleRate, format, encoding, bufferSize);
			
			int state = recorder.getState();
			
			if (state == AudioRecord.STATE_INITIALIZED)
			{
				supported = true;
				break;
			}
			else
			{
				Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState()
						+ " for source: " + source);
				recorder.release();
			}
		}
		 
		return supported;
	}
	
	protected boolean RecordVoicemail()
	{
		boolean success = true;
		
		try
		{			
			
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate, format, encoding);
			
			// Ensures room for at least two frames (640 bytes).
			if (packetSize + 320 > bufferSize)
			{
				bufferSize = packetSize + 320;
			}

		    speex = new Speex();
		    
		    if (!GetAudioSource(bufferSize))
		    {
		    	Session.logMessage(logTag, "Failed to find recording source.");
		    }
		    
		    recorder.startRecording();		
		    
			int quality = Preferences.getInt(Preference.CallQuality);
			
			quality = Session.GetRelativeQuality(quality);
			
			try
			{
				speex.Start(quality, Preferences.getInt(Preference.EchoTailLength), Preferences.getInt(Preference.EchoDelayBufferSize));
			} catch (UnsatisfiedLinkError e)
			{
				success = false;
				Session.logMessage(logTag, "Unable to start Speex", e);
			}
			
			if (success)
			{
				EncodeToFile(fileName);
			}

		} 
		catch (Exception e)
		{
			success = false;
			Session.logMessage(logTag, "Recording", e);
		} finally
		{
			if (recorder != null)
			{
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					recorder.stop();
				}
				recorder.release();
			}
			if (speex != null)
			{
				try
				{
					speex.Stop();
				} catch (UnsatisfiedLinkError e)
				{
					success = false;
					Session.logMessage(logTag, "Speex Stop Failed", e);
				}
			}
			
			isRecording = false;
		}
		
		return success;
	}
	
	public void EncodeToFile(String fileName) throws IOException
	{	
		try
		{
			long startTime = System.currentTimeMillis();
			int totalBytes, length = 0;
			totalBytes = 0;
			int maxSpeexLength = 3000; //max size for a speex chunk
			int maxSpeexReadLength = maxSpeexLength + 100; //alloc extra bytes
		    final int frameSize = 320;
			//assume the buffer is big enough and ignore the output
			byte[] inBuffer = new byte[frameSize];
			byte[] rawBytes = new byte[maxSpeexReadLength];
			speex.startChunk(rawBytes);
			byte[] outBuffer = new byte[maxFileSize];
			
			while (isRecording)
			{
				speex.finishChunk(rawBytes);
				recorder.read(inBuffer, 0, frameSize);
				speex.getChunk(rawBytes);	
				speex.encodeChunkPacket(inBuffer);
				// The byte count comes from the char pointer. Any bits left over in the pointer
				// mean a partly filled byte, so the count rounds up; 12 bytes plus 3 bits gives
				// 13.
				length = speex.chunkCharPtr();
				
				//Force ceiling data type
				if (speex.chunkBitPtr() > 0)
				{
					length++;
				}
				
				// A chunk is flushed only after it passes 3000 bytes. rawBytes has 100 spare bytes
				// for the overshoot.
				if (length > maxSpeexLength)
				{
					speex.finishChunk(rawBytes);
					//append chunk to end of buffer so we can write the entire buffer
					//when max length is reached
					System.arraycopy(rawBytes, 0, outBuffer, totalBytes, length);
					totalBytes += length;
    				length = 0;
					
					// Stops when a further 3100-byte chunk could pass 65536, that is once more
					// than 62436 bytes are used.
					if (totalBytes + maxSpeexReadLength > maxFileSize || !isRecording)
	    			{
						//signal the end of the recording to the user
						if (Session.getContext() != null)
						{
							Vibrator vibrator = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(1000L);
						}
    					break;
	    			}
					else
					{
						// Each chunk gets a new buffer before Speex starts writing into it.
						rawBytes = new byte[maxSpeexReadLength];
						speex.startChunk(rawBytes);
					}	
				}
			}
			
			long endTime = System.currentTimeMillis();
			
			// Whole seconds, truncated. A recording under 1 s gives 0, and the name stays
			// unchanged.
			long durationInSeconds = (endTime - startTime)/1000L;
			
			duration = Convert.LongToInt(durationInSeconds);
			
			if (duration > 0)
			{
				// Only the first two dot-separated parts are kept; "vm.spx" after 7 s becomes
				// "vm_7.spx".
				String[] fileNameParts = fileName.split("\\.");
				if (fileNameParts != null && fileNameParts.length > 1)
				{
					fileName = fileNameParts[0] + "_" + duration + "." + fileNameParts[1];
				}	
			}
			
			//Since we cut off the stream when the recording was stopped,
			//the data will be incomplete,
			//so we need to finish the chunk,
			//and then write the data to the chunk. 
			//That way the speex decoder won't fail when we try to play the file
			//Since the decoder needs to know the final state of the bit stream in the data. 
			if (length != 0)
			{
				speex.finishChunk(rawBytes);
				//append chunk to end of buffer so we can write the entire buffer
				//when max length is reached
				System.arraycopy(rawBytes, 0, outBuffer, totalBytes, length);
				totalBytes += length;
			}
			
			// With no encoded bytes, nothing is written and no reference or advert is stored.
			if (totalBytes > 0)
			{
				FileSystem.WriteBytesToExitingFile(FileSystem.GetUserVoicemailOutboxDir(), fileName, outBuffer, totalBytes);
				
				Session.UpdateMessageReference(rowId, fileName);
				
				Calendar cal = Calendar.getInstance();
				
				// Sets the date one month ahead, which the advert receives as the calendar's
				// string form.
				cal.add(Calendar.MONTH, 1);
		      
				Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" 
						+ Session.PackageName + "/raw/advert3");
			
				String advertUri = "/raw/advert3";
				
				MessageAdvert advert = new MessageAdvert(rowId, 79642226511111L, duration, 1000,
					advertUri, cal.toString());
				
				Session.WriteAdvertToDb(advert);
			}
			
		} catch (Exception e)
		{
			// Exceptions are logged here and rethrown, so the caller sees the failure.
			Session.logMessage(logTag, "Exception recording voicemail.", e);
			throw new IOException("Exception recording voicemail.", e);
		}
	}
	
	public boolean IsRunning()
	{
		return isRecording;
	}
	
	public void Stop()
	{
		isRecording = false;
	}

}
