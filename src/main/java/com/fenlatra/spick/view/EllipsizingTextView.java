package com.fenlatra.spick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that ellipsizes multi-line text based on a maximum number of lines.
 *
 * This text view only ellipsizes the end of the text, and does not support ellipsizing the beginning
 * or middle of the text.
 */
public class EllipsizingTextView extends AppCompatTextView {

    /**
     * A listener that will be called when the ellipsized state of this text view changes.
     */
    public interface OnEllipsizeListener {
        /**
         * Called to signify that the ellipsized state for this text view has changed.
         *
         * @param isEllipsized A flag set to true if this text view is ellipsized, false otherwise.
         */
        void onEllipsizeChanged(boolean isEllipsized);
    }

    /**
     * Listeners are notified only when isEllipsized flips, not on every draw.
     */
    public final List<OnEllipsizeListener> listeners = new ArrayList<>();

    // The full text before ellipsizing
    public String fullText;

    /**
     * The maximum number of lines for which to display the text of this text view.
     */
    public int maxLinesLimit = super.getMaxLines() == Integer.MAX_VALUE ? -1 : super.getMaxLines();

    /**
     * The line spacing multiplier for this text view.
     */
    public float spacingMultiplier = getLineSpacingMultiplier();

    /**
     * The line spacing extra space for this text view.
     */
    public float spacingAdd = getLineSpacingExtra();

    /**
     * A flag set when a call to setText() happens internally.
     */
    public boolean settingText;

    /**
     * A flag set when the text in this text view needs to be ellipsized.
     */
    public boolean needsEllipsize;

    /**
     * A flag set when the text in this text view is already ellipsized.
     */
    public boolean isEllipsized;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getMaxLines() {
        // This is -1 (no limit) until the layout or setMaxLines sets one. onDraw relies on this value
        // rather than the superclass one.
        return maxLinesLimit;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        maxLinesLimit = maxLines;
        // Forces a recompute from the full text on the next draw, so the new limit applies.
        needsEllipsize = true;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // NO-OP. Only ellipsizing Ellipsize.END is supported by this text view,
        // and that is done programmatically by manipulating the text, not via Android's ellipsizing.
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // These values are stored for the pre-M branch of buildLayout, which counts lines with the
        // same spacing.
        spacingAdd = add;
        spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Anytime this class changes the text internally, it will set the settingText flag so that
        // we are sure to leave that text alone and just let setText() do it's thing. For any other
        // text changes that happen externally to this class, we need to reset our state and have
        // that text ellipsized as well by setting the needsEllipsize flag.
        if (!this.settingText) {
            this.fullText = text.toString();
            this.needsEllipsize = true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // If this TextView needs ellipsizing, we do it before any drawing happens.
        if (this.needsEllipsize) {

            // First, turn off the built-in ellipsizing.
            super.setEllipsize(null);

            String text;
            boolean isNowEllipsized;

            // If we show the whole text (maxLines == -1), then use it as is.
            // If we don't need to ellipsize, put the saved full text back as is.
            // Otherwise, trim off one word at a time until the appended ellipsis
            // fits in the required number of lines.

            int maxLines = getMaxLines();

            text = this.fullText;
            isNowEllipsized = false;
            if (maxLines != -1) {
                Layout layout = buildLayout(text);
                int linesCount = layout.getLineCount();
                if (linesCount > maxLines) {
                    // Keeps the text through the end of the last allowed line and then trims it.
                    // With maxLines 2, that means everything up to the end of line index 1.
                    text = this.fullText
                            .substring(0, layout.getLineEnd(maxLines - 1))
                            .trim();
                    // Keep removing the last word until it all fits with the ellipsis.
                    while (buildLayout(text + "...").getLineCount() > maxLines) {
                        int lastSpace = text.lastIndexOf(' ');
                        // A single word too long to fit with the ellipsis is kept whole, so the
                        // result can still be longer than maxLines.
                        if (lastSpace == -1) {
                            break;
                        }
                        text = text.substring(0, lastSpace);
                    }
                    text = text + "...";
                    isNowEllipsized = true;
                }
            }
            // The text is set only when it differs. settingText stops onTextChanged from replacing
            // fullText with the shortened text.
            if (!text.contentEquals(getText())) {
                this.settingText = true;
                try {
                    setText(text);
                } finally {
                    // The flag is reset even if setText throws, so later external changes are
                    // still picked up.
                    this.settingText = false;
                }
            }
            // This is cleared only after the text is set. An internal setText never sets the flag
            // again, so the draw does not loop.
            this.needsEllipsize = false;
            if (isNowEllipsized != this.isEllipsized) {
                this.isEllipsized = isNowEllipsized;
                for (OnEllipsizeListener listener : listeners) {
                    listener.onEllipsizeChanged(isNowEllipsized);
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Measures with the view's current paint and content width, so the result only matches the
     * screen after layout.
     */
    public final Layout buildLayout(String text) {
        // From API 23 the builder uses no extra line spacing and no font padding. Older versions
        // use the stored spacing values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), getWidth() - getPaddingLeft() - getPaddingRight())
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build();
        } else {
            return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                    Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
        }
    }
}
