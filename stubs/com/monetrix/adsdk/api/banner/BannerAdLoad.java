// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.banner;

public final class BannerAdLoad {
    final String placementId;

    private BannerAdLoad(String placementId) {
        this.placementId = placementId;
    }

    public static final class Builder {
        private String placementId;

        public Builder withPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public BannerAdLoad build() {
            return new BannerAdLoad(placementId);
        }
    }
}
