package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ScanQrCodeActvity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web companion is paired by scanning its QR code: the app introduces itself on the companion's queue. */
@RunWith(RobolectricTestRunner.class)
public class WebCompanionTest extends RestJobFixture
{
	/** The scanner screen, opened from the home as the web client option opens it, shown a QR code by the camera. */
	private ScanQrCodeActvity scan(AppContext home, String text) throws Exception
	{
		AppContext.openWebClient(home);
		assertEquals(ScanQrCodeActvity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		ScanQrCodeActvity screen = open(ScanQrCodeActvity.class);
		ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: the luminance plane first
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
		scanner.onPreviewFrame(frame, camera);
		camera.release();
		settle();
		return screen;
	}

	/** What the companion takes from its queue; null when nothing waits. */
	private static String take(String queue) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.webcall_queue_endpoint) + "/" + queue + "/messages").openConnection();
		return connection.getResponseCode() == 204 ? null : new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void aScannedCodePairsTheCompanionAndAnotherCodeIsIgnored() throws Exception
	{
		Use(Provision("447700900481"));
		AppContext home = open(AppContext.class);

		assertTrue(scan(home, "4001-4002").isFinishing()); // not the companion's code: nothing is sent
		assertEquals(null, take("4001"));

		assertTrue(scan(home, "4001_4002").isFinishing());
		JSONObject hello = new JSONObject(take("4001"));
		assertEquals("Initialisation", hello.getString("label"));
		assertTrue(hello.getString("body"), hello.getString("body").contains("447700900481"));
	}
}
