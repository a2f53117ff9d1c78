/*
 * Positive-button handler for the WASD.TV publish dialog. It opens the same stream settings page
 * in a blue-toolbar Custom Tab that shows the page title and hides its URL bar on scroll.
 * CustomTabsHelper receives a WasdPublishLinkCallback that holds that address.
 */
package ru.torritra.torritra.live.settings.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper;

final class WasdPublishClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    WasdPublishClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
        builder.setToolbarColor(androidx.core.content.ContextCompat.getColor(this.activity.getApplicationContext(), R.color.wasd_color_blue));
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
        // The address appears twice: once as the Uri to launch and once inside the callback, which
        // opens it through UiUtils.
        CustomTabsHelper.Companion.launch(this.activity.getApplicationContext(), customTabsIntent, Uri.parse("https://wasd.tv/stream-settings"), new WasdPublishLinkCallback("https://wasd.tv/stream-settings"));
    }
}
