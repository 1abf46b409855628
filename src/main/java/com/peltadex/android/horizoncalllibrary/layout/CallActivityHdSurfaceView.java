/*
 * Renders call video by composing JPEG tiles into an off-screen bitmap and copying that bitmap to
 * the surface. surfaceCreated sizes the surface from the current quality profile and allocates the
 * off-screen bitmap and canvas. startDrawing then runs one background loop that polls the Rejoiner
 * for buffers. A tile buffer is decoded, scaled to one cell and drawn at its cell position, while
 * the EMPTY_BUFFER sentinel pushes the composed bitmap to the screen. The loop re-reads
 * CallActivity.videoQualitySettings on each pass and resizes when it changes, and it runs until
 * stop() clears running.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CallActivityHdSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private int viewHeight;
	private int viewWidth;
	/**
	 * Read by the drawing thread on each pass; stop() clears it to end the loop.
	 */
	private boolean running = true;
	private QualityProfile callLayout;
	/**
	 * Surface edge length in pixels from the profile's span; static, so every instance shares it,
	 * and both surfaceCreated and the drawing loop rewrite it.
	 */
	public static float fixedSurfaceSize = 0;
	/**
	 * Edge in pixels that each decoded tile is scaled to, and also its step on the off-screen
	 * canvas.
	 */
	public static float cellSize = 0;
	private Bitmap bufferBitmap;
	private Canvas bufferCanvas;
	private Matrix bufferMatrix;
	private static final String TAG = CallActivityHdSurfaceView.class.getName();
	private Bitmap frameBitmap;

	@Override
	protected void onDraw(Canvas canvas) {
	}

	public CallActivityHdSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Converts dp to pixels using the horizontal dpi over the 160 dpi baseline: at 320 xdpi, 50 dp
	 * gives round(2 * 50) = 100 px.
	 */
	private int toPixels(int dpValue) {
		int px = 0;
		px = Math.round(getContext().getResources().getDisplayMetrics().xdpi/160 * dpValue);
		return px;
	}

	public void stop() {
		running = false;
	}

	public void startDrawing(final Rejoiner rejoiner) {
		final SurfaceHolder holder = getHolder();

		executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				while (running) {

					// A profile swap is detected by reference; callLayout is null until
					// surfaceCreated, so no resize happens before the surface exists.
					if (callLayout != null
							&& callLayout != CallActivity.videoQualitySettings) {
						callLayout = CallActivity.videoQualitySettings;
						fixedSurfaceSize = toPixels(callLayout.getSpan());
						cellSize = toPixels(callLayout.getInterval());
						// setFixedSize lays the view out, so it runs on the view's own thread.
						final int size = (int) fixedSurfaceSize;
						post(new Runnable() {
							public void run() {
								getHolder().setFixedSize(size, size);
							}
						});
						// The decode target is the view size divided by the profile factor, e.g.
						// 720x1280 with factor 2 gives 360x640.
						frameBitmap = Bitmap.createBitmap(
								CallActivityHdSurfaceView.this.viewWidth
										/ callLayout.getFactor(),
								CallActivityHdSurfaceView.this.viewHeight
										/ callLayout.getFactor(),
								Bitmap.Config.ARGB_8888);
					}

					ByteBuffer buffer = rejoiner.pollPlaybackBuffer();

					// bufferCanvas stays null until surfaceCreated runs, so the loop idles until
					// the surface exists.
					if (bufferCanvas == null || buffer == null) {
						// Nothing to draw yet; wait before polling again.
						try {
							Thread.sleep(CallActivity.videoQualitySettings.getScaleLimit() / 2);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}					
						continue;
					} else if (buffer == Rejoiner.EMPTY_BUFFER) {
						Canvas screenCanvas = holder.lockCanvas();				
						try {
							synchronized (holder) {
								screenCanvas.drawBitmap(bufferBitmap, bufferMatrix, null);
							}
						} catch (Exception e){
							Session.logError(TAG, "Exception while drawing HD Canvas", e);
						} finally {
							if (screenCanvas != null) {
								holder.unlockCanvasAndPost(screenCanvas);
							}
						}
					} else {
						try {
							byte jpegData[] = buffer.array();

							// Bytes 0 and 1 carry the tile's column and row; a JPEG start-of-image
							// marker (FF D8) must follow at bytes 2 and 3, or the buffer is
							// skipped.
							if (jpegData == null || jpegData.length < 4
									|| jpegData[2] != (byte) 0xff
									|| jpegData[3] != (byte) 0xd8) {
								continue;
							}
							// Drops the two position bytes so that only the JPEG stream is
							// decoded.
							byte jpgDataOnly[] = new byte[jpegData.length - 2];
							System.arraycopy(jpegData, 2, jpgDataOnly, 0,
									jpgDataOnly.length);
							BitmapFactory.Options options = new BitmapFactory.Options();
							if (frameBitmap == null) {
								frameBitmap = Bitmap
										.createBitmap(
												CallActivityHdSurfaceView.this.viewWidth
														/ callLayout
																.getFactor(),
												CallActivityHdSurfaceView.this.viewHeight
														/ callLayout
																.getFactor(),
												Bitmap.Config.ARGB_8888);
							}

							if (Build.VERSION.SDK_INT < 19) {
								frameBitmap = BitmapFactory.decodeByteArray(
										jpgDataOnly, 0, jpgDataOnly.length);
							} else {
								// From API 19 the decoder reuses frameBitmap's memory; below that,
								// a new bitmap is allocated for each tile.
								options.inBitmap = frameBitmap;
								options.inMutable = true;
								options.inSampleSize = 1;
								frameBitmap = BitmapFactory.decodeByteArray(
										jpgDataOnly, 0, jpgDataOnly.length,
										options);
							}
							if (frameBitmap == null) {
								continue;
							}
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(
									frameBitmap, (int) cellSize,
									(int) cellSize, false);
							// Places the tile at column*cellSize, row*cellSize: with cellSize 40,
							// bytes 3 and 2 put it at (120, 80).
							bufferCanvas.drawBitmap(scaledBitmap, jpegData[0]
									* cellSize, jpegData[1] * cellSize,
									null);
							scaledBitmap.recycle();
						} catch (IllegalArgumentException iae) {
							Session.logError(TAG, "Issue with video.", iae);
						}
					}
				}
			}
		});
		// shutdown lets the submitted loop keep running but rejects any further tasks.
		executor.shutdown();

	}

	public void surfaceCreated(SurfaceHolder arg0) {
		// Runs on the UI thread; the fields set here gate and size the work of the drawing loop.
		callLayout = CallActivity.videoQualitySettings;
		fixedSurfaceSize = toPixels(callLayout.getSpan());
		cellSize = toPixels(callLayout.getInterval());
		getHolder().setFixedSize((int) fixedSurfaceSize,
				(int) fixedSurfaceSize);

		this.setWillNotDraw(false);
		// Draws the view once into the surface, then records its size, which sizes the off-screen
		// bitmap here and frameBitmap in the loop.
		Canvas c = getHolder().lockCanvas();
		this.draw(c);
		getHolder().unlockCanvasAndPost(c);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();

		bufferBitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas();
		bufferCanvas.setBitmap(bufferBitmap);
		bufferMatrix = new Matrix();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private ExecutorService executor;

}
