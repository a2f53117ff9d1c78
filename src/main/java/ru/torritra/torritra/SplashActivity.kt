/*
 * Shows the splash layout on launch, then decides when to open MainActivity. With a network, it
 * reads the route record once from the Firebase database root and saves its endpoints. If this
 * build's version code is below the route's minimum, it runs an immediate Play in-app update;
 * otherwise, and on the error and cancel paths, it calls navigateToMain, which starts MainActivity
 * after 1500 ms and finishes this activity. The alertDialog field holds the current dialog so
 * onPause can dismiss it, and updateRequired makes onResume rerun the update check once an
 * immediate update has been started.
 */
package ru.torritra.torritra

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.torritra.torritra.auth.Route
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.UiUtils

class SplashActivity : AppCompatActivity() {

    /**
     * Holds the last dialog built by showPlayServicesErrorDialog or by the failure path of
     * checkForAppUpdate; onPause dismisses it if it is still showing.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Set to true once an immediate update flow has been started, so every later onResume calls
     * checkForAppUpdate again.
     */
    private var updateRequired = false

    private fun checkForEndpoint() {
        // Once the user has picked the don't-remind button, the database read is skipped
        // altogether and the saved endpoints are not refreshed.
        if (!AppPreferences.isInvalidGoogleServicesDialogShown(applicationContext)) {
            CoroutineScope(Dispatchers.Main).launch {
                val result =
                    withTimeoutOrNull(8000L) {
                        // The listener fires once for the database root, and each of its outcomes
                        // ends in either navigateToMain or checkForAppUpdate.
                        FirebaseDatabase.getInstance().reference.addListenerForSingleValueEvent(object :
                            ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // A null Route goes straight to main without saving any endpoints.
                                val route = dataSnapshot.getValue(Route::class.java)
                                if (route != null) {
                                    AppPreferences.saveEndpoints(applicationContext, route)

                                    // A null minVersionCode counts as 0, which never forces an
                                    // update.
                                    if (BuildConfig.VERSION_CODE < (route.minVersionCode
                                            ?: 0)
                                    ) {
                                        // For example, with VERSION_CODE 10, a minVersionCode of
                                        // 12 runs the update check, while 10 or lower goes to
                                        // main.
                                        checkForAppUpdate()
                                    } else {
                                        navigateToMain()
                                    }
                                } else {
                                    navigateToMain()
                                }
                            }

                            // A failed or denied read is not reported; the app just continues to
                            // main.
                            override fun onCancelled(databaseError: DatabaseError) {
                                navigateToMain()
                            }
                        })
                    }
                // result is null only when withTimeoutOrNull gives up after 8000 ms, and then the
                // Play services error dialog is shown.
                if (result == null) showPlayServicesErrorDialog()

            }
        } else {
            navigateToMain()
        }

    }

    /**
     * Returns true when Play services are available. Otherwise it shows Google's resolution dialog
     * with request code 9000 if the error is user-resolvable, or finishes the activity if not, and
     * returns false.
     */
    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                    .show()
            } else {
                finish()
            }
            return false
        }
        return true
    }

    private fun showPlayServicesErrorDialog() {
        // runOnUiThread keeps dialog creation on the main thread, whichever thread calls this.
        runOnUiThread(Runnable {
            // The dialog is not cancelable, so one of the two buttons must be pressed. Both
            // dismiss it and go to main, and the negative one also stores the flag that makes
            // checkForEndpoint skip the database on later launches.
            alertDialog = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogTheme)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.msg_google_play_sevices_error)
                .setPositiveButton(
                    R.string.got_it_button
                ) { dialog, _ ->
                    dialog?.dismiss(); navigateToMain()
                }
                .setNegativeButton(
                    R.string.btn_dont_remind
                ) { dialog, _ ->
                    dialog?.dismiss(); AppPreferences.setInvalidGoogleServicesDialogShown(
                    applicationContext,
                    true
                ); navigateToMain()
                }
                .setCancelable(false)
                .show()
        })
    }

    /**
     * Starts Play's full-screen update flow, whose outcome arrives in onActivityResult under
     * APP_UPDATE_REQUEST_CODE. If the intent cannot be sent, the app moves on to main.
     */
    private fun startImmediateUpdate(appUpdateManager: AppUpdateManager, info: AppUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                info,
                AppUpdateType.IMMEDIATE,
                this@SplashActivity,
                APP_UPDATE_REQUEST_CODE
            )
        } catch (e: IntentSender.SendIntentException) {
            navigateToMain()
        }
    }

    /**
     * Fetches Play update info, with separate listeners for failure and success.
     */
    fun checkForAppUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

        // When Play cannot report update info, a non-cancelable dialog offers only a store link
        // and never calls navigateToMain, so the app does not go on from here.
        appUpdateManager.appUpdateInfo.addOnFailureListener {
            runOnUiThread {
                val dialogView = LayoutInflater.from(this@SplashActivity)
                    .inflate(R.layout.dialog_update_required, null)
                alertDialog =
                    MaterialAlertDialogBuilder(this@SplashActivity, R.style.MaterialAlertDialogTheme)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setView(dialogView)
                        .setPositiveButton(
                            R.string.update
                        ) { dialog, _ ->
                            dialog?.dismiss(); val appPackageName: String =
                            applicationContext.packageName
                            // Tries the Play Store app through the market scheme first; if no
                            // activity handles it, opens the web listing instead.
                            try {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$appPackageName")
                                    )
                                )
                            } catch (anfe: ActivityNotFoundException) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                    )
                                )
                            }
                        }
                        .setCancelable(false)
                        .show()
            }
        }
        // Compare expected values with the values supplied by the update manager.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            when {
                // An update flow the app has already started is resumed in immediate mode.
                appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                    startImmediateUpdate(appUpdateManager, appUpdateInfo)
                // A new update is started only when Play allows the immediate type; otherwise,
                // including when no update exists, the else branch opens main.
                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                    AppUpdateType.IMMEDIATE
                ) -> {
                    startImmediateUpdate(appUpdateManager, appUpdateInfo)
                    // Flags that onResume should rerun this check, so returning from the flow
                    // without updating meets the check again.
                    updateRequired = true
                }
                else -> {
                    navigateToMain()
                }
            }
        }
    }

    /**
     * Waits 1500 ms on the main looper, then opens MainActivity and finishes the splash so Back
     * does not return to it. Each call posts its own delayed start.
     */
    fun navigateToMain() {
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(
                Intent(
                    applicationContext,
                    MainActivity::class.java
                )
            )
            finish()
        }, 1500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 9000 from the Play services dialog is not handled here and goes to the
        // superclass.
        when (requestCode) {
            APP_UPDATE_REQUEST_CODE -> {
                // Any result other than RESULT_OK, including a cancel, shows the failure message,
                // whose button goes on to main.
                if (resultCode != Activity.RESULT_OK) {
                    DialogHelper.showMessage(
                        this, R.string.msg_update_failed,
                        View.OnClickListener { navigateToMain() }, false)
                } else {
                    navigateToMain()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // A widgets token is requested only for users with stored credentials.
        if (AppPreferences.hasUserCredentials(applicationContext)) {
            AppPreferences.requestWidgetsToken(applicationContext)
        }
        // This counter is incremented on every creation, including recreation after a
        // configuration change.
        AppPreferences.incrementOpeningCounter(this)
        // When offline, the route check is skipped and the dialog's button goes on to main.
        if (UiUtils.isNetworkAvailable(applicationContext))
            checkForEndpoint()
        else
            UiUtils.showNoInternetDialog(this, View.OnClickListener { navigateToMain() })
    }

    override fun onPause() {
        super.onPause()
        // A dismissed dialog is not rebuilt on resume, except through checkForAppUpdate when
        // updateRequired is set.
        if (alertDialog != null && alertDialog!!.isShowing)
            alertDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the Play services resolution dialog can appear again after each
        // return to the activity; the Boolean it returns is not used.
        checkPlayServices()
        if (updateRequired) checkForAppUpdate()
    }

    companion object {
        /**
         * Request code for the Play services resolution dialog, while 6300 identifies the in-app
         * update flow in onActivityResult.
         */
        const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        const val APP_UPDATE_REQUEST_CODE = 6300
    }


}
