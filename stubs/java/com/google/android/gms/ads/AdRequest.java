// Stand-in for Google Mobile Ads (play-services-ads) AdRequest, called members only. There is no ad
// service here: a request is only a token passed to loadAd, which always answers "no ad".
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code the stand-in ad views report: no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
