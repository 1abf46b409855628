/*
 * Backs an expandable list of recent calls in which each group row shows one call and expanding it
 * shows a row of call details with action buttons. The group rows come from the cursor given to
 * the constructor. getChildrenCursor queries Recent_Calls by the group's _id to get the child
 * rows. newGroupView and newChildView inflate the layouts and store their looked-up views in a
 * ViewHolder tag, which bindGroupView and bindChildView read back and fill. Group binding resolves
 * the contact name and id through the Session caches, filling a cache on a miss. FormatDate and
 * isToday format the call time, and isToday reuses the two Calendar fields on each call.
 */
package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.RecentsFragment;
import com.peltadex.android.horizoncall.network.ServerHub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RecentCallsAdapter extends CursorTreeAdapter
{
	protected RecentsFragment recentsFragment;
	protected LinearLayout linearLayoutShowOptions;
	protected RelativeLayout relativeLayoutOptions;
	protected final TimeZone timezone = TimeZone.getDefault();
	protected final Locale defaultLocale = Locale.getDefault();
	/**
	 * FormatDate turns every colon into a dash before parsing, so a stored time written with
	 * colons still matches this all-dash time pattern.
	 */
	protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", defaultLocale);
	
	protected LayoutInflater inflater;
	
	public RecentCallsAdapter( RecentsFragment recentsFragment, Context context, Cursor c)
	{
		super(c, context);

		this.recentsFragment = recentsFragment;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}


	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) 
	{
		// Selects every Recent_Calls row whose _id equals the group's _id. The column order here
		// (_id, Number, Duration, Units, Data_Used) is the order bindChildView reads by index 0 to
		// 4.
		int idColumn = groupCursor.getColumnIndex("_id");
		String id = groupCursor.getString(idColumn);
		AppDb db = new AppDb();
		String query = "SELECT _id, Number, Duration, Units, Data_Used FROM Recent_Calls WHERE _id=?";
		Cursor c = db.getReadableDatabase().rawQuery(query, new String[] { id });
		
		return c;
	}
	
	@Override
	protected View newGroupView(Context context, Cursor cursor,	boolean isExpanded, ViewGroup parent) 
	{
		// Passing false leaves attaching the row to the list. The ViewHolder tag lets
		// bindGroupView skip findViewById on every bind.
		View view = inflater.inflate(R.layout.recents_listitem, parent, false);
		
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.textViewId = (TextView)view.findViewById(R.id.textViewId);
		viewHolder.textViewDisplayName = (TextView)view.findViewById(R.id.textViewDisplayName);
		viewHolder.imageViewCallType = (ImageView)view.findViewById(R.id.imageViewCallType);
		viewHolder.linearLayoutDisplayNumber = (LinearLayout)view.findViewById(R.id.linearLayoutDisplayNumber);
		viewHolder.textViewPhoneNumber = (TextView)view.findViewById(R.id.textViewPhoneNumber);
		viewHolder.textViewDateTime = (TextView)view.findViewById(R.id.textViewDateTime);
		viewHolder.imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);

		view.setTag(viewHolder);
		
		return view;
	}
	
	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) 
	{
	

		// Child rows cache only the detail and button fields of ViewHolder, so the group fields
		// stay null in child views.
		View view = inflater.inflate(R.layout.recents_options_listitem, parent, false);
		
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
		viewHolder.textViewUnits = (TextView)view.findViewById(R.id.textViewUnits);
		viewHolder.textViewDataUsed = (TextView)view.findViewById(R.id.textViewDataUsed);
		viewHolder.buttonRefresh = (Button)view.findViewById(R.id.buttonRefresh);
		viewHolder.buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
		viewHolder.buttonCall = (Button)view.findViewById(R.id.buttonCall);
		viewHolder.buttonVoicemail = (Button)view.findViewById(R.id.buttonVoicemail);
		
		view.setTag(viewHolder);
		
		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,	boolean isExpanded) 
	{
		// The group cursor is read by position: column 1 holds the call type, column 2 the number
		// and column 3 the date text.
		ViewHolder viewHolder = (ViewHolder)view.getTag();

		String type = cursor.getString(1);
		String number = cursor.getString(2);
		String date = cursor.getString(3);
		
		// A leading international "00" becomes "+" before the cache lookups, so "0012345" is
		// stored and shown as "+12345". replaceFirst changes only the first match, and the
		// startsWith check makes that match the prefix.
		if(number.startsWith("00"))
		{
			number = number.replaceFirst("00", "+");
		}

		viewHolder.textViewDateTime.setText(FormatDate(date));
		
		// On a cache miss the lookup result is put into the map, so later binds of the same number
		// skip the lookup.
		Long id = Session.GetCachedID(number);
		
		if(id == null)
		{
			id = Session.GetContactIdFromPhoneNumber(number);
			Session.NumberIDMap.put(number, id);
		}
		
		String name = Session.GetCachedName(number);
		
		if(name == null)
		{
			name = Session.GetNameFromPhoneNumber(number);
			Session.NumberNameMap.put(number, name);
		}
		
		// When the resolved name is the number itself (ignoring case), the separate number line is
		// hidden. INVISIBLE keeps its space in the layout, so row heights stay equal.
		if(name.equalsIgnoreCase(number))
		{
			viewHolder.linearLayoutDisplayNumber.setVisibility(View.INVISIBLE);
		}
		else
		{
			viewHolder.linearLayoutDisplayNumber.setVisibility(View.VISIBLE);
			viewHolder.textViewPhoneNumber.setText(number);
		}
		
		viewHolder.textViewDisplayName.setText(name);
		
		// An id above -1 starts an asynchronous photo load that has the default contact image as
		// its fallback. Otherwise the default image is set at once.
		if(id > -1)
		{
			viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
			BitmapLoaderTask bitmapLoader = new BitmapLoaderTask(recentsFragment.getActivity(), viewHolder.imageViewContact, RecentsFragment.defaultContact);
			bitmapLoader.Execute(new Long[] { id });
		}
		else
		{
			viewHolder.imageViewContact.setImageDrawable(RecentsFragment.defaultContact);
		}
		
		// The type text is matched against the three CallType texts. For any other value no call
		// type icon is set in this bind.
		if(type.compareTo(CallType.DIALLED.getText()) == 0)
		{
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_outbound);
		}
		else if(type.compareTo(CallType.ANSWERED.getText()) == 0)
		{
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_inbound);
		}
		else if(type.compareTo(CallType.MISSED.getText())==0)
		{
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_missed);
		}
	}
	
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,	boolean lastChild) 
	{
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		// These values are final so the click listeners below can capture them. Each bind replaces
		// the listeners, so a reused view acts on its current row.
		final String id = cursor.getString(0);
		final String number = cursor.getString(1);
		int duration = cursor.getInt(2);
		int units = cursor.getInt(3);
		int dataUsed = cursor.getInt(4);
		
		String durationString = GetDurationString(duration);
		// Units are stored in hundredths and data in bytes: 250 units shows 2.5, and 1999 data
		// becomes 1 by integer division.
		double displayUnits = (double)units / 100.0;
		int displayData = dataUsed / 1000;
		
		// These first texts are overwritten below: units when the account is prepaid and data
		// always. Postpaid accounts hide units entirely.
		viewHolder.textViewUnits.setText(displayUnits + "");
		viewHolder.textViewDataUsed.setText(displayData + "");
		viewHolder.textViewDuration.setText(durationString);
		
		if(ServerHub.userInfo.isPrepaid)
		{
			viewHolder.textViewUnits.setVisibility(View.VISIBLE);
			
			// A prepaid call with a unit cost of zero or less shows the free text instead of "0.0
			// units".
			if(displayUnits > 0)
				viewHolder.textViewUnits.setText(displayUnits + " units");
			else
				viewHolder.textViewUnits.setText(RecentsFragment.Text_Free);
		}
		else
		{
			viewHolder.textViewUnits.setVisibility(View.GONE);
		}
		
		viewHolder.textViewDataUsed.setText(displayData + "kB");
		
		viewHolder.buttonRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Refresh(number);
			}		
		});
		
		viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				DeleteEntry(id);
			}
		});
		
		viewHolder.buttonCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MakeCall(number);
			}
		});
		
		viewHolder.buttonVoicemail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShowMessage(number);
			}
		});
	}
	
	protected void Refresh(String phoneNumber)
	{
		
	}
	
	/**
	 * The screen is refreshed only when the database delete reports success. UpdateScreen is
	 * static, but it is called only while this adapter holds a fragment.
	 */
	protected void DeleteEntry(String id)
	{
		boolean success = Session.DeleteCallFromDb(id);
		
		if(success)
		{
			if(recentsFragment != null)
				RecentsFragment.UpdateScreen();
		}
	}
	
	/**
	 * Splits seconds into zero-padded h:m:s. 3725 gives 1 hour with remainder 125, so 2 minutes
	 * and 5 seconds, and the result is "01:02:05". Hours are not capped, so 360000 gives
	 * "100:00:00".
	 */
	public String GetDurationString(int duration)
	{
		int hours = duration / 3600;
		int remainder = duration % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;

		return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":"+ (seconds < 10 ? "0" : "") + seconds;
	}
	
	/**
	 * Does nothing while a call is in progress. Otherwise it reports the first failing condition
	 * (offline, then not logged in) or passes the number to a newly created RecentsFragment.
	 */
	protected void MakeCall(String number)
	{
		if (!Session.IsCallInProgress())
		{
			if (!Session.IsOnline())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Text_No_Internet_Connection);
			}
			else if (!Session.IsLoggedIn())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
			}
			else 
			{
				RecentsFragment fragment = new RecentsFragment();
				
				fragment.MakeCall(number);
			}
		}
	}
	
	/**
	 * Uses the same checks as MakeCall, then opens the message screen only when
	 * PromptForCountryCode returns false for the number.
	 */
	protected void ShowMessage(String number)
	{
		if (!Session.IsCallInProgress())
		{
			if (!Session.IsOnline())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Text_No_Internet_Connection);
			}
			else if (!Session.IsLoggedIn())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
			}
			else if(!MainActivity.PromptForCountryCode(recentsFragment.getActivity(), number, 2))
			{
				MainActivity.ShowMessageActivity(number, StartType.NONE, null, null, StartType.ANONYMOUS_OFF);
			}
		}
	}
	
	/**
	 * Today's calls show only the time; older calls show the date with an abbreviated month plus
	 * the time. If anything throws, including a null or unparseable input, the failure is logged
	 * and the input comes back with its colons already turned into dashes.
	 */
	protected String FormatDate(String dateString) 
	{
		String date = "";
		
		try
		{
			dateString = dateString.replace(":", "-");
			Date msgDate = simpleDateFormatter.parse(dateString);
			
			if(!isToday(msgDate))
			{
				long when = msgDate.getTime();
				int flags = 0;
				flags |= DateUtils.FORMAT_SHOW_DATE;
				flags |= DateUtils.FORMAT_ABBREV_MONTH;
				flags |= DateUtils.FORMAT_SHOW_TIME;
				
				// The epoch time is moved by the default zone's offset at that instant before
				// formatting, and the same shift is applied in the today branch.
				date = DateUtils.formatDateTime(Session.getContext(), when + timezone.getOffset(when), flags);
			}
			else
			{
				long when = msgDate.getTime();
				int flags = 0;
				flags |= DateUtils.FORMAT_SHOW_TIME;
				
				date = DateUtils.formatDateTime(Session.getContext(), when + timezone.getOffset(when), flags);
			}
		}
		catch(Exception e)
		{
			Session.logMessage("VoicemailsAdapter", "Bad Date");
			date = dateString;
		}
		
		return date;
	}
	
	/**
	 * Compares era, year and day of year with the today calendar, which is set to the current
	 * time on each call.
	 */
	protected boolean isToday(Date date)
	{
		this.today.setTimeInMillis(System.currentTimeMillis());
		this.calendarDate.setTime(date);
		return this.calendarDate.get(Calendar.ERA) == this.today.get(Calendar.ERA) && this.calendarDate.get(Calendar.YEAR) == this.today.get(Calendar.YEAR) && this.calendarDate.get(Calendar.DAY_OF_YEAR) == this.today.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * One holder type serves both row kinds. Each kind fills only its own fields, so the other
	 * kind's fields stay null.
	 */
	protected class ViewHolder
	{
		protected TextView textViewId;
		protected ImageView imageViewContact;
		protected TextView textViewDisplayName;
		protected ImageView imageViewCallType;
		protected LinearLayout linearLayoutDisplayNumber;
		protected TextView textViewPhoneNumber;
		protected TextView textViewDateTime;
		
		protected TextView textViewUnits;
		protected TextView textViewDataUsed;
		protected TextView textViewDuration;
		protected Button buttonRefresh;
		protected Button buttonDelete;
		protected Button buttonCall;
		protected Button buttonVoicemail;
	}
	
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	
	/**
	 * Scratch calendars that isToday overwrites on every call, so one object is reused for each
	 * comparison.
	 */
	Calendar calendarDate = Calendar.getInstance();
	Calendar today = Calendar.getInstance();
	

}
