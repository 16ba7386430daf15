/*
 * Drives the phone-state and SMS receivers through context broadcasts and counts blinks by the
 * cameras they open, since the RecordingCamera shadow logs each camera opened with Camera.open().
 * setUp must run before each test to empty that static list, reset the receiver's static phone
 * listener, turn on the camera feature and give camera 0 a torch mode. Each event helper idles the
 * main looper so delivery happens at once, and seconds() advances the fake clock so blinks
 * scheduled a second apart run. Preferences use the same keys as the main screen, where a stored
 * serviceState of true means the service is off.
 */
package com.dravilix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Broadcasts go through the context, so the manifest routes them to the receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiversTest.RecordingCamera.class)
public class ReceiversTest {

	/** Robolectric's camera, keeping each camera that the app opens. */
	@Implements(Camera.class)
	public static class RecordingCamera extends ShadowCamera {
		/**
		 * Static because open() is static and shadows belong to single objects; the list outlives
		 * each test, so setUp clears it.
		 */
		static final List<Camera> opened = new ArrayList<>();

		/**
		 * Only the no-argument open is recorded; flashModes uses open(0), which does not land in
		 * this list, so setup cameras never count as blinks.
		 */
		@Implementation
		protected static Camera open() {
			Camera camera = ShadowCamera.open();
			opened.add(camera);
			return camera;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Camera> opened = RecordingCamera.opened;

	@Before
	public void setUp() {
		opened.clear();
		// Each test has a new TelephonyManager, so the listener is registered again.
		IncomingCallReciever.phoneListener = null;
		// Without this feature the receivers open nothing, as the tests that switch it off check.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		flashModes(Parameters.FLASH_MODE_OFF, Parameters.FLASH_MODE_TORCH);
	}

	/** Sets the modes of camera 0, the one the receivers open; Robolectric keeps them between tests. */
	private static void flashModes(String... modes) {
		Camera camera = Camera.open(0);
		Parameters params = camera.getParameters();
		shadowOf(params).setSupportedFlashModes(modes);
		camera.setParameters(params);
		camera.release();
	}

	/**
	 * commit writes synchronously, so both values are in place before the next broadcast; false
	 * means the service is on.
	 */
	private void store(boolean serviceState, int flashTimes) {
		app.getSharedPreferences("My_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("serviceState", serviceState).putInt("flashTimes", flashTimes).commit();
	}

	private void phone(int state) {
		// The call state is set before the broadcast so the listener sees the new state when the
		// intent arrives.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sms() {
		// SMS-DELIVER from 1234, GSM 7-bit text "hi", with no SMSC address.
		byte[] pdu = { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00,
				0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34 };
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new byte[][] { pdu }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void seconds(int seconds) {
		// For example, seconds(1) runs the tasks due within the next second, which is when the
		// next blink opens its camera.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The torch is on: the newest camera runs its preview in torch mode. */
	private void assertBlink(int blinks) {
		assertEquals(blinks, opened.size());
		// Blink numbers run across the whole test, so blink 3 is the third camera, at index 2;
		// callers always pass at least 1.
		Camera camera = opened.get(blinks - 1);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
	}

	/** One blink a second, from the first given blink to the last. */
	private void assertBlinks(int first, int last) {
		for (int blink = first; blink <= last; blink++) {
			seconds(1);
			assertBlink(blink);
		}
	}

	private void assertAllReleased(int blinks) {
		// Ten seconds lets any pending blinks and releases finish, so an extra camera or one still
		// held would show up here.
		seconds(10);
		assertEquals(blinks, opened.size());
		for (Camera camera : opened) {
			assertTrue(shadowOf(camera).isReleased());
		}
	}

	@Test
	public void ringingCallBlinksStoredCountOnceASecond() {
		store(false, 3);
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertBlinks(1, 3);
		assertAllReleased(3);
	}

	@Test
	public void eachRingStartsAFullSequence() {
		store(false, 2);
		phone(TelephonyManager.CALL_STATE_RINGING);
		// With two blinks stored, the first ring ends after cameras 1 and 2; the second ring must
		// then open cameras 3 and 4.
		assertAllReleased(2);
		phone(TelephonyManager.CALL_STATE_IDLE);
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertBlinks(3, 4);
		assertAllReleased(4);
	}

	@Test
	public void answeringStopsTheBlinking() {
		store(false, 3);
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertBlinks(1, 1);
		phone(TelephonyManager.CALL_STATE_OFFHOOK);
		// Checked before any time passes, so the release comes from the off-hook state itself
		// rather than from the blink timer.
		assertTrue(shadowOf(opened.get(0)).isReleased());
		assertAllReleased(1);
	}

	@Test
	public void callOpensNoCameraWhenServiceIsOffOrThereIsNoCamera() {
		// A stored true means the service is off, so ringing must open nothing.
		store(true, 3);
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertAllReleased(0);
		phone(TelephonyManager.CALL_STATE_IDLE);

		store(false, 3);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertAllReleased(0);
	}

	@Test
	public void smsBlinksStoredCount() {
		store(false, 2);
		sms();
		assertBlinks(1, 2);
		assertAllReleased(2);
	}

	@Test
	public void smsOpensNoCameraWithNothingStoredServiceOffOrNoCamera() {
		sms();
		assertAllReleased(0);
		store(true, 2);
		sms();
		assertAllReleased(0);
		store(false, 2);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		sms();
		assertAllReleased(0);
	}

	@Test
	public void aCameraWithoutFlashIsReleased() {
		// With only the off mode this camera has no flash, yet a ring and an SMS still open one
		// camera each, and both must end up released.
		flashModes(Parameters.FLASH_MODE_OFF);
		store(false, 1);
		phone(TelephonyManager.CALL_STATE_RINGING);
		sms();
		assertAllReleased(2);
	}
}
