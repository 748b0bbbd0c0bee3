// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api.interstitial;

import android.content.Context;

import com.monetrix.adsdk.api.FullScreenAd;

public final class InstlAd extends FullScreenAd {
    InstlAd(Context context) {
        super(context, 0xFF1565C0);
    }
}
