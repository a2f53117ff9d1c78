/*
 * Stateless click listener that plays a short press animation on the tapped view, then opens a
 * fixed community page in a custom tab. The view shrinks over 100 ms. When that ends, it scales
 * back to full size while the page is launched through CustomTabsHelper, with a fallback callback.
 * Because it holds no state, the single INSTANCE can serve any view, and SupportFragment attaches
 * it to its social button.
 */
package ru.torritra.torritra.support;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.UiUtils;
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper;

final class SocialButtonListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
            // From a scale of 1.0, scaleXBy(-0.04F) ends at 0.96. The end action uses absolute
            // scaleX(1.0F), so a second tap mid-animation still ends at full size.
            view.animate().setDuration(100L).scaleXBy(-0.04F).scaleYBy(-0.04F).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    view.animate().setDuration(100L).scaleX(1.0F).scaleY(1.0F).start();
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    // The toolbar color and launch context come from the clicked view's context.
                    builder.setToolbarColor(ContextCompat.getColor(view.getContext(), R.color.vk_color_blue));
                    builder.setShowTitle(true);
                    builder.enableUrlBarHiding();
                    CustomTabsIntent customTabsIntent = builder.build();
                    Context context = view.getContext();
                    Uri uri = Uri.parse("https://community.example/tipora");
                    // Opens the page in the browser when custom tabs are unavailable
                    CustomTabsHelper.CustomTabsCallback fallback = new CustomTabsHelper.CustomTabsCallback() {
                        @Override
                        public void openUri(Context context, Uri uri) {
                            UiUtils.INSTANCE.openLink(context, "https://community.example/tipora");
                        }
                    };
                    CustomTabsHelper.Companion.launch(context, customTabsIntent, uri, fallback);
                }
            }).start();
    }

    /**
     * The private constructor keeps INSTANCE as the only instance.
     */
    private SocialButtonListener() {
    }

    public static final SocialButtonListener INSTANCE = new SocialButtonListener();
}
