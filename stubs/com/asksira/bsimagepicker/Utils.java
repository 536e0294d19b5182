// Stand-in for BSImagePicker (com.asksira.android:bsimagepicker), not served by any registry: its dp-to-pixel helper.
package com.asksira.bsimagepicker;

import android.content.res.Resources;

public class Utils {
    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
