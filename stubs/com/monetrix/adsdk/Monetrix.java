// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls, and
// what the stand-in's loaders need. It serves no real ads: a request that passes its checks is
// answered with a placeholder ad, and logged with what would go to Monetrix's server.
package com.monetrix.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.monetrix.adsdk.api.AdError;
import com.monetrix.adsdk.api.AdLoadCallback;
import com.monetrix.adsdk.api.InitConfig;

import java.util.function.Function;

public final class Monetrix {
    public static final int ERROR_NOT_INITIALIZED = 702;
    public static final int ERROR_BAD_REQUEST = 704;
    private static final String TAG = "Monetrix";

    private static Context context;
    private static InitConfig config;
    private static boolean initialized;

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    private Monetrix() {
    }

    /** Answers later, on the main thread, never inside this call. */
    public static void initialize(Context context, InitConfig config, InitListener listener) {
        Monetrix.context = context.getApplicationContext();
        post(() -> {
            if (TextUtils.isEmpty(config.getAppId())) {
                listener.onInitFail(ERROR_BAD_REQUEST, "app id is empty");
                return;
            }
            Monetrix.config = config;
            initialized = true;
            listener.onInitSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getSDKVersionName() {
        return "1.0.0-standin";
    }

    public static void setGDPRFlag(Context context, boolean consent) {
        prefs(context).edit().putBoolean("gdpr", consent).apply();
    }

    public static void setCCPAFlag(Context context, boolean consent) {
        prefs(context).edit().putBoolean("ccpa", consent).apply();
    }

    /** Answers an ad request of the loaders on the main thread, with an ad that newAd makes. */
    public static <T> void requestAd(String format, String placementId, AdLoadCallback<T> callback,
            Function<Context, T> newAd) {
        post(() -> {
            if (!initialized) {
                callback.onError(new AdError(ERROR_NOT_INITIALIZED, "SDK not initialized"));
            } else if (TextUtils.isEmpty(placementId)) {
                callback.onError(new AdError(ERROR_BAD_REQUEST, "placement id is empty"));
            } else {
                Log.i(TAG, format + " request: placement=" + placementId + ", consent="
                        + prefs(context).getAll() + ", extras=" + config.getExtras());
                callback.onAdLoaded(newAd.apply(context));
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("monetrix_sdk", Context.MODE_PRIVATE);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
