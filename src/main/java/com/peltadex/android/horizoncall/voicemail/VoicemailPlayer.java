/*
 * Plays one Speex voicemail file in the background, feeding it to a SpeexPlayer chunk by chunk and
 * publishing progress percentages as it goes. doInBackground claims the class-wide isPlaying flag
 * under Lock, so only one player runs at a time, and reads the length from the file name.
 * PlayVoicemail then loads the whole file into memory and PlaySpeexFile decodes and plays it.
 * Pause, UnPause and Stop only flip volatile flags, which the playback loop polls from its own
 * thread.
 */
package com.peltadex.android.horizoncall.voicemail;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.SpeexPlayer;

import java.io.File;
import java.io.RandomAccessFile;

public class VoicemailPlayer extends AbstractAsyncTask<VoicemailStatus, Integer, Boolean>
{
	protected String filepath;
	
	protected int rowId;
	protected int direction;
	protected boolean isNew;
	protected volatile boolean isPaused;
	
	/**
	 * The total length of the voicemail in seconds
	 */
	protected int duration;
	
	protected VoicemailStatus voicemailStatus; 
	
	/**
	 * Each outer pass copies at most this many bytes into the decoder, and maxSizeAllowedInBuffer
	 * caps how far the inner loop may consume one chunk.
	 */
	protected static final int chunkSize = 3100;
	protected static final int maxSizeAllowedInBuffer = 3001;
	
	/**
	 * Static, so every instance shares it: Stop on any player ends whichever playback is running,
	 * and a new player will not start while it is set.
	 */
	protected static volatile boolean isPlaying;
	protected int status;
	
	/**
	 * Elapsed time for progress counts from the start of playback, excluding paused time.
	 */
	protected long startTime = System.currentTimeMillis();
	protected long updateInterval = 100;
	
	private static final String logTag = VoicemailPlayer.class.getName();
	
	private static Object Lock = new Object();
	
	public VoicemailPlayer(int id, int direction, boolean isNew, int status, String filepath)
	{
		this.rowId = id;
		this.direction = direction;
		this.isNew = isNew;
		this.status = status;
		this.filepath = filepath;
	}

	@Override
	protected Boolean doInBackground(VoicemailStatus... params)
	{
		Session.logMessage(logTag, "New VoicemailPlayer!");
		
		// Checking and setting the flag together under the lock keeps two players that start at
		// the same time from both playing.
		synchronized(Lock)
		{
			if(isPlaying)
			{
				Session.logMessage(logTag, "Player already started. Exiting.");
				return false;
			}
			else
			{
				Session.logMessage(logTag, "Starting VoicemailPlayer...");
				isPlaying = true;
			}
		}
		//derive the duration from the file path.
		duration = CheckForDuration();
		
		return PlayVoicemail(this.filepath);
	}
	
	protected int CheckForDuration()
	{
		int duration = 0;
		
		// Example: the inbox dir plus "unplD_12_34_30.spx" leaves "unplD_12_34_30", whose fourth
		// part gives 30 seconds; fewer than four parts or a part that is not a number gives 0,
		// which makes progress byte-based.
		String fileParts = this.filepath.replace(".spx", "");
		fileParts = fileParts.replace(FileSystem.GetUserVoicemailInboxDir(),"");
		fileParts = fileParts.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
		String[] fileData = fileParts.split("_");
		
		if(fileData != null && fileData.length > 3)
		{
			try
			{
				duration = Integer.parseInt(fileData[3]);
			}
			catch(NumberFormatException ex)
			{
				duration = 0;
			}
		}
		
		return duration;
	}

	protected boolean PlayVoicemail(String filepath)
	{
		
		boolean retval = false;
		try
		{
			File file = new File(filepath);
			RandomAccessFile raFile = new RandomAccessFile(file, "r");
			int fileSize = (int) file.length();
			byte[] buffer = new byte[fileSize];
			raFile.readFully(buffer);
			raFile.close();
			
			retval = PlaySpeexFile(buffer);
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception",ex);
		}
		finally
		{
			isPlaying = false;
		}
		return retval;		
	}
	
