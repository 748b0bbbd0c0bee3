// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api;

public interface AdLoadCallback<T> {
    void onError(AdError error);

    void onAdLoaded(T ad);
}
