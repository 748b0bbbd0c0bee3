// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls. The
// reward comes once the ad has stayed on screen for its video length.
package com.monetrix.adsdk.api.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.monetrix.adsdk.api.FullScreenAd;

public final class RwdAd extends FullScreenAd {
    public static final long VIDEO_MILLIS = 15_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reward = () -> {
        if (listener instanceof RwdAdListener) {
            ((RwdAdListener) listener).onAdRewarded();
        }
    };

    RwdAd(Context context) {
        super(context, 0xFF2E7D32);
    }

    @Override
    protected void onDisplayed() {
        handler.postDelayed(reward, VIDEO_MILLIS);
    }

    @Override
    protected void onClosed() {
        handler.removeCallbacks(reward);
    }
}
