package com.bradario.Multimeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the tests share: the meter that Robolectric's Bluetooth shadows stand for, the frames it
 * sends, and waiting for the app's own threads.
 */
final class Meter {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String NAME = "Meter One";

	static final int SB1_AUTO = 0x20, SB1_DC = 0x10, SB1_AC = 0x08, SB1_HOLD = 0x02;
	static final int SB3_MILLI = 0x40, SB4_VOLT = 0x80, SB4_OHM = 0x20;

	/** Clears what the app keeps in static fields from one test to the next. */
	static void reset() {
		MultimeterActivity.getClients().clear();
		MultimeterClient.setIntervalTime(0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// An address that is no URL: the two-channel screen's background update check fails at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("preference_persist", 0).edit()
				.putString("update_url", "").commit();
	}

	/** A meter frame: sign, four digits, space, point position, status bytes 1 to 4, unused, CR, LF. */
	static byte[] frame(char sign, String digits, char point, int sb1, int sb2, int sb3, int sb4) {
		return new byte[] { (byte) sign, (byte) digits.charAt(0), (byte) digits.charAt(1), (byte) digits.charAt(2),
				(byte) digits.charAt(3), ' ', (byte) point, (byte) sb1, (byte) sb2, (byte) sb3, (byte) sb4, 0, '\r', '\n' };
	}

	/** What the meter sends reaches the client's own parser, each chunk as one read; broadcasts are delivered. */
	static void feed(MultimeterClient client, byte[]... chunks) {
		for (byte[] chunk : chunks) {
			client.handleReceivedData(client, chunk, chunk.length);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A horizontal swipe across the view at height y. */
	static void fling(View view, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/**
	 * Hands the screen's pending device-picker request the meter's address, as the picker does,
	 * and waits until the client it makes is connected.
	 */
	static BluetoothClient pick(Activity activity, String address, String name) {
		final MultimeterClient client = hand(activity, address, name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return client.getState() == MultimeterClient.STATE_CONNECTED && socketOf((BluetoothClient) client) != null;
			}
		});
		return (BluetoothClient) client;
	}

	/** Hands the screen's pending device-picker request the meter's address; returns the client it makes. */
	static MultimeterClient hand(Activity activity, String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, address));
		return MultimeterActivity.getClient(address);
	}

	/** The socket the client's reading thread holds, or null before it runs. */
	static BluetoothSocket socketOf(BluetoothClient client) throws Exception {
		Field thread = BluetoothClient.class.getDeclaredField("mCommunicateThread");
		thread.setAccessible(true);
		Object communicate = thread.get(client);
		if (communicate == null) {
			return null;
		}
		Field socket = communicate.getClass().getDeclaredField("mSocket");
		socket.setAccessible(true);
		return (BluetoothSocket) socket.get(communicate);
	}

	/** Runs the main looper until the condition holds, then once more; fails after 10 s. */
	static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					// What the app's threads posted before the condition held runs too.
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertTrue("timed out", false);
	}
}
