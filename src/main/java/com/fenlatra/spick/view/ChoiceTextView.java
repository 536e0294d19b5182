/*
 * A text view that switches between the bold and normal weights of font_family whenever its
 * selected state is set. The font is fetched again through ResourcesCompat on every setSelected
 * call.
 */
package com.fenlatra.spick.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.fenlatra.spick.R;

import androidx.appcompat.widget.AppCompatTextView;

public final class ChoiceTextView extends AppCompatTextView {
    public ChoiceTextView(Context context, AttributeSet attrs) {
        // Passing 0 as the default style attribute means the theme's text view style is not
        // applied.
        super(context, attrs, 0);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Bold while selected, normal otherwise.
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.font_family), selected?Typeface.BOLD:Typeface.NORMAL);
    }
}
