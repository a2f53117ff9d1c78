package ru.torritra.torritra.live.settings.data;

import android.app.Activity;
import android.view.LayoutInflater;

import ru.torritra.torritra.R;

/**
 * WASD.TV settings. The scheme and display name are the same string, and the URL prefix is a fixed
 * RTMP push address.
 */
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

    /**
     * Returns null without an activity. The positive button opens the stream-settings page through
     * WasdHelpClickListener.
     */
    public final androidx.appcompat.app.d_2 createHelpDialog(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new d.d.a.e.r.b_2(activity).b(R.string.wasd_tv_dialog_title).b(LayoutInflater.from(activity).inflate(R.layout.dialog_wasd_help, null)).c(R.string.wasd_tv_dialog_positive_btn, new WasdHelpClickListener(activity)).a(R.string.cancel, null).a();
    }

    /**
     * Returns null without an activity. The positive button goes to the same stream-settings page
     * as the help dialog.
     */
    public final androidx.appcompat.app.d_2 createPublishDialog(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new d.d.a.e.r.b_2(activity).b(R.string.wasd_tv_dialog_title).a(R.string.wasd_tv_publish_dialog_text).c(R.string.wasd_tv_dialog_positive_btn, new WasdPublishClickListener(activity)).a(R.string.cancel, null).a();
    }

}
