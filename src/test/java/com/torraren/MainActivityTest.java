/*
 * Drives MainActivity through RunOnPhone.start under Robolectric and checks what each launch
 * leaves behind: the dialog, the files unpacked from the sjb.zip asset onto external storage, and
 * the launcher intent it starts. Each test mounts storage first and then varies one condition: a
 * repeat run, a blocked folder, removed storage, or no installed target. It then asserts that the
 * screen still hands off or, in the last case, stays open.
 */
package com.torraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private File root;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This is read after mounting, so it is the root that every test checks unpacked paths
		// against.
		root = Environment.getExternalStorageDirectory();
	}

	/** The one folder under Android/obb that the archive created: the game's package. */
	private String obbFolder() {
		String[] names = new File(root, "Android/obb").list();
		// Exactly one folder is expected, so a second folder or none fails here rather than
		// yielding a wrong package.
		assertEquals(1, names.length);
		return names[0];
	}

	private void assertHandedOff(MainActivity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		// The started package must equal the unpacked folder's name, which ties the hand-off to
		// the archive's contents.
		assertEquals(obbFolder(), started.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Masking isolates FLAG_ACTIVITY_NEW_TASK, so other flags set on the intent don't affect
		// the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunUnpacksTheArchiveThenHandsOff() throws Exception {
		MainActivity activity = RunOnPhone.start();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.pd, dialog);
		assertEquals("初始化", shadowOf(dialog).getTitle());
		// Not showing means the dialog was already dismissed once start had joined the background
		// work and idled the looper.
		assertFalse(dialog.isShowing());
		int files = 0;
		try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open("sjb.zip"))) {
			// Walks the same archive the activity reads and checks each entry under the storage
			// root: folders only by existence, files byte for byte.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File unpacked = new File(root, entry.getName());
				if (entry.isDirectory()) {
					assertTrue(entry.getName(), unpacked.isDirectory());
				} else {
					assertArrayEquals(entry.getName(), zip.readAllBytes(), Files.readAllBytes(unpacked.toPath()));
					files++;
				}
			}
		}
		// The archive is expected to hold a single file, so adding one to it changes this count.
		assertEquals(1, files);
		assertHandedOff(activity);
	}

	@Test
	public void laterRunLeavesTheUnpackedFilesAndHandsOff() throws Exception {
		RunOnPhone.start();
		// The first file in the package folder stands for the unpacked data, and overwriting it
		// reveals whether the second run rewrites it.
		File data = new File(root, "Android/obb/" + obbFolder()).listFiles()[0];
		Files.write(data.toPath(), "changed".getBytes());

		MainActivity activity = RunOnPhone.start();

		// The content is still "changed", which shows the second run skipped unpacking.
		assertEquals("changed", new String(Files.readAllBytes(data.toPath())));
		assertHandedOff(activity);
	}

	@Test
	public void failedUnpackingStillHandsOff() throws Exception {
		// A file where the archive's first folder belongs: writing its file throws an IOException.
		assertTrue(new File(root, "Android").createNewFile());

		MainActivity activity = RunOnPhone.start();

		// Even after the write fails, the dialog ends dismissed and an intent is still started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.isFinishing());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unmountedStorageHandsOffWithoutCrashing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// A crash on the background thread would otherwise go unseen, so any uncaught throwable is
		// captured here and the old handler is restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			MainActivity activity = RunOnPhone.start();

			assertNull(crash[0]);
			assertTrue(activity.isFinishing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void screenStaysOpenWhenTheGameIsNotInstalled() throws Exception {
		// With checking on, Robolectric throws ActivityNotFoundException for an intent no
		// installed activity handles, much like a phone without the target app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		MainActivity activity = RunOnPhone.start();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The screen is expected to stay open when no activity can take the hand-off.
		assertFalse(activity.isFinishing());
	}
}
