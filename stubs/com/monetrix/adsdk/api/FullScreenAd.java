// Stand-in for the Monetrix ads SDK, which no registry serves: what its interstitial and rewarded
// ads share, the placeholder shown full screen in a Dialog, closed by back.
package com.monetrix.adsdk.api;

import android.app.Dialog;
import android.content.Context;

public abstract class FullScreenAd extends Ad {
    public static final int ERROR_SHOW = 710;

    private Dialog dialog;

    protected FullScreenAd(Context context, int colour) {
        super(context, colour);
    }

    public void show() {
        if (destroyed || dialog != null) {
            listener.onAdError(new AdError(ERROR_SHOW, destroyed ? "ad destroyed" : "ad already shown"));
            return;
        }
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(creative);
        dialog.setOnShowListener(shown -> {
            listener.onAdDisplayed();
            onDisplayed();
        });
        dialog.setOnDismissListener(dismissed -> {
            onClosed();
            listener.onAdClosed();
        });
        listener.onAdOpened();
        dialog.show();
    }

    protected void onDisplayed() {
    }

    protected void onClosed() {
    }

    @Override
    public void destroy() {
        super.destroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
