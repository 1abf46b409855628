package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListActivity;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.statistics.ActivityStatistics;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.util.Calendar;

/**
 * This class handles the standardized capture of statistical events across all activities.  At this time, only open/close are recorded.
 * 
 * This activity should be extended when you want to report usage information on an activity.  {@link StatisticsConstants} must be maintained and a unique value defined
 * for each Activity, the value should be set in OnCreate of each Activity before super.onCreate is called
 */
public class StatisticsListActivity extends ListActivity {

  /**
   * Static and shared by every subclass. Assign it before super.onCreate; the value present at
   * onCreate is checked and kept for that instance.
   */
  protected static String activityType = "WRONG";

  private String instanceActivityType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Thrown before super.onCreate, so a list activity without a type never starts.
	if(activityType.equals("WRONG") || StringUtils.isBlank(activityType)){
	  throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
	}
	instanceActivityType = activityType;
	super.onCreate(savedInstanceState);
    // Recorded only when the build resource and the user setting both allow it. The setting is not
    // read when the resource is false.
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(instanceActivityType, false);    
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordClose(instanceActivityType, false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      // true marks the pause/resume pair, false the create/destroy pair.
      ActivityStatistics.recordClose(instanceActivityType, true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(instanceActivityType, true);
    }
    
 	// DAY_OF_MONTH runs from 1 to 31 and ignores month and year. The 12th of two different months
 	// counts as the same day.
 	int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	int lastDay = Settings2.getInt(SettingKey.DayLastBroughtToFront);
	if(lastDay!=day){
	  Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	  RegistrationTask.setPendingRefreshReason(AnalyticsEvent.BroughtToFront);
	  
	  AppContext.onNewDay();
	  // Written after onNewDay, so if that call throws, the new-day steps repeat on the next
	  // resume.
	  Settings2.setInt(SettingKey.DayLastBroughtToFront, day);
	}
  }

}
