/*
 * Keeps exactly one category button selected. On any click it walks the activity's
 * category_layout, treats each direct child as a row LinearLayout, and marks every button in every
 * row selected only if it is the clicked view, so the previous choice is cleared in the same pass.
 */
package app.coordi.task;

import android.view.View;
import android.widget.LinearLayout;

import com.fenlatra.spick.R;
import com.fenlatra.spick.activity.OutfitSaveActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryClickListener implements View.OnClickListener {
    public final OutfitSaveActivity activity;

    @Override
    public final void onClick(View view) {
        LinearLayout categoryLayout = activity.findViewById(R.id.category_layout);
        Intrinsics.checkNotNullExpressionValue(categoryLayout, "category_layout");
        int rowIndex = 0;

        for (int rowCount = categoryLayout.getChildCount(); rowIndex < rowCount; ++rowIndex) {
            LinearLayout row;
            int childIndex;
            int childCount;
            View rowView;
            boolean selected;
            rowView = categoryLayout.getChildAt(rowIndex);
            Intrinsics.checkNotNullExpressionValue(rowView, "getChildAt(index)");
            // Any direct child of category_layout that is not a LinearLayout throws
            // ClassCastException here.
            row = (LinearLayout) rowView;

            for (childIndex = 0, childCount = row.getChildCount(); childIndex < childCount; ++childIndex) {
                View button = row.getChildAt(childIndex);
                Intrinsics.checkNotNullExpressionValue(button, "getChildAt(index)");

                // A click on a view outside these rows leaves every button unselected.
                if (Intrinsics.areEqual(button, view)) {
                    selected = true;
                } else {
                    selected = false;
                }

                button.setSelected(selected);
            }
        }

    }

    public CategoryClickListener(OutfitSaveActivity activity) {
        this.activity = activity;
    }
}
