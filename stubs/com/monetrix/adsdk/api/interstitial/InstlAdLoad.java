// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.interstitial;

public final class InstlAdLoad {
    final String placementId;

    private InstlAdLoad(String placementId) {
        this.placementId = placementId;
    }

    public static final class Builder {
        private String placementId;

        public Builder withPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public InstlAdLoad build() {
            return new InstlAdLoad(placementId);
        }
    }
}
