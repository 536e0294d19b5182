/*
 * Answers a WebView SSL error prompt from a dialog button: depending on kind, the load goes on
 * despite the certificate error or is stopped.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Yes-or-no listener for an SslErrorHandler dialog.
 */
public final class SslErrorClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SslErrorHandler target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 proceeds and kind 1 cancels; other kinds throw before either call is made.
        switch (this.kind) {
            case 0:
                this.target.proceed();
                return;
            case 1:
                this.target.cancel();
                return;
            default:
                throw null;
        }
    }

    public SslErrorClickListener(int kind, SslErrorHandler target) {
        this.kind = kind;
        this.target = target;
    }
}
