/*
 * Records microphone audio at 8000 Hz mono 16-bit and Speex-encodes it into a 64 KiB buffer. It
 * then writes the buffer as a voicemail file whose name gains the recorded seconds. The task runs
 * initRecorder, which finds a working audio source, starts the encoder and blocks in recordToFile
 * until stopRecording clears the volatile flag or the buffer fills. Afterwards initRecorder
 * releases the recorder and encoder and clears the flag, and onPostExecute forwards the outcome to
 * the onRecordingFinished hook.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Vibrator;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.Speex;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.ExecutorCompatTask;

public class VoicemailRecorder extends ExecutorCompatTask {
    @SuppressWarnings("LoggerInitializedWithForeignClass")
    private static final String TAG = VoicemailRecorder.class.getName();
	protected Speex speex;
	/**
	 * Volatile because stopRecording runs on a different thread from the recording loop that reads
	 * it.
	 */
	protected volatile boolean recording;
	protected String fileName;
	protected int durationSeconds;
	protected long sessionId;
	protected AudioRecord audioRecord;
	
	public VoicemailRecorder(long sessionId, String fileName) {
		this.sessionId = sessionId;
		this.fileName = fileName;
	}

	protected Boolean recordInBackground(String... params) {
		Boolean result;
		// If already recording, the call only clears the flag and returns false.
		if (recording) {
			recording = false;
			result = false;
		} else {
			recording = true;
			result = initRecorder();
		}
		return result;
	}
	
	protected void onRecordingFinished(Boolean result) {
	}
	
	public void recordToFile(String fileName) {
		try {
			int sizeBefore = 0;
			long startTime = System.currentTimeMillis();
			// Each read takes 320 bytes, which is 160 16-bit samples or 20 ms at 8000 Hz.
			byte[] raw = new byte[320];
			byte[] tempBuf = new byte[3100];
			speex.startChunk(tempBuf);

			byte[] encoded = new byte[64 * 1024];
			int offset = 0;
			while (recording) {
				speex.finishChunk(tempBuf);
				audioRecord.read(raw, 0, 320);
				speex.getChunk(tempBuf);

				speex.encodeChunkPacket(raw);
				// The chunk's size in bytes is its whole-byte count plus one for a partly filled
				// byte.
				sizeBefore = speex.chunkCharPtr();
				if (speex.chunkBitPtr() > 0)
					sizeBefore++;

				if (sizeBefore > 3000) {
					speex.finishChunk(tempBuf);
					System.arraycopy(tempBuf, 0, encoded, offset, sizeBefore);
					offset += sizeBefore;
					// chunk already copied, nothing left over for the tail
					sizeBefore = 0;

					// Recording ends, with a one-second vibration when a context exists, once
					// recording has stopped or another 3100-byte chunk might not fit. With
					// 3001-byte chunks the 21st brings offset to 63021, and 63021 + 3100 exceeds
					// 65536.
					if (offset + 3100 > 64 * 1024 || !recording) {
						if (Session.getContext() != null) {
							Vibrator v = ( Vibrator ) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate( 1000);
						}

						break;
					}

					tempBuf = new byte[3100];
					speex.startChunk(tempBuf);
				}
			}
			// Duration is counted in whole seconds, so a 7-second take turns vm.spx into vm_7.spx;
			// under one second the name is kept.
			durationSeconds = DateFormatter.toInt((System.currentTimeMillis() - startTime) / 1000);
			if(durationSeconds > 0){
				String[] parts = fileName.split("\\."); 
				if(parts != null && parts.length > 1)
					fileName = parts[0] + "_" + durationSeconds + "." + parts[1];
			}
			// A partly filled chunk left when stopRecording ends the loop is appended here.
			if (sizeBefore != 0) {
				speex.finishChunk(tempBuf);
				System.arraycopy(tempBuf, 0, encoded, offset, sizeBefore);
				offset += sizeBefore;
			}

			// Nothing is written when no bytes were encoded; a negative sessionId skips linking
			// the file to the session.
			if (offset > 0) {
				StoragePaths.deleteFile( StoragePaths.getVoicemailPath(),
						fileName);
				StoragePaths.writeFile( StoragePaths.getVoicemailPath(),
						fileName, encoded, offset);

				if (sessionId >= 0)
					Session.setVoicemailFile(sessionId, fileName);
			}
			// Stored back so that getFileName returns the name with the duration.
			this.fileName = fileName;
		} catch (Exception ex) {
			Session.logError(TAG, "Exception recording voicemail.", ex);
		} 
	}

	protected boolean initRecorder() {
		try {
			int recorderBufferSize = AudioRecord.getMinBufferSize(
					8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// At least 640 bytes, room for two 320-byte reads.
			if (640 > recorderBufferSize)
				recorderBufferSize = 640;

			speex = new Speex();

			if(!initAudioRecord(recorderBufferSize)){
				Session.logDebug(TAG, "Failed to find recording source.");
			}

			audioRecord.startRecording();

			int level = Session.toSpeexQuality(Settings2.getInt(SettingKey.CallQuality));

			try {
				speex.initEncoder(level, Settings2
						.getInt(SettingKey.EchoTailLength), Settings2
						.getInt(SettingKey.EchoDelayBufferSize),
						false, false);
			} catch (UnsatisfiedLinkError e) {
				Session.logError(TAG, "Unable to start Speex",
						e);
				return false;
			}
			recordToFile(fileName);
			return true;
		} catch (Exception ex) {
			Session.logError(TAG, "Recording", ex);
			return false;
		} finally {
			if (audioRecord != null) {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					audioRecord.stop();
				audioRecord.release();
			}

			if (speex != null)
				speex.release();

			recording = false;

		}
	}

	protected boolean initAudioRecord(int recorderBufferSize) {
		// try each audio source id in turn until one initializes
		for(int s = 0; s <= 6; s++){
			audioRecord = new AudioRecord(s,                             
					8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					recorderBufferSize);
			int initState = audioRecord.getState();
			if (initState == AudioRecord.STATE_INITIALIZED)	{
				return true;
			} else  {
				String msg = "AudioRecord init failed with error: " + audioRecord.getState() + " for source: " + s;
				Session.logDebug(TAG, msg);
				// A source that fails to initialize is released before the next id is tried; if
				// all seven fail, false is returned.
				audioRecord.release();
			}
		}

		return false;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isRecording() {
		return recording;
	}

	@Override
	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] properties) {
		return recordInBackground((String[])properties);
	}
	
	public void stopRecording(){
		this.recording = false;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onRecordingFinished((Boolean)result);
		
	}
}
