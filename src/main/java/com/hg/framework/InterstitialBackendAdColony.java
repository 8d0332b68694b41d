/*
 * Adapts the AdColony video SDK to the framework's interstitial backend interface, with one
 * instance per configured module and each instance tied to a single zone. Constructors collect
 * zone ids into a shared static list, which the first successful init() passes to
 * AdColony.configure. init() also registers the instance for availability, reward and activity
 * lifecycle callbacks, and dispose() removes those registrations. requestInterstitial() either
 * builds a plain or rewarded ad object at once and reports it through InterstitialManager, or
 * leaves that to a background polling thread while the SDK is still starting. showInterstitial()
 * plays the ad, and SDK callbacks clear it and report dismissal or reward, with static state
 * recording which module's ad started.
 */
package com.hg.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InterstitialBackendAdColony implements IActivityLifecycleListener, InterstitialBackend, AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener  {

	/**
	 * These values are compared case-insensitively with AdColony.statusForZone results: unknown
	 * and loading mean the SDK is still starting, while active and off end the polling loop.
	 */
	private static final String ADCOLONY_STATUS_UNKNOWN         = "unknown";
	private static final String ADCOLONY_STATUS_LOADING         = "loading";
	private static final String ADCOLONY_STATUS_ACTIVE          = "active";
	private static final String ADCOLONY_STATUS_OFF             = "off";

	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "adcolony.application.identifier";
	public static final String BACKEND_KEY_ZONE_IDENTIFIER        = "adcolony.zone.identifier";
	public static final String BACKEND_KEY_CLIENT_OPTIONS         = "adcolony.client.options";
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS      = "adcolony.debug.logs";
	public static final String BACKEND_KEY_STORE_NAME             = "adcolony.store";
	public static final String BACKEND_KEY_USE_REWARDED_INTERSTITIAL = "adcolony.use.rewarded.interstitial";
	public static final String BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG = "adcolony.reward.show.confirm.dialog";
	public static final String BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG   = "adcolony.reward.show.results.dialog";

	/**
	 * createClientOptions uses this when no store name is configured.
	 */
	private static final String DEFAULT_STORENAME = "google";

	private final String mModuleIdentifier;
	/**
	 * Set only by init(), and true when both app and zone ids are non-null; the request, readiness
	 * and show paths all check it.
	 */
	private boolean mHasValidData;
	private String mApp_id;
	private String mZone_id;
	private String mClient_options;
	private final boolean mEnableDebugLogs;
	private String mStoreName;
	private boolean mUseRewarded;
	private boolean mShowConfirmDialog;
	private boolean mShowResultsDialog;

	// Written by the polling thread and read on the main thread.
	private volatile AdColonyAd mInterstitial_ad;

	/**
	 * Starts false and changes only through the availability callback for this zone, so a request
	 * made after startup but before the first callback reports no fill.
	 */
	private boolean mAdsAvailable;

	public InterstitialBackendAdColony(String moduleIdentifier, HashMap<String, String> data) {
		super();

		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, data, false);
		mApp_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, data, null);
		mZone_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_ZONE_IDENTIFIER, data, null);
		mClient_options = FrameworkWrapper.getStringProperty(BACKEND_KEY_CLIENT_OPTIONS, data, null);
		mStoreName = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_NAME, data, null);
		mUseRewarded = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_REWARDED_INTERSTITIAL, data, false);
		mShowConfirmDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG, data, false);
		mShowResultsDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG, data, false);

		// The zone list is static and filled by every constructor. init() hands it to
		// AdColony.configure only once, so all instances must be constructed before the first
		// init(); zones added later are never configured. The contains check keeps a zone shared
		// by two modules from being listed twice, and a module without a zone adds none.
		if(zoneIdsToConfigure==null) {
			zoneIdsToConfigure = new ArrayList<>();
		}
		if(mZone_id!=null && !zoneIdsToConfigure.contains(mZone_id)) {
			zoneIdsToConfigure.add(mZone_id);
		}
	}

	/**
	 * Static so AdColony.configure runs once per process, whichever instance initializes first.
	 */
	private static boolean isAdColonyConfigured = false;
	private static List<String> zoneIdsToConfigure;
	/**
	 * Every instance is a V4VC listener, so the reward handler compares against this value to let
	 * only the module whose ad last started report the reward. It is never reset.
	 */
	private static String playingModuleIdentifier;

	@Override
	public void init() {
		mHasValidData = false;

		// createClientOptions also fills mStoreName when it is empty, so the store default is
		// applied only when no client options were supplied.
		if(TextUtils.isEmpty(mClient_options)){
			mClient_options = createClientOptions();
			if (mEnableDebugLogs) Log.i(LOG_TAG, "created Client Options: " + mClient_options);
		}

		// Only null is rejected; an empty string counts as a present id.
		if (mApp_id != null && mZone_id != null) {
			mHasValidData = true;

			if (!isAdColonyConfigured) {
				AdColony.configure(FrameworkWrapper.getActivity(), mClient_options, mApp_id, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
				isAdColonyConfigured = true;
				if (mEnableDebugLogs)Log.i(LOG_TAG, "AdColony configured with "+zoneIdsToConfigure.size()+" Zone Ids.");
			}

			// Listeners are registered only on valid data, so a misconfigured module receives no
			// availability updates and mAdsAvailable stays false.
			AdColony.addAdAvailabilityListener(this);
			AdColony.addV4VCListener(this);

			PluginRegistry.registerActivityLifecycleListener(this);
		}

		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
			printAppInfo();
		}

		if (!mHasValidData) {
			Log.e(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG, "    ERROR initializing the plugin");
			if (mApp_id == null) {
				Log.e(LOG_TAG, "    Missing app id, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			if (mZone_id == null) {
				Log.e(LOG_TAG, "    Missing zone id, use " + BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
			}
		}
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: dispose()");
			printAppInfo();
		}

		// With the ad cleared, isAdReady returns false and showInterstitial fires a dismissal
		// until a new request builds an ad.
		mInterstitial_ad = null;

		AdColony.removeAdAvailabilityListener(this);
		AdColony.removeV4VCListener(this);
		PluginRegistry.unregisterActivityLifecycleListener(this);
	}

	// Polls the AdColony zone status until it is settled, then delivers the request result
	private class AdColonyAvailabilityCheckThread extends Thread{
		/**
		 * Milliseconds between status polls. For example, if the SDK turns active 4 s in, polls
		 * run at 0, 1.5, 3.0 and 4.5 s, and the fourth poll sees it.
		 */
		private final int REFRESH_DELAY = 1500;

		@Override
		public void run() {
			String status;

			while(true) {
				status = getAdColonyStatus();
				// Null means statusForZone threw, so this is reported as an unknown error and
				// polling stops without retrying.
				if(status==null) {
					mInterstitial_ad = null;
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);

					return;
				}

				if(ADCOLONY_STATUS_ACTIVE.equalsIgnoreCase(status) || ADCOLONY_STATUS_OFF.equalsIgnoreCase(status)) {
					if(mEnableDebugLogs) Log.i(LOG_TAG, "AdColony status changed to: "+status);
					break;
				}

				sleepThread(REFRESH_DELAY);
			}

			// Only the final status is consulted here, not mAdsAvailable. The ad class follows
			// mUseRewarded, and the outer instance is the listener so SDK callbacks reach it.
			if(ADCOLONY_STATUS_ACTIVE.equalsIgnoreCase(status)) {
				if(mUseRewarded) {
					mInterstitial_ad = new AdColonyV4VCAd(mZone_id).withListener(InterstitialBackendAdColony.this);
					if(mShowConfirmDialog) {
						((AdColonyV4VCAd) mInterstitial_ad).withConfirmationDialog();
					}
					if(mShowResultsDialog) {
						((AdColonyV4VCAd) mInterstitial_ad).withResultsDialog();
					}

					// The reward amount read from the freshly built ad travels with the received
					// event.
					InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, ((AdColonyV4VCAd)mInterstitial_ad).getRewardAmount());
				} else {
					mInterstitial_ad = new AdColonyVideoAd(mZone_id).withListener(InterstitialBackendAdColony.this);
					InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
				}
			} else {
				// A zone that settles as off is reported as no fill.
				mInterstitial_ad = null;
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
			}
		}

		private void sleepThread(long time) {
			try{
				// An interrupt only ends the current wait early, and the loop keeps polling.
				Thread.sleep(time);
			} catch(InterruptedException ie){ }
		}

		private String getAdColonyStatus() {
			String status = null;
			try {
				status = AdColony.statusForZone(mZone_id);
			} catch(Exception ex) {
				Log.e(LOG_TAG, "caught Adcolony.statusForZone() " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
			}
			return status;
		}
	}

	private AdColonyAvailabilityCheckThread availabilityThread;

	@Override
	public void requestInterstitial() {
		String status = AdColony.statusForZone(mZone_id);
		// While AdColony is still initializing, the result is delivered later by the polling
		// thread and this call returns at once. Without valid data AdColony was never configured
		// for this module, so it is not waited for.
		if( mHasValidData && (ADCOLONY_STATUS_UNKNOWN.equalsIgnoreCase(status) || ADCOLONY_STATUS_LOADING.equalsIgnoreCase(status)) ) {

			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
				Log.i(LOG_TAG, "AdColony has not finished Initializing. Current AdColony Status: "+status);
				Log.i(LOG_TAG, "Callback will be fired on Status changed.");
				printAppInfo();
			}

			// A thread that is still polling delivers the result for this request as well.
			if(availabilityThread==null || !availabilityThread.isAlive()) {
				availabilityThread = new AdColonyAvailabilityCheckThread();
				availabilityThread.start();
			}
			return;
		}

		// Drops the reference to a finished thread so the next request during startup starts a
		// fresh one.
		if(availabilityThread!=null && !availabilityThread.isAlive()) {
			availabilityThread = null;
		}

		// The no-fill check comes before the valid-data check, so no fill wins when both apply.
		if (!mAdsAvailable) {

			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
				Log.i(LOG_TAG, "No Ads for zone_id (" + mZone_id + ") available.");
				printAppInfo();
			}

			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
			mInterstitial_ad = null;
		} else {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
				printAppInfo();
			}

			if (!mHasValidData) {
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				mInterstitial_ad = null;
			} else {
				// This builds the same ad as the polling thread's active branch; the two must stay
				// in step.
				if(mUseRewarded) {
					mInterstitial_ad = new AdColonyV4VCAd(mZone_id).withListener(this);
					if(mShowConfirmDialog) {
						((AdColonyV4VCAd) mInterstitial_ad).withConfirmationDialog();
					}
					if(mShowResultsDialog) {
						((AdColonyV4VCAd) mInterstitial_ad).withResultsDialog();
					}

					InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, ((AdColonyV4VCAd)mInterstitial_ad).getRewardAmount());
				} else {
					mInterstitial_ad = new AdColonyVideoAd(mZone_id).withListener(this);
					InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
				}
			}
		}
	}

	@Override
	public boolean isInterstitialReady() {
		boolean result = isAdReady();
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: isInterstitialReady(" + mModuleIdentifier + ") -> " + result);
			printAppInfo();
			printAdInfo();
		}
		return result;
	}

	/**
	 * The casts match the stored ad because both creation paths choose its class from
	 * mUseRewarded, which is fixed at construction. The ad must also report at least one available
	 * view.
	 */
	private boolean isAdReady() {
		return mUseRewarded?
				  (mHasValidData && mInterstitial_ad!=null && ((AdColonyV4VCAd) mInterstitial_ad).isReady() && mInterstitial_ad.getAvailableViews()>0)
				: (mHasValidData && mInterstitial_ad!=null && ((AdColonyVideoAd)mInterstitial_ad).isReady() && mInterstitial_ad.getAvailableViews()>0);
	}

	@Override
	public void showInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: showInterstitial(" + mModuleIdentifier + ")");
			printAppInfo();
		}

		// Any failed condition reports a dismissal instead of a presentation, so the caller's flow
		// ends the same way as after a played ad. Rewarded ads additionally need the zone's
		// remaining V4VC count above zero.
		if (!mHasValidData || mInterstitial_ad == null || !isAdReady() || (mUseRewarded && AdColony.getRemainingV4VCForZone(mZone_id)<=0) || mInterstitial_ad.getAvailableViews()<=0) {
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		} else {
			if(mUseRewarded) {
				((AdColonyV4VCAd) mInterstitial_ad).show();
			} else {
				((AdColonyVideoAd) mInterstitial_ad).show();
			}

			// This fires right after show() returns, without checking its outcome.
			InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
		}
	}


	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
		// Availability listeners are registered through the SDK's static method, so an instance
		// may receive changes for other zones; only its own zone updates the flag.
		if(mZone_id.equals(zone_id)) {
			mAdsAvailable = available;

			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAvailabilityChange(" + mModuleIdentifier + ") -> " + available);
				if (!mAdsAvailable) {
					Log.i(LOG_TAG, "No Ads for Zone_Id (" + zone_id + ") available");
				}
				printAppInfo();
			}
		}
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad)  {
		// A null field also passes, so a dismissal still fires after the reward handler or
		// dispose() has already cleared the ad.
		if(mInterstitial_ad==null || mInterstitial_ad.equals(ad)) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAttemptFinished(" + mModuleIdentifier + ")");
				printAppInfo();
				printAdInfo();
			}

			mInterstitial_ad = null;
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		if(mInterstitial_ad==null || mInterstitial_ad.equals(ad)) {

			// Stored statically so the reward callback, which every instance receives, can tell
			// which module owns the playing ad.
			playingModuleIdentifier = mModuleIdentifier;

			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdStarted(" + mModuleIdentifier + ")");
				printAppInfo();
				printAdInfo();
			}
		}
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		if(mUseRewarded && (playingModuleIdentifier!=null && playingModuleIdentifier.equals(mModuleIdentifier))) {
			// An unsuccessful reward fires nothing here and leaves the ad field set.
			if (reward.success()) {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendAdColonyRewarded: onAdColonyV4VCReward(" + mModuleIdentifier + ")");
					Log.i(LOG_TAG, "Success:  " + reward.success());
					Log.i(LOG_TAG, "Reward:   " + reward.amount() + " " + reward.name());
					printAppInfo();
				}

				// If the attempt-finished callback arrives afterwards, its null check still lets
				// the dismissal through.
				mInterstitial_ad = null;
				InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward.amount());
			}
		}
	}

	private void printAppInfo() {
		Log.i(LOG_TAG, "App Info");
		Log.i(LOG_TAG, "  App Id:              " + mApp_id);
		Log.i(LOG_TAG, "  Zone Id:             " + mZone_id);
		Log.i(LOG_TAG, "  Client Options:      " + mClient_options);
		Log.i(LOG_TAG, "  Thread:              "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
		Log.i(LOG_TAG, "  AdColony Status:     "+AdColony.statusForZone(mZone_id));
		// Derived from the status, so any status other than unknown, including loading, is logged
		// as initialized.
		Log.i(LOG_TAG, "  mIsInitialized:      "+(!ADCOLONY_STATUS_UNKNOWN.equals(AdColony.statusForZone(mZone_id))));
		Log.i(LOG_TAG, "  mAdsAvailable:       "+mAdsAvailable);
		Log.i(LOG_TAG, "  mHasValidData:       "+mHasValidData);
		Log.i(LOG_TAG, "  mUseRewarded:        "+mUseRewarded);
		Log.i(LOG_TAG, "  mShowConfirmDialog:  "+mShowConfirmDialog);
		Log.i(LOG_TAG, "  mShowResultsDialog:  "+mShowResultsDialog);
	}

	private void printAdInfo() {
		// Reading the volatile field once into a local keeps all four log lines on the same ad
		// even if the polling thread replaces it meanwhile.
		AdColonyAd ad = mInterstitial_ad;
		Log.i(LOG_TAG, "Ad Info");
		if (ad == null) {
			Log.i(LOG_TAG, "  Ad is null");
		} else {
			Log.i(LOG_TAG, "  Ad Shown:       "+ad.shown());
			Log.i(LOG_TAG, "  Ad Skipped:     "+ad.skipped());
			Log.i(LOG_TAG, "  Ad Canceled:    "+ad.canceled());
			Log.i(LOG_TAG, "  Available Views:"+ad.getAvailableViews());
		}
	}

	private String createClientOptions(){
		// Client options in the form of: "version:1.2,store:google"

		Context ctx = FrameworkWrapper.getActivity();

		if(TextUtils.isEmpty(mStoreName)){
			mStoreName = DEFAULT_STORENAME;
		}

		// Fallback when the package lookup fails. For example, versionName "2.3" with no store
		// configured gives "version:2.3,store:google".
		String versionName = "1.0";
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			Log.e(LOG_TAG, "Error retrieving the versionName", e);
		}

		return String.format("version:%s,store:%s", versionName, mStoreName);
	}

	@Override public void onCreate() {
	}

	@Override public void onStart() {
	}

	@Override public void onRestart() {
	}

	/**
	 * Only instances registered in init() receive this, and each registered module forwards resume
	 * and pause to the SDK on its own.
	 */
	@Override public void onResume() {
		AdColony.resume(FrameworkWrapper.getActivity());
	}

	@Override public void onPause() {
		AdColony.pause();
	}

	@Override public void onStop() {
	}

	@Override public void onDestroy() {
	}

	private static final String LOG_TAG = "InterstitialBackend-AdColony";
}
