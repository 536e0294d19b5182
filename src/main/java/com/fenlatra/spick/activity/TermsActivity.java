/*
 * Shows three legal texts (service terms, privacy policy and location terms) as tabs in a pager,
 * under a toolbar with a back arrow. The "position" intent extra chooses the first tab and
 * defaults to 0. Each page is a TermsFragment that receives its page index as "type" and reads a
 * Korean or English text asset depending on AppUtils2.getLanguage. Activity views are reached
 * through findCachedView.
 */
package com.fenlatra.spick.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import app.api.AppUtils2;

import java.util.HashMap;

import kotlin.text.StringsKt;

public final class TermsActivity extends AppCompatActivity {

    public HashMap viewCache;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back, and the superclass result is returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // The toolbar becomes the action bar; its title is hidden and its up arrow is shown, using
        // back_24 as the icon.
        setSupportActionBar((Toolbar) findCachedView(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((Toolbar) findCachedView(R.id.toolbar)).setNavigationIcon(R.drawable.back_24);
        int position;
        position = getIntent().getIntExtra("position", 0);


        ViewPager pager = (ViewPager) findCachedView(R.id.pager);
        // With three pages, a limit of 2 keeps every page alive once it has been created.
        pager.setOffscreenPageLimit(2);
        ((TabLayout) findCachedView(R.id.tab_layout)).setupWithViewPager((ViewPager) findCachedView(R.id.pager));
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        pager.setAdapter(new TermsActivity.TermsPagerAdapter(fragmentManager));

        // This must come after setAdapter, because a ViewPager without an adapter ignores
        // setCurrentItem. An out-of-range position is clamped to the pages that exist.
        pager.setCurrentItem(position);
    }

    /**
     * It has no null-root check here, because the activity owns its content view. A null result is
     * looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public static final class TermsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_terms, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Context context = this.getContext();
            if (context != null) {
                Bundle arguments = this.getArguments();
                // Missing arguments leave type null, which falls through to the location branch.
                // Type 0 gives terms, 1 gives privacy, and anything else gives location.
                Integer type = arguments != null ? arguments.getInt("type", 0) : null;
                String content = null;
                if (type != null && type == 0) {
                    // The language compare ignores case, so both "ko" and "KO" pick the Korean
                    // file; any other language gets the _en file.
                    content = AppUtils2.INSTANCE.readAsset(context, StringsKt.equals(AppUtils2.INSTANCE.getLanguage(context), "ko", true) ? "terms.txt" : "terms_en.txt");
                } else if (type != null && type == 1) {
                    content = AppUtils2.INSTANCE.readAsset(context, StringsKt.equals(AppUtils2.INSTANCE.getLanguage(context), "ko", true) ? "privacy.txt" : "privacy_en.txt");
                } else {
                    content = AppUtils2.INSTANCE.readAsset(context, StringsKt.equals(AppUtils2.INSTANCE.getLanguage(context), "ko", true) ? "location.txt" : "location_en.txt");
                }

                TextView textView = view.findViewById(R.id.text_view);
                textView.setText(content);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }
    }

    /**
     * Passes each page's index as "type", so the page position alone decides which text is shown.
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, and the
     * others stay at STARTED.
     */
    public static final class TermsPagerAdapter extends FragmentPagerAdapter {

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new TermsActivity.TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    // The titles follow the same 0, 1 and default mapping as the fragment's type,
                    // so each tab's title matches its text.
                    title = App.getAppContext().getString(R.string.terms_and_conditions_service);
                    break;
                case 1:
                    title = App.getAppContext().getString(R.string.privacy_policy);
                    break;
                default:
                    title = App.getAppContext().getString(R.string.location_terms);
                    break;
            }
            return title;
        }

        public TermsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
    }
}
