// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.reward;

import com.monetrix.adsdk.Monetrix;
import com.monetrix.adsdk.api.AdLoadCallback;

public final class RwdAdLoader {
    private final AdLoadCallback<RwdAd> callback;

    private RwdAdLoader(AdLoadCallback<RwdAd> callback) {
        this.callback = callback;
    }

    public void loadAd(RwdAdLoad load) {
        Monetrix.requestAd("rewarded", load.placementId, callback, RwdAd::new);
    }

    public static final class Builder {
        private AdLoadCallback<RwdAd> callback;

        public Builder withAdLoadCallback(AdLoadCallback<RwdAd> callback) {
            this.callback = callback;
            return this;
        }

        public RwdAdLoader build() {
            return new RwdAdLoader(callback);
        }
    }
}
