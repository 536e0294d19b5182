/*
 * Shows the members tied to one post in a searchable list and lets the user follow or unfollow
 * each one, or open a member's screen. onViewCreated reads the "mode" and "post_uuid" arguments,
 * builds a FriendAdapter, adds dividers and wires both the search box and the row clicks. The
 * adapter keeps the full list (items) and the search results (filterItems), and its isFilter flag
 * picks which list is counted, bound and clicked. The search listener and the click handler both
 * act on that same adapter state. Views are looked up through getCachedView, and onDestroyView
 * empties that cache.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenlatra.spick.R;
import com.fenlatra.spick.activity.MemberActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Banner;
import app.api.RecyclerItemClicks;
import app.base.BaseFragment;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class FriendsFragment extends BaseFragment
{
    /**
     * Mode 0 opens a row's member by item.title (member_uuid); any other value opens it by
     * item.imageUrl (friend_uuid).
     */
    public int mode = 0;
    /**
     * Created in onViewCreated only when a post_uuid argument is present; it stays null otherwise.
     */
    public FriendAdapter adapter;
    /**
     * Copied from the post_uuid argument and compared with the stored "uuid" preference to decide
     * whether follow buttons show.
     */
    public String postUuid;
    /**
     * Maps view ids to found views; getCachedView creates it on first use and clearViewCache
     * empties it.
     */
    public HashMap viewCache;

    /**
     * The default SharedPreferences, resolved on first getValue() through requireContext(), so the
     * first access must happen while the fragment is attached.
     */
    public final Lazy<SharedPreferences> prefs;

    public FriendsFragment()
    {
        final class SharedPreferencesProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences>
        {
            public SharedPreferencesProvider()
            {
                super(0);
            }

            @Override
            public SharedPreferences invoke()
            {
                return PreferenceManager.getDefaultSharedPreferences(FriendsFragment.this.requireContext());
            }
        }
        // Built here but evaluated later, because requireContext() would throw before the fragment
        // has a context.
        this.prefs = LazyKt.lazy(new SharedPreferencesProvider());
    }

    // Loads the friend list in a coroutine on the main dispatcher.
    @Override
    public void loadData()
    {
        // Each call builds a fresh scope on Dispatchers.Main and starts FriendsLoadJob(this).load
        // at once (CoroutineStart.DEFAULT).
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new FriendsLoadJob(this).load(continuation));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy; without clearing, getCachedView would
        // hand them back after the view is recreated.
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Both a missing bundle and a missing key give mode 0, since getInt defaults to 0.
        this.mode = arguments != null ? arguments.getInt("mode") : 0;

        String postUUID = null;
        arguments = this.getArguments();
        if (arguments != null)
            postUUID = arguments.getString("post_uuid");

        // Without post_uuid the fragment skips all the setup below: no search listener, adapter,
        // divider or click handling.
        if (postUUID == null)
            return;

        this.postUuid = postUUID;
        SearchView searchView = (SearchView) this.getCachedView(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                RecyclerView list = (RecyclerView) FriendsFragment.this.getCachedView(R.id.list);
                // Ignores typing until the list has an adapter.
                if (list.getAdapter() == null)
                {
                    return false;
                }

                // An empty or null query turns filtering off and hides the "none" text, so the
                // full items list shows again.
                if (newText == null || newText.length() == 0)
                {
                    TextView noneText = (TextView) FriendsFragment.this.getCachedView(R.id.search_none_text);
                    noneText.setVisibility(View.GONE);
                    getAdapter(FriendsFragment.this).isFilter = false;
                    getAdapter(FriendsFragment.this).filterItems.clear();
                }
                else
                {
                    FriendAdapter friendAdapter = getAdapter(FriendsFragment.this);
                    friendAdapter.isFilter = true;
                    friendAdapter.filterItems.clear();
                    // The match is case-sensitive (ignoreCase false): "an" matches "Dana" but not
                    // "ANNA", and an item with a null linkUrl never matches.
                    for (Banner friend : friendAdapter.items)
                    {
                        String nickname = friend.linkUrl;
                        if (nickname != null && StringsKt.contains(nickname, newText, false))
                            friendAdapter.filterItems.add(friend);
                    }

                    // The "none" text shows only when nothing matched.
                    if (!friendAdapter.filterItems.isEmpty())
                    {
                        TextView noneText = (TextView) FriendsFragment.this.getCachedView(R.id.search_none_text);
                        noneText.setVisibility(View.GONE);
                    }
                    else
                    {
                        TextView noneText = (TextView) FriendsFragment.this.getCachedView(R.id.search_none_text);
                        noneText.setVisibility(View.VISIBLE);
                    }
                }

                // A full refresh is needed because both the displayed list and its size can
                // change.
                getAdapter(FriendsFragment.this).notifyDataSetChanged();
                // Returning false leaves SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                ((SearchView) FriendsFragment.this.getCachedView(R.id.search_view)).clearFocus();
                // Submit only clears focus, since the list was already filtered as the text
                // changed.
                return false;
            }
        });

        // Follow buttons show only when postUuid equals the stored "uuid"; a missing preference
        // never equals the non-null postUuid, so the buttons are hidden.
        this.adapter = new FriendAdapter(this.mode, Intrinsics.areEqual(this.postUuid, this.prefs.getValue().getString("uuid", null)));
        RecyclerView list = (RecyclerView) this.getCachedView(R.id.list);
        list.setAdapter(this.adapter);
        RecyclerView decoratedList = (RecyclerView) this.getCachedView(R.id.list);
        Context context = this.requireContext();
        // Dividers go between rows.
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // If the drawable can't be found, the decoration keeps its default divider.
        Drawable drawable = ContextCompat.getDrawable(this.requireContext(), R.drawable.list_line);
        if (drawable != null)
            divider.setDrawable(drawable);

        decoratedList.addItemDecoration(divider);
        RecyclerView clickList = (RecyclerView) this.getCachedView(R.id.list);
        // Child ids handed to RecyclerItemClicks; the handler tells follow_button clicks apart
        // from row clicks by the clicked view's id.
        Integer[] clickIds = new Integer[] {R.id.follow_button};

        final class ItemClickHandler extends Lambda<Unit> implements Function3<Integer, View, RecyclerView.ViewHolder, Unit>
        {
            @Override
            public Unit invoke(Integer position, View clickedView, RecyclerView.ViewHolder holder)
            {
                int index = position.intValue();
                // Reads from whichever list is on screen, so during a search the position indexes
                // filterItems, not items.
                Banner item = (getAdapter(FriendsFragment.this).isFilter ? getAdapter(FriendsFragment.this).filterItems : getAdapter(FriendsFragment.this).items).get(index);
                if (clickedView.getId() == R.id.follow_button)
                {
                    Function2 task;
                    // A selected follow button means the member is already followed.
                    if (clickedView.isSelected())
                    {
                        // The job receives the item and its index in the displayed list.
                        task = (scope, continuation) -> new RemoveFriendJob(FriendsFragment.this, item, index).remove((kotlin.coroutines.Continuation) continuation);
                    }
                    else
                    {
                        task = (scope, continuation) -> new AddFriendJob(FriendsFragment.this, item, index).add((kotlin.coroutines.Continuation) continuation);
                    }
                    // The chosen job runs in a new main-dispatcher scope, like loadData.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, task);
                }
                else
                {
                    Intent intent;
                    String uuid;
                    if (FriendsFragment.this.mode == 0)
                    {
                        intent = new Intent(FriendsFragment.this.getContext(), MemberActivity.class);
                        uuid = item.title;
                    }
                    else
                    {
                        intent = new Intent(FriendsFragment.this.getContext(), MemberActivity.class);
                        uuid = item.imageUrl;
                    }
                    // The member id goes under the "post_uuid" key whatever the mode.
                    intent.putExtra("post_uuid", uuid);
                    FriendsFragment.this.startActivity(intent);
                }
                return Unit.INSTANCE;
            }

            public ItemClickHandler()
            {
                // Arity 3 matches the three invoke parameters: position, view and holder.
                super(3);
            }
        }

        new RecyclerItemClicks(clickList, clickIds).setOnItemClickListener(new ItemClickHandler());
    }

    // Caches views looked up by id until the cache is cleared.
    public final View getCachedView(int id) {
        // Created lazily, so the first lookup after construction works without setup.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = (View) this.viewCache.get(id);
        // A null result from findViewById is stored too, but get returns null for it, so the
        // lookup is retried on the next call.
        if (view == null) {
            View root = this.getView();
            // Before onCreateView or after the view is gone there is no root; the method returns
            // null and caches nothing.
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Static accessor that the nested listeners and handlers use to reach the fragment's adapter.
     */
    public static final FriendAdapter getAdapter(FriendsFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Positions always refer to filterItems while isFilter is true and to items otherwise;
     * binding, counting and click lookup all follow this rule.
     */
    public static final class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public boolean isFilter;
        public final ArrayList<Banner> items;
        public final ArrayList<Banner> filterItems;
        /**
         * Fixed when the adapter is built; it decides for every row whether the follow button
         * shows.
         */
        public final boolean showFollow;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
            // The holder keeps the adapter so that bind can read showFollow.
            return new FriendViewHolder(itemView, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendViewHolder friendHolder = (FriendViewHolder) holder;
            Banner item;
            if (this.isFilter) {
                item = this.filterItems.get(position);
            } else {
                item = this.items.get(position);
            }

            friendHolder.bind(item);
        }

        @Override
        public int getItemCount() {
            // Uses the same list choice as onBindViewHolder, so every bound position is within
            // range.
            return (this.isFilter ? this.filterItems : this.items).size();
        }

        public FriendAdapter(int mode, boolean showFollow) {
            // Both lists start empty; filterItems is refilled on each query change.
            this.showFollow = showFollow;
            this.items = new ArrayList<>();
            this.filterItems = new ArrayList<>();
        }

        public static final class FriendViewHolder extends RecyclerView.ViewHolder {
            public final FriendAdapter adapter;

            public final void bind(Banner item) {
                String imageUrl = item.caption;
                // A null or empty caption shows the placeholder directly; otherwise Glide loads
                // the caption with the placeholder shown until the image arrives.
                boolean noImage = imageUrl == null || imageUrl.length() == 0;
                if (!noImage) {
                    Glide.with((ImageView) this.itemView.findViewById(R.id.image_view)).load(item.caption)
                            .apply(new RequestOptions().placeholder(R.drawable.ic_profile_photo))
                            .into((ImageView) this.itemView.findViewById(R.id.image_view));
                } else {
                    ((ImageView) this.itemView.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_profile_photo);
                }

                TextView nicknameText = (TextView) this.itemView.findViewById(R.id.nickname_text);
                nicknameText.setText(item.linkUrl);
                TextView introText = (TextView) this.itemView.findViewById(R.id.intro_text);
                String intro = item.badge;
                // An empty or null badge is shown as "-", so the row never shows a blank intro.
                boolean noIntro = intro == null || intro.length() == 0;
                if (noIntro) {
                    intro = "-";
                } else {
                    intro = item.badge;
                }

                introText.setText(intro);
                // The selected state mirrors item.visible (following); the click handler reads it to choose
                // unfollow or follow.
                if (this.adapter.showFollow) {
                    LinearLayout followButton = (LinearLayout) this.itemView.findViewById(R.id.follow_button);
                    followButton.setSelected(item.visible);
                } else {
                    LinearLayout followButton = (LinearLayout) this.itemView.findViewById(R.id.follow_button);
                    // Because showFollow never changes for an adapter, a recycled holder never
                    // needs its visibility restored.
                    followButton.setVisibility(View.GONE);
                }
            }

            public FriendViewHolder(View itemView, FriendAdapter adapter) {
                super(itemView);
                // The holder keeps a reference to its adapter for the lifetime of the view.
                this.adapter = adapter;
            }
        }
    }
}
