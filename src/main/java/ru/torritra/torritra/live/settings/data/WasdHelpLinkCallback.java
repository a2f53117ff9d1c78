/*
 * Callback that opens its stored URL through UiUtils.openLink. openUri ignores the uri it is given
 * and always uses the URL passed to the constructor.
 */
package ru.torritra.torritra.live.settings.data;

import android.content.Context;
import android.net.Uri;

import ru.torritra.torritra.utils.UiUtils;
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper;

public final class WasdHelpLinkCallback implements CustomTabsHelper.CustomTabsCallback {
    final String url;

    WasdHelpLinkCallback(String url) {
        this.url = url;
    }

    @Override
    public void openUri(Context context, Uri uri) {
        UiUtils.INSTANCE.openLink(context, this.url);
    }
}
