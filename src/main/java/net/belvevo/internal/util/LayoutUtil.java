/*
 * Builds RelativeLayout parameters in pixels, either from a Size given in density-independent
 * units or from a width and a height ratio.
 */
package net.belvevo.internal.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import net.belvevo.internal.model.Size;

public class LayoutUtil {

    public static RelativeLayout.LayoutParams getLayoutParams(@NonNull Context context, @NonNull Size size) {

        // Scales dp to px and truncates: 320x50 at density 1.5 gives 480x75, and a height of 33
        // gives 49.
        float density = context.getResources().getDisplayMetrics().density;

        return new RelativeLayout.LayoutParams(
                (int)(size.width * density),
                (int)(size.height * density));
    }

    /**
     * @param width width
     * @param ratio height = width * ratio
     */
    public static RelativeLayout.LayoutParams getAdjustSizeLayoutParams(int width, float ratio) {

        return new RelativeLayout.LayoutParams(width, (int)(width * ratio));
    }

}
