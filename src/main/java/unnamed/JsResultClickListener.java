package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Target must be a JsResult.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 confirms the JavaScript dialog, kind 1 cancels it; any other kind throws
        // NullPointerException.
        switch (this.kind) {
            case 0:
                ((JsResult) this.target).confirm();
                return;
            case 1:
                ((JsResult) this.target).cancel();
                return;
            default:
                throw null;
        }
    }

    public JsResultClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
