// Stand-in for Yandex AppMetrica's YandexMetricaConfig (the SDK is not served here): holds the
// settings MainApp builds and sends nothing anywhere.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    public final String apiKey;
    public final boolean crashReporting;

    private YandexMetricaConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.crashReporting = builder.crashReporting;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private boolean crashReporting = true;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withCrashReporting(boolean enabled) {
            this.crashReporting = enabled;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
