package com.peltadex.android.horizoncall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The host of the start command (start.sh), not a test: surefire's default patterns leave it out. Robolectric creates
 * the manifest's Application (Session); then, as Android would, this starts the launcher activity, or the declared
 * activity named by -Dstart.activity from an intent carrying -Dstart.extras (lines "key=value", "key:int|long|double=value";
 * true/false are booleans), and prints what each screen shows. A screen that finishes at once hands over to the activity
 * it started, which is started and printed in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		DeviceContacts.Install();
		String name = System.getProperty("start.activity", "").trim();
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setComponent(new ComponentName(app, Declared(app, name)));
		Extras(intent, System.getProperty("start.extras", ""));

		for (int screens = 0; intent != null && screens < 5; screens++)
		{
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper();
			Print(activity);
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
				System.out.println("  starts service " + service.getComponent().getClassName());
			Intent next = shadowOf(activity).getNextStartedActivity();
			intent = activity.isFinishing() ? next : null;
			for (; next != null; next = shadowOf(activity).getNextStartedActivity())
				System.out.println("  starts " + next.getComponent().getClassName());
		}
	}

	/** The declared activity by full name, ".relative" name or simple name; fails for any other. */
	static String Declared(Application app, String name) throws PackageManager.NameNotFoundException
	{
		if (name.startsWith("."))
			name = app.getPackageName() + name;
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			if (info.name.equals(name) || info.name.endsWith("." + name))
				return info.name;
		throw new IllegalArgumentException(name + " is no activity the manifest declares");
	}

	static void Extras(Intent intent, String extras)
	{
		for (String line : extras.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1), type = "";
			if (key.contains(":"))
			{
				type = key.substring(key.indexOf(':') + 1);
				key = key.substring(0, key.indexOf(':'));
			}
			if (type.equals("int")) intent.putExtra(key, Integer.parseInt(value));
			else if (type.equals("long")) intent.putExtra(key, Long.parseLong(value));
			else if (type.equals("double")) intent.putExtra(key, Double.parseDouble(value));
			else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
			else intent.putExtra(key, value);
		}
	}

	static void Print(Activity activity)
	{
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
		{
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			for (int i = 0; i < bar.getTabCount(); i++)
			{
				ActionBar.Tab tab = bar.getTabAt(i);
				CharSequence title = tab.getText() == null && tab.getCustomView() instanceof TextView ? ((TextView) tab.getCustomView()).getText() : tab.getText();
				System.out.println("  tab " + i + ": " + title + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
			}
		}
		List<String> texts = new ArrayList<String>();
		Texts(activity.getWindow().getDecorView(), texts);
		for (String text : texts)
			System.out.println("  " + text);
	}

	/** Texts of the TextViews (buttons too) under view that show inside the window, in layout order. */
	static void Texts(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(view.getClass().getSimpleName() + ": " + text.toString().trim().replace("\n", " / "));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
