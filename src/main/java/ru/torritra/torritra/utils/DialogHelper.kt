/*
 * Every alert ends in the first showDialog, which builds a Material alert with one positive
 * button. The other overloads only fill in the button text or the listener. @JvmStatic with
 * @JvmOverloads lets Java callers call each one with its trailing arguments left out. showSnackbar
 * applies the same activity checks to the activity's content view.
 */
package ru.torritra.torritra.utils

import android.app.Activity
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import ru.torritra.torritra.R

/**
 * Alerts and snackbars shown over an activity. A message is a string resource id or a String;
 * the button dismisses the alert and then runs the caller's listener. A null activity shows nothing.
 */
object DialogHelper {

    @JvmStatic
    @JvmOverloads
    fun showDialog(activity: Activity?, message: Any, buttonRes: Int = R.string.got_it_button,
                   listener: View.OnClickListener? = null, cancelable: Boolean = true) {
        if (activity == null || activity.isFinishing) return
        val builder = MaterialAlertDialogBuilder(activity).setCancelable(cancelable)
        // An Int is taken as a string resource id, such as R.string.error_data_error; anything
        // else is shown through toString.
        if (message is Int) builder.setMessage(message) else builder.setMessage(message.toString())
        builder.setPositiveButton(buttonRes) { dialog, _ ->
            dialog.dismiss()
            // The listener receives null as its view, because the dialog button has no view to
            // pass.
            listener?.onClick(null)
        }
        builder.show()
    }

    @JvmStatic
    @JvmOverloads
    fun showDialog(activity: Activity?, message: Any, listener: View.OnClickListener?, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, listener, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showMessage(activity: Activity?, message: Any, listener: View.OnClickListener? = null, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, listener, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showMessage(activity: Activity?, message: Any, buttonRes: Int, cancelable: Boolean = true) =
        showDialog(activity, message, buttonRes, null, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showMessageDialog(activity: Activity?, message: Any, listener: View.OnClickListener? = null, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, listener, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showError(activity: Activity?, message: Any, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, null, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showErrorDialog(activity: Activity?, message: Any, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, null, cancelable)

    @JvmStatic
    @JvmOverloads
    fun showActionDialog(activity: Activity?, message: Any, listener: View.OnClickListener? = null, cancelable: Boolean = true) =
        showDialog(activity, message, R.string.got_it_button, listener, cancelable)

    /** A snackbar at the bottom of the activity's content; with an action it stays until tapped. */
    @JvmStatic
    @JvmOverloads
    fun showSnackbar(activity: Activity?, message: Int, action: View.OnClickListener? = null, isError: Boolean = true) {
        if (activity == null || activity.isFinishing) return
        val view = activity.findViewById<View>(android.R.id.content) ?: return
        // A snackbar with an action never times out, and one without an action uses the long
        // duration. The action always carries the settings_button label.
        val snackbar = Snackbar.make(view, message, if (action != null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
        if (action != null) snackbar.setAction(R.string.settings_button, action)
        // Error snackbars get error_color as their background, resolved against the activity's
        // theme.
        if (isError) snackbar.setBackgroundTint(activity.resources.getColor(R.color.error_color, activity.theme))
        snackbar.show()
    }
}
