// Stand-in for the push-message SDK's PushManager, which no registry here serves: initializing it
// connects to no push service, so no message ever arrives.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}
