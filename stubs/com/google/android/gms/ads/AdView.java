// Stand-in for the ad SDK's banner view (the SDK is not served on Maven Central): a plain, empty
// view that loads no ad, so the app can place its banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
