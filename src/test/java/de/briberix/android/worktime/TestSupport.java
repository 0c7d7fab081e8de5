package de.briberix.android.worktime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Shared steps of the tests: start a screen as the app does, and let its loaders finish.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper while the loaders' background threads post their results. */
	public static void idle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PreferenceHolder keeps the first context it is given in a static; each test runs a new app. */
	public static void forgetPreferenceHolder() throws Exception {
		java.lang.reflect.Field instance = de.briberix.android.worktime.prefs.PreferenceHolder.class.getDeclaredField("_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Creates, starts and resumes the activity with the intent, then lets its loaders finish. */
	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}
}
