/*
 * Connects the MAX mediation platform to the Monetrix ad SDK for interstitial, rewarded and banner
 * ad-view formats. The Monetrix SDK is started only once per process, guarded by a static flag,
 * and later calls report the stored status. Each load method first checks that Monetrix is
 * initialized and pushes the current consent flags. It then builds a loader whose callback stores
 * the loaded ad in an instance field and tells the MAX listener. The show methods need that field
 * set by an earlier load; they attach a listener that turns SDK events into MAX callbacks, then
 * show the ad, and onDestroy releases whatever ads are still held.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.monetrix.adapter.BuildConfig;
import com.applovin.sdk.AppLovinSdk;
import com.monetrix.adsdk.Monetrix;
import com.monetrix.adsdk.api.AdError;
import com.monetrix.adsdk.api.AdListener;
import com.monetrix.adsdk.api.AdLoadCallback;
import com.monetrix.adsdk.api.InitConfig;
import com.monetrix.adsdk.api.banner.BannerAd;
import com.monetrix.adsdk.api.banner.BannerAdLoad;
import com.monetrix.adsdk.api.banner.BannerAdLoader;
import com.monetrix.adsdk.api.interstitial.InstlAd;
import com.monetrix.adsdk.api.interstitial.InstlAdLoad;
import com.monetrix.adsdk.api.interstitial.InstlAdLoader;
import com.monetrix.adsdk.api.reward.RwdAd;
import com.monetrix.adsdk.api.reward.RwdAdListener;
import com.monetrix.adsdk.api.reward.RwdAdLoad;
import com.monetrix.adsdk.api.reward.RwdAdLoader;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MonetrixAdsMediationCustomAdapter
        extends MediationAdapterBase
        implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter, MaxSignalProvider
{
    /**
     * Static, so it is shared by every adapter instance; the compareAndSet in initialize lets only
     * the first caller start SDK initialization.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Result of the one real initialization, returned to later initialize calls. It is
     * INITIALIZING until the SDK's init callback replaces it with success or failure.
     */
    private static InitializationStatus status;

    /**
     * Set by the interstitial load callback and read by showInterstitialAd; a null value means no
     * ad is ready to show.
     */
    private InstlAd interstitialAd;
    /**
     * Set by the rewarded load callback and read by showRewardedAd.
     */
    private RwdAd rewardedAd;
    /**
     * Set by the banner load callback and kept so that onDestroy can release the banner.
     */
    private BannerAd bannerAd;

    private static final String MAX_KEY_IS_VIDEO = "isVideo";

    public MonetrixAdsMediationCustomAdapter(final AppLovinSdk sdk)
    {
        super( sdk );
    }

    // Maps Monetrix error codes to MAX adapter errors.
    private static MaxAdapterError toMaxError(final AdError error)
    {
        // Only four SDK codes get a specific MAX error; any other code falls through to
        // UNSPECIFIED. For example, 708 maps to NO_FILL, while 500 stays UNSPECIFIED.
        int code = error.getCode();
        MaxAdapterError adapterError = MaxAdapterError.UNSPECIFIED;
        switch (code) {
            case 706: {
                adapterError = MaxAdapterError.TIMEOUT;
                break;
            }
            case 708: {
                adapterError = MaxAdapterError.NO_FILL;
                break;
            }
            case 704: {
                adapterError = MaxAdapterError.BAD_REQUEST;
                break;
            }
            case 702: {
                adapterError = MaxAdapterError.NOT_INITIALIZED;
                break;
            }

            default:
                break;
        }
        // The SDK's own code and message are kept alongside the chosen MAX error, so the raw cause
        // still reaches MAX. For example, 706 becomes TIMEOUT carrying code 706.
        return new MaxAdapterError( adapterError,
                code,
                error.getMessage() );
    }

    /**
     * Forwards only the flags that MAX actually set; a null flag leaves the SDK's current setting
     * untouched. It runs before every load and in collectSignal, so consent changes between
     * requests are picked up.
     */
    private void updateUserConsent(final MaxAdapterParameters parameters)
    {
        final Context context = getApplicationContext();
        Boolean hasUserConsent = parameters.hasUserConsent();
        if (null != hasUserConsent) {
            Monetrix.setGDPRFlag( context, hasUserConsent );
        }

        Boolean isDoNotSell = parameters.isDoNotSell();
        if (null != isDoNotSell) {
            // The value is inverted. Do-not-sell true is sent as false, so the SDK flag means that
            // sale is allowed.
            Monetrix.setCCPAFlag( context, !isDoNotSell );
        }
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters,
            final Activity activity,
            final MaxAdapter.OnCompletionListener onCompletionListener)
    {
        // Atomically flips the flag from false to true, so only one call, even under concurrent
        // calls, runs the setup below.
        if (initialized.compareAndSet( false, true )) {
            MonetrixAdsMediationCustomAdapter.status = InitializationStatus.INITIALIZING;

            // Check if Monetrix SDK is already initialized.
            if (Monetrix.isInitialized()) {
                log("Monetrix sdk already initialized");

                status = InitializationStatus.INITIALIZED_SUCCESS;
                onCompletionListener.onCompletion( status, null );

                return;
            }

            final Bundle serverParameters = parameters.getServerParameters();
            log( "initialize, serverParameters: " + serverParameters );

            // Mediation details sent to the SDK as an extra. A failure while filling it is only
            // logged, and initialization goes ahead with whatever fields were added.
            JSONObject mediationJson = new JSONObject();
            try {
                mediationJson.putOpt( "name", "max" );
                mediationJson.putOpt( "version", AppLovinSdk.VERSION );
                mediationJson.putOpt( "adapter_ver", getAdapterVersion() );
            } catch (Exception e) {
                log(e.getMessage());
            }

            // The app id comes from the MAX server parameters and is passed to the builder
            // unchecked.
            final String appId = serverParameters.getString( "app_id" );
            InitConfig initConfig = new InitConfig.Builder()
                    .setAppId( appId)
                    .addExtra( "mediation", mediationJson )
                    .build();

            // The SDK reports the outcome asynchronously. Both callbacks update the shared status
            // before completing, so that later initialize calls see the final result.
            Monetrix.initialize( getApplicationContext(), initConfig, new Monetrix.InitListener()
            {
                @Override
                public void onInitSuccess()
                {

                    log( "SDK initialized" );
                    status = InitializationStatus.INITIALIZED_SUCCESS;
                    onCompletionListener.onCompletion( status, null );
                }

                @Override
                public void onInitFail(final int code, final String message)
                {
                    log( "SDK init failed: code=" + code + ",message=" + message );
                    status = InitializationStatus.INITIALIZED_FAILURE;
                    // A failure still completes the MAX listener, with INITIALIZED_FAILURE rather
                    // than an error object.
                    onCompletionListener.onCompletion( status, null );
                }
            } );
        } else {
            log( "Monetrix sdk attempted initialization already - marking initialization as completed" );
            // Reports whatever status the first call has reached so far. That may still be
            // INITIALIZING if the SDK callback has not fired yet.
            onCompletionListener.onCompletion( status, null );
        }
    }

    @Override
    public String getSdkVersion()
    {
        return Monetrix.getSDKVersionName();
    }

    @Override
    public String getAdapterVersion()
    {
        return BuildConfig.ADAPTER_VERSION_NAME;
    }

    @Override
    public void onDestroy()
    {
        // Each held ad is destroyed and its field nulled, so a later show on this instance reports
        // a display failure instead of reusing a destroyed ad.
        if (null != interstitialAd) {
            interstitialAd.destroy();
            interstitialAd = null;
            log( "Destroy interstitial ad." );
        }

        if (null != rewardedAd) {
            rewardedAd.destroy();
            rewardedAd = null;
            log( "Destroy reward video ad." );
        }

        if (null != bannerAd) {
            bannerAd.destroy();
            bannerAd = null;
            log( "Destroy banner ad." );
        }
    }

    @Override
    public void collectSignal(final MaxAdapterSignalCollectionParameters parameters,
            final Activity activity,
            final MaxSignalCollectionListener callback)
    {
        // Only pushes consent flags to the SDK; no signal is produced here.
        updateUserConsent(parameters);
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters,
            final Activity activity,
            final MaxInterstitialAdapterListener listener)
    {
        // The Monetrix placement id comes from the MAX third-party placement configuration.
        String placementId = parameters.getThirdPartyAdPlacementId();

        log( "loadInterstitialAd, placementId: " + placementId );

        // Check if Monetrix SDK is already initialized.
        if (!Monetrix.isInitialized()) {
            log( "Monetrix SDK not successfully initialized: failing interstitial ad load for placementId: "
                    + placementId);
            listener.onInterstitialAdLoadFailed( MaxAdapterError.NOT_INITIALIZED );
            return;
        }
        // An empty placement id is only logged; the request below is still sent with it.
        if (TextUtils.isEmpty( placementId )) {
            log( "Monetrix SDK placementId empty");
        }

        updateUserConsent(parameters);

        InstlAdLoader loader = new InstlAdLoader.Builder()
            .withAdLoadCallback(new AdLoadCallback<InstlAd>()
            {
                @Override
                public void onError(@NonNull AdError error)
                {
                    String errorMessage = "onError " + error.getCode() + ";" + error.getMessage();
                    // Load errors go through toMaxError, so the SDK code picks the MAX error type.
                    MaxAdapterError maxError = toMaxError( error );

                    log( "Interstitial ad (" + placementId + ") failed to load with error: "
                            + errorMessage);

                    listener.onInterstitialAdLoadFailed( maxError );
                }

                @Override
                public void onAdLoaded(@NonNull InstlAd interstitialAd)
                {
                    log( "Interstitial ad loaded for placementId: " + placementId);

                    // Qualified with the outer class because the callback parameter has the same
                    // name; without it, the field would never be set and show would report
                    // NO_FILL.
                    MonetrixAdsMediationCustomAdapter.this.interstitialAd = interstitialAd;
                    listener.onInterstitialAdLoaded();

                }
            }).build();

        // The request carries only the placement id; the loader built above delivers the result to
        // its callback.
        InstlAdLoad adLoad = new InstlAdLoad.Builder()
            .withPlacementId(placementId)
            .build();

        loader.loadAd(adLoad);

    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters,
            final Activity activity,
            final MaxInterstitialAdapterListener listener)
    {
        String placementId = parameters.getThirdPartyAdPlacementId();

        log( "Showing interstitial ad with placementId :" + placementId );

        // Showing without a successful earlier load reports NO_FILL. The listener is null-checked
        // here, but not inside the callbacks below.
        if (null == interstitialAd) {
            if (listener != null) {
                listener.onInterstitialAdDisplayFailed( MaxAdapterError.NO_FILL );
            }
            return;
        }

        // The listener is attached before show() so that events raised during display reach MAX.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdError(@NonNull AdError error)
            {
                // Display errors are always reported as AD_DISPLAY_FAILED, keeping the SDK code
                // and message, rather than going through toMaxError.
                MaxAdapterError maxError = new MaxAdapterError( MaxAdapterError.AD_DISPLAY_FAILED,
                        error.getCode(),
                        error.getMessage() );
                log( "Interstitial ad (" + placementId + ") failed to load with error: "
                        + maxError);

                listener.onInterstitialAdDisplayFailed( maxError );
            }

            @Override
            public void onAdDisplayed()
            {
                log( "Interstitial ad impression recorded for placementId: " + placementId);
                listener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdClicked()
            {
                log( "Interstitial ad click recorded for placementId: " + placementId);
                listener.onInterstitialAdClicked();
            }

            // Opening is only logged; MAX learns of the impression through onAdDisplayed.
            @Override
            public void onAdOpened()
            {
                log( "Interstitial ad opened for placementId: " + placementId);

            }

            @Override
            public void onAdClosed()
            {
                // Closing maps to MAX's hidden callback, which ends the interstitial show.
                log( "Interstitial ad hidden for placementId: " + placementId);
                listener.onInterstitialAdHidden();
            }
        });
        interstitialAd.show();
    }

    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters,
            final Activity activity,
            final MaxRewardedAdapterListener listener)
    {
        // Follows the same flow as loadInterstitialAd: an initialization check, consent, then a
        // loader whose callback stores the ad.
        String placementId = parameters.getThirdPartyAdPlacementId();

        log( "loadRewardedAd, placementId: " + placementId );

        // Check if Monetrix SDK is already initialized.
        if (!Monetrix.isInitialized()) {
            log( "Monetrix SDK not successfully initialized: failing interstitial ad load for placementId: "
                    + placementId);
            listener.onRewardedAdLoadFailed( MaxAdapterError.NOT_INITIALIZED );
            return;
        }
        if (TextUtils.isEmpty( placementId )) {
            log( "Monetrix SDK placementId empty");
        }

        updateUserConsent(parameters);

        RwdAdLoader loader = new RwdAdLoader.Builder()
                .withAdLoadCallback(new AdLoadCallback<RwdAd>()
                {
                    @Override
                    public void onError(@NonNull AdError error)
                    {
                        MaxAdapterError maxError = toMaxError( error );

                        log( "Rewarded ad (" + placementId + ") failed to load with error: "
                                + maxError);

                        listener.onRewardedAdLoadFailed( maxError );
                    }

                    @Override
                    public void onAdLoaded(@NonNull RwdAd rewardedAd)
                    {
                        log( "Rewarded ad loaded for placementId: " + placementId);

                        // Stores the loaded ad in the outer field; the callback parameter shadows
                        // its name.
                        MonetrixAdsMediationCustomAdapter.this.rewardedAd = rewardedAd;
                        listener.onRewardedAdLoaded();
                    }
                }).build();

        RwdAdLoad adLoad = new RwdAdLoad.Builder()
                .withPlacementId(placementId).build();

        loader.loadAd(adLoad);
    }

    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters,
            final Activity activity,
            final MaxRewardedAdapterListener listener)
    {
        String placementId = parameters.getThirdPartyAdPlacementId();
        log( "Showing rewarded ad with placementId :" + placementId );
        // A missing rewarded ad reports NO_FILL, as in the interstitial case.
        if (null == rewardedAd) {
            if (null != listener) {
                listener.onRewardedAdDisplayFailed( MaxAdapterError.NO_FILL );
            }
            return;
        }
        // The reward is set up from this show's parameters before the ad is shown, ahead of
        // getReward in onAdClosed.
        configureReward( parameters );
        rewardedAd.setAdListener(new RwdAdListener()
        {
            // A fresh listener is created for each show, so the flag starts false every time and a
            // reward from an earlier show does not carry over.
            private boolean hasGrantedReward;
            public void onAdRewarded()
            {
                log( "User earned reward for placementId: " + placementId);

                // Only records that a reward was earned. MAX is told when the ad closes, not at
                // this point.
                hasGrantedReward = true;
            }

            @Override
            public void onAdError(@NonNull AdError error)
            {
                MaxAdapterError maxError = new MaxAdapterError( MaxAdapterError.AD_DISPLAY_FAILED,
                        error.getCode(),
                        error.getMessage() );
                log( "Rewarded ad (" + placementId + ") failed to load with error: "
                        + maxError);

                listener.onRewardedAdDisplayFailed( maxError );
            }

            @Override
            public void onAdDisplayed()
            {
                log( "Rewarded ad impression recorded for placementId: " + placementId);
                listener.onRewardedAdDisplayed();
            }

            @Override
            public void onAdClicked()
            {
                log( "Rewarded ad click recorded for placementId: " + placementId);
                listener.onRewardedAdClicked();
            }

            @Override
            public void onAdOpened()
            {
                log( "Rewarded ad opened for placementId: " + placementId);

            }

            @Override
            public void onAdClosed()
            {
                // Grants the reward when the SDK reported one, or when the MAX setting forces a
                // reward anyway. For example, a user who closes the ad early gets no reward unless
                // shouldAlwaysRewardUser is true.
                if (hasGrantedReward || shouldAlwaysRewardUser()) {
                    final MaxReward reward = getReward();
                    log( "Rewarded user with reward: " + reward);
                    // onUserRewarded is called before onRewardedAdHidden, so the reward is
                    // reported before the ad counts as closed.
                    listener.onUserRewarded( reward );
                }

                log( "Rewarded ad hidden for placementId: " + placementId);
                listener.onRewardedAdHidden();
            }
        });

        // show() comes last, after the reward setup and the listener are in place.
        rewardedAd.show();
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters,
            final MaxAdFormat adFormat,
            final Activity activity,
            final MaxAdViewAdapterListener listener)
    {
        // Banners and other ad-view formats share this path; adFormat is used only for the log
        // labels.
        String placementId = parameters.getThirdPartyAdPlacementId();

        log( "loadAdViewAd, placementId: " + placementId );

        // Check if Monetrix SDK is already initialized.
        if (!Monetrix.isInitialized()){
            log( "Monetrix SDK not successfully initialized: failing interstitial ad load for placementId: "
                    + placementId);
            listener.onAdViewAdLoadFailed( MaxAdapterError.NOT_INITIALIZED );
            return;
        }
        if (TextUtils.isEmpty( placementId )) {
            log( "Monetrix SDK placementId empty");
        }

        updateUserConsent(parameters);

        BannerAdLoader loader = new BannerAdLoader.Builder()
                .withAdLoadCallback(new AdLoadCallback<BannerAd>()
                {
                    @Override
                    public void onError(@NonNull AdError error)
                    {
                        String errorMessage = "onError " + error.getCode() + ";" + error.getMessage();
                        MaxAdapterError maxError = toMaxError( error );

                        log( adFormat.getLabel() + " ad (" + placementId + ") failed to load with error :"
                            + errorMessage );

                        listener.onAdViewAdLoadFailed( maxError );
                    }
                    @Override
                    public void onAdLoaded(@NonNull BannerAd bannerAd)
                    {
                        log( adFormat.getLabel() + " ad loaded for placementId: " + placementId);

                        // Stored only so that onDestroy can release it; no separate show step
                        // exists for ad views.
                        MonetrixAdsMediationCustomAdapter.this.bannerAd = bannerAd;
                        // The event listener is attached before the view goes to MAX, so
                        // impressions and clicks after placement are forwarded.
                        bannerAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdError(@NonNull AdError error)
                            {
                                // Errors after loading are reported as display failures with
                                // AD_DISPLAY_FAILED, not as load failures.
                                MaxAdapterError maxError = new MaxAdapterError( MaxAdapterError.AD_DISPLAY_FAILED,
                                        error.getCode(),
                                        error.getMessage() );
                                log( adFormat.getLabel() + " ad (" + placementId
                                        + ") failed to show with error: " + maxError);

                                listener.onAdViewAdDisplayFailed( maxError );
                            }

                            @Override
                            public void onAdDisplayed()
                            {
                                log( adFormat.getLabel() + " ad impression recorded for placementId: "
                                        + placementId);
                                listener.onAdViewAdDisplayed();
                            }

                            @Override
                            public void onAdClicked()
                            {
                                log( adFormat.getLabel() + " ad clicked recorded for placementId: "
                                        + placementId);
                                listener.onAdViewAdClicked();
                            }

                            // Open and close events are ignored for ad views; no MAX callback is
                            // sent for them.
                            @Override
                            public void onAdOpened()
                            {

                            }

                            @Override
                            public void onAdClosed()
                            {

                            }
                        });
                        // The load succeeds by handing MAX the SDK's view, which MAX then places
                        // in its own ad view.
                        listener.onAdViewAdLoaded( bannerAd.adView() );

                    }
                }).build();

        // The banner request also sets only the placement id, the same as the other formats.
        BannerAdLoad adLoad = new BannerAdLoad.Builder()
                .withPlacementId(placementId)
                .build();

        loader.loadAd(adLoad);
    }
}
