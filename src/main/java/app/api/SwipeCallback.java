package app.api;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeCallback extends ItemTouchHelper.Callback {

    public final SwipeCallbacks callbacks;

    public SwipeCallback(SwipeCallbacks adapter) {
        callbacks = adapter;
    }

    // An item was dragged onto another position.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Positions are read from the holders when the move happens; the result of onItemMove goes
        // back as is.
        int fromPosition = from.getAdapterPosition();
        int toPosition = to.getAdapterPosition();
        return callbacks.onItemMove(fromPosition, toPosition);
    }

    // An item was swiped away.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        callbacks.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    // The selected item changed; a non-zero state means an interaction started.
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is ignored here; clearing is handled in clearView().
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            return;
        }
        // Only Activatable holders get activated or turn swiping on.
        if(viewHolder instanceof Activatable) {
            ((Activatable)viewHolder).onActivated();
            callbacks.setSwipeEnabled(true);
        }
    }

    // The interaction with an item ended; restore its view.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        View view = viewHolder.itemView;
        // Undoes the fade applied in onChildDraw() so a reused view is not left faded.
        view.setAlpha(1);
        if(viewHolder instanceof Activatable) {
            ((Activatable)viewHolder).onDeactivated();
            callbacks.setSwipeEnabled(false);
        }
    }

    // Draws an item; while it is swiped it fades out and follows the finger.
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Example: width 400 and dX -100 give alpha 0.75; at |dX| = width the item is fully
            // transparent.
            float alpha = 1.0f - Math.abs(dX)/ viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
            // The return skips the default drawing for swipes.
            return;
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

}
