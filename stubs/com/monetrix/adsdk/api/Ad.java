// Stand-in for the Monetrix ads SDK, which no registry serves: what its ads share, a placeholder
// creative of one solid colour with the word "Ad", the listener, and destroy.
package com.monetrix.adsdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public abstract class Ad {
    protected final Context context;
    protected final TextView creative;
    protected AdListener listener;
    protected boolean destroyed;

    protected Ad(Context context, int colour) {
        this.context = context;
        creative = new TextView(context);
        creative.setText("Ad");
        creative.setTextColor(Color.WHITE);
        creative.setGravity(Gravity.CENTER);
        creative.setBackgroundColor(colour);
        creative.setOnClickListener(view -> listener.onAdClicked());
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
    }
}
