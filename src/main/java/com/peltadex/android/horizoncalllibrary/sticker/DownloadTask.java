package com.peltadex.android.horizoncalllibrary.sticker;

import android.app.Activity;

/**
 * Downloads one sticker by its id, as StickerReadOne does; the result goes to handleResult.
 */
public class DownloadTask extends StickerReadOne {

	public DownloadTask(Activity activity, String stickerId, boolean showProgress) {
		super(activity, stickerId, showProgress);
	}

	protected void handleResult(Integer result) {
		onResult(result);
	}
}
