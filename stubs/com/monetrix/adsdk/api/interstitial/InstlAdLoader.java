// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.interstitial;

import com.monetrix.adsdk.Monetrix;
import com.monetrix.adsdk.api.AdLoadCallback;

public final class InstlAdLoader {
    private final AdLoadCallback<InstlAd> callback;

    private InstlAdLoader(AdLoadCallback<InstlAd> callback) {
        this.callback = callback;
    }

    public void loadAd(InstlAdLoad load) {
        Monetrix.requestAd("interstitial", load.placementId, callback, InstlAd::new);
    }

    public static final class Builder {
        private AdLoadCallback<InstlAd> callback;

        public Builder withAdLoadCallback(AdLoadCallback<InstlAd> callback) {
            this.callback = callback;
            return this;
        }

        public InstlAdLoader build() {
            return new InstlAdLoader(callback);
        }
    }
}
