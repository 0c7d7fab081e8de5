/*
 * Runs the app's launcher activity under Robolectric as a test, prints the visible text of its
 * screen and of any dialog still showing, and draws the screen into target/main-screen.png. start
 * finds the activity class through the manifest's launch intent and drives it through setup. It
 * then idles the main looper many times so background work can post its results before anything is
 * read. print walks the view tree depth first.
 */
package de.briberix.android.worktime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: the activity of the manifest's launcher intent under Robolectric.
 * It prints what the screen shows and saves a screenshot to target/main-screen.png. Surefire runs
 * it only when it is named: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent's component, so the test follows whichever
		// activity the manifest marks as launcher.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// idle only runs messages already queued; the 20 ms sleeps give background threads about a
		// second in all to post theirs.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + main.getSimpleName());
		print(root);
		// getLatestDialog can return a dialog that was already dismissed, so isShowing decides
		// whether it is printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}

		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/main-screen.png");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Spinner is tested before ViewGroup because a Spinner is also a ViewGroup; its selected
		// item view is printed instead of its children. An empty TextView prints nothing.
		if (v instanceof Spinner && ((Spinner) v).getSelectedView() != null) {
			System.out.print("[spinner] ");
			print(((Spinner) v).getSelectedView());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
