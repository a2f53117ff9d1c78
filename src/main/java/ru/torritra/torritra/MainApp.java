/*
 * Application class. The static block loads the native library when the class is first loaded,
 * before onCreate runs. onCreate starts AppMetrica with crash reporting off and turns on automatic
 * activity tracking.
 */
package ru.torritra.torritra;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public final class MainApp extends Application {

    static {
        System.loadLibrary("libnative");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .withCrashReporting(false)
                .build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }

}
