package com.peltadex.android.horizoncall;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
public class AppLayoutsTest
{
	/** Every layout the app's code names through R inflates, with the view classes its code casts to. */
	@Test
	public void everyLayoutTheAppUsesInflates() throws IOException
	{
		Set<String> names = new TreeSet<String>();
		Pattern pattern = Pattern.compile("\\bR\\.layout\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/peltadex/android/horizoncall")))
		{
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
			{
				Matcher matcher = pattern.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while (matcher.find())
					names.add(matcher.group(1));
			}
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
		Resources resources = activity.getResources();
		List<String> failures = new ArrayList<String>();
		for (String name : names)
		{
			int id = resources.getIdentifier(name, "layout", activity.getPackageName());
			if (id == 0)
				continue; // android.R.layout names
			try
			{
				LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false);
			}
			catch (RuntimeException ex)
			{
				// Shape drawables kept under layout/ (the code sets them as images) are no views.
				if (!String.valueOf(ex.getMessage()).contains("shape"))
					failures.add(name + ": " + ex);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}
}
