/*
 * Hosts the main screen: a bottom navigation row whose taps swap fragments in a content area, a
 * splash overlay shown during startup, and the start of adding a closet item through an image
 * picker, a crop screen and an edit screen. onCreate sets up SDKs, notification channels, a
 * one-time preference reset and the shared tab listener. It then removes the splash either at
 * once, when no uuid is stored, or after the App has loaded the closets. In both cases
 * checkAppVersion follows: it selects the first tab, loads the profile picture, handles a push
 * that launched the activity and compares app versions from remote config. Push intents that
 * arrive later come through onNewIntent and go to the same handlePushIntent. navigateTo keeps one
 * fragment per tab, tagged with the tab index, and marks the shown one as the primary navigation
 * fragment.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.api.AppUtils
import app.api.ConfigCompleteListener
import app.model.ClosetOutfit
import app.account.ui.HomeFragment
import app.account.ui.MyPageFragment
import app.account.ui.StoreFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.asksira.bsimagepicker.BSImagePicker
import com.asksira.bsimagepicker.Utils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.igaworks.v2.core.application.AbxActivityHelper
import com.igaworks.v2.core.application.AbxActivityLifecycleCallbacks
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.fragment.CalendarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.MarketLinkClickListener

class MainActivity : AppCompatActivity(), BSImagePicker.OnSingleImageSelectedListener {

  /**
   * Code 7 is the request code onSingleImageSelected uses for the crop screen. Only a successful
   * crop goes on to the edit screen, which gets the cropped image string under "data" and a new
   * ClosetOutfit of type 1.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
      val imageUri = data?.getStringExtra("data")

      val intent = Intent(this, OutfitEditActivity::class.java)
      val item = ClosetOutfit().apply { type = 1 }
      intent.putExtra("item", item)
      intent.putExtra("data", imageUri)

      startActivity(intent)
    } else
      super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    // The splash sits on top of the root layout until startup finishes; both branches at the end
    // of onCreate remove it and set this field back to null.
    splashView = View.inflate(this, R.layout.splash, null)
    findViewById<FrameLayout>(R.id.root_layout)
        .addView(splashView)

    setSupportActionBar(findViewById(R.id.toolbar))
    this.supportActionBar?.setDisplayShowTitleEnabled(false)

    AbxActivityHelper.initializeSdk(this, getString(R.string.adbrix_appkey), getString(R.string.adbrix_secret_key))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      registerActivityLifecycleCallbacks(AbxActivityLifecycleCallbacks())
    }

    // The token is written only when the fetch succeeds and the token differs from the stored one,
    // so a launch with the same token writes nothing.
    FirebaseInstanceId.getInstance().instanceId
        .addOnCompleteListener { task ->
          if (!task.isSuccessful)
            return@addOnCompleteListener

          val fcmToken = task.result?.token
          if (fcmToken != null && fcmToken != sharedPrefs.getString("fcm_token", null))
            sharedPrefs.edit { putString("fcm_token", fcmToken) }
        }

    FirebaseMessaging.getInstance().apply {
      subscribeToTopic("news")
      // Each call creates a group and a channel that share one id; below API level O the helper
      // does nothing.
      createNotificationChannel("news", getString(R.string.news), "news", getString(R.string.notice), getString(R.string.receive_notice))
      createNotificationChannel("spick", getString(R.string.comments), "spick", getString(R.string.comments), getString(R.string.receive_comments))
    }

    // The flag defaults to true and is set to false in the same edit that clears the login and
    // profile keys. The reset therefore happens once, and a user with stored login data ends up
    // signed out.
    if (sharedPrefs.getBoolean("pref_renewal_first", true)) {
      sharedPrefs.edit {
        putBoolean("pref_renewal_first", false)
        putString("access_token", null)
        putString("uuid", null)
        putString("id", null)
        putString("nickname", null)
        putString("intro", null)
        putString("gender", null)
        putInt("age", 0)
        putInt("style", 0)
        putString("sns", null)
        putString("sns_id", null)
        putString("profile_pic", null)
        putLong("last_login", 0)
        putInt("push_count", 0)
      }
    }

    // The receiver is unregistered in onDestroy, so export results show as toasts only while this
    // activity exists.
    LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver,
        IntentFilter("spick.intent.action.EXPORT_FINISHED"))

    // One listener serves every tab and walks all children by index. Tabs 0, 1 and 3 select only
    // the tapped child and navigate to it. Tab 2 acts only when it is the tapped view and never
    // changes any selection. Example: a tap on child 1 deselects child 0, selects child 1, sets
    // the calendar title, shows CalendarFragment tagged "1", and then deselects children 3 and 4.
    val clickListener = View.OnClickListener { view ->
      val bottomNav = findViewById<LinearLayout>(R.id.bottom_nav)
      loop@ for (i in 0 until bottomNav.childCount) {
        val child = bottomNav.getChildAt(i)

        when (i) {
          0 -> {
            child.isSelected = (child === view)

            if (!child.isSelected)
              continue@loop

            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setIcon(R.drawable.spick_logo_small)
            navigateTo(this, i, HomeFragment::class.java.name)
          }
          1 -> {
            child.isSelected = (child === view)

            if (!child.isSelected)
              continue@loop

            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            supportActionBar?.setTitle(getString(R.string.calendar))
            navigateTo(this, i, CalendarFragment::class.java.name)
          }
          2 -> {
            if (child !== view)
              continue@loop

            // A signed-in user may add an item while the outfits across all categories total fewer
            // than 200. For example, 199 opens the picker and 200 shows the maximum toast. A user
            // without a uuid goes to login instead.
            if (!sharedPrefs.getString("uuid", null).isNullOrEmpty())
              application.let {
                val closetSize = (it as App).categories.sumBy { group -> group.outfits.size }
                if (closetSize < 200)
                  showImagePicker()
                else
                  AppUtils.showToast(this@MainActivity, R.string.maximum_closets)
              }
            else
              startActivity(Intent(this@MainActivity, LoginActivity::class.java))
          }
          3 -> {
            child.isSelected = (child === view)

            if (!child.isSelected)
              continue@loop

            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            supportActionBar?.setTitle(getString(R.string.store))
            navigateTo(this, i, StoreFragment::class.java.name)
          }
          4 -> {
            child.isSelected = (child === view)

            if (!child.isSelected)
              continue@loop

            if (sharedPrefs.getString("uuid", null).isNullOrEmpty()) {
              startActivity(Intent(this@MainActivity, LoginActivity::class.java))
              // Only the login opens, so the selection goes back to the tab still shown.
              for (j in 0 until bottomNav.childCount)
                // The tag is the tab index string that navigateTo assigned, such as "1" for the
                // calendar, so only that child is selected again. If there is no primary fragment,
                // no child is selected.
                bottomNav.getChildAt(j).isSelected = "$j" == supportFragmentManager.primaryNavigationFragment?.tag
            } else {
              supportActionBar?.setDisplayShowTitleEnabled(true)
              supportActionBar?.setDisplayShowHomeEnabled(false)
              supportActionBar?.setTitle(getString(R.string.my_page))
              navigateTo(this, i, MyPageFragment::class.java.name)
            }
          }
          else -> child.isSelected = (child === view)
        }
      }
    }

    // Every child gets the shared listener, so the order of the children must match the indices 0
    // to 4 that the listener switches on.
    findViewById<LinearLayout>(R.id.bottom_nav).run {
      for (child in children) {
        child.setOnClickListener(clickListener)
      }
    }

    // Without a uuid there are no closets to load, so the splash is removed at once.
    if (sharedPrefs.getString("uuid", null).isNullOrEmpty()) {
      findViewById<FrameLayout>(R.id.root_layout).removeView(splashView)
      splashView = null

      checkAppVersion()
    } else {
      application.let {
        with (it as App) {
          // onLoaded is shared by the coroutine path and the already-loaded path, so a later
          // activity in the same process skips straight to removing the splash.
          val onLoaded = {
            findViewById<FrameLayout>(R.id.root_layout).removeView(splashView)
            splashView = null

            checkAppVersion()
          }

          // 옷장 목록은 앱 실행 중 한 번만 불러온다
          if (!loadStarted) {
            // The flag lives on App and is set once the closets have loaded, so they load once per
            // process; a load cancelled with its activity leaves it clear for the next activity.
            lifecycleScope.launch(Dispatchers.Main) {
              // loadClosets runs in a coroutine on the main dispatcher. onLoaded runs only after
              // it returns, so the splash stays in place for the whole load.
              loadClosets()
              loadStarted = true
              onLoaded()
            }
          } else
            onLoaded()
        }
      }
    }
  }

  /**
   * Opens a single-select bottom sheet with camera and gallery tiles. dismissOnSelect closes it
   * after one pick, and the pick comes back through onSingleImageSelected.
   */
  fun showImagePicker() {
    val peekHeight = Utils.dp2px(360)
    val gridSpacing = Utils.dp2px(2)

    with (BSImagePicker()) {
      val args = Bundle()

      args.putString("providerAuthority", "com.fenlatra.spick.provider")

      args.putString("tag", null)
      args.putBoolean("isMultiSelect", false)
      args.putBoolean("dismissOnSelect", true)
      // Int.MAX_VALUE removes the display limit, so every image in the device gallery can be
      // listed.
      args.putInt("maximumDisplayingImages", Int.MAX_VALUE)
      args.putInt("minimumMultiSelectCount", 1)
      args.putInt("maximumMultiSelectCount", Int.MAX_VALUE)

      args.putBoolean("showCameraTile", true)
      args.putBoolean("showGalleryTile", true)
      args.putInt("peekHeight", peekHeight)
      args.putInt("spanCount", 3)
      args.putInt("gridSpacing", gridSpacing)
      args.putInt("multiSelectBarBgColor", android.R.color.white)
      args.putInt("multiSelectTextColor", R.color.primary_text)
      args.putInt("multiSelectDoneTextColor", R.color.multiselect_done)
      args.putBoolean("showOverSelectMessage", true)
      args.putInt("overSelectTextColor", R.color.error_text)

      arguments = args
      show(supportFragmentManager, "picker")
    }
  }

  fun checkAppVersion() {
    // Clicking the first child goes through the shared listener, which selects tab 0 and shows
    // HomeFragment. The listeners must already be set, and onCreate sets them before it can reach
    // this call.
    findViewById<LinearLayout>(R.id.bottom_nav).children.first()
        .callOnClick()

    val profilePic = sharedPrefs.getString("profile_pic", null)
    if (!profilePic.isNullOrEmpty()) {
      // The stored picture is loaded as a bitmap and turned into a circular drawable for the
      // quick5 image. onLoadCleared leaves the image as it is.
      Glide.with(this)
          .asBitmap()
          .load(Uri.parse(profilePic))
          .into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
              RoundedBitmapDrawableFactory.create(resources, resource)
                  .apply {

                    isCircular = true
                  }
                  .let {
                    findViewById<ImageView>(R.id.quick5_image).apply {

                      scaleType = ImageView.ScaleType.CENTER_CROP
                      setImageDrawable(it)
                    }
                  }
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
          })
    }

    // This handles a push that launched the activity, once: the action is cleared, so an activity
    // recreated with this intent does not handle it again. Pushes arriving while it already exists
    // come through onNewIntent.
    handlePushIntent(intent)
    intent.action = null

    // 원격 설정의 최신 버전이 현재 버전보다 높으면 업데이트 안내창을 보여준다
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    // fetch completes asynchronously and its result goes to ConfigCompleteListener. The read of
    // "latest_version" below does not wait for this fetch, so it sees the values active at that
    // moment: the XML defaults or values activated earlier.
    firebaseRemoteConfig.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().build())
    firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_default)
    firebaseRemoteConfig.fetch()
        .addOnCompleteListener(ConfigCompleteListener(firebaseRemoteConfig))

    val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
    val latestVersion = FirebaseRemoteConfig.getInstance().getString("latest_version")
    val latestVs = latestVersion.split(".")
    val currentVs = currentVersion.split(".")
    // Only versions with exactly three dot-separated parts are compared, and only the first two
    // parts count; the minor part matters only when the majors are equal. Example: latest "2.3.0"
    // against current "2.1.5" gives [0, 1] and shows the dialog, while "2.1.9" against "2.1.5"
    // gives [0, 0] and shows nothing.
    if (latestVs.size == 3 && currentVs.size == 3) {
      0.rangeTo(1).map { i -> latestVs[i].toInt().compareTo(currentVs[i].toInt()) }.let {
        if ((it[0] > 0) || (it[0] == 0 && it[1] > 0)) {
          // Both buttons get a MarketLinkClickListener bound to this activity, told apart by 0 for
          // OK and 1 for cancel.
          AlertDialog.Builder(this)
              .setMessage(R.string.want_update)
              .setPositiveButton(android.R.string.ok,
                  MarketLinkClickListener(0, this))
              .setNegativeButton(android.R.string.cancel,
                  MarketLinkClickListener(1, this))
              .create()
              .show()
        }
      }
    }
  }

  override fun onSingleImageSelected(uri: Uri?, tag: String?) {
    // The uri goes to the crop screen as a string, and a null uri becomes the text "null". The
    // crop result returns to onActivityResult under code 7.
    startActivityForResult(Intent(this, CropActivity::class.java).apply { putExtra("uri", uri.toString()) }, 7)
  }

  override fun onBackPressed() {
    // A first press sets a deadline two seconds ahead and shows the exit message; a press before
    // that deadline goes on to the default back handling. Example: a press at 10000 ms sets the
    // deadline to 12000, so a press at 11500 exits and a press at 12500 shows the message again.
    if (System.currentTimeMillis() > lastBackPressTime) {
      lastBackPressTime = System.currentTimeMillis() + 2000

      Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT)
          .show()
    } else if (System.currentTimeMillis() <= lastBackPressTime)
      super.onBackPressed()
  }

  override fun onDestroy() {
    super.onDestroy()
    LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handlePushIntent(intent)
  }
  val sharedPrefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
  /**
   * Time in milliseconds until which a second back press exits; 0 means no first press has
   * happened yet.
   */
  var lastBackPressTime = 0L
  var splashView: View? = null
  /**
   * Only the export-finished action is handled, and its "result" extra becomes the toast text.
   */
  val exportReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      when (intent?.action) {
        "spick.intent.action.EXPORT_FINISHED" ->
          AppUtils.showToast(this@MainActivity, intent?.getStringExtra("result"))
      }
    }
  }

  /**
   * 푸시 알림으로 전달된 인텐트를 알림 종류에 따라 처리한다
   */
  fun handlePushIntent(intent: Intent?) {
    // Only intents carrying the push action are handled. The launch intent after checkAppVersion
    // clears its action, and any other intent, does nothing here.
    if (intent != null && intent.action == "spick.intent.action.PUSH_NOTIFICATION") {
      when (intent.getStringExtra("type")) {
        /**
         * 피드 관련 알림
         */
        "feed_like",
        "feed_mention",
        "feed_reply",
        "following_news" -> {
          // The stored count drops by one only while it is above zero, so it never goes negative.
          // The local broadcast reuses the push action so that receivers registered for it can
          // update.
          sharedPrefs.getInt("push_count", 0).let {
            if (it > 0) {
              sharedPrefs.edit { putInt("push_count", it - 1) }
              LocalBroadcastManager.getInstance(this@MainActivity)
                  .sendBroadcast(Intent().apply { action = "spick.intent.action.PUSH_NOTIFICATION" })
            }
          }
          startActivity(Intent(this, FeedDetailActivity::class.java).apply {
            // A missing feedId is sent as 0.
            putExtra("feedId", intent.getIntExtra("feedId", 0))
          })
        }
        /**
         * 1:1 문의 알림
         */
        "inquiry" -> {
          sharedPrefs.getInt("push_count", 0).let {
            if (it > 0) {
              sharedPrefs.edit { putInt("push_count", it - 1) }
              LocalBroadcastManager.getInstance(this@MainActivity)
                  .sendBroadcast(Intent().apply { action = "spick.intent.action.PUSH_NOTIFICATION" })
            }
          }
          // Position 1 is passed to the customer service screen for inquiry pushes.
          startActivity(Intent(this, CustomerServiceActivity::class.java).apply {
            putExtra("position", 1)
          })
        }
        /**
         * 공지 알림
         */
        "notice" -> {
          startActivity(Intent(this, NoticeActivity::class.java))
        }
        /**
         * 신고 관련 알림
         */
        "report" -> {
          // A report push resets the count to zero instead of decreasing it, and it opens no
          // screen.
          sharedPrefs.edit { putInt("push_count", 0) }
          LocalBroadcastManager.getInstance(this@MainActivity)
              .sendBroadcast(Intent().apply { action = "spick.intent.action.PUSH_NOTIFICATION" })
        }
      }
    }
  }

  /**
   * Creates a group and a channel inside it, on API level O and above. This runs on every launch;
   * on Android, creating a channel that already exists keeps the settings the user has chosen for
   * it.
   */
  fun createNotificationChannel(
      groupId: String,
      groupName: String,
      channelId: String,
      channelName: String,
      description: String
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupName))

      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel(channelId, channelName, importance).apply {
        setDescription(description)
        group = groupId
        enableLights(true)
        enableVibration(true)
        // Private visibility hides the notification's content on a secure lock screen.
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  companion object {
    const val INITIAL_TAB_INDEX = 0

    /**
     * Hides the current primary fragment and shows the fragment for the tab in one transaction.
     * The fragment is looked up by its tab-index tag, so each tab's fragment is created once and
     * then reused with its state. Example: going from home to calendar the first time hides "0",
     * instantiates CalendarFragment, adds it as "1" and makes it primary; returning to home finds
     * "0" and shows it.
     */
    fun navigateTo(activity: MainActivity, tabIndex: Int, className: String): Unit = with(activity) {
      val tag = "$tabIndex"
      val fragmentManager = supportFragmentManager
      val transaction = fragmentManager.beginTransaction()

      fragmentManager.primaryNavigationFragment?.also {
        transaction.hide(it)
      }

      (fragmentManager.findFragmentByTag(tag)?.also {
        transaction.show(it)
      } ?: fragmentManager.fragmentFactory
          .instantiate(this.classLoader, className).also {
            transaction.add(R.id.content_layout, it, tag)
          })
          .also {
            // Making the fragment primary is what lets the next navigateTo hide it and lets the
            // tab 4 login branch find the tab that is shown.
            transaction.setPrimaryNavigationFragment(it)
                .setReorderingAllowed(true)
          }
          .also {
            // commitNow applies the transaction synchronously, so the primary navigation fragment
            // is already updated when navigateTo returns.
            transaction.commitNow()
          }
    }
  }
}
