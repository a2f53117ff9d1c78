// Stand-in for Yandex AppMetrica (analytics; the SDK is not served here): a plain stand-in that
// keeps nothing and reports nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {}

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
