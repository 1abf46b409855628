package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.ConfigureView;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncall.voicemail.VoicemailRecorder;
import java.util.ArrayList;

public class MessagesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener
{
		
	protected static MessagesActivity activity;
	protected static ListView listViewMessages;
	private static final String logTag = MessagesActivity.class.getName();
	
	/**
	 * Prepares to play the Voicemail file and plays it.
	 * <p>
	 * This thread updates itself on the UI by receiving % updates to the progress bar while playing. 
	 * 
	 */
	protected static class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater
	{
				
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		protected Activity activity;
		protected int firstVisibleIndex, lastVisibileIndex;
		protected String textValue;
		
		public VoicemailPlayerMessaging(Activity activity, int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn)
		{
			super(rowId, direction, isNew, status, filepath);
			
			this.activity = activity;
			
			// Captured once here; every later redraw of this row uses these two positions, even
			// after the list scrolls.
			firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
			lastVisibileIndex = listViewMessages.getLastVisiblePosition();
			
			// The row must be on screen when this is built, because the returned view is
			// dereferenced without a null check.
			View row = ListViewHelper.GetRowView(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex);
			
			TextView textView = (TextView)row.findViewById(R.id.textViewMessage);
			
			textValue = textView.getText().toString(); 
			
			this.loudspeakerOn = loudspeakerOn;
		}
		
		/**
		 * Only flips the flag and returns the new state. The button image follows on the next
		 * UpdateRowView.
		 */
		public boolean ToggleLoudspeaker()
		{
			if (loudspeakerOn)
			{
				loudspeakerOn = false;
			}
			else
			{
				loudspeakerOn = true;
			}
			return loudspeakerOn;
		}
		
		@Override 
		protected void onPostExecute(Boolean result)
		{
			// The message is still marked as not new and the row is reset even when playback
			// failed.
			if (!result)
			{
				MainActivity.ShowToast(activity, R.string.Error_Audio_Error);
			}
			
			UpdateMessage();
			
			ResetRowView();
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{	
			// The first value is the playback progress percentage, which is then shown on the
			// progress bar.
			progress = values[0];
			
			UpdateRowView();
		}
		
		public void UpdateRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
			
			if (loudspeakerOn)
			{
				viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
			}
			else
			{
				viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewsToTransform);
		}
		
		public void UpdateRowView(int firstVisible, int lastVisible)
		{
			
		}
		
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
			viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
			viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));
			
			// Status 0 hides the send control, and 3 or 4 shows it. Any other status leaves that
			// control as it was.
			if (status == 0)
			{
				viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if ((status == 4) || (status == 3))
			{
				viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewsToTransform);
		}
		
		public void UpdateMessage()
		{
			// Only a message with direction 0 that is still new gets its new flag cleared in the
			// database. Nothing else is written.
			if ((direction != 0) || !isNew)	
			{
				return;
			}
			
			Session.UpdateMessageIsNew(rowId, false);	
		}
		
		protected String GetPlayTime()
		{
			String result = "";
			
			long now = System.currentTimeMillis();
			long diff = now - startTime;
			
			// Elapsed time since startTime as mm:ss. For example, 125000 ms gives "02:05". Minutes
			// wrap at 60, so 3660000 ms gives "01:00".
			int seconds = (int)(diff / 1000) % 60;
			int minutes = (int)((diff / 60000) % 60);
			
			result = result + String.format("%02d",minutes) + ":";
			result = result + String.format("%02d",seconds);
			
			return result;
		}
		
	}
	
	/**
	 * Responsible for recording the voicemail. 
	 * 
	 */
	protected static class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater 
	{
		
		protected String textValue;
		protected int animationTime = 300;
		
		protected int last = -1;
		protected int first = 0;
		
		protected Activity activity;
		
		public boolean isPushToTalk;
		
		public VoicemailRecorderMessaging(Activity activity, long rowId, String filename, boolean isPTT)
		{
			super(rowId, filename);
			
			this.activity = activity;
			
			isPushToTalk = isPTT;
		}
		
		
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			
			View row = GetRowView();

			if (row != null)
			{
				TextView textView = (TextView)row.findViewById(R.id.textViewMessage);
				
				textValue = textView.getText().toString(); 				
			}
			
			// Draws the recording animation only if the row is found in the current first..last
			// range; otherwise nothing changes.
			UpdateRowView(first, last);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			// On failure the stored message is deleted and a toast is shown. The row view is still
			// reset and the screen refreshed in both cases.
			if (!result)
			{
				Session.DeleteMessageFromDb(rowId);
				MainActivity.ShowToast(activity, R.string.Error_Audio_Error);
			}
			
			ResetRowView();
						
			Session.UpdateMessageStatus(rowId, 4);
			
			MessagesActivity.UpdateScreen();
		}

		public void UpdateMessage()
		{			
			
		}
				
		/**
		 * Must be called before the row can be found; it sets the visible range GetRowView
		 * searches.
		 */
		public void SetView(int first, int last) 
		{
			this.first = first;
			this.last = last;
			
		}	
		
		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles)
		{
			View view = GetRowView();
			
			// When the row is not in the visible range, nothing is drawn. A configuration failure
			// is logged rather than thrown.
			if (view != null)
			{
				try 
				{
					// View changes will occur only if the rowid matches the one that we care about.
					ConfigureView configureView = new ConfigureView(view, viewProfiles);
					
					configureView.Run();
				}
				catch (IllegalArgumentException iae) 
				{
					Session.logMessage(logTag, "Tried to configure a null view...", iae);
				}
			}	
		}

		
		/**
		 * Four frames at animationTime ms each (4 × 300 = 1200 ms per cycle), looping because it
		 * is not one-shot. A new drawable is built on every call.
		 */
		protected AnimationDrawable GetRecordingAnimation()
		{
			AnimationDrawable frameAnimation = new AnimationDrawable();
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_1), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_2), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_3), animationTime);
			frameAnimation.setOneShot(false);
			
			return frameAnimation;
		}
		
		public void UpdateRowView(int firstVisible, int lastVisible)
		{
			AnimationDrawable frameAnimation = GetRecordingAnimation();
			
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.VISIBLE, frameAnimation));
            viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
            
            DrawRow(viewsToTransform);                               
		}
		
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.GONE));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
	        viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
	        viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE));
	        viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
	        
	        DrawRow(viewsToTransform);
		}
		
		/**
		 * Returns the row's child view only if it lies in first..last. With the default last of -1
		 * the loop never runs, so this returns null until SetView has been called.
		 */
		protected View GetRowView()
		{
			View result = null;
			for (int i = first; i <= last; i ++)
			{
				// Column 0 of the cursor row is compared against this recorder's rowId.
				long id = ((MergeCursor)listViewMessages.getItemAtPosition(i)).getLong(0);
				
				if (rowId == id)
				{	
					// Child views are indexed from the first visible position, so position first
					// maps to child 0.
					result = listViewMessages.getChildAt(i - first);
					break;
				}
			}
			
			return result;
		}
	}	
}
