// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api;

public interface AdListener {
    void onAdError(AdError error);

    void onAdDisplayed();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
