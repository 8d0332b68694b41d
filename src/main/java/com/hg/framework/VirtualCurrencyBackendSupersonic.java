package com.hg.framework;

import android.util.Log;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyBackendSupersonic implements
	IActivityLifecycleListener,
	SupersonicCurrencyUpdateListener,
	VirtualCurrencyBackend,
	OfferwallListener {
	
	//
	// Constants
	//
	
	private static final String LOG_TAG = "VirtualCurrencyBackend-Supersonic";
	
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER	= "supersonic.application.identifier";	
	private static final String BACKEND_KEY_APPLICATION_NAME 		= "supersonic.application.name";
	
	/**
	 * If set to true, client side callbacks are used and credits are fetched from the offerwall directly.
	 */
	public static final String BACKEND_KEY_USE_LOCAL_CALLBACKS 		= "supersonic.use.local.callbacks";
	public static final String BACKEND_KEY_ENABLE_TESTMODE			= "supersonic.debug.testmode";
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS 		= "supersonic.debug.logs";
	
	//
	// Members
	//
	
	private final String mModuleIdentifier;
	
	private final String 	mApplicationIdentifier;
	private final String 	mApplicationName;
	
	private final boolean mUseLocalCallbacks;
	
	private final boolean mEnableTestMode;
	private final boolean mEnableDebugLogs;
	
	private boolean mOfferWallIsVisible;
	private boolean mOfferwallInitComplete;
	private boolean mOfferwallInitSuccess;
	
	private boolean mHasPendingRequest;
	private Supersonic mAdsAgent;

	
	//
	// VirtualCurrencyBackend Methods
	//
	
	public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData) {
		
		// Store module identifier                
		mModuleIdentifier = moduleIdentifier;

		// Parse settings
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_ENABLE_DEBUG_LOGS, 
				backendData, 
				false);
			
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(
				BACKEND_KEY_APPLICATION_IDENTIFIER, 
				backendData, 
				null);

		mApplicationName =  FrameworkWrapper.getStringProperty(
				BACKEND_KEY_APPLICATION_NAME, 
				backendData, 
				null);

		mUseLocalCallbacks = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_USE_LOCAL_CALLBACKS, 
				backendData, 
				false);
		
		mEnableTestMode = FrameworkWrapper.getBooleanProperty(
				BACKEND_KEY_ENABLE_TESTMODE,
				backendData,
				false);

		// Construction fails when the application identifier is missing, or when the other three
		// are all missing at once. Test mode is parsed above, so getUserIdentifier() here already
		// returns "TestPublisher" in test mode, and only the identifier check can fail then.
		if ((mApplicationIdentifier == null)
				|| ((mUseLocalCallbacks == false)
				&& (mApplicationName == null)
				&& (getUserIdentifier().length() == 0))) {

			Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG, "    ERROR initializing the plugin");

			if ((mApplicationIdentifier == null) || !(mApplicationIdentifier.length() > 0)) {
				Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}

			if (!(mUseLocalCallbacks) && (mApplicationName == null)) {
				Log.e(LOG_TAG, "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
			}
			
			if ((getUserIdentifier().length() == 0)) {
				Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
			}
			
			throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier);
		}
	}


	@Override
	public void init() {

		mOfferWallIsVisible    = false;
		mOfferwallInitComplete = false;
		mOfferwallInitSuccess  = false;
		mHasPendingRequest     = false;
		
		// All flags are reset before the agent is created, so requests arriving during init are
		// deferred.
		try {
			mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
			
	        PluginRegistry.registerActivityLifecycleListener(this);
	        
	        // Local callbacks and the server currency listener are exclusive. The listener is
	        // registered only when local callbacks are off.
	        if (mUseLocalCallbacks) {
	        	SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
	        } else {
	        	SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
	        }
				
			if (mEnableTestMode) {
				final Map<String, String> parameters = new HashMap<String, String>();
				// Test mode asks the offerwall for demo campaigns through its custom parameters.
				parameters.put("demoCampaigns", "1");
				SupersonicConfig.getConfigObj().setOfferwallCustomParams(parameters);
			}

			if (mEnableDebugLogs) {
				SupersonicManager.sharedInstance().enableDebugLogs();
			}
			
			mAdsAgent.setOfferwallListener(this);
			mAdsAgent.initOfferwall(FrameworkWrapper.getActivity(), mApplicationIdentifier, getUserIdentifier());
		} catch (Exception e) {
			Log.e(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init() failed", e);
			// Releases the publisher taken from createPublisher() and the lifecycle listener. A
			// null agent makes the lifecycle callbacks and dispose() skip the agent.
			PluginRegistry.unregisterActivityLifecycleListener(this);
			SupersonicManager.sharedInstance().releasePublisher();
			mAdsAgent = null;
		}
	
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
			Log.i(LOG_TAG, "    Use local callbacks: " + (mUseLocalCallbacks ? "Yes" : "No"));
			Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
			Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	
	@Override
	public void dispose() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Release only happens when init() left an agent in place. On failure, the catch in init()
		// has already released it.
		if (mAdsAgent != null) {
			SupersonicManager.sharedInstance().releasePublisher();
			PluginRegistry.unregisterActivityLifecycleListener(this);
		}
	}


	@Override
	public void requestOffers() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestOffers()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Until the offerwall init reports back, the request is only remembered;
		// onOfferwallInitSuccess or onOfferwallInitFail resolves it.
		if (mOfferwallInitComplete == false) {
			mHasPendingRequest = true;
		} else {
			if (mAdsAgent == null) {
				VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			} else {
				if (mOfferwallInitSuccess == false) {
					// Retrying after a failed init: clearing the complete flag makes further
					// requests wait, and the pending flag gets this request served or closed by
					// the next init callback.
					mOfferwallInitComplete = false;
					mHasPendingRequest     = true;
					
					mAdsAgent.initOfferwall(FrameworkWrapper.getActivity(), mApplicationIdentifier, getUserIdentifier());
				} else {
					// Set before showing so that onResume or onOfferwallClosed, whichever comes
					// first, reports the close exactly once.
					mOfferWallIsVisible = true;
					mAdsAgent.showOfferwall();
				}
			}
		}
	}

	
	@Override
	public void requestCurrencyUpdate() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestCurrencyUpdate()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Does nothing until the offerwall init has succeeded; the request is not queued.
		if ((mAdsAgent != null) 
				&& (mOfferwallInitComplete == true)
				&& (mOfferwallInitSuccess == true)) {
			
			// Local mode asks the agent for its credits; server mode goes through the shared
			// manager, whose listener was registered in init().
			if (mUseLocalCallbacks) {
				mAdsAgent.getOfferwallCredits();
			} else {
				SupersonicManager.sharedInstance().requestCurrencyUpdate();
			}
		}
		
	}

	
	@Override
	public String getUserIdentifier() {
		
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		
		// Test mode uses a fixed identifier instead of the installation ID.
		return mEnableTestMode ? "TestPublisher" : FrameworkWrapper.getUniqueInstallationID();
	}

	
	@Override
	public String getApplicationName() {
		
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		
		return mApplicationName;
	}

	
	//
	// SupersonicCurrencyUpdateListener Methods
	//
	
	@Override
	public void onReceivedCurrency(int amount) {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + amount);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Zero or negative amounts are dropped and never reach the manager.
		if (amount > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, amount);
		}
	}
	
	
	//
	// IActivityLifecycleListener Methods
	//
	
	@Override
	public void onCreate() {
		
	}

	
	@Override
	public void onStart() {
		
	}

	
	@Override
	public void onRestart() {
		
	}

	
	@Override
	public void onResume() {
		
		if (mAdsAgent != null) {
			mAdsAgent.onResume(FrameworkWrapper.getActivity());
		}
		
		// Coming back to the activity while the wall was shown counts as the wall closing.
		// Clearing the flag first keeps a later onOfferwallClosed from reporting the close a
		// second time.
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
			
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			
			if (mUseLocalCallbacks == false) {
				SupersonicManager.sharedInstance().requestCurrencyUpdate();
			}
		}
	}

	
	@Override
	public void onPause() {
	
		if (mAdsAgent != null) {
			mAdsAgent.onPause(FrameworkWrapper.getActivity());
		}
	}

	
	@Override
	public void onStop() {
		
	}

	
	@Override
	public void onDestroy() {
		
	}

	
	//
	// OfferwallListener Methods
	//
	
	// The method is called when the offerwall has been successfully loaded. Note that this
	// is not the same as the offerwall becoming visible
	@Override
	public void onOfferwallInitSuccess() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallInitSuccess()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Both flags are set before the pending request is replayed so that requestOffers() takes
		// the show branch instead of deferring again.
		mOfferwallInitComplete = true;
		mOfferwallInitSuccess  = true;

		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestOffers();
		}
	}

	
	// This method is called when the Offerwall can't be loaded, it is called with a SupersonicError that holds the error description and code    
	@Override
	public void onOfferwallInitFail(SupersonicError supersonicError) {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallInitFail()");
			
			if (supersonicError != null) {
				Log.i(LOG_TAG, "    Error Code: " + supersonicError.getErrorCode());
				Log.i(LOG_TAG, "    Error Message: " + supersonicError.getErrorMessage());
			}
			
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		mOfferwallInitComplete = true;
		mOfferwallInitSuccess  = false;

		// A pending request can not be served, so report the offerwall as closed.
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}

	
	// This method is called when the Offerwall becomes visible
	@Override
	public void onOfferwallOpened() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallOpened()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	
	// The method is called when the OfferWall fails to display, it is called with 
	// a SupersonicError that holds the error description and code    
	@Override
	public void onOfferwallShowFail(SupersonicError supersonicError) {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallShowFail()");

			if (supersonicError != null) {
				Log.i(LOG_TAG, "    Error Code: " + supersonicError.getErrorCode());
				Log.i(LOG_TAG, "    Error Message: " + supersonicError.getErrorMessage());
			}
			
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// A wall that failed to show is reported as closed, so the caller stops waiting for it.
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
			
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}

	
	// The method is invoked each time a user has completed an offer.
	// credits = The number of credits the user has earned since the last credit update
	// totalcredits = The total number of credits the user has earned for this user ID
	// totalCreditsFlag = true if the number of coins returned by the Supersonic server is valid, false otherwise
	// Returns true if the credits were handled locally.
	@Override
	public boolean onOfferwallAdCredited(int credits, int totalcredits,
			boolean totalCreditsFlag) {

		boolean isHandled = false;
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + credits);
			Log.i(LOG_TAG, "    TotalCredits: " + totalcredits);
			Log.i(LOG_TAG, "    TotalCreditsFlag: " + totalCreditsFlag);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// Only in local callback mode are the credits forwarded and claimed as handled. Only the
		// per-update credits are passed on; totalcredits and totalCreditsFlag are logged but not
		// used.
		if (mUseLocalCallbacks) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, credits);
			isHandled = true;
		}
		
		return isHandled;
	}

	
	// The method is called whenever the API fails to retrieve the user's credit balance info.
	// The method is called with a SupersonicError that holds the error description and code
	@Override
	public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {

		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onGetOfferwallCreditsFail()");

			if (supersonicError != null) {
				Log.i(LOG_TAG, "    Error Code: " + supersonicError.getErrorCode());
				Log.i(LOG_TAG, "    Error Message: " + supersonicError.getErrorMessage());
			}
			
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

	}

	
	// This method is called when the Offerwall is closed
	@Override
	public void onOfferwallClosed() {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOfferwallClosed()");
		}
				
		// Only reports the close if onResume has not already done so.
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
				
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
			
		// In server mode the balance is refreshed on every close, whether or not the close was
		// reported above.
		if (mUseLocalCallbacks == false) {
			SupersonicManager.sharedInstance().requestCurrencyUpdate();
		}
	}
}
