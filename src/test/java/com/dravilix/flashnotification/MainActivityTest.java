/*
 * Checks the launcher screen against the preferences file "My_prefs". launch() starts whichever
 * activity the manifest marks as launcher and lets queued main-thread work run, and assertShows
 * reads the status label and icon. The stored serviceState flag works the opposite way to its
 * name: true shows the start text with the disable icon. Each tap on the icon flips both the
 * screen and the stored flag, and the spinner both shows and writes the stored blink count.
 */
package com.dravilix.flashnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences("My_prefs", Context.MODE_PRIVATE);

	/** Starts the app as the launcher does: through the manifest's MAIN/LAUNCHER entry. */
	private Activity launch() throws Exception {
		// getLaunchIntentForPackage returns null when the manifest has no launcher entry, so a
		// missing entry fails here with a NullPointerException rather than an assertion.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Runs work posted to the main looper during setup, so callbacks such as the spinner's
		// first selection have fired before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void assertShows(Activity activity, int text, int icon) {
		TextView label = (TextView) activity.findViewById(R.id.txtEnableDisable);
		ImageView image = (ImageView) activity.findViewById(R.id.buttonService);
		assertEquals(activity.getString(text), label.getText().toString());
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsStoredStateAndStoresTapsAndCount() throws Exception {
		pref.edit().putBoolean("serviceState", true).putInt("flashTimes", 3).commit();
		Activity activity = launch();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerFlashBlinks);
		assertShows(activity, R.string.startservice, R.drawable.ic_flash_disable);
		// The 3 is boxed to Integer and compared with equals, so the spinner's items must be
		// Integer values, not strings.
		assertEquals(3, spinner.getSelectedItem());

		activity.findViewById(R.id.buttonService).performClick();
		assertShows(activity, R.string.stopservice, R.drawable.ic_flash_enable);
		assertFalse(pref.getBoolean("serviceState", true));
		activity.findViewById(R.id.buttonService).performClick();
		assertShows(activity, R.string.startservice, R.drawable.ic_flash_disable);
		assertTrue(pref.getBoolean("serviceState", false));

		spinner.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 4 holds 5, so the stored count is the item's value rather than its index.
		assertEquals(5, pref.getInt("flashTimes", 0));
	}

	@Test
	public void withNothingStoredShowsServiceOnAndCountOne() throws Exception {
		Activity activity = launch();
		assertShows(activity, R.string.stopservice, R.drawable.ic_flash_enable);
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerFlashBlinks)).getSelectedItem());
		// Launching alone writes the default count back, so the key exists after the first run.
		assertEquals(1, pref.getInt("flashTimes", 0));
	}
}
