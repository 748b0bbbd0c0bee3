// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls. The
// impression counts once the view is first attached to a window.
package com.monetrix.adsdk.api.banner;

import android.content.Context;
import android.view.View;

import com.monetrix.adsdk.api.Ad;

public final class BannerAd extends Ad {
    private boolean displayed;

    BannerAd(Context context) {
        super(context, 0xFF6A1B9A);
        creative.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (!displayed) {
                    displayed = true;
                    listener.onAdDisplayed();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    public View adView() {
        return creative;
    }
}
