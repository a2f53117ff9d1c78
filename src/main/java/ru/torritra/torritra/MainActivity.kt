/*
 * Hosts the app's single main screen: a drawer layout whose left navigation menu swaps fragments
 * in the fragment_main container, plus helpers that fragments call back into for the toolbar
 * title, fullscreen mode, the keyboard and the user avatar. onCreate builds the drawer and header,
 * then shows a start fragment chosen from the launching intent. The avatar flows from a URL in
 * AppPreferences, through a Picasso Target that saves it to a private avatar.png file, and back
 * from that file into the header image. Storage permission gates the editor screen, and other
 * permission results are forwarded to the current fragment.
 */
package ru.torritra.torritra

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ru.torritra.torritra.account.AccountFragment
import ru.torritra.torritra.auth.AuthFragment
import ru.torritra.torritra.camera.BaseLiveFragment
import ru.torritra.torritra.camera.LiveFragment
import ru.torritra.torritra.camera.StreamBroadcastReceiver
import ru.torritra.torritra.donatetv.DonateTVFragment
import ru.torritra.torritra.editor.EditorFragment
import ru.torritra.torritra.editor.overlay.OverlaysManager
import ru.torritra.torritra.editor.widget.EditorPanel
import ru.torritra.torritra.editor.widget.OverlaysEditorView
import ru.torritra.torritra.help.HelpFragment
import ru.torritra.torritra.news.NewsFragment
import ru.torritra.torritra.settings.SettingsActivity
import ru.torritra.torritra.streams.StreamsFragment
import ru.torritra.torritra.support.SupportFragment
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.BitmapUtils
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.ToastHelper
import java.io.File
import java.io.FileOutputStream

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val TAG: String = this::class.java.simpleName

    /**
     * Request code for the storage permission; it is set to 0 after a denial, which makes
     * ensureStoragePermission stop asking and report true.
     */
    private var storagePermissionRequestCode = 7634

    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Set by the first back press and cleared by a timer 2 seconds later; a back press while it is
     * true lets the activity finish.
     */
    private var exitPending = false

    /**
     * Assigned in setupDrawer; onBackPressed, onResume and the header click handlers read it, so
     * setupDrawer must run in onCreate before any of them.
     */
    lateinit var drawer: DrawerLayout
    /**
     * These lazy views are looked up on first access, which only works once setContentView has
     * run.
     */
    val backButton: ImageView by lazy {
        findViewById<ImageView>(R.id.editor_back_button)
    }

    val editorPanel: EditorPanel by lazy {
        findViewById<EditorPanel>(R.id.editor_panel)
    }

    val menuPanel: ImageView by lazy {
        findViewById<ImageView>(R.id.editor_menu_panel)
    }

    val editor: OverlaysEditorView by lazy {
        findViewById<OverlaysEditorView>(R.id.editor)
    }

    private fun showStartFragment() {

        // A target is picked only when the intent carries a "from" extra; for example action
        // "news" with that extra gives NewsFragment, while the same action without it, or any
        // other action, gives StreamsFragment.
        val fragment: Fragment = if (intent.hasExtra("from")) {


            when (intent.action) {
                "donation" -> AccountFragment()

                "news" -> NewsFragment()

                else ->  StreamsFragment()
            }

        } else {
            StreamsFragment()
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_main, fragment)
        transaction.commit()

    }

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the download target
     * strongly until its bitmap arrives.
     */
    private var avatarTarget: Target? = null

    /**
     * Replace fragment within activity
     */
   private fun replaceFragment(fragment: Fragment?, addBackStack:Boolean = false) {


        // A null fragment is ignored, so callers can pass whatever their selection produced.
        if (fragment != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // open transition
                    transaction.replace(R.id.fragment_main, fragment)

                    if (addBackStack)
                        transaction.addToBackStack(null)
                    transaction.commit()
        }


    }

    private fun ensureStoragePermission(): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the permission is requested at runtime; false means the request is now
            // pending and onRequestPermissionsResult will open the editor. Below API 23 the
            // manifest grant is enough, so it returns true.
            if (storagePermissionRequestCode > 0 &&
                    ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), storagePermissionRequestCode)
                return false
            }
        }

        return true

    }

    /**
     * Closes only one drawer, with START checked first.
     */
    private fun closeOpenDrawer() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END)
        }
    }


    private fun setupDrawer() {

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.app_main_toolbar))

        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }

        drawer = findViewById<DrawerLayout>(R.id.root_main_layout)

        // The toggle ties the toolbar's hamburger icon to the drawer and also switches the status
        // bar colour: any slide sets the translucent variant, and closing restores
        // colorPrimaryDark.
        toggle = object : ActionBarDrawerToggle(this, drawer, findViewById<MaterialToolbar>(R.id.app_main_toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            override fun onDrawerClosed(drawerView: View) {
                hideKeyboard()
                super.onDrawerClosed(drawerView)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.setStatusBarColor(ContextCompat.getColor(baseContext, R.color.colorPrimaryDark))

                }

            }

            override fun onDrawerOpened(drawerView: View) {
                hideKeyboard()
                super.onDrawerOpened(drawerView)
            }


            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.setStatusBarColor(ContextCompat.getColor(baseContext, R.color.colorPrimaryDarktrans))

                }

            }

        }

        // syncState after registering the listener makes the icon match whether the drawer is
        // currently open.
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view_left).setNavigationItemSelectedListener(this)


        setupNavHeader()
    }

    /**
     * Downloads the avatar from the stored URL, caches it as avatar.png, and then shows the cached
     * file as a circle; with no stored URL it does nothing.
     */
    fun loadAvatar(imageView: ImageView) {

        val assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE)
        val file = File(assetsDir, "avatar.png")

        if (file.exists()) {
            // Evicts Picasso's in-memory copy of the file so the reload below shows the newly
            // written bytes rather than the old image.
            Picasso.with(applicationContext).invalidate(file)
        }

        // Load avatar for imageView
        if (!AppPreferences.getAvatarUrl(applicationContext).isNullOrEmpty()) {

            avatarTarget = object : Target {

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    try {

                        // The bitmap overwrites avatar.png as JPEG at quality 100, then the target
                        // reference is dropped and the file itself is loaded into the view.
                        file.createNewFile()

                        val ostream = FileOutputStream(file)

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)
                        ostream.close()

                        setAvatarTarget(null)
                        val creator = Picasso.with(applicationContext).load(file)
                        creator.placeholder(R.drawable.img_default_avatar)
                        creator.error(R.drawable.img_default_avatar)
                        creator.transform(BitmapUtils.CircleTransform())
                        creator.noFade()
                        creator.into(imageView)

                    } catch (e: Exception) {

                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {}

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }

            // The URL is also evicted from memory so the request fetches the current avatar, not a
            // cached one.
            Picasso.with(applicationContext).invalidate(AppPreferences.getAvatarUrl(applicationContext))
            val urlRequest = Picasso.with(applicationContext).load(AppPreferences.getAvatarUrl(applicationContext))
            urlRequest.placeholder(R.drawable.img_default_avatar)
            urlRequest.error(R.drawable.img_default_avatar)
            urlRequest.into(avatarTarget)

        }


    }

    fun setAvatarTarget(target: Target?) {
        avatarTarget = target
    }

    /**
     * An Int is taken as a string resource id, with a missing resource silently ignored; a String
     * is set directly, and any other type, or null, leaves the title unchanged.
     */
    fun setToolbarTitle(title: Any?) {

        if (title == null)
            return

        if (title is Int) {

            try {
                val view = findViewById<TextView>(R.id.app_main_toolbar_title)
                view.setText(title)

            } catch (e: Resources.NotFoundException) {
            }
        } else if (title is String) {

            val view = findViewById<TextView>(R.id.app_main_toolbar_title)
            view.text = title
        }

    }

    fun setExitPending(pending: Boolean) {
        exitPending = pending
    }

    /**
     * When enabled it hides the action bar and uses sticky immersive mode, so the system bars
     * reappear only briefly after a swipe; when disabled it restores the bars but keeps the layout
     * flags, so content is still laid out behind them.
     */
    fun setFullscreen(enable: Boolean) {

        val decor = window.decorView

        val flags = if (enable) {
            supportActionBar?.hide()

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {

            supportActionBar?.show()
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }

        decor.systemUiVisibility = flags

    }

    /**
     * Click drawer menu item
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        val id = item.itemId

        // Without a match, fragment stays null and the drawer simply closes.
        var fragment: Fragment? = null
        var addBackStack = false
        when (id) {
            R.id.nav_editor -> {
                // If the permission is still pending, no fragment is built here; the editor opens
                // from onRequestPermissionsResult instead.
                if (ensureStoragePermission()) {
                    fragment = EditorFragment()
                    addBackStack = true
                }
            }
            R.id.nav_streams -> fragment = StreamsFragment()
            R.id.nav_news -> fragment = NewsFragment()
            R.id.nav_donate_tv -> fragment = DonateTVFragment()
            R.id.nav_live -> fragment = LiveFragment()
            R.id.nav_support -> fragment = SupportFragment()
            R.id.nav_help -> fragment = HelpFragment()
        }


        // The fragment is replaced only when a fragment already occupies the container and belongs
        // to a different class; tapping Streams while a StreamsFragment is shown does nothing but
        // close the drawer.
        val current = supportFragmentManager.findFragmentById(R.id.fragment_main)

        if (fragment != null && current != null && current.javaClass != fragment.javaClass) {
            replaceFragment(fragment, addBackStack)
        }


        // The drawer closes 100 ms later on the main looper, after the transaction has been
        // committed.
        Handler(Looper.getMainLooper()).postDelayed({
            drawer.closeDrawer(Gravity.START)
        }, 100)



        return true
    }


    /**
     * Reloads the avatar when the cached file is older than 30 minutes
     */
    fun refreshAvatar(imageView: ImageView) {
        val assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE)
        val file = File(assetsDir, "avatar.png")

        // The age limit is 30 × 60 × 1000 = 1,800,000 ms; a file modified 31 minutes ago is
        // fetched again, one modified 10 minutes ago is kept.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() > (30 * 60 * 1000)) { // 30 min
            loadAvatar(imageView)
        }
    }


    // Pressing twice on back button will exit from the app
    override fun onBackPressed() {

        // Back first closes an open drawer, with START checked before END, and only then takes
        // part in the double-press exit logic.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END)
        } else {

            if (exitPending) {
                super.onBackPressed()
            } else {

                exitPending = true
                /**
                 * Click back again to exit from app.
                 */
                ToastHelper.showToast(applicationContext, R.string.msg_click_back_again_to_exit)
                // After 2000 ms the flag resets, so a second press after that shows the toast
                // again instead of exiting.
                Handler().postDelayed({ setExitPending(false) }, 2000)

            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The overlay manager is initialised before any fragment is attached, so the editor
        // fragment can use it.
        OverlaysManager.initialize(applicationContext)


        // Before API 21, vector drawables referenced from resources need this compat switch to
        // inflate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)


        // Setup left drawer
        setupDrawer()

        // Replace start fragment
        showStartFragment()


        // Rate dialog
        AppPreferences.showRateDialogIfNeeded(this)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Storage permission request has a special requestCode
        if (requestCode == storagePermissionRequestCode) {

            // An empty result array, as happens when the request is interrupted, is not treated as
            // a denial; in both cases the editor still opens below.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                //  We need permission to store files
                DialogHelper.showDialog(this, R.string.msg_external_usage_not_granted, R.string.got_it_button, cancelable = false)
                // The denial dialog cannot be dismissed by cancelling; it shows once, and from
                // then on ensureStoragePermission returns true without asking.
                storagePermissionRequestCode = 0 // Don't ask any more

            }

            // Open Editor screen
            try {
                // The editor is added to the back stack, the same as when it is opened from the
                // drawer.
                replaceFragment(EditorFragment(), true)
            } catch (e: IllegalStateException) {
                replaceFragment(EditorFragment(), true)
            }

        } else {

            when (requestCode) {
                // Results for these codes go to whatever fragment is in fragment_main. If the
                // container is empty, the result is dropped. On RC_AUDIO a denial also sends
                // micOffIntent before forwarding.
                BaseLiveFragment.RC_AUDIO -> {

                    if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // The broadcast tells the stream receiver the microphone is unavailable
                        // before the fragment sees the result.
                        sendBroadcast(StreamBroadcastReceiver.Companion.micOffIntent)
                    }

                    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_main) ?: return

                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
                1632 -> {

                    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_main) ?: return

                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Whenever the activity resumes, for example after returning from settings, any drawer
        // left open is closed.
        closeOpenDrawer()
    }

    /**
     * With no focused view the token is null, and the call is made anyway; a NullPointerException
     * from the manager is swallowed.
     */
    fun hideKeyboard() {

        try {
            // Check if no view has focus:
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (ignored: NullPointerException) {
        }


    }

    /**
     * For a logged-in user, the cached avatar.png is shown first: if it fails to load, the avatar
     * is downloaded from the URL, and if it loads, it is refreshed when it is older than 30
     * minutes. Without credentials, the default avatar drawable is shown.
     */
    fun loadNavAvatar() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view_left)
        val imageView = navigationView.getHeaderView(0).findViewById<ImageView>(R.id.imageView)

        if (AppPreferences.hasUserCredentials(baseContext)) {

            val assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE)
            val file = File(assetsDir, "avatar.png")

            val creator = Picasso.with(applicationContext).load(file)
            creator.error(R.drawable.img_default_avatar)
            creator.transform(BitmapUtils.CircleTransform())
            creator.into(imageView, object : Callback {

                override fun onError() {
                    loadAvatar(imageView)
                }

                override fun onSuccess() {
                    refreshAvatar(imageView)
                }

            })
        } else {
            val creator = Picasso.with(baseContext).load(R.drawable.img_default_avatar)
            creator.placeholder(R.drawable.img_default_avatar)
            creator.error(R.drawable.img_default_avatar)
            creator.into(imageView)
        }

    }

    /**
     * Sets up the navigation drawer header
     */
    fun setupNavHeader() {
        // Only the first header view of the left navigation view is used.
        val navigationView = findViewById<NavigationView>(R.id.nav_view_left)
        val headerView = navigationView.getHeaderView(0)

        // Open account fragment detail for login user
        headerView.findViewById<View>(R.id.nav_left_header_account_wrapper).setOnClickListener {

            // The drawer is closed first, and the fragment swap is delayed 125 ms; the fragment is
            // chosen when the timer fires, so it reflects the login state at that moment.
            drawer.closeDrawer(Gravity.START)

            val handler = Handler()
            handler.postDelayed({
                val fragment: Fragment = if (AppPreferences.hasUserCredentials(applicationContext))
                    AccountFragment()
                else
                    AuthFragment()

                // No back stack entry is added, so back from the account or auth screen goes to
                // the exit logic, not to the previous fragment.
                replaceFragment(fragment)

            }, 125)




        }

        // Login user name
        val tvLogin = headerView.findViewById<TextView>(R.id.nav_left_header_account_title)
        if (AppPreferences.hasUserCredentials(baseContext)) {

            // The username is preferred over the display name; if both are null, the text keeps
            // its layout default.
            if (AppPreferences.getUserUsername(baseContext) != null) {
                tvLogin.text = AppPreferences.getUserUsername(baseContext)
            } else if (AppPreferences.getUserName(baseContext) != null) {
                tvLogin.text = AppPreferences.getUserName(baseContext)
            }

        } else {
            tvLogin.text = getString(R.string.menu_account)
        }

        // Load user avatar
        loadNavAvatar()

        headerView.findViewById<ImageButton>(R.id.nav_settings).setOnClickListener {

            drawer.closeDrawer(Gravity.START)

            val handler = Handler()
            // The settings activity starts 200 ms after the drawer begins closing.
            handler.postDelayed({
                // Settings activity
                val intent = Intent(applicationContext, SettingsActivity::class.java)
                startActivity(intent)
            }, 200)


        }

    }
}
