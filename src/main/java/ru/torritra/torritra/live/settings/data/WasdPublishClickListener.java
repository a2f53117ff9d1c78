package ru.torritra.torritra.live.settings.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper;

/**
 * Same launch as WasdHelpClickListener. Both listeners target the stream-settings URL, so edit the
 * two classes together.
 */
final class WasdPublishClickListener implements DialogInterface.OnClickListener {
    final Activity $activity;

    WasdPublishClickListener(Activity activity) {
        this.$activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        c.c.b.d_2.a builder = new c.c.b.d_2.a();
        builder.a(c.h.e.a.a(this.$activity.getApplicationContext(), R.color.wasd_color_blue));
        builder.a(true);
        builder.c();
        // Only the application context is passed on, so the launch holds no reference to the
        // activity.
        c.c.b.d_2 build = builder.b();
        CustomTabsHelper.Companion.launch(this.$activity.getApplicationContext(), build, Uri.parse("https://wasd.tv/stream-settings"), new WasdPublishLinkCallback("https://wasd.tv/stream-settings"));
    }
}
