// Stand-in for Google Mobile Ads (play-services-ads): the shared part of AdView and
// NativeExpressAdView, called members only. It loads nothing and shows nothing: every loadAd tells
// the listener there is no ad (onAdFailedToLoad with ERROR_CODE_NO_FILL), later on the main thread as
// the real SDK does, so a listener set after loadAd still hears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

class BaseAdView extends FrameLayout {
    private AdListener adListener;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
