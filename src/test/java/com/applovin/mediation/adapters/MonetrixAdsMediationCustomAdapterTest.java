/*
 * Tests the adapter against the Monetrix classes under Robolectric, with a silent Max that records
 * the name and first argument of each listener call; the assertions read that record. The
 * adapter's static "initialized" AtomicBoolean and Monetrix's static "initialized" flag outlive a
 * test, so @Before clears both by reflection and then creates a new adapter. Monetrix answers on
 * the main looper, so tests run idle() after a load, show or initialization before asserting.
 * initializeSdk() initializes, idles and clears the record, so later assertions see only the calls
 * of the step under test.
 */
package com.applovin.mediation.adapters;

import static com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_FAILURE;
import static com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS;
import static com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.applovin.mediation.adapters.Max.idle;
import static com.applovin.mediation.adapters.Max.userClicksAndCloses;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.monetrix.adapter.BuildConfig;
import com.monetrix.adsdk.Monetrix;
import com.monetrix.adsdk.api.AdError;
import com.monetrix.adsdk.api.FullScreenAd;
import com.monetrix.adsdk.api.InitConfig;
import com.monetrix.adsdk.api.reward.RwdAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MonetrixAdsMediationCustomAdapterTest {
    /**
     * One recorder serves every listener a test creates, so calls holds all formats' calls in
     * order and argument(name) gives the latest of that name.
     */
    private final Max max = new Max(false);
    private MonetrixAdsMediationCustomAdapter adapter;

    /** The adapter and the stand-in keep their state for the whole process: each test starts as a new one. */
    @Before
    public void startAsANewProcess() throws ReflectiveOperationException {
        // Both fields are static, hence get(null) and setBoolean(null, ...); without the reset a
        // test would start with whatever the previous one left.
        Field adapterStarted = MonetrixAdsMediationCustomAdapter.class.getDeclaredField("initialized");
        adapterStarted.setAccessible(true);
        ((AtomicBoolean) adapterStarted.get(null)).set(false);
        Field sdkStarted = Monetrix.class.getDeclaredField("initialized");
        sdkStarted.setAccessible(true);
        sdkStarted.setBoolean(null, false);
        adapter = Max.newAdapter();
    }

    @Test
    public void initializationWaitsForTheSdkThenReportsTheStoredStatus() throws ReflectiveOperationException {
        // The first initialize is expected to report nothing before idling, while a second adapter
        // initializing at the same time reports INITIALIZING at once, a single recorded call.
        initialize(adapter, "app-1");
        assertEquals(List.of(), max.calls);
        initialize(Max.newAdapter(), "app-1");
        assertEquals(INITIALIZING, max.argument("onCompletion"));

        // After idling, the record holds INITIALIZING plus one success, so only one of the two
        // listeners is expected to hear of success. A later initialize then reports the stored
        // success with no idle.
        idle();
        assertEquals(INITIALIZED_SUCCESS, max.argument("onCompletion"));
        assertEquals(2, max.calls.size());
        initialize(adapter, "app-1");
        assertEquals(INITIALIZED_SUCCESS, max.argument("onCompletion"));
    }

    @Test
    public void initializationFailsOnAnEmptyAppIdAndTrustsAnSdkAlreadyInitialized() throws ReflectiveOperationException {
        // An empty app id makes Monetrix's posted check return before setting its flag, so the
        // adapter is expected to report failure and Monetrix stays uninitialized.
        initialize(adapter, "");
        idle();
        assertEquals(INITIALIZED_FAILURE, max.argument("onCompletion"));
        assertFalse(Monetrix.isInitialized());

        // Resets both flags, then initializes Monetrix directly. With a null app id and no idle
        // after initialize, the adapter is still expected to report success, taking
        // Monetrix.isInitialized() as enough.
        startAsANewProcess();
        Monetrix.initialize(adapter.getApplicationContext(), new InitConfig.Builder().setAppId("app-1").build(),
                max.listener(Monetrix.InitListener.class));
        idle();
        initialize(adapter, null);
        assertEquals(INITIALIZED_SUCCESS, max.argument("onCompletion"));
    }

    @Test
    public void versionsComeFromTheSdkAndTheBuildConstants() {
        assertEquals(Monetrix.getSDKVersionName(), adapter.getSdkVersion());
        assertEquals(BuildConfig.ADAPTER_VERSION_NAME, adapter.getAdapterVersion());
    }

    @Test
    public void consentIsForwardedWithDoNotSellInvertedAndNullLeftAlone() {
        // The name "monetrix_sdk" with mode 0 (MODE_PRIVATE) opens the file Monetrix writes its
        // flags to, so the forwarded consent can be read back. apply() updates the in-memory
        // values at once, so no idle is needed.
        SharedPreferences flags = adapter.getApplicationContext().getSharedPreferences("monetrix_sdk", 0);
        // Consent true and do-not-sell true are expected to store gdpr true and ccpa false: the
        // ccpa flag holds the inverse of isDoNotSell.
        adapter.collectSignal(Max.parameters(MaxAdapterSignalCollectionParameters.class,
                "hasUserConsent", true, "isDoNotSell", true), null, max.listener(MaxSignalCollectionListener.class));
        assertEquals(true, flags.getBoolean("gdpr", false));
        assertEquals(false, flags.getBoolean("ccpa", true));

        // With no pairs the consent getters answer null, as only primitive boolean getters answer
        // false. The flags are expected to keep their earlier values.
        adapter.collectSignal(Max.parameters(MaxAdapterSignalCollectionParameters.class), null,
                max.listener(MaxSignalCollectionListener.class));
        assertEquals(true, flags.getBoolean("gdpr", false));
        assertEquals(false, flags.getBoolean("ccpa", true));

        // Loading forwards consent too: false and false are expected to give gdpr false and ccpa
        // true. These are checked before any idle, so forwarding must happen within the load call.
        initializeSdk();
        adapter.loadInterstitialAd(Max.parameters(MaxAdapterResponseParameters.class, "getThirdPartyAdPlacementId",
                "inter-1", "hasUserConsent", false, "isDoNotSell", false), null,
                max.listener(MaxInterstitialAdapterListener.class));
        assertEquals(false, flags.getBoolean("gdpr", true));
        assertEquals(true, flags.getBoolean("ccpa", false));
    }

    @Test
    public void interstitialLoadsShowsAndForwardsItsEvents() {
        initializeSdk();
        MaxInterstitialAdapterListener listener = max.listener(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(placement("inter-1"), null, listener);
        idle();
        adapter.showInterstitialAd(placement("inter-1"), null, listener);
        idle();
        userClicksAndCloses();
        // The list must match exactly, so the onAdOpened that FullScreenAd sends before the dialog
        // shows is expected to produce no MAX call.
        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdClicked",
                "onInterstitialAdHidden"), max.calls);
    }

    @Test
    public void rewardGrantedBySdkIsReportedWithTheConfiguredRewardBeforeHidden() {
        loadAndShowRewarded("false");
        // Running the looper for the video length fires the reward posted in onDisplayed; the
        // later close then has nothing left to cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RwdAd.VIDEO_MILLIS));
        userClicksAndCloses();
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdClicked",
                "onUserRewarded", "onRewardedAdHidden"), max.calls);
        // The server parameters amount "5" and currency "coins" are expected in the reward,
        // reported just before hidden.
        assertEquals("MaxReward{amount=5, label=coins}", String.valueOf(max.argument("onUserRewarded")));
    }

    @Test
    public void rewardedClosedEarlyRewardsOnlyWhenAlwaysRewardIsSet() {
        // Closing without advancing the clock removes the pending reward in onClosed, so with
        // always_reward_user "false" no reward is expected.
        loadAndShowRewarded("false");
        userClicksAndCloses();
        assertFalse(max.calls.contains("onUserRewarded"));

        // loadAndShowRewarded clears the record first. With "true", an early close is still
        // expected to report onUserRewarded, second to last, just before onRewardedAdHidden.
        loadAndShowRewarded("true");
        userClicksAndCloses();
        assertEquals("onUserRewarded", max.calls.get(max.calls.size() - 2));
    }

    @Test
    public void bannerHandsOverTheSdkViewAndForwardsImpressionAndClick() {
        initializeSdk();
        adapter.loadAdViewAd(placement("banner-1"), MaxAdFormat.BANNER, null, max.listener(MaxAdViewAdapterListener.class));
        idle();
        View view = (View) max.argument("onAdViewAdLoaded");
        // Attaching the view to an activity's window triggers the banner's one onAdDisplayed.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        idle();
        view.performClick();
        assertEquals(List.of("onAdViewAdLoaded", "onAdViewAdDisplayed", "onAdViewAdClicked"), max.calls);
    }

    @Test
    public void loadsFailBeforeInitializationAndOnAnEmptyPlacementWithTheSdkError() {
        // These failures are asserted without idling, so the adapter must report NOT_INITIALIZED
        // within each load call.
        loadAllFormats("inter-1");
        for (String failure : List.of("onInterstitialAdLoadFailed", "onRewardedAdLoadFailed", "onAdViewAdLoadFailed")) {
            assertEquals(MaxAdapterError.NOT_INITIALIZED, max.argument(failure));
        }

        initializeSdk();
        // With an empty placement, Monetrix's requestAd answers 704 with "placement id is empty".
        // Each format is expected to turn this into BAD_REQUEST, keeping the code and the message.
        loadAllFormats("");
        idle();
        for (String failure : List.of("onInterstitialAdLoadFailed", "onRewardedAdLoadFailed", "onAdViewAdLoadFailed")) {
            assertError(MaxAdapterError.BAD_REQUEST, Monetrix.ERROR_BAD_REQUEST, "placement id is empty", max.argument(failure));
        }
    }

    @Test
    public void sdkErrorCodesMapToMaxErrorsKeepingCodeAndMessage() throws ReflectiveOperationException {
        // toMaxError is private and static: it is reached by reflection and invoked with a null
        // receiver.
        Method toMaxError = MonetrixAdsMediationCustomAdapter.class.getDeclaredMethod("toMaxError", AdError.class);
        toMaxError.setAccessible(true);
        MaxAdapterError[] expected = {MaxAdapterError.NOT_INITIALIZED, MaxAdapterError.BAD_REQUEST,
                MaxAdapterError.TIMEOUT, MaxAdapterError.NO_FILL, MaxAdapterError.UNSPECIFIED};
        // Paired by index with expected: 702 gives NOT_INITIALIZED, 704 BAD_REQUEST, 706 TIMEOUT,
        // 708 NO_FILL, 700 UNSPECIFIED. Messages "m0" to "m4" check that each message is kept.
        int[] codes = {702, 704, 706, 708, 700};
        for (int i = 0; i < codes.length; i++) {
            assertError(expected[i], codes[i], "m" + i, toMaxError.invoke(null, new AdError(codes[i], "m" + i)));
        }
    }

    @Test
    public void showingAnAdTwiceFailsWithTheSdkCode() {
        initializeSdk();
        MaxInterstitialAdapterListener interstitial = max.listener(MaxInterstitialAdapterListener.class);
        MaxRewardedAdapterListener rewarded = max.listener(MaxRewardedAdapterListener.class);
        adapter.loadInterstitialAd(placement("inter-1"), null, interstitial);
        adapter.loadRewardedAd(placement("reward-1"), null, rewarded);
        idle();
        // The first show creates the dialog at once. On the second pass FullScreenAd.show finds
        // the dialog set and reports ERROR_SHOW (710) with "ad already shown".
        for (int show = 0; show < 2; show++) {
            adapter.showInterstitialAd(placement("inter-1"), null, interstitial);
            adapter.showRewardedAd(placement("reward-1"), null, rewarded);
        }
        assertError(MaxAdapterError.AD_DISPLAY_FAILED, FullScreenAd.ERROR_SHOW, "ad already shown",
                max.argument("onInterstitialAdDisplayFailed"));
        assertError(MaxAdapterError.AD_DISPLAY_FAILED, FullScreenAd.ERROR_SHOW, "ad already shown",
                max.argument("onRewardedAdDisplayFailed"));
    }

    @Test
    public void onDestroyReleasesEveryAdSoALaterShowIsNoFill() {
        initializeSdk();
        loadAllFormats("ad-1");
        idle();
        // After onDestroy, showing the loaded ads is expected to report NO_FILL, and no dialog was
        // ever created.
        adapter.onDestroy();
        adapter.showInterstitialAd(placement("ad-1"), null, max.listener(MaxInterstitialAdapterListener.class));
        adapter.showRewardedAd(placement("ad-1"), null, max.listener(MaxRewardedAdapterListener.class));
        assertEquals(MaxAdapterError.NO_FILL, max.argument("onInterstitialAdDisplayFailed"));
        assertEquals(MaxAdapterError.NO_FILL, max.argument("onRewardedAdDisplayFailed"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The app id goes into the Bundle as given, so null and empty ids reach the adapter unchanged.
     */
    private void initialize(MonetrixAdsMediationCustomAdapter adapter, String appId) {
        adapter.initialize(Max.parameters(MaxAdapterInitializationParameters.class,
                "getServerParameters", Max.serverParameters("app_id", appId)), null,
                max.listener(MaxAdapter.OnCompletionListener.class));
    }

    private void initializeSdk() {
        initialize(adapter, "app-1");
        idle();
        max.calls.clear();
    }

    /**
     * The string becomes always_reward_user; the reward itself is set to 5 coins for every caller.
     */
    private void loadAndShowRewarded(String alwaysReward) {
        initializeSdk();
        MaxAdapterResponseParameters parameters = Max.parameters(MaxAdapterResponseParameters.class,
                "getThirdPartyAdPlacementId", "reward-1", "getServerParameters",
                Max.serverParameters("amount", "5", "currency", "coins", "always_reward_user", alwaysReward));
        MaxRewardedAdapterListener listener = max.listener(MaxRewardedAdapterListener.class);
        adapter.loadRewardedAd(parameters, null, listener);
        idle();
        adapter.showRewardedAd(parameters, null, listener);
        idle();
    }

    /**
     * Nothing is idled here, so callers decide whether Monetrix answers the requests.
     */
    private void loadAllFormats(String placementId) {
        adapter.loadInterstitialAd(placement(placementId), null, max.listener(MaxInterstitialAdapterListener.class));
        adapter.loadRewardedAd(placement(placementId), null, max.listener(MaxRewardedAdapterListener.class));
        adapter.loadAdViewAd(placement(placementId), MaxAdFormat.BANNER, null, max.listener(MaxAdViewAdapterListener.class));
    }

    /**
     * Only the placement id is answered; every other object getter answers null.
     */
    private static MaxAdapterResponseParameters placement(String placementId) {
        return Max.parameters(MaxAdapterResponseParameters.class, "getThirdPartyAdPlacementId", placementId);
    }

    /**
     * Compares MAX's error code, then the Monetrix code and message carried as the mediated
     * network's.
     */
    private static void assertError(MaxAdapterError expected, int sdkCode, String sdkMessage, Object actual) {
        MaxAdapterError error = (MaxAdapterError) actual;
        assertEquals(expected.getCode(), error.getCode());
        assertEquals(sdkCode, error.getMediatedNetworkErrorCode());
        assertEquals(sdkMessage, error.getMediatedNetworkErrorMessage());
    }
}
