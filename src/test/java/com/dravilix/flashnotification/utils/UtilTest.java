package com.dravilix.flashnotification.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** Opens camera id with only the given flash modes; ids other than 0 keep the app's camera as it is. */
	private static Camera camera(int id, String... flashModes) {
		Camera camera = Camera.open(id);
		Parameters params = camera.getParameters();
		shadowOf(params).setSupportedFlashModes(flashModes);
		camera.setParameters(params);
		return camera;
	}

	@Test
	public void hasFlashOnlyWithAModeBesidesOff() {
		assertFalse(Util.hasFlash(null));
		assertFalse(Util.hasFlash(camera(1, Parameters.FLASH_MODE_OFF)));
		assertTrue(Util.hasFlash(camera(2, Parameters.FLASH_MODE_OFF, Parameters.FLASH_MODE_TORCH)));
	}
}
