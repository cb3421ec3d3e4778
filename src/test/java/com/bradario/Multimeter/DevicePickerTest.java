/*
 * Robolectric tests of the device picker screen, driven through the shadowed default adapter and
 * broadcasts sent to the application. When Bluetooth is off, the picker first asks to turn it on.
 * It then scans and lists bonded and discovered devices under one progress category, whose spinner
 * shows only while discovery runs. Tapping a row finishes the picker with that device's address as
 * its result. A scan that finds nothing leaves a single placeholder row, and refusing to turn
 * Bluetooth on closes the picker.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		// Turns the default adapter back on and clears the app's static clients, so a test sees
		// Bluetooth off only if it turns it off itself.
		Meter.reset();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Broadcasts wait on the main looper, and idling it delivers them to the picker's
		// receivers before the next assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void asksToEnableThenListsBondedAndFoundMetersAndReturnsTheTappedAddress() {
		// The adapter is off before setup, so creating the picker shows the enable dialog.
		shadowOf(adapter).setEnabled(false);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:00:00:00:00:01");
		shadowOf(bonded).setName("Bonded meter");
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		DevicePickerActivity picker = Robolectric.setupActivity(DevicePickerActivity.class);

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(picker.getString(R.string.dialog_message_confirm_enable), shadowOf(ask).getMessage().toString());
		// The click enables the shadow adapter, but the picker learns of it only through the
		// state-change broadcast sent below.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

		ProgressCategory list = (ProgressCategory) picker.findPreference("bt_device_list");
		// The category's row view is built afresh on each call, so the spinner's visibility
		// reflects the current discovery state.
		assertEquals(View.VISIBLE, list.getView(null, picker.getListView()).findViewById(R.id.scanning_progress).getVisibility());
		BluetoothDevice found = adapter.getRemoteDevice(Meter.ADDRESS);
		shadowOf(found).setName(Meter.NAME);
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(View.GONE, list.getView(null, picker.getListView()).findViewById(R.id.scanning_progress).getVisibility());

		// One bonded and one found device; index 1 is the found meter, titled by name with its
		// address as summary.
		assertEquals(2, list.getPreferenceCount());
		Preference row = list.getPreference(1);
		assertEquals(Meter.NAME, row.getTitle().toString());
		assertEquals(Meter.ADDRESS, row.getSummary().toString());
		// Row 0 is the category itself, then the bonded meter, then the found one.
		shadowOf(picker.getListView()).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The address comes back as a String extra under EXTRA_DEVICE, which is what Meter.hand
		// imitates.
		assertEquals(Meter.ADDRESS, shadowOf(picker).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void scanThatFindsNothingSaysSoAndRefusingBluetoothCloses() {
		DevicePickerActivity picker = Robolectric.setupActivity(DevicePickerActivity.class);
		// The adapter is on and nothing is bonded or found, so ending discovery leaves only the
		// no-devices row.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ProgressCategory list = (ProgressCategory) picker.findPreference("bt_device_list");
		assertEquals(1, list.getPreferenceCount());
		assertEquals(picker.getString(R.string.bluetooth_no_devices_found), list.getPreference(0).getTitle().toString());

		shadowOf(adapter).setEnabled(false);
		// A second picker is created with Bluetooth off; its negative button refuses and finishes
		// it.
		DevicePickerActivity refused = Robolectric.setupActivity(DevicePickerActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.isFinishing());
	}
}
