package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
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
public class StatisticsActivity extends Activity {

  /**
   * Static, so every subclass shares one value. Each must assign it before super.onCreate, and the
   * last assignment is the one checked and recorded.
   */
  protected static String activityType = "WRONG";

  private String instanceActivityType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Fails before super.onCreate, so an activity that never set its type never starts.
	if(activityType.equals("WRONG") || StringUtils.isBlank(activityType)){
	  throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
	}
	instanceActivityType = activityType;
	super.onCreate(savedInstanceState);
    // Recorded only when both the build resource and the user setting allow it. The resource is
    // checked first, so the setting is not read when reporting is off.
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
    
 	// Only the day of month is compared. A run on the 5th and a resume on the 5th of the next
 	// month count as the same day.
 	int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	int lastDay = Settings2.getInt(SettingKey.DayLastBroughtToFront);
	if(lastDay!=day){
	  Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	  RegistrationTask.setPendingRefreshReason(AnalyticsEvent.BroughtToFront);
	  
	  AppContext.onNewDay();
	  // Stored last, so if onNewDay throws, the new-day work runs again on the next resume.
	  Settings2.setInt(SettingKey.DayLastBroughtToFront, day);
	}
  }

}
