// Stand-in for RealtimeBlurView (com.github.mmin18:realtimeblurview), not served by any registry: a plain view that draws no blur.
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
