/*
 * Builds a list of Bluetooth devices and returns the address the user taps. onCreate registers one
 * receiver for found devices, the end of discovery and adapter state changes. It then either scans
 * at once or asks to enable the adapter, and in that case the STATE_ON broadcast starts the scan.
 * Each scan clears the list, adds the bonded devices, shows the spinner and starts discovery.
 * Devices that discovery finds join the same list, one row per address.
 */
package com.bradario.Multimeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Lists the bonded devices and those that discovery finds. A tap returns RESULT_OK with the
 * device's address as a String under BluetoothDevice.EXTRA_DEVICE.
 */
public class DevicePickerActivity extends PreferenceActivity {

	private BluetoothAdapter mAdapter;
	private ProgressCategory mDeviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.device_picker);
		mDeviceList = (ProgressCategory) findPreference("bt_device_list");
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before any scan can start, so neither the first ACTION_FOUND nor the STATE_ON
		// that follows enable() is missed; onDestroy unregisters it.
		registerReceiver(mReceiver, filter);

		if (mAdapter.isEnabled()) {
			startScan();
		} else {
			// Scanning starts once the adapter reports STATE_ON.
			new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_message_confirm_enable)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mAdapter.enable();
						}
					})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs on the adapter rather than in this screen, so it is stopped here in case
		// it is still going.
		unregisterReceiver(mReceiver);
		mAdapter.cancelDiscovery();
	}

	private void startScan() {
		// Clearing first means a rescan after STATE_ON starts from an empty list, with no
		// no-devices note or earlier rows left over.
		mDeviceList.removeAll();
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			addDevice(device);
		}
		mDeviceList.setProgress(true);
		mAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		String address = device.getAddress();
		// The address is also the row's key, so a device that is both bonded and found, or found
		// twice, gets only one row.
		if (mDeviceList.findPreference(address) == null) {
			Preference item = new Preference(this);
			item.setKey(address);
			// A device that reports no name is titled by its address.
			item.setTitle(device.getName() != null ? device.getName() : address);
			item.setSummary(address);
			mDeviceList.addPreference(item);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// Only device rows carry a key; the disabled no-devices note has none and is left to the
		// default handling.
		if (preference.getKey() == null) {
			return false;
		}
		setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, preference.getKey()));
		finish();
		return true;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				mDeviceList.setProgress(false);
				// Bonded devices count here, so the note appears only when there are no bonds and
				// discovery found nothing.
				if (mDeviceList.getPreferenceCount() == 0) {
					Preference none = new Preference(DevicePickerActivity.this);
					none.setTitle(R.string.bluetooth_no_devices_found);
					none.setEnabled(false);
					mDeviceList.addPreference(none);
				}
			} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
				// Of the registered actions, only ACTION_STATE_CHANGED reaches this branch, and it
				// rescans only on STATE_ON; every other state is ignored.
				startScan();
			}
		}
	};
}
