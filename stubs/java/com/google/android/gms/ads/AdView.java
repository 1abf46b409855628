// Stand-in for Google Mobile Ads (play-services-ads) banner AdView, called members only (the layout
// inflater's constructor): an empty view that loads nothing and tells its listener there is no ad
// (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
