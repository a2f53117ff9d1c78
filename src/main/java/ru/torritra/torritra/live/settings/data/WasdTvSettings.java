/*
 * Singleton WASD.TV entry for BaseSettingsStore, supplying its scheme and display name, both
 * "WASD.TV", and the RTMP push prefix. It also builds two dialogs on an Activity: a help dialog
 * showing the dialog_wasd_help layout and a publish dialog showing a text message. In both dialogs
 * the positive button opens the WASD.TV stream settings page through the matching listener. The
 * negative button has no listener, so it only closes the dialog, and a null activity yields null.
 */
package ru.torritra.torritra.live.settings.data;

import android.app.Activity;
import android.view.LayoutInflater;

import ru.torritra.torritra.R;

public final class WasdTvSettings extends BaseSettingsStore {
    public static final  WasdTvSettings INSTANCE = new WasdTvSettings();
    private WasdTvSettings() {
    }

    @Override
    public String getScheme() {
        return "WASD.TV";
    }

    @Override
    public String getDisplayName() {
        return "WASD.TV";
    }

    @Override
    public String getUrlPrefix() {
        return "rtmp://push.rtmp.wasd.tv/live/";
    }

    public final androidx.appcompat.app.AlertDialog createHelpDialog(Activity activity) {
        if (activity == null) {
            return null;
        }
        // The layout is inflated with a null parent because setView lets the dialog attach it.
        return new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(R.string.wasd_tv_dialog_title).setView(LayoutInflater.from(activity).inflate(R.layout.dialog_wasd_help, null)).setPositiveButton(R.string.wasd_tv_dialog_positive_btn, new WasdHelpClickListener(activity)).setNegativeButton(R.string.cancel, null).create();
    }

    public final androidx.appcompat.app.AlertDialog createPublishDialog(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(R.string.wasd_tv_dialog_title).setMessage(R.string.wasd_tv_publish_dialog_text).setPositiveButton(R.string.wasd_tv_dialog_positive_btn, new WasdPublishClickListener(activity)).setNegativeButton(R.string.cancel, null).create();
    }

}
