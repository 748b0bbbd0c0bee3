// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.reward;

public final class RwdAdLoad {
    final String placementId;

    private RwdAdLoad(String placementId) {
        this.placementId = placementId;
    }

    public static final class Builder {
        private String placementId;

        public Builder withPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public RwdAdLoad build() {
            return new RwdAdLoad(placementId);
        }
    }
}
