// Stand-in for Google Mobile Ads (play-services-ads) NativeExpressAdView, called members only (the layout
// inflater's constructor): an empty view that loads nothing and tells its listener there is no ad
// (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
