/*
 * Flashes the camera torch a set number of times while the phone rings, if the stored settings
 * allow it. onReceive registers one static call-state listener. On ringing, the listener reads
 * "serviceState" and "flashTimes", resets the count and starts a self-reposting runnable. Each run
 * opens the camera, lights the torch and schedules its release after one delay. Answering or
 * ending the call sets the count to a sentinel so the runnable stops, and releases the camera. The
 * listener is an inner class, so it keeps using the fields of the receiver instance that created
 * it.
 */
package com.dravilix.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dravilix.flashnotification.utils.Util;

public class IncomingCallReciever extends BroadcastReceiver {

	static MyPhoneStateListener phoneListener;
	private Camera cam;
	Parameters params;
	private static final String TAG = "KM";
	/**
	 * count is the number of flashes done in the current ring; invalidCount (-1) marks the
	 * sequence as cancelled.
	 */
	private int count = 0, invalidCount = -1;
	private Handler handler;
	private boolean flag;
	private int flashtimes;
	private static final String PREF_NAME = "My_prefs";
	private int delay = 1000;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;

		try {

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Service.TELEPHONY_SERVICE);
			// One listener for all broadcasts: a new one each time would start a sequence of its
			// own on every later ring. Its count is reset on ringing, not here, so a later
			// broadcast does not undo a cancel.
			if (phoneListener == null) {
				phoneListener = new MyPhoneStateListener();

				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

		} catch (Exception e) {

		}

	}

	private class MyPhoneStateListener extends PhoneStateListener {

		Runnable toggleFlash = new Runnable() {

			public void run() {

				// With flashTimes 2, flashes run 1 s and 2 s after ringing, and the run at 3 s
				// sees count 2 and stops without reposting.
				if (count == invalidCount || count >= flashtimes) {
					return;
				}

				startLED();
				handler.postDelayed(this, delay);

			}
		};

		public void onCallStateChanged(int state, String incomingNumber) {

			handler = new Handler();

			if (state == TelephonyManager.CALL_STATE_RINGING) {

				SharedPreferences pref = mContext.getSharedPreferences(
						PREF_NAME, Context.MODE_PRIVATE);

				flag = pref.getBoolean("serviceState", false);
				// Defaults to 2 when the spinner has never saved a value.
				flashtimes = pref.getInt("flashTimes", 2);
				
				Log.v(TAG, "Flag for Call :" + flag + ", Flash Times="+flashtimes);

				// A stored true means flashing is turned off.
				if (!flag) {

					if (!mContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA)) {

						Log.e("err", "Device has no camera!");

					} else {

						count = 0;

						handler.removeCallbacks(toggleFlash);
						handler.postDelayed(toggleFlash, delay);

					}

				}

			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

				// The sentinel makes any toggleFlash still queued return on its next run.
				count = invalidCount;
				handler.removeCallbacks(toggleFlash);
				stopLED();

			} else if (state == TelephonyManager.CALL_STATE_IDLE) {

				count = invalidCount;
				handler.removeCallbacks(toggleFlash);
				stopLED();
			}
		}

		private void stopLED() {

			if (cam != null) {

				cam.stopPreview();
				cam.release();
				// Clearing the field turns any later stop into a no-op until the camera is opened
				// again.
				cam = null;

			}

		}

		void startLED() {

			// Counted before the camera is opened, so a failed open still uses up one of the
			// flashes.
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

					// This release is posted before toggleFlash reposts itself with the same
					// delay, so it is queued ahead of the next flash's Camera.open.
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
				// Releases whatever camera the field still holds after a failed open or setup.
				stopLED();
			}
		}
	}

}
