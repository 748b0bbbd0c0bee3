// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.banner;

import com.monetrix.adsdk.Monetrix;
import com.monetrix.adsdk.api.AdLoadCallback;

public final class BannerAdLoader {
    private final AdLoadCallback<BannerAd> callback;

    private BannerAdLoader(AdLoadCallback<BannerAd> callback) {
        this.callback = callback;
    }

    public void loadAd(BannerAdLoad load) {
        Monetrix.requestAd("banner", load.placementId, callback, BannerAd::new);
    }

    public static final class Builder {
        private AdLoadCallback<BannerAd> callback;

        public Builder withAdLoadCallback(AdLoadCallback<BannerAd> callback) {
            this.callback = callback;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(callback);
        }
    }
}
