// Stand-in for Yandex AppMetrica's YandexMetricaConfig (the SDK is not served here): takes the
// settings MainApp builds, keeps none and sends nothing anywhere.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder withCrashReporting(boolean enabled) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
