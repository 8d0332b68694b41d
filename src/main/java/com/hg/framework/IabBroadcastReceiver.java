package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Enable or disable debug logging.
     */
    private final boolean mEnableDebugLogs;

    /**
     * The identifier of the module this receiver belongs to.
     */
    private final String mModuleIdentifier;
    
    /**
     * Constructor for a new BroadcastReceiver for Google Play IAP.
     * 
     * @param moduleIdentifier
     *            The identifier of the module this receiver belongs to
     * @param enableDebugLogs
     *            Enable or disable debug logging
     */
    public IabBroadcastReceiver(String moduleIdentifier, boolean enableDebugLogs) {
        super();
        mEnableDebugLogs = enableDebugLogs;
        mModuleIdentifier = moduleIdentifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Log only when debug logging is enabled; includes the calling thread.
        if (mEnableDebugLogs) {
            Log.i("BillingBackend-GooglePlay", "BillingBackend-GooglePlay(" + mModuleIdentifier + "): onReceive()");
            Log.i("BillingBackend-GooglePlay", "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Every broadcast triggers a purchase restore for this receiver's module, whatever the
        // intent carries, so the purchase list is re-read rather than patched from the broadcast.
        BillingManager.requestRestorePurchases(mModuleIdentifier);
    }
}
