/*
 * Decides whether a camera can light its flash: no camera, no current flash mode, no listed modes,
 * or a single "off" mode all count as no flash.
 */
package com.dravilix.flashnotification.utils;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import java.util.List;

public class Util {
	
	public static boolean hasFlash(Camera cam) {
		
		if(cam==null)
			return false;

		Parameters params = cam.getParameters();

		if (params.getFlashMode() == null)
			return false;

		List<String> supportedFlashModes = params.getSupportedFlashModes();
		// Since && binds tighter than ||, a list holding only "off" returns false, while ["off",
		// "torch"] passes.
		if (supportedFlashModes == null || supportedFlashModes.isEmpty()
				|| supportedFlashModes.size() == 1
				&& supportedFlashModes.get(0)
						.equals(Parameters.FLASH_MODE_OFF))
			return false;

		return true;

	}
}
