/*
 * Runs MainActivity to completion under Robolectric. start sets up the activity, waits for its
 * background threads and then drains the main looper, so callers see the settled state. The run
 * test mounts storage and prints the dialog, a recursive listing of the storage root and the
 * started intent.
 */
package com.torraren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The program's start: runs MainActivity under Robolectric as a phone with mounted external
 * storage would, and prints what it showed, unpacked and started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnPhone {

	/** Starts the screen as the host does and lets its background work end. */
	static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Picks threads whose class is nested in MainActivity, such as an anonymous Thread
			// subclass; threads that have already ended aren't listed and need no join.
			if (thread.getClass().getEnclosingClass() == MainActivity.class) {
				thread.join();
			}
		}
		// Runs whatever the joined threads posted to the main thread; without this, their effects
		// would not yet be visible to callers.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void run() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start();
		System.out.println("dialog: " + shadowOf(activity.pd).getTitle() + " / " + shadowOf(activity.pd).getMessage()
				+ (activity.pd.isShowing() ? " (showing)" : " (dismissed)"));
		File root = Environment.getExternalStorageDirectory();
		System.out.println("storage root: " + root);
		list(root, "");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A hand-off is reported only when both hold, so a started intent on a screen that stays
		// open still reads as staying open.
		System.out.println(started != null && activity.isFinishing() ? "started: " + started : "the screen stayed open");
	}

	private static void list(File folder, String path) {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				System.out.println("  " + path + file.getName() + "/");
				// The prefix grows with each level, so a file two folders down prints as a/b/name.
				list(file, path + file.getName() + "/");
			} else {
				System.out.println("  " + path + file.getName() + " (" + file.length() + " bytes)");
			}
		}
	}
}
