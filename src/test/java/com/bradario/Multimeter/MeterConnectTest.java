package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeterConnectTest {
	@Before
	public void setUp() {
		Meter.reset();
	}

	@Test
	public void titleTapPicksMeterThatConnects() throws Exception {
		MultimeterActivity activity = Robolectric.setupActivity(MultimeterActivity.class);
		MultimeterChannelView left = (MultimeterChannelView) activity.findViewById(R.id.channel_left);
		left.findViewById(R.id.title).performClick();
		Intent pickerIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(DevicePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

		BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		assertEquals(client, left.getClient());
		assertEquals(Meter.NAME, ((TextView) left.findViewById(R.id.title)).getText().toString());
		assertEquals("Connected to " + Meter.NAME, ShadowToast.getTextOfLatestToast());
	}
}