	protected boolean PlaySpeexFile(byte[] fileBuffer)
	{
		SpeexPlayer speex = null;
		
		try
		{
			try
			{
				speex = new SpeexPlayer();
			}
			catch (UnsatisfiedLinkError ex)
			{
				Session.logMessage(logTag, "Unable to load Speex",ex);
				return false;
			}
			
			int bytesRemaining;

			int outBufferSize = 160 * 2;
			byte[] outputBuffer = new byte[outBufferSize];
			int bytesRead;
			int bytesPlayed = 0;
			int progress=0;

			byte[] inputChunk = new byte[chunkSize];
			int bytesInChunk;
			int bytesInChunkPlayed;
			int totalBytesInStream = fileBuffer.length;
			startTime = System.currentTimeMillis();
			long lastTime = startTime;
			long pauseStart = 0;
			
			while(isPlaying)
			{
				bytesRemaining = totalBytesInStream - bytesPlayed;
				
				if(bytesRemaining <=0)
					break;
				
				if(bytesRemaining > chunkSize)
					bytesInChunk= chunkSize;
				else
					bytesInChunk= bytesRemaining;

				System.arraycopy(fileBuffer, bytesPlayed, inputChunk, 0, bytesInChunk);

				speex.InitBuffer(inputChunk, bytesInChunk);
				
				speex.ReleaseDecodeBuffer(inputChunk);
				
				bytesInChunkPlayed = 0;
				while(bytesInChunkPlayed < bytesInChunk &&
						bytesInChunkPlayed < maxSizeAllowedInBuffer &&
						isPlaying)
				{
					// While paused, the loop keeps spinning and calls Pause on each pass, noting
					// only the first moment of the pause.
					if(isPaused)
					{
						if(pauseStart == 0)
							pauseStart = System.currentTimeMillis();
						speex.Pause();
						continue;
					}
					if(pauseStart != 0)
					{
						// Moving startTime later by the paused span keeps time-based progress from
						// counting the pause; for example, a 2000 ms pause shifts it by 2000 ms.
						startTime += System.currentTimeMillis() - pauseStart;
						pauseStart = 0;
					}
					speex.Unpause();
					
					bytesRead = speex.Decode(outputBuffer);
					// A negative decode result ends the whole playback, not just this chunk, by
					// marking every byte as played.
					if(bytesRead < 0)
					{
						bytesPlayed = totalBytesInStream;
						break;
					}
					
					// Progress through the chunk comes from the decoder rather than from
					// bytesRead, and it decides when the inner loop ends.
					bytesInChunkPlayed = speex.BytesInChunkPlayed();
					
					speex.Play(outputBuffer);

					// Example: with a 30 s duration and 15000 ms elapsed, progress is
					// 100*15000/30000 = 50; with no known duration, 6200 of 12400 bytes also gives
					// 50.
					if(System.currentTimeMillis() >= lastTime+updateInterval)
					{
						if(duration == 0)
						{
							//we don't know the duration of the file
							progress = ((bytesPlayed+bytesInChunkPlayed)*100/totalBytesInStream);
						}
						else
						{
							//duration is measured in seconds. Variables that compute the progress
							//are measured in milliseconds to improve precision.
							progress = Convert.LongToInt((100 * (System.currentTimeMillis() - startTime))/(duration*1000));
						}
						publishProgress(progress);
						
						lastTime = System.currentTimeMillis();	
					}

				}
				bytesPlayed += bytesInChunkPlayed;
			}
			publishProgress(progress);
			return true;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Speex Playback", ex);
		}
		finally
		{
			isPlaying = false;
			if(speex!=null)
			try
			{
				speex.Stop();
			}
			catch (UnsatisfiedLinkError ex)
			{
				Session.logMessage(logTag, "Speex stopped failed", ex);
				// A return inside finally replaces the try's result, so a link error while
				// stopping gives false even after playback has finished.
				return false;
			}
		}
		return false;
	}

	public boolean IsRunning() 
	{
		return isPlaying;
	}
	
	public void Pause()
	{
		isPaused = true;
	}
	
	public void UnPause()
	{
		isPaused = false;
	}
	
	public void Stop() 
	{
		isPlaying = false;
	}
}
