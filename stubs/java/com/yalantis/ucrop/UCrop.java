// Stand-in for uCrop (com.yalantis:ucrop) UCrop and UCrop.Options, called members only. It shows no
// crop screen: start() copies the source image to the destination Uri as it is (the options' colours,
// title, aspect ratio and maximum size go unused) and then, on the main thread, hands the fragment
// onActivityResult(REQUEST_CROP, RESULT_OK, output) or RESULT_ERROR with the error, as the crop
// screen's result would arrive.
package com.yalantis.ucrop;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    private static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private final Uri source;
    private final Uri destination;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        return this;
    }

    public void start(Context context, final Fragment fragment) {
        final Intent result = new Intent();
        int resultCode;
        try {
            InputStream in = context.getContentResolver().openInputStream(source);
            try {
                OutputStream out = context.getContentResolver().openOutputStream(destination);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            result.putExtra(EXTRA_OUTPUT_URI, destination);
            resultCode = Activity.RESULT_OK;
        } catch (IOException | RuntimeException e) {
            result.putExtra(EXTRA_ERROR, e);
            resultCode = RESULT_ERROR;
        }
        final int code = resultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CROP, code, result);
            }
        });
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent intent) {
        return (Throwable) intent.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        public void setToolbarColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setActiveWidgetColor(int color) {
        }

        public void setToolbarTitle(String title) {
        }

        public void withAspectRatio(float x, float y) {
        }

        public void withMaxResultSize(int width, int height) {
        }
    }
}
