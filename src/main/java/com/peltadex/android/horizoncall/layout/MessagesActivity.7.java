package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.CheckIfRegisteredTask;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncall.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener 
{
	private static final String logTag = MessagesActivity.class.getName();
	protected static MessagesActivity activity = null;
	protected static int ColourBlack;

	protected static String ContactUserext = null;
	
	protected static AppDb appDb = null;
	protected static Button buttonRefreshStatus = null;

	protected static AbstractUploader<Void, String, Integer> uploader = null;
	protected static ProgressDialog showGroupProgressDialog = null;

	protected class GetGroupMembers extends DataMessageUploader
	{	
		public GetGroupMembers(Activity activity, DbMessage message)
		{
			super(activity, message);
			
			// The dialog is held in a static field, so a newer task replaces the reference to an
			// older task's dialog.
			showGroupProgressDialog = new ProgressDialog(activity);
			showGroupProgressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
			showGroupProgressDialog.setIndeterminate(true);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		
			if(showGroupProgressDialog != null)
			{
				showGroupProgressDialog.show();
			}
			
		}
	}

	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask
	{
		protected float ROTATE_FROM = 0.0f;
		/**
		 * 1800 degrees over 3000 ms is five full turns per cycle, pivoting on the button's centre.
		 * The animation repeats without end until onPostExecute calls clearAnimation.
		 */
		protected float ROTATE_TO = 1800.0f;
		protected long ANIMATION_DURATION = 3000L;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		public MessagesActivityCheckIfRegisteredTask(Long... contactNumbers)
		{
			super(contactNumbers);
			
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// buttonRefreshStatus is static and is dereferenced without a check, so it must be set
			// before this task runs.
			buttonRefreshStatus.setBackgroundResource(R.drawable.refresh_white);
			buttonRefreshStatus.startAnimation(rotateAnimation);
		}

		@Override
		protected void onPostExecute(long[] result)
		{
			super.onPostExecute(result);
			
			boolean isOnline = false;
			// Each result entry is matched by index to numbersToCheck, so both arrays must line
			// up. Any positive entry counts as online, but the last-seen updates always go to
			// ContactUserext, not to the number that was checked. An empty result stops the
			// spinner and shows the offline layout.
			for(int index = 0; index < result.length; index++)
			{
				String userext = ContactUserext;
				if(result[index] > 0)
				{
					Session.AddNumberToAppUsers("" + numbersToCheck[index]);
					isOnline = true;
					Session.UpdateUserLastSeen(userext, 1);
					SetLastSeen(new String[] { userext });
				}
				else if(Session.IsAppUser(userext))
				{
					Session.UpdateUserLastSeen(userext, 0);
				}
			}
			
			buttonRefreshStatus.clearAnimation();
			SetRefreshButtonLayout(isOnline);
		}
	}
	
	public class AlertDialogEntryInviteToGroup extends AlertDialogEntry
	{
		protected AbbeyContactFilter abbeyContactFilter = null;
		
		public AlertDialogEntryInviteToGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);
			
			abbeyContactFilter = (AbbeyContactFilter) view.findViewById(R.id.viewAbbeyContactFilter);
			
			abbeyContactFilter.setVisibility(View.VISIBLE);
			// The filter's text colour is set explicitly because ColourBlack is a static value the
			// activity must load before this dialog is built.
			abbeyContactFilter.SetTextColour(ColourBlack);
			
		}

		@Override
		protected int GetLayout()
		{
			return R.layout.abbey_dialog_group_invite;
		}
		
		@Override
		public void Confirm()
		{
			String phoneNumber = abbeyContactFilter.GetText();
			// Null or empty input returns without calling super.Confirm, so the dialog stays open.
			// Any other input always closes it, even if AddMember fails.
			if(phoneNumber != null && !phoneNumber.equalsIgnoreCase(""))
			{
				AddMember(phoneNumber);
				HideKeyboard();
			
				super.Confirm();
			}
		}
		
		@Override
		public void Cancel()
		{
			HideKeyboard();
			super.Cancel();
		}
		
		protected void ShowKeyboard()
		{
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(abbeyContactFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
		
		@Override
		protected void HideKeyboard()
		{
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(abbeyContactFilter.getWindowToken(), 0);
		}
		
		//Adds a member to an existing group thread
		protected void AddMember(String phoneNumber)
		{		
			try
			{
				// Digits are cleaned before parsing. If nothing is left, or the value does not fit
				// in a long, parseLong throws and the catch below only logs it.
				String digits = Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(phoneNumber));
				Long userext = Long.parseLong(digits);
				
				List<Long> numbers = new ArrayList<Long>(1);
				numbers.add(userext);

				// The single cleaned number is sent as a group message attached to a data message
				// addressed to the current thread, ContactUserext.
				GroupMessage groupMessage = new GroupMessage((byte) 1, numbers);
				DbMessage dbMessage = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				
				DataMessageUploader uploader = new DataMessageUploader(weakActivity.get(), dbMessage );
				uploader.AttachGroupMessage(groupMessage);
				
				uploader.Execute();
			}
			catch(Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup","Error adding members", e);
			}
		}		
	}
	
	public class AlertDialogLeaveGroup extends AlertDialogConfirmCancel
	{
		public AlertDialogLeaveGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);
		}
		
		@Override
		public void Confirm()
		{
			LeaveGroup();
			
			super.Confirm();
		}
		
		protected void LeaveGroup()
		{
			try
			{
				long userext = Preferences.getLong(Preference.UserExt);
				
				List<Long> numbers = new ArrayList<Long>(1);
				numbers.add(userext);

				// Leaving sends no member list. The group message alone identifies the action for
				// the current thread.
				GroupMessage groupMessage = new GroupMessage((byte) 4, null);

				DbMessage dbMessage = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);

				DataMessageUploader uploader = new DataMessageUploader(weakActivity.get(), dbMessage );
				uploader.AttachGroupMessage(groupMessage);

				uploader.Execute();
			}
			catch(Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup","Error adding members", e);
			}
		}
	}
	
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{ 	
		protected static Bitmap profilePicture = null;
		protected static int colourWhite = 0;
		protected static int colourTabConversations = 0;
		protected static int colourBlack = 0;
		protected AlertDialogMenuMessaging alertDialogMenuMessaging = null;

		protected boolean isMediaType = false;
		private static String regexTopUp = "_TopUp_";
		private static String regexHelp = "_Help_";
		private static String regexMyAccount = "_MyAccount_";
		private static String regexRentNumber = "_RentNumber_";
		/**
		 * At least five characters: a leading digit, plus or hash, three or more middle
		 * characters, then a trailing digit. For example, "+44 20 7946" matches as "+44", " 20
		 * 794", "6".
		 */
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
		/**
		 * Both formats take the default locale at class load and are shared by every adapter
		 * instance.
		 */
		final protected static SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
		final protected static SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
		protected LayoutInflater inflater = null;
		protected MessagesActivity activity = null;
		
		protected static class AlertDialogMenuMessaging extends AlertDialogMenu
		{
			public AlertDialogMenuMessaging(Activity activity,
					String message, ArrayList<TextView> menuEntries)
			{
				super(activity, message, menuEntries);
			}	
		}
		
		LinearLayout linearLayoutMessage = null;
		ImageView imageViewContact = null;
		ImageView imageViewAttachment = null;		
		LinearLayout linearLayoutCharges = null;
		TextView textViewMessage = null;
		TextView textViewCost = null;
		TextView textViewDateTime = null;
		ImageButton imageButtonPicture = null;
		Button buttonLoudspeaker = null;
		MediaController mediaControllerVideo = null;
		VideoView videoViewVideo = null;
		LinearLayout linearLayoutInfo = null;
		LinearLayout linearLayoutPlayMessage = null;
		ProgressBar progressBarPlayback = null;
		LinearLayout linearLayoutSendMessage = null;
		ProgressBar progressBarSending = null;
		TextView textViewPlayTime = null;
		protected int animationTime = 300;

		
		public MessagesAdapter(MessagesActivity activity,MergeCursor messageCursor)
		{
				super(activity,messageCursor, 0);
				this.activity = activity;
				this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The colours are static, so they are shared by all adapters and reloaded by each
				// new one.
				colourBlack = activity.getResources().getColor(R.color.Black);
				colourWhite = activity.getResources().getColor(R.color.White);
				colourTabConversations = activity.getResources().getColor(R.color.TabConversations);
		}
		
		public void SetSenderPicture(Bitmap profilePicture)
		{
			// The picture goes to whichever view imageViewContact points to at the time of the
			// call.
			this.imageViewContact.setImageBitmap(profilePicture);
		}	
		
	    @Override
	    public void bindView(View view, Context context, Cursor cursor)
	    {
	       DrawView(cursor, view, null);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent)
	    {
	    	return null;
	    }
		
		/**
		 * This override never calls super, so rows are built by DrawView and the base newView path
		 * is not used here. The shared cursor is moved to the row before DrawView reads it.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent)
		{
			View newView = null;
			MessagesAdapter messagesAdapter = this;

			Cursor c = super.getCursor();
			boolean isIndexInCursor = c.moveToPosition(index);
			
			// An index outside the cursor still gets a row: the inflated layout is returned
			// without any data bound to it.
			if (!isIndexInCursor) 
			{
				Session.logMessage(MessagesActivity.logTag, "The requested index in the message cursor wasn't found. Returning an empty message...");
				LayoutInflater inflator = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = inflator.inflate(R.layout.message_from_listitem, parent, false);
				return newView;
			}
			else
			{
				newView = messagesAdapter.DrawView(c, view, parent);
			}

			return newView;
		}
		
		@SuppressLint("NewApi")
		protected void DisplayVoicemail(View convertView, final int messageId, String type, final String message, int messageCode, int imageCode, int direction, final boolean isNew, String dateTime, final String reference, Spannable span)
		{
			LinearLayout linearLayoutRecording = (LinearLayout)convertView.findViewById(R.id.linearLayoutRecording);
			linearLayoutRecording.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					// The previously open message is closed before this one's id and type are
					// recorded as the open message.
					ConversationsActivity.CloseOpenMessage(activity);
					ConversationsActivity.openMessageId = messageId;
					ConversationsActivity.openMessageType = message;
				}
			});

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			if (direction == 0)
			{
				voicemailDirection = VoicemailType.INBOUND;
			}
			
			int duration = 0;
			// Without a stored reference the duration stays 0.
			String filename = Session.GetMessageReference(messageId);
			if(filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				duration = voicemailEntry.getDuration();
			}
			
			textViewMessage.setTextColor(colourWhite);
			textViewMessage.setVisibility(View.GONE);
			textViewPlayTime.setText(DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// The stored preference is inverted and applied, and the icon then shows the
					// new state.
					boolean isSpeakerPhoneOn = !Preferences.getBoolean(Preference.IsSpeakerPhoneOn);
					Session.SetSpeakerPhoneOn(isSpeakerPhoneOn);
					
					if(isSpeakerPhoneOn)
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
					}
					else
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
					}
				}
			});
			
			if(imageCode == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if(imageCode == 3)
			{
				AnimationDrawable frameAnimationRecording = GetRecordingAnimation();
	            // setBackground exists only from Jelly Bean on, which is why the method suppresses
	            // the NewApi lint. Older releases take the same drawable through
	            // setBackgroundDrawable.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	            {
	            	linearLayoutRecording.setBackground(frameAnimationRecording);
				} 
	            else 
	            {
	            	linearLayoutRecording.setBackgroundDrawable(frameAnimationRecording);
				}
	            
	            					
				linearLayoutRecording.setVisibility(View.VISIBLE);
				textViewMessage.setVisibility(View.GONE);
				
				// The animation starts only after it is attached as the background and the layout
				// is visible.
				frameAnimationRecording.start();
			}
			else if(imageCode == 5)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
				progressBarSending.setVisibility(View.VISIBLE);
			}
			else if(imageCode == 4 || imageCode == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}

			// The span is assigned even in branches that hide the text view, so showing the view
			// later displays current text.
			textViewMessage.setText(span);
		}
		
		
		@SuppressLint("NewApi")
		protected void DisplayAdvert(View convertView, final int messageId, String type, final String message, int messageCode,
				int imageCode, int direction, final boolean isNew, String dateTime, final String reference, Spannable span)
		{
			SQLiteDatabase database = MessagesActivity.appDb.getWritableDatabase();
			Cursor advertCursor = null;
			try
			{	
				// Rows are sorted by CurrentBalance descending and only the first row is shown, so
				// the advert with the highest current balance wins.
				String query = "SELECT * FROM Adverts WHERE fMessageID="+messageId+" ORDER BY CurrentBalance DESC";

				advertCursor = database.rawQuery(query,null);

				if(advertCursor.moveToFirst())
				{
					TextView textViewAdvertMessage = (TextView) convertView.findViewById(R.id.textViewAdvertMessage);
					TextView textViewSponsor = (TextView) convertView.findViewById(R.id.textViewSponsor);
					TextView textViewUnitsValue = (TextView) convertView.findViewById(R.id.textViewUnitsValue);
					TextView textViewExpirationDate = (TextView) convertView.findViewById(R.id.textViewExpirationDate);
					ImageView imageViewBanner = (ImageView) convertView.findViewById(R.id.imageViewBanner);

					Integer columnIndex = 0;

					columnIndex = advertCursor.getColumnIndex("AdvertID");
					advertCursor.getLong(columnIndex);
					
					columnIndex = advertCursor.getColumnIndex("Duration");
					advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("TotalBalance");
					int totalBalance = advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("CurrentBalance");
					int currentBalance = advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("AdvertBanner");
					String bannerFilename = advertCursor.getString(columnIndex);

					columnIndex = advertCursor.getColumnIndex("ExpirationDate");
					String expirationDate = advertCursor.getString(columnIndex);

					// Balances are stored in hundredths, so current 250 and total 1000 display as
					// "2.5/10.0".
					float currentBalanceFloat = (float)currentBalance/100;
					float totalBalanceFloat = (float)totalBalance/100;
					
					String advertUnits = currentBalanceFloat+ "/" + totalBalanceFloat;

					
					// A null banner path throws here. The catch below then skips the rest of this
					// row's advert setup, leaving the views as they were.
					File imageFile = new File(bannerFilename);
					
					if(imageFile.exists())
					{
						Bitmap bmImg = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						imageViewBanner.setImageBitmap(bmImg);
					}
					
					textViewAdvertMessage.setVisibility(View.VISIBLE);
					
					// enable the links in the textview
					textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());

					// The link mask must be set before setText below, because links are found when
					// the text is assigned; setting it afterwards would leave the advert text
					// unlinked.
					textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					textViewMessage.setVisibility(View.GONE);
					textViewSponsor.setText("");
					textViewUnitsValue.setText(advertUnits);
					textViewAdvertMessage.setText(span);

					
					
					// Only the part before the first space is shown, so a value with a time part
					// drops the time. A value without a space is shown whole, and a null value
					// throws into the catch below.
					String date[] = expirationDate.split(" ");
					String displayDate = date[0];
					textViewExpirationDate.setText(displayDate);
					
					textViewAdvertMessage.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							ConversationsActivity.CloseOpenMessage(activity);
							ConversationsActivity.openMessageId = messageId;
						}
					});
					
					imageViewBanner.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ConversationsActivity.CloseOpenMessage(activity);
							ConversationsActivity.openMessageId = messageId;
						}
					});
					
					textViewAdvertMessage.setOnLongClickListener(new TextView.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v) 
						{
							// Returning true consumes the long press, so the click listener does
							// not also fire.
							ConversationsActivity.DeleteMessage(activity, messageId, message, isNew, false);
							return true;
						}
					});
					
					imageViewBanner.setOnLongClickListener(new TextView.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v) 
						{
							ConversationsActivity.DeleteMessage(activity, messageId, message, isNew, false);
							return true;
						}
					});
				}
				
			}
			catch(Exception ex)
			{
				String msg = "Error getting advert information";
				Session.logMessage(logTag, msg, ex);
			}
			finally
			{
				// The cursor and the database are both closed whether or not the advert was found
				// or setup failed.
				if (advertCursor != null && !advertCursor.isClosed())
				{
					advertCursor.close();
				}

				if (database != null && database.isOpen())
				{
					database.close();
				}
			}
			
			LinearLayout linearLayoutRecording = (LinearLayout)convertView.findViewById(R.id.linearLayoutRecording);
			linearLayoutRecording.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					ConversationsActivity.CloseOpenMessage(activity);
					ConversationsActivity.openMessageId = messageId;
					ConversationsActivity.openMessageType = message;
				}
			});

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			if (direction == 0)
			{
				voicemailDirection = VoicemailType.INBOUND;
			}
			
			String filename = Session.GetMessageReference(messageId);
			int duration = 0;
			if(filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				duration = voicemailEntry.getDuration();
			}
			
			// Unlike voicemail rows, advert rows keep the message text visible unless the
			// recording branch hides it.
			textViewMessage.setVisibility(View.VISIBLE);
			textViewPlayTime.setText(DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					boolean isSpeakerPhoneOn = !Preferences.getBoolean(Preference.IsSpeakerPhoneOn);
					Session.SetSpeakerPhoneOn(isSpeakerPhoneOn);
					
					if(isSpeakerPhoneOn)
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
					}
					else
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
					}
				}
			});
			
			if(imageCode == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if(imageCode == 3)
			{
				AnimationDrawable frameAnimationRecording = GetRecordingAnimation();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	            {
	            	linearLayoutRecording.setBackground(frameAnimationRecording);
				} 
	            else 
	            {
	            	linearLayoutRecording.setBackgroundDrawable(frameAnimationRecording);
				}

				linearLayoutRecording.setVisibility(View.VISIBLE);
				textViewMessage.setVisibility(View.GONE);
				
				frameAnimationRecording.start();
			}
			else if(imageCode == 4 || imageCode == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}

			// Only new messages get white text. Others keep whatever colour the row already had.
			if(isNew)
			{
				textViewMessage.setTextColor(colourWhite);
			}
		}
		
	}
}
