/*
 * Reports the RecyclerView view holder that was selected.
 */
package app.api;

import androidx.recyclerview.widget.RecyclerView;

public interface HolderCallback {
    void onHolderSelected(RecyclerView.ViewHolder vh);
}
