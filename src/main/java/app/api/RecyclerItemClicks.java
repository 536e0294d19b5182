/*
 * Delivers clicks on RecyclerView items, and on chosen child views, to one listener together with
 * the item's adapter position. setOnItemClickListener wraps a function as the listener and
 * registers the attach listener. From then on, every item view attached to the window gets click
 * handlers on itself and on each child found by the configured ids. Views already attached at that
 * moment get handlers only once they are attached again.
 */
package app.api;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class RecyclerItemClicks {
    public final RecyclerView.OnChildAttachStateChangeListener attachListener;
    /**
     * Read when a click happens, not when handlers are installed, so replacing it redirects clicks
     * on views that already have handlers.
     */
    public OnChildClickListener listener;
    /**
     * Read at each attach, so changing the array affects only views attached afterwards; ids not
     * found in a given item view are ignored.
     */
    public Integer[] childIds;
    public final RecyclerView recyclerView;
    public interface OnChildClickListener {
        void onItemClick(int position, View v, RecyclerView.ViewHolder holder);
    }
    public RecyclerItemClicks(RecyclerView recyclerView, Integer[] childIds) {
        this.recyclerView = recyclerView;
        this.childIds = childIds;

        this.attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // the item view and the configured child views all report the item's position
                if (listener != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                            // The position is looked up at click time, so a recycled or moved view
                            // reports its current slot; NO_POSITION, as during a pending removal
                            // or relayout, drops the click.
                            int position = holder.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                listener.onItemClick(position, v, holder);
                            }
                        }
                    });

                    Integer[] ids = RecyclerItemClicks.this.childIds;
                    if (ids != null) {
                        for (Integer id : ids) {
                            View child = view.findViewById(id);
                            if (child != null) {
                                child.setOnClickListener(v -> {
                                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                                    int position = holder.getAdapterPosition();
                                    if (position != RecyclerView.NO_POSITION) {
                                        listener.onItemClick(position, v, holder);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        };
    }

    /**
     * Sets the listener from a function of position, clicked view and holder,
     * and starts watching attached children.
     */
   public final void setOnItemClickListener(final Function3<? super Integer, ? super View, ? super RecyclerView.ViewHolder, Unit> block) {
        this.listener = new FunctionItemClickListener(block);
        // Registration happens here rather than in the constructor, so no handlers are installed
        // before a listener exists.
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }
}
