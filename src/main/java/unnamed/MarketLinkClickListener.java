/*
 * Handles a dialog button that closes MainActivity, and for kind 0 first sends the user to the
 * app's store listing.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlatra.spick.activity.MainActivity;

public final class MarketLinkClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Held as Object but cast to MainActivity on each click, so any other type fails with
     * ClassCastException.
     */
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.target).finish();
                ((MainActivity) this.target).startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + ((MainActivity) this.target).getPackageName())));
                return;
            case 1:
                ((MainActivity) this.target).finish();
                return;
            default:
                throw null;
        }
    }

    public MarketLinkClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
