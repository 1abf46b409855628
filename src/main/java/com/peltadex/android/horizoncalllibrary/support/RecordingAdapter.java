/*
 * Lists recordings and lets the user play or delete each one. getView binds every row: a tap on
 * the row or its play button runs a PlaybackTask, and a long press opens a one-button menu whose
 * delete action removes the files and the list entry. PlaybackTask reads a recording's
 * record_player.pcm and record_mic.pcm under StoragePaths.recordingsDir, mixes them sample by
 * sample and streams the result to an AudioTrack off the UI thread. It shows the row's progress
 * bar and hides the play button while it works. The recordings list is the same one handed to
 * ArrayAdapter, so removals appear after notifyDataSetChanged.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RecordingAdapter extends ArrayAdapter<String>
{
	protected Activity activity;
	/**
	 * Holds the menu most recently shown, so the delete button's click handler can close it.
	 */
	protected MenuView menu;
	protected List<String> recordings;
	
	private final String logTag = RecordingAdapter.class.getName();
	
	public RecordingAdapter(Activity activity, int resource, int textViewResourceId, List<String> objects) 
	{
		super(activity, resource, textViewResourceId, objects);
		this.activity = activity;
		this.recordings = objects;
	}
	
	/**
	 * Mixing and playback run in doInBackground. onPreExecute and onPostExecute swap the progress
	 * bar and play button on the UI thread.
	 */
	public class PlaybackTask extends AsyncTask<Integer, Integer, Boolean>
	{
		protected String recordingName;
		protected ProgressBar progressBar;
		protected Button playButton;
		
		public PlaybackTask(String recordingName, ProgressBar progressBar, Button playButton)
		{
			this.recordingName = recordingName;
			this.progressBar = progressBar;
			this.playButton = playButton;
		}
		
		/**
		 * Each file is read whole into memory, with its length cast to int to size the array. A
		 * file that is absent reads as length 0 and then fails to open, landing in the catch
		 * block.
		 */
		protected Boolean mixAndPlay(final Integer... params)
		{
			String playerFileName = StoragePaths.recordingsDir + recordingName + "/record_player.pcm";
			int playerFileSize = (int)new File(playerFileName).length();
			byte[] playerData = new byte[playerFileSize];
			
			String micFileName = StoragePaths.recordingsDir + recordingName + "/record_mic.pcm";
			int micFileSize = (int)new File(micFileName).length();
			byte[] micData = new byte[micFileSize];
			
			DataInputStream dis = null;
			AudioTrack audioTrack = null;
			
			// Scales the sum of the two streams. For example, samples 0.5 and 0.5 mix to (0.5 +
			// 0.5) × 0.8 = 0.8.
			double volume = 0.8;
			
			try
			{
				FileInputStream fis = new FileInputStream(playerFileName);
				BufferedInputStream bis = new BufferedInputStream( fis );
		              
				dis = new DataInputStream(bis);
				
				for(int index = 0; index < playerFileSize; index++)
				{
					playerData[index] = dis.readByte();
				}
				dis.close();
	            
				fis = new FileInputStream(micFileName);
				bis = new BufferedInputStream( fis );
		              
				dis = new DataInputStream(bis);
				
				for(int index = 0; index < micFileSize; index++)
				{
					micData[index] = dis.readByte();
				}
				dis.close();
				
				// Only the length of the shorter file is mixed, and the tail of the longer one is
				// dropped. For example, 16000 and 12000 bytes give 12000 bytes: 6000 samples, or
				// 0.75 s at 8000 Hz.
				int maxIndex;
				if (playerData.length < micData.length)
				{
					maxIndex = playerData.length;
				}
				else
				{
					maxIndex = micData.length;
				}
				
				byte[] outPcmData = new byte[maxIndex];
				
				// Mix the two 16-bit little-endian PCM streams
				for (int index = 0; index < maxIndex; index+=2)
				{			
					// Dividing each signed 16-bit value by 32768 maps it into the range -1.0 to
					// just under 1.0.
					float micSample = (ByteBuffer.wrap(new byte[] { micData[index],  micData[index + 1] }).order(ByteOrder.LITTLE_ENDIAN).getShort() / 32768.0f);
					float playerSample = (ByteBuffer.wrap(new byte[] { playerData[index],  playerData[index + 1] }).order(ByteOrder.LITTLE_ENDIAN).getShort() / 32768.0f);
					
					float mixedSample = (float) ((micSample + playerSample) * volume);
					
					// Clamps overflow from the sum. For example, 0.9 and 0.6 give 1.5 × 0.8 = 1.2,
					// which is cut to 1.0.
					if (mixedSample > 1.0f)
					{
						mixedSample = 1.0f;
					}
					if (mixedSample < -1.0f)
					{
						mixedSample = -1.0f;
					}
					// 1.0 × 32768 would be 32768, one past the short maximum, so the value is
					// capped at 32767. The value -1.0 maps to -32768, which fits.
					short mixedShort = (short)Math.min(mixedSample * 32768.0f, 32767.0f);

					// Writes the sample back little-endian, low byte first, to match the input
					// layout.
					byte highByte = (byte) ((mixedShort >> 8) & 0xFF);
					byte lowByte = (byte) (mixedShort & 0xFF);
					outPcmData[index] = lowByte;
					outPcmData[index+1] = highByte;
				}
				
				audioTrack = null;

            	int audioTrackSampleRate = 8000;
            	int audioTrackChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            	int audioTrackEncoding = AudioFormat.ENCODING_PCM_16BIT;
            	int streamType = AudioManager.STREAM_MUSIC;
            	int audioTrackMode = AudioTrack.MODE_STREAM; 

            	// The track buffer holds the entire mix, so the single write fits. The marker
            	// above is counted in frames, and each mono 16-bit frame is two bytes. For
            	// example, 12000 bytes put the marker at frame 6000.
            	int bufferSize = outPcmData.length;

            	audioTrack = new AudioTrack(streamType, audioTrackSampleRate, audioTrackChannels, audioTrackEncoding, bufferSize, audioTrackMode);

            	// The track is released once the whole mix has played.
            	audioTrack.setNotificationMarkerPosition(bufferSize / 2);
            	audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
            	{
            		public void onMarkerReached(AudioTrack track)
            		{
            			track.release();
            		}

            		public void onPeriodicNotification(AudioTrack track)
            		{
            		}
            	});

            	// In stream mode the track plays data as it is written, so starting it before the
            	// write lets output begin at once.
            	audioTrack.play();

				audioTrack.write(outPcmData, 0, bufferSize);
			}
			catch(Exception e)
			{
				// Any failure while reading, mixing or starting the track is logged and the track
				// released. The method still returns true.
				Session.logError(logTag, "Error playing back mixed conversation", e);
				if (audioTrack != null)
				{
					audioTrack.release();
				}
			}
			
			return true;
		}
		
		/**
		 * The null check on progressBar guards both views, so a task built without a progress bar
		 * leaves the play button untouched.
		 */
		protected void showPlaybackDone(Boolean result)
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
		
	    @Override
		protected Boolean doInBackground(Integer... params)
	    {
	    	return mixAndPlay(params);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result)
	    {
	    	showPlaybackDone(result);
	    }
	    
	    @Override
	    protected void onPreExecute()
	    { 
	    	super.onPreExecute();
	    	if (progressBar != null)
	        {
	        	progressBar.setVisibility(View.VISIBLE);
	        	playButton.setVisibility(View.GONE);
	        }
	    }
	}
		
	/**
	 * Files go before the directory because File.delete removes only an empty directory. The
	 * delete results are ignored, so the list entry is removed even if a file stays.
	 */
	protected void deleteRecording(int position, String recording)
	{
		String playerRecordingName = StoragePaths.recordingsDir + recording + "/record_player.pcm";
		File playerRecordingFile = new File(playerRecordingName);
		if (playerRecordingFile != null && playerRecordingFile.exists())
		{
			playerRecordingFile.delete();
		}
		
		String recordingName = StoragePaths.recordingsDir + recording + "/record_mic.pcm";
		File recordingFile = new File(recordingName);
		if (recordingFile != null && recordingFile.exists())
		{
			recordingFile.delete();
		}
		
		File dirFile = new File(StoragePaths.recordingsDir + recording);
		if (dirFile != null && dirFile.exists())
		{
			dirFile.delete();
		}
		
		// position must be a valid index into recordings, which is the list the adapter displays.
		recordings.remove(position);
		
        // Refresh the list so the removed entry disappears
        this.notifyDataSetChanged();
	}
	
	/**
	 * Each call starts a new task, so tapping again during playback starts another mix of the same
	 * recording.
	 */
	protected void playRecording(String recording, ProgressBar progressBar, Button playButton)
	{
		PlaybackTask task = new PlaybackTask(recording, progressBar, playButton);
		task.execute(new Integer[0]);
	}
	
	/**
	 * Builds a menu with a single delete button sized from dimension resources. The click handler
	 * deletes the recording and then cancels the menu stored in the field.
	 */
	protected void showRecordingMenu(final int position, final String recording)
	{
		ArrayList<TopNavButton> topNavButtonArray = new ArrayList<TopNavButton>();
		
		TopNavButton topNavButton = new TopNavButton(activity, Strings.deleteText);
		
		int width = (int)activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonWidth);
        int height = (int)activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonHeight);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,height);
        // Adds a 3-pixel top margin above the button.
        lp.setMargins(0,3,0,0);
        
        topNavButton.setLayoutParams(lp);
		
		topNavButton.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {
            	deleteRecording(position, recording);
            	menu.cancel();
            }
        });
		topNavButtonArray.add(topNavButton);
		
		// The click handler reads the menu field at click time, so assigning it after the listener
		// is set still lets the handler close this menu.
		menu = new MenuView(activity, "", topNavButtonArray);
		menu.show2();
	}
	
	protected static class MenuView extends MenuDialog
    {
    	public MenuView (Activity context, String title, ArrayList<TopNavButton> topNavButtonArray)
    	{
    		super(context, title, topNavButtonArray);
    	}
    }

	/**
	 * Listeners are set again on every call because a recycled convertView may have last shown a
	 * different position.
	 */
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
	{

		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(ResourceIds.LayoutRes.recording_listitem, parent, false);
		}
		
		final ProgressBar progressBar = (ProgressBar) convertView.findViewById(ResourceIds.IdRes.progressBarPlayback);
		TextView displayNameTextView = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewDisplayName);
    	TextView dateTimeTextView = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewDateTime);
    	final Button playButton = (Button) convertView.findViewById(ResourceIds.IdRes.buttonPlay);
    	
    	final String recording = recordings.get(position);
    	
    	// Names are expected to be contact_date_time. With fewer than three parts, indexing throws
    	// ArrayIndexOutOfBoundsException, and extra parts are ignored. For example, "123_d1_t1"
    	// shows "123" and "d1 t1".
    	final String[] recordingInfo = recording.split("_");
    	
    	final String contactNumber = recordingInfo[0];
    	String date = recordingInfo[1];
    	String time = recordingInfo[2];
    	
    	displayNameTextView.setText(contactNumber);
    	dateTimeTextView.setText(date + " " + time);
    	
    	convertView.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				playRecording(recording, progressBar, playButton);
			}
    	});  
    	
    	playButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				playRecording(recording, progressBar, playButton);
			}
    	});  
    	
    	// Returning true consumes the long press, so the row's click listener does not also start
    	// playback.
    	convertView.setOnLongClickListener(new View.OnLongClickListener()
    	{
			@Override
			public boolean onLongClick(View v) 
			{
				showRecordingMenu(position, recording);
				return true;
			}
    	});
		
        // ArrayAdapter reuses the prepared convertView and sets the item string on the TextView
        // named by textViewResourceId.
        return super.getView(position, convertView, parent);
	}

}
