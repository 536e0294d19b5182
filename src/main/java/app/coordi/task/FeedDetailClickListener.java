/*
 * Handles a choice from the feed's option sheet by matching the tapped TextView's label against
 * the delete and modify strings. Delete opens a BottomConfirmDialog whose confirm action is a
 * DeleteFeedListener for this product. Modify searches the app-wide coordi sets for the one whose
 * setId equals the product's productId, then opens CoordiDetailActivity in update mode, with the
 * result returned under request code 2.
 */
package app.coordi.task;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.account.ui.BottomConfirmDialog;
import app.account.ui.OptionSheet;
import app.model.CoordiSet;
import app.model.Product;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.fenlatra.spick.activity.CoordiDetailActivity;
import com.fenlatra.spick.activity.FeedDetailActivity;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class FeedDetailClickListener implements OptionSheet.OptionListener {
    public final FeedDetailActivity activity;
    public final Product item;
    public void onClick(View view) {
        CoordiSet coordiSet;
        // The match is on displayed text, so a view that is not a TextView or shows any other
        // label does nothing.
        if (view instanceof TextView && Intrinsics.areEqual(((TextView) view).getText(), activity.getString(R.string.do_delete))) {
            BottomConfirmDialog dialog = new BottomConfirmDialog(new DeleteFeedListener(activity, item), null);
            dialog.show(activity.getSupportFragmentManager(), "delete");
        }
        else if (view instanceof TextView && Intrinsics.areEqual(((TextView) view).getText(), activity.getString(R.string.modify))) {
            Iterable<CoordiSet> coordis = App.getInstance().getCoordiSets().values();
            Iterator<CoordiSet> iterator = coordis.iterator();
            CoordiSet candidate;
            // This is a linear search that stops at the first set with a matching setId and leaves
            // candidate null once the iterator runs out.
            do {
                if (!iterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = iterator.next();
            } while(candidate.setId != item.productId);

            coordiSet = candidate;
            if (coordiSet == null) {
                // When no cached set matches, the tap is ignored and no screen opens.
                return;
            }

            activity.startActivityForResult((new Intent(activity, CoordiDetailActivity.class))
                    .putExtra("item", coordiSet).putExtra("mode", "update"), 2);
        }

    }

    public FeedDetailClickListener(FeedDetailActivity activity, Product item) {
        this.activity = activity;
        this.item = item;
    }
}
