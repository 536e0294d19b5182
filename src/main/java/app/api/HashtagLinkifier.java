package app.api;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenlatra.spick.R;

import p.t.b$a;

public final class HashtagLinkifier implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    public final Context context;
    public final TextView textView;

    public HashtagLinkifier(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }
    @Override
    public void onGlobalLayout() {
        // Removed first so this runs once; the setText below causes another layout pass.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        p.t.b match;
        p.u.e hashtagRegex;
        CharSequence text;
        SpannableStringBuilder spannable;

        // '#' followed by characters that are neither whitespace nor '#': "#a#b" gives "#a" and
        // "#b", and a lone "#" matches nothing.
        hashtagRegex = new p.u.e("#[^\\s#]+");
        text = textView.getText();
        spannable = new SpannableStringBuilder(text);
        match = (p.t.b) p.u.e.b(hashtagRegex, spannable, 0, 2);

        // color every #tag and make it clickable
        b$a matches = new b$a(match);
        while (matches.hasNext()) {
            p.u.c range = (p.u.c) matches.next();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // tags are only highlighted; a click does nothing
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(l.h.c.a.b(context, R.color.violet));
                    // No underline, so tags show only as colored text.
                    ds.setUnderlineText(false);
                }
            }, range.b().e, range.b().f + 1, 33);
        }

        textView.setText(spannable);
        // Without this movement method, ClickableSpan receives no clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
