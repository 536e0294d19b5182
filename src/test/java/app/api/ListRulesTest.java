/*
 * Checks two list helpers: when EndlessScrollListener asks for another page, and how
 * ExpandableRecyclerAdapter maps flat positions to groups and children as a header is clicked.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paging and expanding rules that the app's lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    /**
     * A layout manager whose item count and last visible position are set by the test, so
     * onScrolled sees chosen numbers without laying anything out.
     */
    static final class Layout extends LinearLayoutManager {
        int count;
        int last;

        Layout() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return last;
        }
    }

    @Test
    public void endlessScrollLoadsEachPageOnceNearTheEndAndRestartsWhenTheListShrinks() {
        Layout layout = new Layout();
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layout) {
            @Override
            public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
                pages.add(page);
            }
        };
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        // With 20 items and item 9 the last visible, the list is not yet near its end, so no page
        // is requested.
        layout.count = 20;
        layout.last = 9;
        listener.onScrolled(view, 0, 10);
        assertEquals(List.of(), pages);
        // At item 16 of 20, page 1 loads, and the second scroll must not request it again before
        // the list grows.
        layout.last = 16;
        listener.onScrolled(view, 0, 10);
        listener.onScrolled(view, 0, 10);
        assertEquals(List.of(1), pages);
        // Once the list has grown to 40 and item 36 shows, page 2 comes exactly once.
        layout.count = 40;
        layout.last = 36;
        listener.onScrolled(view, 0, 10);
        listener.onScrolled(view, 0, 10);
        assertEquals(List.of(1, 2), pages);
        // An empty list resets the count, so when the list next fills to 10 items, paging restarts
        // at page 1.
        layout.count = 0;
        layout.last = -1;
        listener.onScrolled(view, 0, 0);
        layout.count = 10;
        layout.last = 9;
        listener.onScrolled(view, 0, 0);
        listener.onScrolled(view, 0, 0);
        assertEquals(List.of(1, 2, 1), pages);
    }

    /**
     * Two groups with 2 and 1 children. Holders are never needed, since the test reads only
     * counts, types and positions.
     */
    static final class Groups extends ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, Object, Object> {
        final int[] children = {2, 1};

        @Override
        protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int group, int position) {
        }

        @Override
        public int getGroupCount() {
            return children.length;
        }

        @Override
        public int getChildCount(int group) {
            return children[group];
        }

        @Override
        public int getChildViewType(int group, int position) {
            return 1;
        }
    }

    @Test
    public void aGroupHeaderClickShowsAndHidesItsChildren() {
        Groups adapter = new Groups();
        RecyclerView.ViewHolder header = new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {
        };
        // This wires header clicks to group 0. With both groups collapsed only the two headers
        // count, so position 1 is group 1.
        adapter.bindGroupClick(header, 0);
        assertEquals(2, adapter.getItemCount());
        assertEquals(1, adapter.getGroupForPosition(1));

        // Expanding group 0 gives header, child 0, child 1, header. Position 2 is child 1 with
        // type 1 from getChildViewType, and position 3 is group 1's header with child -1.
        header.itemView.performClick();
        assertEquals(4, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(1, adapter.getChildForPosition(2));
        assertEquals(-1, adapter.getChildForPosition(3));
        assertEquals(1, adapter.getGroupForPosition(3));

        // A second click collapses the group, and position 1 is a header again, with type 0.
        header.itemView.performClick();
        assertEquals(2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(1));
    }
}
