/*
 * Colours each hashtag in a TextView once its layout is ready. A global-layout callback rebuilds
 * the view's text as a SpannableStringBuilder, puts a violet, non-underlined ClickableSpan over
 * each regex match, then writes the text back and enables link movement so the spans receive
 * touches.
 */
package app.api;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenlatra.spick.R;

import androidx.core.content.ContextCompat;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class HashtagLinkifier implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    public final Context context;
    public final TextView textView;

    public HashtagLinkifier(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }
    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes the work run once per registration; otherwise the
        // relayout caused by setText below would call it again.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        Sequence<MatchResult> match;
        Regex hashtagRegex;
        CharSequence text;
        SpannableStringBuilder spannable;

        // A tag is # followed by one or more characters that are neither whitespace nor #, so
        // "#a#b c" yields "#a" and "#b".
        hashtagRegex = new Regex("#[^\\s#]+");
        text = textView.getText();
        spannable = new SpannableStringBuilder(text);
        match = hashtagRegex.findAll(spannable, 0);

        // color every #tag and make it clickable
        Iterator<MatchResult> matches = match.iterator();
        while (matches.hasNext()) {
            MatchResult range = matches.next();
            // The Kotlin IntRange end is inclusive, so getLast() + 1 gives the exclusive end
            // setSpan expects.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // tags are only highlighted; a click does nothing
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(context, R.color.violet));
                    ds.setUnderlineText(false);
                }
            }, range.getRange().getFirst(), range.getRange().getLast() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
