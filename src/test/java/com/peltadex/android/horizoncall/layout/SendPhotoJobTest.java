package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.stubserver.OtherUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A photo picked from the gallery in a conversation and sent with the send button: row saved, uploaded, status updated. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoJobTest extends AppServerFixture
{
	/** The user picks the gallery option, the gallery hands back the photo, the user presses send. */
	static MessagesActivity SendPhoto(String to, String name) throws Exception
	{
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// A phone has a gallery
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);

		MessagesActivity conversation = SendTextJobTest.Conversation(to);
		conversation.buttonOptionGallery.performClick();
		shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		SendTextJobTest.Send("");
		return conversation;
	}

	@Test
	public void aPhotoIsSavedUploadedAndMarkedSent() throws Exception
	{
		final long to = Provisioned("7700900701");
		Provisioned("7700900702");
		SendPhoto(String.valueOf(to), "beach.jpg");

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Cursor row = new AppDb().getReadableDatabase().rawQuery("SELECT Type, Status, Reference FROM Messages", null);
				return row.moveToFirst() && row.getInt(0) == 3 && row.getInt(1) == 0 && row.getString(2).endsWith("beach.jpg");
			}
		}));
		// A data message of one segment, the JPEG (type 3)
		assertTrue(OtherUser.Waiting(server, to).startsWith("\0\1\3"));
	}

	@Test
	public void aPictureOfAnotherFormatIsRefused() throws Exception
	{
		final long to = Provisioned("7700900701");
		Provisioned("7700900702");
		MessagesActivity conversation = SendPhoto(String.valueOf(to), "drawing.gif");

		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(conversation.getString(R.string.Error_Not_Allowed), ((TextView) shown.findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(0, SendTextJobTest.Rows());
		assertEquals("", OtherUser.Waiting(server, to));
	}
}
