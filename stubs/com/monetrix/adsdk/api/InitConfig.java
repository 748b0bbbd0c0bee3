// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api;

import java.util.HashMap;
import java.util.Map;

public final class InitConfig {
    private final String appId;
    private final Map<String, Object> extras;

    private InitConfig(Builder builder) {
        appId = builder.appId;
        extras = new HashMap<>(builder.extras);
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public static final class Builder {
        private String appId;
        private final Map<String, Object> extras = new HashMap<>();

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder addExtra(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
