/*
 * Resolves a WebView JavaScript dialog from a button click: the kind chosen at construction
 * decides whether the JsResult is confirmed or cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 confirms and kind 1 cancels; any other kind throws.
        switch (this.kind) {
            case 0:
                this.target.confirm();
                return;
            case 1:
                this.target.cancel();
                return;
            default:
                throw null;
        }
    }

    public JsResultClickListener(int kind, JsResult target) {
        this.kind = kind;
        this.target = target;
    }
}
