// Stand-in for Yandex AppMetrica (analytics; the SDK is not served here): a plain stand-in that
// keeps the activation state in memory and reports nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private static YandexMetricaConfig activeConfig;
    private static boolean activityAutoTracking;

    private YandexMetrica() {}

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        activityAutoTracking = activeConfig != null;
    }
}
