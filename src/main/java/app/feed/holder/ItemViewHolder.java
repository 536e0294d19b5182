/*
 * Wraps one list row's view so a RecyclerView adapter can hold and reuse it, adding no state of
 * its own.
 */
package app.feed.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View view) {
        super(view);
    }
}
