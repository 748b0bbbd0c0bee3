/*
 * Runs the adapter once through initialization, an interstitial, a rewarded ad and a banner under
 * Robolectric, with a printing Max recording every MAX listener call. Monetrix answers by posting
 * to the main looper, so each step is followed by idle(), which runs those answers before the next
 * step. The rewarded ad is left on screen for 15 seconds of looper time so its reward runs before
 * the user closes it. The banner view is taken from the onAdViewAdLoaded argument and attached to
 * an activity so it counts as displayed.
 */
package com.applovin.mediation.adapters;

import static com.applovin.mediation.adapters.Max.idle;
import static com.applovin.mediation.adapters.Max.userClicksAndCloses;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The example: plays MAX's part on the adapter, the real AppLovin SDK and the Monetrix stand-in,
 * and prints each MAX listener call that the adapter makes. Not part of the test run:
 * {@code mvn test -Dtest=MaxExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxExample {
    @Test
    public void run() throws ReflectiveOperationException {
        // Sends android.util.Log output to standard output, so the Monetrix request lines appear
        // beside MAX's printed calls.
        ShadowLog.stream = System.out;
        Max max = new Max(true);
        MonetrixAdsMediationCustomAdapter adapter = Max.newAdapter();

        // The activity is null; the app id reaches the adapter only through the Bundle that
        // getServerParameters answers.
        adapter.initialize(Max.parameters(MaxAdapterInitializationParameters.class,
                "getServerParameters", Max.serverParameters("app_id", "example-app")), null,
                max.listener(MaxAdapter.OnCompletionListener.class));
        // Monetrix sets its initialized flag only inside a posted runnable, so without this idle
        // the loads below would find it uninitialized.
        idle();

        MaxAdapterResponseParameters interstitial = Max.parameters(MaxAdapterResponseParameters.class,
                "getThirdPartyAdPlacementId", "interstitial-1", "hasUserConsent", true, "isDoNotSell", false);
        MaxInterstitialAdapterListener interstitialListener = max.listener(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(interstitial, null, interstitialListener);
        idle();
        // Showing comes after idle() has delivered the loaded ad for this placement.
        adapter.showInterstitialAd(interstitial, null, interstitialListener);
        idle();
        // Clicks the creative in the latest dialog, then presses back, which dismisses the dialog
        // and so closes the ad.
        userClicksAndCloses();

        MaxAdapterResponseParameters rewarded = Max.parameters(MaxAdapterResponseParameters.class,
                "getThirdPartyAdPlacementId", "rewarded-1", "getServerParameters",
                Max.serverParameters("amount", "10", "currency", "coins", "always_reward_user", "false"));
        MaxRewardedAdapterListener rewardedListener = max.listener(MaxRewardedAdapterListener.class);
        adapter.loadRewardedAd(rewarded, null, rewardedListener);
        idle();
        adapter.showRewardedAd(rewarded, null, rewardedListener);
        idle();
        // Advances the main looper clock by 15 seconds, equal to RwdAd.VIDEO_MILLIS, so the reward
        // posted when the dialog showed runs before the close cancels it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        userClicksAndCloses();

        adapter.loadAdViewAd(Max.parameters(MaxAdapterResponseParameters.class, "getThirdPartyAdPlacementId",
                "banner-1"), MaxAdFormat.BANNER, null, max.listener(MaxAdViewAdapterListener.class));
        idle();
        View banner = (View) max.argument("onAdViewAdLoaded");
        // BannerAd reports onAdDisplayed once, when its view is first attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
        idle();
        banner.performClick();

        adapter.onDestroy();
    }
}
