package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peltadex.android.horizoncalllibrary.ResourceIds.BoolRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.statistics.ActivityStatistics;

/**
 * This class handles the standardized capture of statistical events across all activities.  At this time, only open/close are recorded.
 * 
 * This activity should be extended when you want to report usage information on an activity.  {@link StatisticsConstants} must be maintained and a unique value defined
 * for each Activity, the value should be set in OnCreate of each Activity before super.onCreate is called
 */
public class StatisticsFragmentActivity extends FragmentActivity {

  /**
   * Static and shared by every subclass. Each subclass must assign it before calling
   * super.onCreate, and whichever value was assigned last is used.
   */
  protected static String activityType = "WRONG";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Checked before super.onCreate, so an unconfigured activity fails at once.
	if(activityType.equals("WRONG") || StringUtils.isBlank(activityType)){
	  throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
	}
	super.onCreate(savedInstanceState);
    // Requires both the build resource and the user setting. The resource is checked first.
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(activityType, false);    
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordClose(activityType, false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      // true pairs this close with the open in onResume. false is used for the create/destroy
      // pair.
      ActivityStatistics.recordClose(activityType, true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(getResources().getBoolean(BoolRes.Preference_Is_Report_To_Node) && Settings2.getBoolean(SettingKey.GatherStatistics)){
      ActivityStatistics.recordOpen(activityType, true);
    }
  }

}
