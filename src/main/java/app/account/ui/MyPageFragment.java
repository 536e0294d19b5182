/*
 * Shows the signed-in user's page from the default SharedPreferences: picture, nickname, id, intro
 * and a settings menu entry. It also has follower and following buttons that open FriendsActivity,
 * and a four-tab pager of child list fragments. The preferences object is created lazily on the
 * first getPreferences call, which needs the fragment to be attached. Each onResume rereads the
 * profile fields and launches a main-dispatcher coroutine that runs ProfileLoader with this
 * fragment. Views come through findCachedView, whose cache is cleared in onDestroyView.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.fenlatra.spick.activity.FriendsActivity;
import com.fenlatra.spick.activity.SettingsActivity;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class MyPageFragment extends Fragment {

    public static final int DEFAULT_TAB_INDEX = 0;
    /**
     * Holds the SharedPreferences; PreferencesInitializer builds it on the first getValue, and
     * later calls reuse it.
     */
    public final Lazy preferences;
    public HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
        // never called, so the settings item would not appear.
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_my_page, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // action_settings opens SettingsActivity and reports the item as handled. Any other
            // item goes to super, and its result is returned.
            case R.id.action_settings:
                startActivity(new Intent(this.requireContext(), SettingsActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the value stored under "profile_pic" into the profile image, with ic_profile_photo
        // shown as the placeholder while it loads.
        Glide.with(this.requireContext()).load(getPreferences().getString("profile_pic", null)).apply((new RequestOptions()).placeholder(R.drawable.ic_profile_photo)).into((ImageView) this.findCachedView(R.id.profile_image));
        TextView textView = (TextView) this.findCachedView(R.id.nickname_text);
        textView.setText(getPreferences().getString("nickname", null));
        textView = (TextView) this.findCachedView(R.id.email_text);
        // The value stored under "id" is what fills the email field.
        textView.setText(getPreferences().getString("id", null));

        String intro = getPreferences().getString("intro", null);
        // A missing or empty intro hides the field and clears its text. Otherwise the field is
        // made visible and filled, so text from a previous resume never lingers.
        if (intro == null || intro.length() == 0) {
            textView = (TextView) this.findCachedView(R.id.intro_text);

            textView.setVisibility(View.GONE);
            textView = (TextView) this.findCachedView(R.id.intro_text);
            textView.setText(null);
        } else {
            textView = (TextView) this.findCachedView(R.id.intro_text);
            textView.setVisibility(View.VISIBLE);
            textView = (TextView) this.findCachedView(R.id.intro_text);
            textView.setText(intro);
        }

        // Each resume builds a new scope on the main dispatcher and starts ProfileLoader.load for
        // this fragment in it, with the default start mode.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new ProfileLoader(this).load(continuation));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((LinearLayout) this.findCachedView(R.id.follower_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(requireContext(), FriendsActivity.class);
                intent.putExtra("nickname", getPreferences().getString("nickname", null));
                intent.putExtra("post_uuid", getPreferences().getString("uuid", null));
                startActivity(intent);
            }
        });
        ((LinearLayout) this.findCachedView(R.id.following_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(requireContext(), FriendsActivity.class);
                intent.putExtra("nickname", getPreferences().getString("nickname", null));
                intent.putExtra("post_uuid", getPreferences().getString("uuid", null));
                startActivity(intent);
            }
        });

        ((TabLayout) this.findCachedView(R.id.tab_layout)).setupWithViewPager((ViewPager) this.findCachedView(R.id.pager));
        ViewPager pager = (ViewPager) this.findCachedView(R.id.pager);
        // Using the child fragment manager makes this fragment own the tab fragments, so they are
        // created and destroyed with it.
        FragmentManager fragmentManager = this.getChildFragmentManager();
        pager.setAdapter(new MyPageFragment.MyPagerAdapter(fragmentManager));
    }

    /**
     * The first call runs PreferencesInitializer, which calls requireContext. Calling it before
     * the fragment is attached therefore throws IllegalStateException.
     */
    public final SharedPreferences getPreferences() {
        return (SharedPreferences) this.preferences.getValue();
    }

    public MyPageFragment() {
        MyPageFragment.PreferencesInitializer initializer = new MyPageFragment.PreferencesInitializer();
        this.preferences = LazyKt.lazy(initializer);
    }

    /**
     * Has a fixed four pages. Positions 0, 1 and 2 are feed, closet and like, and any other
     * position, in practice 3, is the viewed list. Titles come from the App context, so they do
     * not depend on this fragment being attached.
     */
    public static final class MyPagerAdapter extends FragmentPagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = App.getAppContext().getString(R.string.spick_feed);
                    break;
                case 1:
                    title = App.getAppContext().getString(R.string.closet);
                    break;
                case 2:
                    title = App.getAppContext().getString(R.string.like);
                    break;
                default:
                    title = App.getAppContext().getString(R.string.viewed_list);
            }

            return title;
        }

        /**
         * The one-argument FragmentPagerAdapter constructor uses the legacy user-visible-hint
         * behaviour, unlike TermsPagerAdapter.
         */
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position already
            // exists in the manager, so each call returns a fresh instance.
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new FeedFragment();
                    break;
                case 1:
                    fragment = new ClosetFragment();
                    break;
                case 2:
                    fragment = new LikeFragment();
                    break;
                default:
                    fragment = new ViewedFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Works like the dialog's cache: a miss calls findViewById on the root. It returns null while
     * the fragment has no view.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * A Kotlin zero-argument function, which is why it calls super(0). invoke returns the default
     * shared preferences for the fragment's context.
     */
    final class PreferencesInitializer extends Lambda implements Function0 {

        @Override
        public final SharedPreferences invoke() {
            Context context = MyPageFragment.this.requireContext();
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        PreferencesInitializer() {
            super(0);
        }
    }
}
