package app.api;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
 * Base class for RecyclerView view holders that react to user touches
 */
public abstract class SwipeViewHolder extends RecyclerView.ViewHolder {
    public SwipeViewHolder(View v) {
        super(v);
    }
    /**
     * Subclasses decide how active, selected and cleared states look.
     */
    public abstract void setActive(boolean active);
    public abstract void onItemSelected();
    public abstract void onItemCleared();
}
