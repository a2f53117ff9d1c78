/*
 * Builds the stream settings screen, where the user picks where to stream (Twitch, YouTube,
 * Facebook, a custom RTMP server or WASD.TV) and edits the broadcast title, description and
 * quality. Picking a value in the "broadcast_output_platform" list starts that platform's sign-in.
 * Its result comes back through onActivityResult or a Facebook callback, which calls
 * updatePlatformSource to store the choice and rebind settingsHelper, then selectPlatform to show
 * only that platform's preferences. Twitch ingest servers and YouTube events are loaded in
 * coroutines into list preferences, guarded by the ingestLoaded and youtubeEventsLoaded flags.
 * YouTube failures arrive through the YouTubeEventListener callbacks, which cancel the running job
 * and post an alert dialog on the main looper.
 */
package ru.torritra.torritra.live.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.DividerItemDecoration
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.R
import ru.torritra.torritra.live.platforms.OAuthActivity
import ru.torritra.torritra.live.platforms.facebook.LoginHelper
import ru.torritra.torritra.live.platforms.twitch.Ingest
import ru.torritra.torritra.live.platforms.twitch.TwitchManager
import ru.torritra.torritra.live.platforms.youtube.BroadcastInfo
import ru.torritra.torritra.live.platforms.youtube.YouTubeErrorReceiver
import ru.torritra.torritra.live.platforms.youtube.YouTubeEventListener
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager
import ru.torritra.torritra.live.settings.data.BaseSettingsStore
import ru.torritra.torritra.live.settings.data.FacebookSettings
import ru.torritra.torritra.live.settings.data.RtmpStorage
import ru.torritra.torritra.live.settings.data.StreamSettings
import ru.torritra.torritra.live.settings.data.TwitchSettings
import ru.torritra.torritra.live.settings.data.WasdTvSettings
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.ToastHelper
import ru.torritra.torritra.utils.UiUtils
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper

/**
 * Also acts as the change listener for every top-level preference, attached in
 * setPreferenceScreen, so all user edits go through onPreferenceChange.
 */
class StreamSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
    YouTubeEventListener {
    /**
     * Holds at most one dialog at a time: each new dialog dismisses the previous one before
     * replacing it, and onDestroy dismisses whatever is left.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Store for the current platform, picked by updatePlatformSource from the saved platform name.
     * It is null when no platform is saved or the name is unknown; every use is null-safe, so
     * title, description and URL edits are dropped while it is null.
     */
    private var settingsHelper: StreamSettings? = null

    /**
     * Created and registered in onStart only when the saved platform is YouTube's label, and
     * unregistered in onStop.
     */
    private var youtubeErrorReceiver: YouTubeErrorReceiver? = null
    /**
     * Replaced on every Facebook login. Until the first login it is null, so forwarding a Facebook
     * result in onActivityResult does nothing.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Keeps only the most recently launched coroutine; each new launch overwrites it, so cancel()
     * in the error callbacks and onDestroy reaches only the latest one.
     */
    private var job: Job? = null

	/**
	 * Set to true only after a non-empty ingest list was put into the preference. It stays false
	 * when loading yields nothing, so the next setTwitchIngest call retries, and it is reset after
	 * a successful Twitch sign-in.
	 */
	@JvmField
    var ingestLoaded: Boolean = false
	/**
	 * Set to true once events are shown, and also by startYoutubeSignIn before sign-in, so
	 * setYoutubeEvents skips loading while sign-in is pending; it is reset to false only after an
	 * account has been saved.
	 */
	@JvmField
    var youtubeEventsLoaded: Boolean = false

	/**
	 * Cancel and error clear the platform selection and show the auth error dialog. Success stores
	 * Facebook as the platform, rebinds the helper, shows its preferences and then calls
	 * LoginHelper.logOut.
	 */
	private fun loginWithFacebook() {
        callbackManager = CallbackManager.Factory.create()
        val facebookCallback = object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                showAuthError(true)
            }

            override fun onError(e: FacebookException) {
                showAuthError(true)
            }

            override fun onSuccess(loginResult: LoginResult) {
                // updatePlatformSource runs first, so settingsHelper is already FacebookSettings
                // when selectPlatform updates visibility.
                updatePlatformSource("Facebook")
                selectPlatform("Facebook")
                LoginHelper.logOut(context)
            }
        }
        // The login result comes back to onActivityResult under the Facebook login request code,
        // which hands it to callbackManager and from there to facebookCallback.
        LoginHelper.registerCallback(callbackManager, facebookCallback).logInWithReadPermissions(
            this,
            LoginHelper.readPermissions()
        )
    }

	/**
	 * Opens the Twitch OAuth screen only when no stream key is stored; with a key present this
	 * method does nothing. The 3263 branch of onActivityResult handles the result.
	 */
	private fun loginWithTwitch() {
        val streamKey: CharSequence? = TwitchSettings.INSTANCE.getStreamKey(context)
        if (streamKey == null || streamKey.isEmpty()) {
            val authUrl = TwitchManager.buildAuthorizeUrl()
            activity?.startActivityForResult(
                OAuthActivity.createTwitchIntent(
                    context,
                    authUrl
                ), 3263
            )
        }
    }

	/**
	 * Copies the stored title and description into their text fields, using the default strings
	 * when the helper is null or returns null. The platform list value is set directly, which does
	 * not go through onPreferenceChange, so restoring it starts no new sign-in.
	 */
	private fun updateBroadcastPreferences() {
        val titlePreference: EditTextPreference? = findPreference("broadcast_output_name")
        if (titlePreference != null) {
            var title = settingsHelper?.getTitle(context)
            if (title == null) {
                title = getString(R.string.settings_broadcast_output_name_default)
            }
            titlePreference.text = title
        }
        val descrPreference: EditTextPreference? = findPreference("broadcast_output_status")
        if (descrPreference != null) {
            var descr = settingsHelper?.getDescription(context)
            if (descr == null) {
                descr = getString(R.string.settings_broadcast_output_status_default)
            }
            descrPreference.text = descr
        }
        val outputPreference: ListPreference? = findPreference("broadcast_output_platform")
        val platformLabel = settingsHelper?.getLabel()
        // The label is used both as the name given to selectPlatform and as the list value, so it
        // must equal one of the platform strings, such as "Twitch", for that platform's
        // preferences to appear.
        if (platformLabel != null && !platformLabel.isEmpty()) {
            // Adds the logout entry only while a platform is active. toggleLogoutEntry checks for
            // duplicates, so calling this on every onStart adds the entry once.
            toggleLogoutEntry(outputPreference, true)
            selectPlatform(platformLabel)
            outputPreference?.value = platformLabel
        } else {
            toggleLogoutEntry(outputPreference, false)
            outputPreference?.value = null
        }
    }

	/**
	 * The summary provider is set on every call. The list is loaded only when the helper is
	 * TwitchSettings and nothing has been loaded yet, and it stays disabled while loading.
	 */
	private fun setTwitchIngest() {
        val ingestList: ListPreference? = findPreference(getString(R.string.pref_key_twitch_ingest))
        if (ingestList != null) {
            ingestList.setSummaryProvider(object : Preference.SummaryProvider<ListPreference> {
                override fun provideSummary(preference: ListPreference): CharSequence? {
                    // entry is null when the stored value matches none of the entryValues (for
                    // example before the list is filled), so the "pick a server" prompt is shown
                    // instead.
                    return if (preference.entry == null || preference.entry.isEmpty()) getString(
                        R.string.settings_root_pick_server_summary
                    ) else preference.entry
                }
            })
        }
        if (settingsHelper is TwitchSettings && !ingestLoaded) {
            ingestList?.isEnabled = false
            ToastHelper.showToast(context, R.string.msg_updating_twitch_ingest_list)
            // The scope runs on Main with its own SupervisorJob and is not tied to the fragment
            // lifecycle; it can only be stopped through job.
            job = CoroutineScope(
                Dispatchers.Main.plus(SupervisorJob())
            ).launch {
                var ingests: List<Ingest>? = null
                try {
                    // The network call runs on IO. If the fragment is detached by then,
                    // requireContext throws IllegalStateException, which the catch below absorbs,
                    // so the cached list is used.
                    ingests = withContext(Dispatchers.IO) {
                        TwitchManager.getTwitchIngest(
                            requireContext()
                        )
                    }
                } catch (ex: Exception) {
                    // the cached ingest list is used below
                }
                // A null or empty network result, or an exception, falls back to the ingests
                // cached in TwitchSettings. A null cache becomes an empty loop through orEmpty
                // below.
                if (ingests == null || ingests.isEmpty()) {
                    ingests = TwitchSettings.INSTANCE.getIngests(context)
                }
                val entries: MutableList<String> = ArrayList()
                val entriesValues: MutableList<String> = ArrayList()
                // Keeps only ingests whose name lacks "deprecated" in any letter case and whose
                // availability equals 1. For example, "EU: Old (Deprecated)" with availability 1
                // is skipped, as is any ingest with availability 0.
                for (value in ingests.orEmpty()) {
                    if (!value.name.contains(
                            "DEPRECATED",
                            ignoreCase = true
                        ) && value.availability == 1
                    ) {
                        // The visible entry is the name, and the stored value is urlTemplate,
                        // which onPreferenceChange later passes to buildRtmpUrl.
                        entries.add(value.name)
                        entriesValues.add(value.urlTemplate)
                    }
                }
                // If nothing passes the filter, the list keeps its old entries, stays disabled and
                // ingestLoaded stays false.
                if (!entries.isEmpty() && !entriesValues.isEmpty()) {
                    ingestList?.setEntries(entries.toTypedArray())
                    ingestList?.setEntryValues(entriesValues.toTypedArray())
                    ingestLoaded = true
                    ingestList?.isEnabled = true
                }
            }
        }
    }

	/**
	 * Loads events only when the helper is YoutubeSettings and they are not loaded yet. Without a
	 * stored Google account it broadcasts the sign-error intent and returns before touching the
	 * list.
	 */
	private fun setYoutubeEvents() {
        val youtubeEvents: ListPreference? = findPreference(
            getString(R.string.pref_key_youtube_events)
        )
        if (settingsHelper is YoutubeSettings && !youtubeEventsLoaded) {
            val account: CharSequence? = YoutubeSettings.instance.getGoogleAccount(
                context
            )
            if (account == null || account.isEmpty()) {
                context?.sendBroadcast(YouTubeErrorReceiver.getSignErrorIntent())
                return
            }
            val progressToast =
                Toast.makeText(context, R.string.msg_updating_youtube_event_list, Toast.LENGTH_LONG)
            progressToast.show()
            youtubeEvents?.isEnabled = false
            // The default entry, whose broadcast ID is empty, always comes first, so index 0
            // exists even when the account has no live events.
            val broadcastList: MutableList<BroadcastInfo> = ArrayList()
            val youtubeEventsDefault = getString(R.string.pref_default_youtube_events)
            broadcastList.add(BroadcastInfo(youtubeEventsDefault, ""))
            // With no dispatcher given, the coroutine runs on Dispatchers.Default, and exceptions
            // go to YoutubeManager's handler. If getLiveEvents throws, the block below never runs,
            // so the list stays disabled and the toast is not cancelled here.
            job = CoroutineScope(
                YoutubeManager.createExceptionHandler(context)
            ).launch {
                val events = YoutubeManager.getLiveEvents(
                    context
                )
                broadcastList.addAll(events)
                val entries: MutableList<String> = ArrayList()
                val entriesValues: MutableList<String> = ArrayList()
                for (broadcastInfo in broadcastList) {
                    entries.add(broadcastInfo.title)
                    entriesValues.add(broadcastInfo.broadcastId)
                }
                // Preference and toast changes must happen on the main thread, so the results are
                // applied there.
                withContext(
                    Dispatchers.Main
                ) {
                    youtubeEvents?.setEntries(entries.toTypedArray())
                    youtubeEvents?.setEntryValues(entriesValues.toTypedArray())
                    // The entry is empty when the stored broadcast ID is not among the new values
                    // (for example an event that is no longer listed), so selection falls back to
                    // the default at index 0.
                    if (youtubeEvents?.entry.isNullOrEmpty()) {
                        youtubeEvents?.setValueIndex(0)
                    }
                    progressToast.cancel()
                    youtubeEventsLoaded = true
                    youtubeEvents?.isEnabled = true
                }
            }
        }
    }

	/**
	 * Acts only on the platform list. Enabling appends the logout label with the value "Logout"
	 * unless the label is already there. Disabling removes the first match of each, so entries and
	 * values stay the same length. Example: [Twitch, Youtube] becomes [Twitch, Youtube, <logout
	 * label>] with values [Twitch, Youtube, Logout].
	 */
	private fun toggleLogoutEntry(preference: Preference?, enable: Boolean) {
        if (preference?.key == "broadcast_output_platform") {
            val listPreference = preference as ListPreference
            val logoutEntry: String = getString(R.string.broadcast_output_platform_logout_entry)
            if (enable) {
                val addEntries = listPreference.entries
                if (!addEntries.contains(logoutEntry)) {
                    listPreference.setEntries(
                        addEntries.toList().plus(logoutEntry).toTypedArray()
                    )
                    val addEntryValues = listPreference.entryValues
                    listPreference.setEntryValues(
                        addEntryValues.toList().plus("Logout")
                            .toTypedArray()
                    )
                }
            } else {
                val subEntries = listPreference.entries
                listPreference.setEntries(
                    subEntries.toList().minus(logoutEntry).toTypedArray()
                )
                val subEntryValues = listPreference.entryValues
                listPreference.setEntryValues(
                    subEntryValues.toList().minus("Logout")
                        .toTypedArray()
                )
            }
        }
    }

	/**
	 * A null account is handled as an auth error. Otherwise youtubeEventsLoaded is cleared before
	 * selectPlatform, so the event list is fetched again.
	 */
	private fun handleYoutubeAccount(account: GoogleSignInAccount?) {
        if (account != null) {
            youtubeEventsLoaded = false
            selectPlatform("Youtube")
            YoutubeManager.saveAccount(activity, account)
        } else {
            showAuthError(true)
        }
    }

	/**
	 * Maps a platform name to its main preference and shows or hides it. Enabling Twitch also
	 * loads ingests and fetches the channel. YouTube also toggles the latency list and, when
	 * enabled, loads events and sets the latency summary. An unknown name changes nothing.
	 */
	private fun setPlatformEnabled(platform: String, state: Boolean) {
        val preference: Preference?
        when (platform) {
            "Facebook" -> {
                preference = findPreference(
                    getString(R.string.pref_key_facebook_privacy)
                )
            }
            "Twitch" -> {
                if (state) {
                    setTwitchIngest()
                    // requireContext throws if the fragment is detached, so this path expects an
                    // attached fragment.
                    TwitchManager.fetchChannel(requireContext())
                }
                preference = findPreference(
                    getString(R.string.pref_key_twitch_ingest)
                )
            }
            "RTMP Server" -> {
                // WASD.TV also uses this RTMP URL preference, because selectPlatform enables "RTMP
                // Server" for it.
                preference = findPreference("pref_key_broadcast_output_rtmp_settings_key")
            }
            "Youtube" -> {
                val latency: ListPreference? = findPreference(
                    getString(R.string.pref_key_youtube_events_latency_key)
                )
                latency?.isVisible = state
                if (state) {
                    setYoutubeEvents()
                    val summaryProvider = object : Preference.SummaryProvider<ListPreference> {
                        override fun provideSummary(preference: ListPreference): CharSequence {
                            // Known latency values get fixed summaries. Any other value shows its
                            // entry text, or an empty string when it has none.
                            return when (preference.value) {
                                "low" -> getString(R.string.pref_key_youtube_events_latency_low_summary)
                                "ultraLow" -> getString(
                                    R.string.pref_key_youtube_events_latency_ultra_low_summary
                                )
                                "normal" -> getString(R.string.pref_key_youtube_events_latency_normal_summary)
                                else -> preference.entry ?: ""
                            }
                        }
                    }
                    latency?.setSummaryProvider(summaryProvider)
                }
                preference = findPreference(
                    getString(R.string.pref_key_youtube_events)
                )
            }
            else -> preference = null
        }
        preference?.isVisible = state
    }

	/**
	 * Chat shows for Twitch, YouTube and Facebook; the donate page and thumbnail show only for
	 * YouTube and Facebook. A null platform hides all three.
	 */
	private fun updateStreamPrefVisibility(platform: String?) {
        val streamChatPreference: Preference? = findPreference("pref_stream_chat_key")
        streamChatPreference?.isVisible =
            platform == "Twitch" || platform == "Youtube" || platform == "Facebook"
        val streamDonatePagePreference: Preference? = findPreference(
            "pref_stream_donate_page_key"
        )
        streamDonatePagePreference?.isVisible = platform == "Youtube" || platform == "Facebook"
        val streamThumbnailPreference: Preference? = findPreference("pref_thumbnail")
        streamThumbnailPreference?.isVisible = platform == "Youtube" || platform == "Facebook"
    }

	/**
	 * On success ingestLoaded is cleared, so the ingest list is fetched again. The caller must
	 * have bound settingsHelper to TwitchSettings first, or setTwitchIngest's type check skips
	 * loading.
	 */
	private fun handleTwitchResult(data: Intent) {
        if (TwitchManager.handleAuthRedirect(requireContext(), data)) {
            ingestLoaded = false
            selectPlatform("Twitch")
        } else showAuthError(true)
    }

	/**
	 * The redirect is handled on IO and the outcome is applied on Main. Either way the job
	 * reference is replaced.
	 */
	private fun saveNewYoutubeAccount(data: Intent) {
        job = CoroutineScope(Dispatchers.Main).launch {
            val status = withContext(Dispatchers.IO) {
                YoutubeManager.handleAuthRedirect(
                    context,
                    data
                )
            }
            if (status) {
                youtubeEventsLoaded = false
                selectPlatform("Youtube")
            } else {
                showAuthError(true)
            }
        }
    }

    /**
     * youtubeEventsLoaded is set before starting, so any selectPlatform("Youtube") before sign-in
     * finishes skips fetching events. The sign-error dialog also calls this to retry.
     */
    fun startYoutubeSignIn() {
        youtubeEventsLoaded = true
        val youtubeAuthUrl = YoutubeManager.buildAuthUrl()
        activity?.startActivityForResult(
            OAuthActivity.createYoutubeIntent(
                context,
                youtubeAuthUrl
            ), 2363
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each request code must match the one passed to startActivityForResult: 3263 for Twitch
        // OAuth, 2363 for YouTube OAuth. Non-OK results and a
        // GoogleSignIn ApiException fall through to showAuthError at the end. An OK result whose
        // "platform" extra does not match returns without any error.
        when (requestCode) {
            3263 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The OAuth screen must report "Twitch" in the "platform" extra. The platform
                    // is stored before handleTwitchResult, so settingsHelper is TwitchSettings
                    // when selectPlatform reaches setTwitchIngest.
                    if (data != null && data.hasExtra("platform") && data.getStringExtra("platform") == "Twitch") {
                        updatePlatformSource("Twitch")
                        handleTwitchResult(data)
                    }
                    return
                }
            }
            3623 -> {
                // getResult throws ApiException on failure, which skips the return and ends in
                // showAuthError.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val account =
                        task.getResult(ApiException::class.java)
                    updatePlatformSource("Youtube")
                    handleYoutubeAccount(account)
                    return
                } catch (e: ApiException) {
                    // reported as an auth error below
                }
            }
            2363 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The same ordering as the Twitch branch: the platform is stored and the
                    // helper rebound before the account is saved in the background.
                    if (data != null && data.hasExtra("platform") && data.getStringExtra("platform") == "Youtube") {
                        updatePlatformSource("Youtube")
                        saveNewYoutubeAccount(data)
                    }
                    return
                }
            }
            // Facebook login results go to callbackManager, which calls the FacebookCallback built
            // in loginWithFacebook.
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() -> {
                callbackManager?.onActivityResult(requestCode, resultCode, data)
                return
            }
            else -> {
                // Any unknown request code goes to the default handling and returns without an
                // auth error.
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
        }
        showAuthError(true)
    }

    /**
     * Quality settings are loaded before the lists are filled, so the current resolution, bitrate
     * and framerate are available. Resolution uses the same labels for entries and values.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_stream, rootKey)
        StreamQualitySettings.loadSettings(context)
        val resolutions = StreamQualitySettings.getResolutionLabels()
        fillList("broadcast_output_resolution", resolutions, resolutions, StreamQualitySettings.getResolution().toString())
        fillList("broadcast_output_max_bitrate", StreamQualitySettings.getBitrateLabels(),
            StreamQualitySettings.getBitrateValues(), StreamQualitySettings.getBitrate().toString())
        fillList("broadcast_output_expected_framerate", StreamQualitySettings.getFramerateLabels(),
            StreamQualitySettings.getFramerateValues(), StreamQualitySettings.getFramerate().toString())
    }

    /**
     * The current value is matched against values as a string. If it matches none, the list shows
     * no selected entry. A key missing from the XML makes every call a no-op.
     */
    private fun fillList(key: String, entries: Array<String>, values: Array<String>, value: String) {
        val list: ListPreference? = findPreference(key)
        list?.setEntries(entries)
        list?.setEntryValues(values)
        list?.value = value
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
    }

    /**
     * Returning true lets the preference store newValue; false rejects it. A null preference is
     * always rejected.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        if (preference == null) {
            return false
        }
        val key = preference.key
        if (key == "broadcast_output_name") {
            settingsHelper?.setTitle(context, newValue.toString())
            return true
        }
        if (key == "broadcast_output_status") {
            settingsHelper?.setDescription(context, newValue.toString())
            return true
        }
        if (key == "broadcast_output_platform") {
            // Picking "Logout" removes the logout entry, and any other choice makes sure it is
            // present. The previous helper's preferences are cleared and the ingest value reset
            // for every choice, Logout included.
            toggleLogoutEntry(preference, newValue.toString() != "Logout")
            settingsHelper?.clearPreferences(context)
            val listPreference: ListPreference? = findPreference(getString(R.string.pref_key_twitch_ingest))
            listPreference?.value = ""
            // Facebook, Twitch and YouTube only start sign-in here; the helper and visibility
            // change when the result arrives. RTMP Server and WASD.TV switch immediately.
            when (newValue.toString()) {
                "Facebook" -> {
                    loginWithFacebook()
                }
                "Twitch" -> {
                    loginWithTwitch()
                }
                "RTMP Server" -> {
                    selectPlatform("RTMP Server")
                    updatePlatformSource("RTMP Server")
                }
                "Youtube" -> {
                    startYoutubeSignIn()
                }
                "Logout" -> {
                    (preference as ListPreference).value = null
                    selectPlatform(null)
                    ToastHelper.showToast(context, R.string.stream_settings_logout_msg)
                    return false
                }
                "WASD.TV" -> {
                    selectPlatform("WASD.TV")
                    updatePlatformSource("WASD.TV")
                    alertDialog?.dismiss()
                    // Any dialog already shown is dismissed first, so only the WASD.TV help dialog
                    // stays open.
                    alertDialog = WasdTvSettings.INSTANCE.createHelpDialog(activity)
                    alertDialog?.show()
                }
            }
        } else if (key == getString(R.string.pref_key_twitch_ingest)) {
            // The value is the urlTemplate stored by setTwitchIngest.
            TwitchSettings.INSTANCE.buildRtmpUrl(context, newValue.toString())
        } else if (key == getString(R.string.pref_key_youtube_events)) {
            // The default entry stores an empty broadcast ID.
            YoutubeSettings.instance.setBroadcastId(context, newValue.toString())
        } else if (key == getString(R.string.pref_key_youtube_events_latency_key)) {
            YoutubeSettings.instance.setLatencyPreference(context, newValue.toString())
        } else if (key == getString(R.string.pref_key_facebook_privacy)) {
            FacebookSettings.instance.setPrivacyStatus(context, newValue.toString())
        } else if (key == "pref_key_broadcast_output_rtmp_settings_key") {
            (settingsHelper as? BaseSettingsStore)?.setUrl(context, newValue.toString())
        } else if (key == "broadcast_output_resolution") {
            // Each quality change is written both to AppPreferences and to the in-memory
            // StreamQualitySettings.
            AppPreferences.setResolution(context, newValue.toString())
            StreamQualitySettings.setResolution(newValue.toString())
        } else if (key == "broadcast_output_max_bitrate") {
            AppPreferences.setMaxBitrate(context, newValue.toString())
            StreamQualitySettings.setBitrate(newValue.toString())
        } else if (key == "broadcast_output_expected_framerate") {
            AppPreferences.setExpectedFramerate(context, newValue.toString())
            StreamQualitySettings.setFramerate(newValue.toString())
        }
        return true
    }

    /**
     * Shows a dialog only when the intent has a "message" extra, using 500 when "code" is missing.
     * The dialog is built on the main looper, skipped if the fragment has no activity, and cannot
     * be dismissed by tapping outside or going back.
     */
    override fun onFatalError(intent: Intent) {
        job?.cancel()
        if (intent.hasExtra("message")) {
            val code = intent.getIntExtra("code", 500)
            val message = intent.getStringExtra("message")
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    alertDialog?.dismiss()
                    val activity = getActivity()
                    if (activity != null) {
                        alertDialog = MaterialAlertDialogBuilder(activity).setTitle(
                            R.string.youtube_error_title
                        ).setMessage(
                            getString(
                                R.string.msg_youtube_server_error_500,
                                code,
                                message
                            )
                        ).setPositiveButton(
                            R.string.msg_ok,
                            null
                        ).setCancelable(false)
                            .show()
                    }
                }
            })
        }
    }

    /**
     * The platform list and preferences are reset at once. updatePlatformSource(null) only rereads
     * the stored platform. The posted dialog offers to run startYoutubeSignIn again.
     */
    override fun onSignError(intent: Intent) {
        job?.cancel()
        val outputPlatform: ListPreference? = findPreference("broadcast_output_platform")
        outputPlatform?.value = null
        selectPlatform(null)
        updatePlatformSource(null)
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                alertDialog?.dismiss()
                val activity = getActivity()
                if (activity != null) {
                    alertDialog = MaterialAlertDialogBuilder(
                        activity
                    ).setTitle(R.string.youtube_error_title).setMessage(
                        R.string.msg_youtube_error_auth
                    ).setPositiveButton(
                        R.string.btn_youtube_signin,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                startYoutubeSignIn()
                            }
                        }).setNegativeButton(
                        R.string.cancel,
                        null
                    ).show()
                }
            }
        })
    }

    /**
     * The positive button opens YouTube's features page through YoutubeFeaturesClickListener.
     */
    override fun onFeaturesError(intent: Intent) {
        job?.cancel()
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                alertDialog?.dismiss()
                val activity = getActivity()
                if (activity != null) {
                    alertDialog = MaterialAlertDialogBuilder(activity).setTitle(
                        R.string.youtube_error_title
                    ).setMessage(
                        R.string.msg_youtube_error_live_streaming_not_enabled
                    ).setPositiveButton(
                        R.string.btn_youtube_open_features,
                        YoutubeFeaturesClickListener(activity)
                    ).setNegativeButton(
                        R.string.cancel,
                        null
                    ).show()
                }
            }
        })
    }

    /**
     * Shows the "message" extra as given, and only when the extra is present.
     */
    override fun onError(intent: Intent) {
        job?.cancel()
        if (intent.hasExtra("message")) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    alertDialog?.dismiss()
                    val activity = getActivity()
                    if (activity != null) {
                        alertDialog = MaterialAlertDialogBuilder(activity).setTitle(
                            R.string.youtube_error_title
                        ).setMessage(
                            intent.getStringExtra("message")
                        ).setPositiveButton(
                            R.string.msg_ok,
                            null
                        ).setCancelable(false)
                            .show()
                    }
                }
            })
        }
    }

    override fun onPermissionBlocked(intent: Intent) {
        job?.cancel()
        Handler(Looper.getMainLooper()).post(PermissionBlockedRunnable(this))
    }

	/**
	 * Builds the permission-blocked dialog with create, read-more and cancel buttons. Its
	 * listeners receive this runnable so they can reach the fragment's string resources.
	 */
	private class PermissionBlockedRunnable(private val fragment: StreamSettingsFragment) :
        Runnable {

        override fun run() {
            fragment.alertDialog?.dismiss()
            val activity = fragment.activity
            if (activity != null) {
                fragment.alertDialog = MaterialAlertDialogBuilder(activity).setTitle(
                    R.string.youtube_error_title
                ).setMessage(
                    R.string.msg_youtube_error_live_permission_blocked
                ).setPositiveButton(
                    R.string.btn_youtube_create,
                    CreateLinkClickListener(
                        activity,
                        this
                    )
                ).setNeutralButton(
                    R.string.btn_youtube_read_more,
                    ReadMoreClickListener(
                        activity,
                        this
                    )
                ).setNegativeButton(
                    R.string.cancel,
                    null
                ).show()
            }
        }

		/**
		 * Opens the info link in a Custom Tab with a red toolbar and the title shown.
		 * ReadMoreCallback gets the same link and opens it through UiUtils.openLink if
		 * CustomTabsHelper calls openUri.
		 */
		private class ReadMoreClickListener constructor(
			private val activity: FragmentActivity,
			private val parent: PermissionBlockedRunnable
		) :
            DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // getString on a detached fragment throws IllegalStateException, so the fragment
                // must still be attached when the button is pressed.
                val link =
                    parent.fragment.getString(R.string.msg_youtube_error_live_permission_blocked_link_info)
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(ContextCompat.getColor(activity.applicationContext, R.color.youtube_color_red))
                builder.setShowTitle(true)
                builder.enableUrlBarHiding()
                val customTabsIntent = builder.build()
                CustomTabsHelper.launch(
                    activity.applicationContext,
                    customTabsIntent,
                    Uri.parse(link),
                    ReadMoreCallback(link)
                )
            }

			private class ReadMoreCallback internal constructor(private val link: String) :
                CustomTabsHelper.CustomTabsCallback {
                /**
                 * Ignores uri and opens the stored link.
                 */
                override fun openUri(context: Context?, uri: Uri) {
                    UiUtils.openLink(context, link)
                }
            }
        }

		/**
		 * Same flow as ReadMoreClickListener, but opens the create link.
		 */
		private class CreateLinkClickListener constructor(
			private val activity: FragmentActivity,
			private val parent: PermissionBlockedRunnable
		) :
            DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val link =
                    parent.fragment.getString(R.string.msg_youtube_error_live_permission_blocked_link_create)
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(ContextCompat.getColor(activity.applicationContext, R.color.youtube_color_red))
                builder.setShowTitle(true)
                builder.enableUrlBarHiding()
                val customTabsIntent = builder.build()
                CustomTabsHelper.launch(
                    activity.applicationContext,
                    customTabsIntent,
                    Uri.parse(link),
                    CreateLinkCallback(link)
                )
            }

			private class CreateLinkCallback internal constructor(private val link: String) :
                CustomTabsHelper.CustomTabsCallback {
                override fun openUri(context: Context?, uri: Uri) {
                    UiUtils.openLink(context, link)
                }
            }
        }
    }

	/**
	 * Sets the list value to an empty string (onSignError uses null), rebinds the helper from the
	 * stored platform and hides all platform preferences. Every call in this class passes true.
	 */
	fun showAuthError(showDialog: Boolean) {
        val outputPlatform: ListPreference? = findPreference("broadcast_output_platform")
        outputPlatform?.value = ""
        updatePlatformSource(null)
        selectPlatform(null)
        if (showDialog)
            DialogHelper.showError(activity, R.string.msg_auth_error)
    }

	/**
	 * Opens a fixed YouTube features URL, passing the same URL to the callback.
	 */
	private class YoutubeFeaturesClickListener constructor(var activity: FragmentActivity) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(ContextCompat.getColor(activity.applicationContext, R.color.youtube_color_red))
            builder.setShowTitle(true)
            builder.enableUrlBarHiding()
            val customTabsIntent = builder.build()
            CustomTabsHelper.launch(
                activity.applicationContext,
                customTabsIntent,
                Uri.parse("https://www.youtube.com/features"),
                OpenLinkCallback("https://www.youtube.com/features")
            )
        }

		private class OpenLinkCallback internal constructor(private val link: String) :
            CustomTabsHelper.CustomTabsCallback {
            override fun openUri(context: Context?, uri: Uri) {
                UiUtils.openLink(context, link)
            }
        }
    }

    /**
     * Only direct children of the screen get the change listener and no reserved icon space;
     * preferences inside a category are not reached by this loop. A null screen is not passed to
     * super at all.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            val count = preferenceScreen.preferenceCount
            for (idx in 0 until count) {
                val preference = preferenceScreen.getPreference(idx)
                preference.isIconSpaceReserved = false
                preference.onPreferenceChangeListener = this
            }
            super.setPreferenceScreen(preferenceScreen)
        }
    }

    /**
     * Fetches the Twitch game only when an API token is stored.
     */
    override fun onResume() {
        super.onResume()
        val apiToken: CharSequence? = TwitchSettings.INSTANCE.getApiToken(context)
        if (apiToken != null && apiToken.isNotEmpty()) {
            TwitchManager.fetchGame(context)
        }
    }

    override fun onStop() {
        super.onStop()
        // The receiver object is kept, but onStart creates and registers a new one when YouTube is
        // still the stored platform.
        youtubeErrorReceiver?.unregisterReceivers(context)
    }

    /**
     * Calls setPlatformEnabled for all four names, so at most one platform's preference is
     * visible. Example: "WASD.TV" hides Twitch, YouTube and Facebook, shows the RTMP URL and hides
     * chat, donate page and thumbnail.
     */
    fun selectPlatform(platform: String?) {
        setPlatformEnabled("Twitch", platform == "Twitch")
        setPlatformEnabled("Youtube", platform == "Youtube")
        setPlatformEnabled("Facebook", platform == "Facebook")
        setPlatformEnabled(
            "RTMP Server",
            platform == "RTMP Server" || platform == "WASD.TV"
        )
        updateStreamPrefVisibility(platform)
    }

    /**
     * A null or empty name writes nothing and only rebinds the helper from the stored name.
     * Example: with "Twitch" stored, updatePlatformSource(null) gives TwitchSettings.
     */
    fun updatePlatformSource(platform: String?) {
        if (platform != null && !platform.isEmpty()) {
            AppPreferences.setPlatform(context, platform)
        }
        settingsHelper = when (AppPreferences.getPlatform(context)) {
            "RTMP Server" -> RtmpStorage.instance
            "Twitch" -> TwitchSettings.INSTANCE
            "Youtube" -> YoutubeSettings.instance
            "Facebook" -> FacebookSettings.instance
            "WASD.TV" -> WasdTvSettings.INSTANCE
            else -> null
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered before updateBroadcastPreferences, which may reach
        // setYoutubeEvents and broadcast a sign error.
        if (AppPreferences.getPlatform(context) == YoutubeSettings.instance.getLabel()) {
            youtubeErrorReceiver = YouTubeErrorReceiver(this)
            youtubeErrorReceiver?.registerReceivers(context)
        }
        // Everything is hidden first, then the helper is bound from the stored platform, then
        // updateBroadcastPreferences reads it; that last step needs the helper already bound.
        selectPlatform(null)
        updatePlatformSource(null)
        updateBroadcastPreferences()
    }

    override fun onDestroy() {
        super.onDestroy()
        alertDialog?.dismiss()
        // Cancels only the most recent coroutine, and clears the reference so later cancel calls
        // do nothing.
        job?.cancel()
        job = null
    }
}
