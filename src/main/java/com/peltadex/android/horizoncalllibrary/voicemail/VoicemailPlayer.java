/*
 * Plays a Speex-encoded voicemail file on a background task, reading the whole file into memory
 * and decoding it frame by frame while publishing percent progress. A static playing flag, set
 * under a shared lock, lets only one instance play at a time. stopPlayback or the end of data
 * clears it and ends the decode loops. The duration parsed from the file name decides whether
 * progress is measured by time or by bytes.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.SpeexPlayer;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.ExecutorCompatTask;

import java.io.File;
import java.io.RandomAccessFile;

public class VoicemailPlayer extends ExecutorCompatTask {

	private static final String TAG = VoicemailPlayer.class.getName();

	protected int volume;
	protected int rate;
	protected boolean repeat;
	protected int delay;
	protected String fileName;
	protected long startTime = System.currentTimeMillis();
	protected int durationSeconds;
	protected boolean paused;
	/**
	 * Static and volatile, so stopPlayback from any thread or instance is seen by the running
	 * decode loop.
	 */
	protected static volatile boolean playing;
	protected long progressIntervalMs = 100;
	private static Object LOCK = new Object();

	public VoicemailPlayer(int volume, int rate, boolean repeat, int delay,
			String fileName) {
		this.volume = volume;
		this.rate = rate;
		this.repeat = repeat;
		this.delay = delay;
		this.fileName = fileName;
	}

	protected Boolean playInBackground(PlaybackTaskParams... param) {
		// Check and set happen together under LOCK, so two tasks cannot both start; a second call
		// returns false at once.
		synchronized(LOCK) {
			if (playing)
				return false;
			playing = true;
		}
		durationSeconds = getDurationSeconds();
		return playFile(fileName);
	}

	public void stopPlayback() {
		playing = false;
	}

	protected boolean playFile(String path) {
		try {
			File file = new File(path);
			RandomAccessFile f = new RandomAccessFile(file, "r");
			byte[] chunk = new byte[(int) file.length()];
			f.readFully(chunk);
			f.close();
			return decodeAndPlay(chunk);			
		} catch (Exception e) {
			Session.logError(TAG, "PlayVoicemail Exception", e);
		} finally {
			playing = false;
		}
		return false;
	}

	protected boolean decodeAndPlay(byte[] encoded) {
		boolean result;
		SpeexPlayer play = null;
		try {
			try {
				play = new SpeexPlayer();
			} catch (UnsatisfiedLinkError e) {
				Session.logError(TAG, "Unable to load Speex", e);
				return false;
			}

			int sizeToSend = encoded.length;
			int sizeIn = 0;

			byte[] tempBuf = new byte[3100];
			byte[] tempBuf2 = new byte[320];

			int written = 0;
			int percentComplete = 0;
			this.startTime = System.currentTimeMillis();
			long lastProgressUpdate = this.startTime;

			while (playing) {
				int sizeSubsetToSend = sizeToSend - sizeIn;
				if (sizeSubsetToSend <= 0) {
					break;
				}

				if (sizeSubsetToSend > 3100)
					sizeSubsetToSend = 3100;

				System.arraycopy(encoded, sizeIn, tempBuf, 0, sizeSubsetToSend);
				play.setInput(tempBuf, sizeSubsetToSend);
				play.releaseInput(tempBuf);

				written = 0;
				// Decodes frames until the decoder's buffer position reaches the slice size or
				// 3001; sizeIn then advances by that position, so the next slice starts where
				// decoding stopped.
				while (written < sizeSubsetToSend && written < 3001 && playing) {

					// While paused this spins, calling pausePlayback on each pass, until paused
					// clears or playing drops.
					if (this.paused) {
						play.pausePlayback();
						continue;
					} else {
						play.resumePlayback();
					}
					
					int s = play.decodeFrame(tempBuf2);

					// A negative frame result ends the data: progress goes to 100 and sizeIn is
					// pushed to the end so the outer loop exits.
					if (s < 0) {
						percentComplete = 100;
						sizeIn = sizeToSend;
						break;
					}

					written = play.getBufferPosition();

					play.writeAudio(tempBuf2);

					long now = System.currentTimeMillis();
					if (now >= (lastProgressUpdate + progressIntervalMs)) {
						// Without a duration, progress is by bytes: sizeIn 3000 plus written 1500
						// of 9000 gives 50. With a 10-second duration, 5000 ms elapsed gives 50.
						if (durationSeconds == 0)
							percentComplete = ((sizeIn + written) * 100)
									/ sizeToSend;
						else
							percentComplete = DateFormatter
									.toInt(((System.currentTimeMillis() - this.startTime) * 100)
											/ (durationSeconds * 1000));						
						
						publishProgress(new Integer[] { percentComplete });
						lastProgressUpdate = System.currentTimeMillis();
					}
				}

				sizeIn += written;

			}
			publishProgress(new Integer[] { percentComplete });
			result = true;
		} catch (Exception ex) {
			Session.logError(TAG, "Speex Playback", ex);
			result = false;
		} finally {
			playing = false;
			if (play != null) {
				try {
					play.stopPlayback();
				} catch (UnsatisfiedLinkError e) {
					Session.logError(TAG, "Speex stopped failed", e);
					return false;
				}

			}
		}
		return result;
	}
	
	protected int getDurationSeconds() {		
		String baseName = fileName.replace(".spx", "").replace(StoragePaths.getStoragePath(false), "").replace(StoragePaths.getVoicemailPath(), "");
		String[] parts = baseName.split("_");
		try {
			// The fourth underscore-separated field of the bare name is the seconds, so
			// a_b_c_12.spx gives 12; fewer fields or a non-number give 0.
			return parts != null && parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isPlaying(){
		return playing;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] properties) {
		return playInBackground((PlaybackTaskParams[])properties);
	}
}
