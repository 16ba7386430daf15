/*
 * Flashes the camera torch a stored number of times when an SMS broadcast arrives, if the stored
 * settings allow it. onReceive resets the count and reads "serviceState" and "flashTimes". For
 * each PDU it posts a runnable that opens the camera, lights the torch and schedules its release
 * after one delay. The runnable reposts itself until count reaches flashTimes.
 */
package com.dravilix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dravilix.flashnotification.utils.Util;

public class IncomingMessageReceiver extends BroadcastReceiver {

	private Handler handler;

	String mState = null;
	Bundle mBundle = null;

	private Context mContext;
	/**
	 * Shared by every runnable posted for one broadcast and reset at its start, so several PDUs
	 * draw on a single budget of flashes.
	 */
	private int count = 0;
	private long delay = 1000;
	private Camera cam;
	private boolean flag;
	private int flashtimes;
	private static final String PREF_NAME = "My_prefs";

	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;
		count = 0;

		final Bundle bundle = intent.getExtras();
		if (intent != null) {
			final Object[] pdusObj = (Object[]) bundle.get("pdus");
			SmsMessage[] message = new SmsMessage[pdusObj.length];

			SharedPreferences pref = mContext.getSharedPreferences(
					PREF_NAME, Context.MODE_PRIVATE);

			flag = pref.getBoolean("serviceState", false);
			// Defaults to 0, so nothing flashes until a count has been saved.
			flashtimes = pref.getInt("flashTimes", 0);

			for (int i = 0; i < pdusObj.length; i++) {

				message[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				if (!flag) {
					if (!mContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA)) {

						Log.e("err", "Device has no camera!");
						// Returning here also skips any remaining PDUs.
						return;

					} else {
						Runnable toggleFlash = new Runnable() {
							public void run() {

								// handler is the field, so the runnable reposts on the handler set
								// for the last PDU.
								if (count < flashtimes) {
									startLED();

									handler.postDelayed(this, delay);
								}

							}
						};

						handler = new Handler();
						handler.removeCallbacks(toggleFlash);
						handler.postDelayed(toggleFlash, delay);
					}
				}
			}
		}
	}

	private void stopLED() {

		if (cam != null) {

			cam.stopPreview();
			cam.release();
			cam = null;
		}

	}

	void startLED() {

		// Incremented first, so a failed open still counts toward flashTimes.
		count++;

		try {

			cam = Camera.open();
			Parameters p = cam.getParameters();

			boolean flash = Util.hasFlash(cam);

			if (flash) {

				p.setFlashMode(Parameters.FLASH_MODE_TORCH);
				cam.setParameters(p);
				cam.startPreview();

				cam.autoFocus(new AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {

					}
				});

				// This release is queued before the toggle reposts with the same delay, so the
				// camera is freed before it is opened again.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						stopLED();

					}
				}, delay);
			} else {
				stopLED();
			}

		} catch (Exception e) {

			e.printStackTrace();
			stopLED();
		}
	}

}
