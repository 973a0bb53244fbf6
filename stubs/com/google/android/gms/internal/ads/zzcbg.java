// Stand-in for the ad SDK's size helper (the SDK is not served on Maven Central). zzc gives the
// size of a banner anchored along the screen: the full width, and a height of 15% of the width,
// no less than the height asked for and no more than 90 dp. Every orientation is sized alike.
package com.google.android.gms.internal.ads;

import android.content.Context;

import ads.BannerSize;

public class zzcbg {
    public static BannerSize zzc(Context context, int widthDp, int heightDp, int orientation) {
        int height = Math.max(heightDp, Math.min(90, Math.round(widthDp * 0.15f)));
        return new BannerSize(widthDp, height);
    }
}
