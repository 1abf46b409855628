/*
 * Keeps the app's user-facing text in static fields, so code without a Context can read it.
 * Building an AppStrings instance is what fills them. The constructor reads every field from the
 * given Context's string resources, and the instance itself holds nothing. Every field is null
 * until the first construction. Each later construction overwrites all of them with the values for
 * that Context's current configuration, so a locale change only shows up after a new instance is
 * built.
 */
package com.peltadex.android.horizoncall;

import android.content.Context;

public class AppStrings {
	/**
	 * Read from R.string.app_protocol_link. Like every field here it is public, static and
	 * non-final, so any code can reassign it between constructions, and the next construction
	 * overwrites that change.
	 */
	public static String AppProtocolLink;
	public static String Text_Return_To_App;
	public static String Text_Ongoing_Call_Notification;
	public static String Text_Calling;
	/**
	 * Each missed-call and new-message field reads the resource with its own name. Singular and
	 * plural texts are separate resources; neither is built from the other.
	 */
	public static String Text_Missed_Call;
	public static String Text_Missed_Call_Text;
	public static String Text_New_Message;
	public static String Text_New_Message_Text;
	public static String Text_New_Messages;
	public static String Text_Missed_Calls_Text;
	public static String Error_Sync_Failed;
	public static String Text_You_Have;
	public static String Text_Received_New_Message;
	public static String Text_Received_New_Messages;
	public static String Text_Information;
	public static String Text_Voicemail;
	/**
	 * These upper-case fields read resources spelled Text_Image, Text_Video, Text_File and
	 * Text_Not_Supported, so a search by field name will not find their resource ids.
	 */
	public static String TEXT_IMAGE;
	public static String TEXT_VIDEO;
	public static String TEXT_FILE;
	public static String TEXT_NOT_SUPPORTED;
	public static String Text_Prompt_Send_SMS;
	public static String Text_No_Route_SMS;
	public static String Text_GPS_Unavailable;
	public static String Text_Turn_On_GPS;
	public static String Text_Amount;
	/**
	 * Text_Preactivation and Text_PreActivation differ only in case. Both are filled from
	 * R.string.Text_PreActivation at different points in the constructor, so after a construction
	 * completes they hold the same text.
	 */
	public static String Text_Preactivation;
	public static String Text_PreActivation;
	public static String Text_Please_Wait;
	public static String Text_Get_Location;	
	public static String Error_Error;
	public static String Error_Login;
	public static String Error_Download_Failed;
	public static String Error_SD_Card;
	public static String Error_Recording_Voicemail;
	public static String Error_Playback;
	public static String Error_Invalid_Voicemail_Title;
	/**
	 * Unlike the other fields, this one is passed through Session.ReplaceAppName before it is
	 * stored.
	 */
	public static String Text_Invalid_Number;
	public static String Text_No_Internet_Connection;	
	public static String Error_No_Connection;	
	public static String Error_Upload_Failed;
	public static String Error_Out_Of_Credit;
	public static String Error_Not_Allowed;
	public static String Error_Not_Available;
	public static String Error_Exceeded_Max_Upload_File_Size;
	public static String Error_Audio_Error;
	/**
	 * Read from R.string.Text_Enable_Tracking. The field name adds a _Message suffix that the
	 * resource name lacks.
	 */
	public static String Text_Enable_Tracking_Message;
	public static String Text_Enable;
	public static String Text_Cancel;
	/**
	 * Relative-time words are stored as separate singular and plural pairs, such as
	 * Text_Minute_Ago and Text_Minutes_Ago. Nothing here picks between the two forms.
	 */
	public static String Text_Now;
	public static String Text_Minutes_Ago;
	public static String Text_Minute_Ago;
	public static String Text_Hours_Ago;
	public static String Text_Hour_Ago;
	public static String Text_Days_Ago;
	public static String Text_Day_Ago;
	public static String Text_Secs;
	/**
	 * The crash report subject and recipient come straight from resources.
	 */
	public static String Crash_Report_Email_Subject;
	public static String Crash_Report_Email_Address;
	public static String Text_Never;
	public static String Text_Registering;
	public static String Text_No_Connection;	
	public static String Text_Not_Connected;	
	public static String Text_Invalid_Session;
	public static String Text_Active;
	public static String Text_Registered;
	public static String Text_Not_Registered;
	public static String Text_Wrong_PIN;
	/**
	 * Filled from R.string.Error_Wrong_Version, an Error_ resource, even though the field has a
	 * Text_ name.
	 */
	public static String Text_Wrong_Version;
	public static String Text_Expired;
	public static String Text_Message;
	public static String Text_SMS;
	public static String Text_Select_Image;
	public static String Text_Select_Video;
	public static String Text_Take_Picture;
	public static String Text_Record_Video;
	public static String Text_Select_File;
	public static String Text_Location;
	public static String Text_Favourites;
	public static String Text_All_Contacts;
	public static String Text_Country_Code;
	public static String Text_Area_Code;
	public static String Text_Enter_Number;
	public static String Text_Invite_To_Group;
	public static String Text_Leave_Group;
	public static String Text_Choose_Background;
	public static String Text_Complete_Call_Using;
	
