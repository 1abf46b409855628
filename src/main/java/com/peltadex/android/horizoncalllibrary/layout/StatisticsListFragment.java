package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListFragment;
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
public class StatisticsListFragment extends ListFragment {

  /**
   * Static and shared by every subclass fragment. Set it before super.onCreate; the last value
   * assigned is what is checked and recorded.
   */
  protected static String activityType = "WRONG";

  private String instanceActivityType;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
	// Thrown before super.onCreate, so a fragment without a type is never created.
	if(activityType.equals("WRONG") || StringUtils.isBlank(activityType)){
	  throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
	}
	instanceActivityType = activityType;
	super.onCreate(savedInstanceState);
    // Requires both the build resource and the user setting. The resource is checked first.
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(activityType, false);
    } 
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordClose(instanceActivityType, false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      // true marks the pause/resume pair, false the create/destroy pair.
      ActivityStatistics.recordClose(instanceActivityType, true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(instanceActivityType, true);
    } 
    
 	// Only the day of month is compared. The 20th and the 20th of the next month count as the same
 	// day.
 	int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	int lastDay = Settings2.getInt(SettingKey.DayLastBroughtToFront);
	if(lastDay!=day){
	  Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	  RegistrationTask.setPendingRefreshReason(AnalyticsEvent.BroughtToFront);
	  
	  AppContext.onNewDay();
	  // Saved after onNewDay, so if that call throws, the new-day steps run again on the next
	  // resume.
	  Settings2.setInt(SettingKey.DayLastBroughtToFront, day);
	}
  }

}
