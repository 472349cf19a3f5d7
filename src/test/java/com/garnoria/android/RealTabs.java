/*
 * Robolectric shadows and one setup call that let TabActivity and TabHost run their framework
 * code. install must run before any tab activity launches, and the shadows only take effect when
 * listed in a test's @Config, as StartTour lists all four.
 */
package com.garnoria.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric replaces TabActivity.getTabHost and TabHost's tab switching with fakes that start no tab activity. These
 * shadows implement nothing, so the real TabActivity and TabHost run: the tabs' activities start inside the
 * TabActivity's LocalActivityManager. Use with @Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class}).
 */
public final class RealTabs {
	private RealTabs() {
	}

	/** Gives Robolectric's ActivityThread the system context that launching a tab's activity reads. Call before. */
	public static void install() {
		Object thread = RuntimeEnvironment.getActivityThread();
		// The system context is filled only when the field is empty, so repeated calls, or a
		// runtime that already has one, leave it unchanged.
		if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
			ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.systemContext);
		}
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	/**
	 * The same for TabHost, so setCurrentTab and the tab content code are the framework's.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/** Launching an activity asks whether its intent is an SDK-sandbox one; Robolectric's package manager can't say. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every launched intent is treated as an ordinary activity.
			return false;
		}
	}

	/**
	 * The same for TabHost.TabSpec, so its real setIndicator and setContent run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