	/**
	 * Pass a Context whose resources carry the wanted configuration. Each getString call resolves
	 * its string for that configuration at the moment of construction. The assignments do not
	 * depend on each other, except for the two steps that load Text_Invalid_Number.
	 */
	public AppStrings(Context context)
	{
		// If a getString call throws, the fields already assigned hold the new text. The fields
		// after it keep their previous values, which are null on the first run.
		AppProtocolLink=context.getString(R.string.app_protocol_link);
		Text_Return_To_App = context.getString(R.string.Text_Return_To_App);
		Text_Ongoing_Call_Notification = context.getString(R.string.Text_Ongoing_Call_Notification);
		Text_Calling = context.getString(R.string.Text_Calling);	
		Text_Missed_Call = context.getString(R.string.Text_Missed_Call);
		Text_Missed_Call_Text = context.getString(R.string.Text_Missed_Call_Text);
		Text_New_Message = context.getString(R.string.Text_New_Message);
		Text_New_Message_Text = context.getString(R.string.Text_New_Message_Text);
		Text_New_Messages = context.getString(R.string.Text_New_Messages);
		Text_Missed_Calls_Text = context.getString(R.string.Text_Missed_Calls_Text);
		Error_Sync_Failed = context.getString(R.string.Error_Sync_Failed);
		Text_You_Have = context.getString(R.string.Text_You_Have);
		Text_Received_New_Message = context.getString(R.string.Text_Received_New_Message);
		Text_Received_New_Messages = context.getString(R.string.Text_Received_New_Messages);
		Text_Information = context.getString(R.string.Text_Information);			
		Text_Voicemail = context.getString(R.string.Text_Voicemail);		
		// These four reads fill the upper-case TEXT_ fields from resources named in mixed case.
		TEXT_IMAGE = context.getString(R.string.Text_Image);
		TEXT_VIDEO = context.getString(R.string.Text_Video);
		TEXT_FILE = context.getString(R.string.Text_File);
		TEXT_NOT_SUPPORTED = context.getString(R.string.Text_Not_Supported);
		Text_Prompt_Send_SMS = context.getString(R.string.Text_Prompt_Send_SMS);
		Text_No_Route_SMS = context.getString(R.string.Text_No_Route_SMS);
		Text_GPS_Unavailable = context.getString(R.string.Text_GPS_Unavailable);
		Text_Turn_On_GPS = context.getString(R.string.Text_Turn_On_GPS);
		Text_Amount = context.getString(R.string.Text_Amount);
		// This is the same resource id that Text_PreActivation reads near the end of the
		// constructor.
		Text_Preactivation = context.getString(R.string.Text_PreActivation);
		Text_Please_Wait = context.getString(R.string.Text_Please_Wait);
		Text_Get_Location = context.getString(R.string.Text_Get_Location);
		Error_Error = context.getString(R.string.Error_Error);	
		Error_Login = context.getString(R.string.Error_Login);	
		Error_Download_Failed = context.getString(R.string.Error_Download_Failed);
		Error_SD_Card = context.getString(R.string.Error_SD_Card);
		Error_Recording_Voicemail = context.getString(R.string.Error_Recording_Voicemail);
		Error_Playback = context.getString(R.string.Error_Playback);
		Error_Invalid_Voicemail_Title = context.getString(R.string.Error_Invalid_Voicemail_Title);
		Text_Invalid_Number = context.getString(R.string.Text_Invalid_Number);
		// Session.ReplaceAppName reads the raw text stored just above and overwrites the field
		// with its result. Swapping these two lines would hand it the old value, or null on the
		// first construction.
		Text_Invalid_Number = Session.ReplaceAppName(Text_Invalid_Number);
		Text_No_Internet_Connection = context.getString(R.string.Text_No_Internet_Connection);
		Error_No_Connection = context.getString(R.string.Error_No_Connection);
		Error_Upload_Failed = context.getString(R.string.Error_Upload_Failed);
		Error_Out_Of_Credit = context.getString(R.string.Error_Out_Of_Credit);
		Error_Not_Allowed = context.getString(R.string.Error_Not_Allowed);
		Error_Not_Available = context.getString(R.string.Error_Not_Available);
		Error_Exceeded_Max_Upload_File_Size = context.getString(R.string.Error_Exceeded_Max_Upload_File_Size);
		Error_Audio_Error = context.getString(R.string.Error_Audio_Error);
		// The resource name has no _Message suffix.
		Text_Enable_Tracking_Message = context.getString(R.string.Text_Enable_Tracking);
		Text_Enable = context.getString(R.string.Text_Enable);
		Text_Cancel = context.getString(R.string.Text_Cancel);
		Text_Now = context.getString(R.string.Text_Now);
		Text_Minutes_Ago = context.getString(R.string.Text_Minutes_Ago);
		Text_Minute_Ago = context.getString(R.string.Text_Minute_Ago);
		Text_Hours_Ago = context.getString(R.string.Text_Hours_Ago);
		Text_Hour_Ago = context.getString(R.string.Text_Hour_Ago);
		Text_Days_Ago = context.getString(R.string.Text_Days_Ago);
		Text_Day_Ago = context.getString(R.string.Text_Day_Ago);
		Text_Secs = context.getString(R.string.Text_Secs);
		Crash_Report_Email_Subject = context.getString(R.string.Crash_Report_Email_Subject);
		Crash_Report_Email_Address = context.getString(R.string.Crash_Report_Email_Address);
		Text_Never = context.getString(R.string.Text_Never);
		Text_Registering = context.getString(R.string.Text_Registering);
		Text_No_Connection = context.getString(R.string.Text_No_Connection);
		Text_Not_Connected = context.getString(R.string.Text_Not_Connected);
		Text_Invalid_Session = context.getString(R.string.Text_Invalid_Session);
		// Second read of R.string.Text_PreActivation, for the field cased differently. After it,
		// both fields hold equal text.
		Text_PreActivation = context.getString(R.string.Text_PreActivation);
		Text_Active = context.getString(R.string.Text_Active);
		Text_Registered = context.getString(R.string.Text_Registered);
		Text_Not_Registered = context.getString(R.string.Text_Not_Registered);
		Text_Wrong_PIN = context.getString(R.string.Text_Wrong_PIN);
		// The resource used is Error_Wrong_Version, not a Text_ one.
		Text_Wrong_Version = context.getString(R.string.Error_Wrong_Version);
		Text_Expired = context.getString(R.string.Text_Expired);
		Text_Message = context.getString(R.string.Text_Message);
		Text_SMS = context.getString(R.string.Text_SMS);
		Text_Select_Image = context.getString(R.string.Text_Select_Image);
		Text_Select_Video = context.getString(R.string.Text_Select_Video);
		Text_Take_Picture = context.getString(R.string.Text_Take_Picture);
		Text_Record_Video = context.getString(R.string.Text_Record_Video);
		Text_Select_File = context.getString(R.string.Text_Select_File);
		Text_Location = context.getString(R.string.Text_Location);
		Text_Favourites = context.getString(R.string.Text_Favourites);
		Text_All_Contacts = context.getString(R.string.Text_All_Contacts);
		Text_Country_Code = context.getString(R.string.Text_Country_Code);
		Text_Area_Code = context.getString(R.string.Text_Area_Code);
		Text_Enter_Number = context.getString(R.string.Text_Enter_Number);
		Text_Invite_To_Group = context.getString(R.string.Text_Invite_To_Group);
		Text_Leave_Group = context.getString(R.string.Text_Leave_Group);
		Text_Choose_Background = context.getString(R.string.Text_Choose_Background);
		Text_Complete_Call_Using = context.getString(R.string.Text_Complete_Call_Using);
	}
}
