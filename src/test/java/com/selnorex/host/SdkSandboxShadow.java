package com.selnorex.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on SDK 35 ActivityThread asks this class about every embedded activity with a
 * system context Robolectric leaves null. No intent here is an SDK sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class SdkSandboxShadow {
	/**
	 * Always false, so every embedded activity starts as a plain one and the null system context
	 * is never used.
	 */
	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
