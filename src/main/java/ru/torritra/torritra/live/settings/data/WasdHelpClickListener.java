/*
 * Positive-button handler for the WASD.TV help dialog. It opens the WASD.TV stream settings page
 * in a Custom Tab with a blue toolbar, a visible page title and a URL bar that hides on scroll. It
 * passes CustomTabsHelper a WasdHelpLinkCallback that holds the same address.
 */
package ru.torritra.torritra.live.settings.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper;

final class WasdHelpClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    WasdHelpClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
        builder.setToolbarColor(androidx.core.content.ContextCompat.getColor(this.activity.getApplicationContext(), R.color.wasd_color_blue));
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
        // The application context is used for both the color and the launch, so the activity
        // serves only as the source of that context.
        CustomTabsHelper.Companion.launch(this.activity.getApplicationContext(), customTabsIntent, Uri.parse("https://wasd.tv/stream-settings"), new WasdHelpLinkCallback("https://wasd.tv/stream-settings"));
    }
}
