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

	/** Creates, starts and resumes the activity with the intent, then lets its loaders finish. */
	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}
}
