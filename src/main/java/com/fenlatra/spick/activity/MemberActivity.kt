/*
 * Shows another member's profile: onCreate reads the "post_uuid" extra, sets up the collapsing app
 * bar, the follow and friends-list buttons and a two-page feed/closet pager, then calls
 * loadMember. loadMember fetches a Coupon off the main thread and stores it in member, and every
 * click handler checks member first, so taps before the fetch finishes do nothing. Follow and
 * unfollow requests update member's minPurchase and terms locally after a successful result rather
 * than fetching again. Coming back from the friends list with RESULT_OK runs loadMember again to
 * refresh the counts.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import app.account.ui.ClosetFragment
import app.account.ui.FeedFragment
import app.api.ApiClient
import app.api.AppUtils
import app.api.MemberFetcher
import app.model.ClosetOutfit
import app.model.Coupon
import kotlinx.android.synthetic.main.activity_member.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class MemberActivity : AppCompatActivity() {
    /**
     * Builds a new fragment for each page: position 1 gets ClosetFragment and any other position
     * gets FeedFragment. Both receive the same post_uuid argument, so each page shows content for
     * the member being viewed.
     */
    class MemberPagerAdapter(fm: FragmentManager, private val postUuid: String) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val fragment: Fragment
            val b = Bundle()
            if (position == 1) {
                fragment = ClosetFragment()
            } else {
                fragment = FeedFragment()
            }
            b.putString("post_uuid", postUuid)
            fragment.arguments = b
            return fragment
        }

        /**
         * getItem and getPageTitle must stay in step with this count: page 0 is the feed and page
         * 1 is the closet.
         */
        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) App.getAppContext().getString(R.string.spick_feed) else App.getAppContext().getString(R.string.closet)
        }
    }

    /**
     * Null until loadMember succeeds; the click handlers and the collapsed-title listener read it,
     * and the follow handlers change it in place.
     */
    private var member: Coupon? = null

    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }
    /**
     * Assigned only when the intent carries post_uuid; all setup in onCreate that reads it sits
     * inside that branch.
     */
    private lateinit var postUuid: String

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Fetches on the IO dispatcher and returns to Main for view updates; because the coroutine
     * runs in lifecycleScope, it is cancelled when the activity is destroyed. A null result leaves
     * member and the views unchanged.
     */
    private fun loadMember(uuid: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            val user = withContext(Dispatchers.IO) {
                MemberFetcher(uuid, null).invokeSuspend(Unit) as Coupon?
            }
            if (user != null) {
                member = user
                // The stored "uuid" is compared with the fetched member's code to tell the
                // signed-in user's own profile from someone else's.
                val userUuid = prefs.getString("uuid", null)

                nickname_text.text = user.title

                // The follow button is set up and made visible only when the codes differ; on the
                // user's own profile this block is skipped.
                if (user.code != userUuid) {
                    // A non-null terms counts as following; the follow handler sets terms to the
                    // user's uuid and the unfollow handler sets it to null, which keeps this check
                    // consistent.
                    follow_button.isSelected = user.terms != null
                    follow_button_text.setText(if (follow_button.isSelected) R.string.following else R.string.follow)
                    follow_button.visibility = View.VISIBLE
                }
                // The placeholder shows until Glide finishes loading the image from expiry.
                Glide.with(this@MemberActivity).load(user.expiry).apply(RequestOptions().placeholder(R.drawable.ic_profile_photo)).into(profile_image)
                following_text.text = user.discountPercent.toString()
                // follower_text shows minPurchase, the same value the follow handlers increment
                // and decrement.
                follower_text.text = user.minPurchase.toString()
                intro_text.text = user.description
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 5 is the request code used when opening FriendsActivity. Only a RESULT_OK from it
        // reloads the profile. 7 is the feed's crop result, which opens the outfit editor with a
        // new outfit of type 1. Other results go to the default handling.
        if (requestCode == 5) {
            // A result from request 5 that isn't RESULT_OK falls through: the request 7 check
            // fails, so super handles it.
            if (resultCode == Activity.RESULT_OK) {
                loadMember(postUuid)
                return
            }
        }
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, OutfitEditActivity::class.java)
            intent.putExtra("item", ClosetOutfit().apply { type = 1 })
            intent.putExtra("data", data?.getStringExtra("data"))
            startActivity(intent)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)

        // The default title is hidden because the collapsing toolbar listener below sets the title
        // instead.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.back_24)

        val uuid = intent.getStringExtra("post_uuid")
        // Without the extra, no listeners, pager or fetch are set up, and only the static layout
        // shows.
        if (uuid !== null) {
            postUuid = uuid
            // Shows the nickname as title only while the app bar is fully collapsed
            appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                var isCollapsed = true
                // -1 is a sentinel. The range is read on the first callback, once the app bar has
                // been laid out, and is then reused.
                var scrollRange: Int = -1

                override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                    if (scrollRange == -1) {
                        scrollRange = appbar.totalScrollRange
                    }

                    // verticalOffset runs from 0 when expanded to minus the scroll range when
                    // collapsed. With a range of 300, an offset of -300 gives 0 and the title
                    // shows; an offset of -120 gives 180 and the title is blanked.
                    if (scrollRange + verticalOffset <= 0) {
                        collapsing_toolbar.title = member?.title
                        isCollapsed = true
                    } else if (isCollapsed) {
                        collapsing_toolbar.title = " "
                        isCollapsed = false
                    }
                }
            })

            // The button's selected state decides between the unfollow and follow requests. A tap
            // is ignored until member is loaded and a uuid is stored.
            follow_button.setOnClickListener {
                if (member != null) {
                    val userUuid = prefs.getString("uuid", null)
                    if (userUuid != null) {
                        if (follow_button.isSelected) {
                            lifecycleScope.launch(Dispatchers.Main) {
                                val obj = withContext(Dispatchers.IO) {
                                    ApiClient.instance.postAuthorized(
                                        "https://api.service.example/v1/member/unfriend", Collections.singletonMap(
                                            "friend_uuid", member?.code
                                        )
                                    )
                                }
                                // A null response is treated as a failed request and shows the
                                // try_again toast.
                                if (obj != null) {
                                    if (obj.getBoolean("result")) {
                                        // Mirrors the server change locally: the follower count
                                        // drops by one, for example from 10 to 9, and the text is
                                        // updated without a new fetch.
                                        member!!.minPurchase--
                                        follower_text.text = member!!.minPurchase.toString()
                                        follow_button.isSelected = false
                                        follow_button_text.setText(if (follow_button.isSelected) R.string.following else R.string.follow)
                                        member!!.terms = null
                                        AppUtils.showToast(this@MemberActivity, R.string.friend_terminated)
                                    } else {
                                        // Maps the server's error_code to a string resource by
                                        // name; for example, error_code 3 looks up "error_code_3".
                                        // Any exception from the lookup or the toast is only
                                        // logged.
                                        val errorCode = obj.getInt("error_code")
                                        try {
                                            val errorMessageId = resources.getIdentifier(
                                                "error_code_$errorCode",
                                                "string",
                                                packageName
                                            )
                                            AppUtils.showToast(this@MemberActivity, errorMessageId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                } else {
                                    AppUtils.showToast(this@MemberActivity, R.string.try_again)
                                }
                            }
                        } else {
                            lifecycleScope.launch(Dispatchers.Main) {
                                val obj = withContext(Dispatchers.IO) {
                                    ApiClient.instance.postAuthorized(
                                        "https://api.service.example/v1/member/friend", Collections.singletonMap(
                                            "friend_uuid", member?.code
                                        )
                                    )
                                }
                                if (obj != null) {
                                    if (obj.getBoolean("result")) {
                                        // Raises the local follower count by one, for example from
                                        // 9 to 10, matching a successful follow.
                                        member!!.minPurchase++
                                        follower_text.text = member!!.minPurchase.toString()
                                        follow_button.isSelected = true
                                        follow_button_text.setText(if (follow_button.isSelected) R.string.following else R.string.follow)
                                        // A non-null terms marks the member as followed, the same
                                        // test loadMember uses to select the button.
                                        member!!.terms = userUuid
                                        AppUtils.showToast(this@MemberActivity, R.string.friend_registered)
                                    } else {
                                        val errorCode = obj.getInt("error_code")
                                        try {
                                            val errorMessageId = resources.getIdentifier(
                                                "error_code_$errorCode",
                                                "string",
                                                packageName
                                            )
                                            AppUtils.showToast(this@MemberActivity, errorMessageId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                } else {
                                    AppUtils.showToast(this@MemberActivity, R.string.try_again)
                                }
                            }
                        }
                    }
                }
            }

            // Both count buttons open FriendsActivity with the same extras and request code 5, so
            // a RESULT_OK return reloads the profile through onActivityResult.
            follower_button.setOnClickListener {
                if (member != null) {
                    val i = Intent(this@MemberActivity, FriendsActivity::class.java)
                    i.putExtra("nickname", member?.title)
                    i.putExtra("post_uuid", postUuid)
                    startActivityForResult(i, 5)
                }
            }

            following_button.setOnClickListener {
                if (member != null) {
                    val i = Intent(this@MemberActivity, FriendsActivity::class.java)
                    i.putExtra("nickname", member?.title)
                    i.putExtra("post_uuid", postUuid)
                    startActivityForResult(i, 5)
                }
            }

            // The tab titles come from the adapter's getPageTitle once the adapter is attached on
            // the next line.
            tab_layout.setupWithViewPager(pager)
            pager.adapter = MemberPagerAdapter(supportFragmentManager, postUuid)

            // Loading starts after all listeners are in place, so they are ready when member
            // arrives.
            loadMember(postUuid)
        }
    }
}
