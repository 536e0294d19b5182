/*
 * Adapts a Kotlin three-argument function to the RecyclerItemClicks click interface, so a lambda
 * can serve as the item click handler.
 */
package app.api;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class FunctionItemClickListener implements RecyclerItemClicks.OnChildClickListener {
    public final Function3<? super Integer, ? super View, ? super RecyclerView.ViewHolder, Unit> block;

    public FunctionItemClickListener(Function3<? super Integer, ? super View, ? super RecyclerView.ViewHolder, Unit> block) {
        this.block = block;
    }

    @Override
    public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
        // The position is boxed to Integer for the call, and the returned Unit is discarded.
        block.invoke(position, view, holder);
    }
}
