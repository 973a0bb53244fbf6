// Stand-in for the ad SDK's banner size (the SDK is not served on Maven Central): a width and a
// height in dp, given in pixels for the display's density.
package ads;

import android.content.Context;

public class BannerSize {
    public final int width;
    public final int height;
    public boolean adaptive;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }
}
