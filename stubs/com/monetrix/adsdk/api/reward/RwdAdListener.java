// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.reward;

import com.monetrix.adsdk.api.AdListener;

public interface RwdAdListener extends AdListener {
    void onAdRewarded();
}
