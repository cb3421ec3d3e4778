/*
 * Robolectric tests of how the two-channel meter screen connects, names, drops and moves meters.
 * Each test rebuilds the activity after Meter.reset, so the static client registry starts empty.
 * Meters are picked through Meter.pick or Meter.hand, which answer the screen's pending picker
 * request as the picker would. The connection then runs on the app's own Bluetooth client threads,
 * which the tests wait on by polling the main looper. Covered cases are a meter with an unexpected
 * header, disconnect confirmation, a failed socket, a lost link that saves readings, renaming, and
 * rotating clients between channels.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MeterConnectTest {
	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<MultimeterActivity> controller;
	private MultimeterActivity activity;
	private MultimeterChannelView left, right;

	@Before
	public void setUp() {
		Meter.reset();
		controller = Robolectric.buildActivity(MultimeterActivity.class).setup();
		activity = controller.get();
		left = (MultimeterChannelView) activity.findViewById(R.id.channel_left);
		right = (MultimeterChannelView) activity.findViewById(R.id.channel_right);
	}

	private static String text(View channel, int id) {
		return ((TextView) channel.findViewById(id)).getText().toString();
	}

	/**
	 * Confirms the latest dialog and idles the looper so work its click handler posts has run.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void titleTapPicksMeterThatConnects() throws Exception {
		left.findViewById(R.id.title).performClick();
		// Peeking leaves the request queued, so Meter.pick can still answer it.
		Intent pickerIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(DevicePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

		// Returns only once the client is connected and its reading thread holds a socket.
		BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		assertEquals(client, left.getClient());
		assertEquals(Meter.NAME, text(left, R.id.title));
		assertEquals(R.drawable.ic_connected, shadowOf(((ImageButton) left.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
		assertEquals("Connected to " + Meter.NAME, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meterWithAnotherHeaderIsDroppedAsUnauthorized() throws Exception {
		left.findViewById(R.id.button).performClick();
		final BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		// A 360-byte header, all zero except version text at offset 280 and "+0000 other." at
		// offset 320; the test expects the version to be kept and the meter dropped.
		byte[] header = new byte[360];
		System.arraycopy("V2.1".getBytes(), 0, header, 280, 4);
		System.arraycopy("+0000 other.".getBytes(), 0, header, 320, 12);
		// Bytes written here appear on the socket's input stream, so the client's real reading
		// thread parses them.
		OutputStream meter = shadowOf(Meter.socketOf(client)).getInputStreamFeeder();
		meter.write(header);
		meter.flush();
		// The drop happens on the app's threads, so the test polls until the left channel is
		// empty.
		Meter.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return left.getClient() == null;
			}
		});
		assertEquals(Meter.NAME + " is not an authorized meter", ShadowToast.getTextOfLatestToast());
		assertEquals(MultimeterClient.STATE_DISCONNECTED, client.getState());
		assertEquals("No device", text(left, R.id.title));
		assertNull(MultimeterActivity.getClient(Meter.ADDRESS));
		// The version read from the header stays in the static field after the meter is dropped.
		assertEquals("V2.1", MultimeterChannelView.HardWareVersion);
	}

	@Test
	public void titleTapWhileConnectedAsksThenDisconnects() {
		left.findViewById(R.id.title).performClick();
		BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		left.findViewById(R.id.title).performClick();
		assertEquals("Disconnect from " + Meter.NAME + "?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals(MultimeterClient.STATE_DISCONNECTED, client.getState());
		assertNull(left.getClient());
		assertEquals("No device", text(left, R.id.title));

		// A connected client of another kind than Bluetooth is named by its address.
		MultimeterClient other = new MultimeterClient(activity, "meter-2") {
			public boolean connect() { return true; }
			public boolean disconnect() { setState(STATE_DISCONNECTED); return true; }
			public boolean cwrite(byte[] buffer) { return false; }
		};
		// Its connect does nothing, so the state is set directly.
		other.setState(MultimeterClient.STATE_CONNECTED);
		right.setClient(other);
		right.findViewById(R.id.title).performClick();
		assertEquals("Disconnect from meter-2?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals(MultimeterClient.STATE_DISCONNECTED, other.getState());
	}

	@Test
	public void meterThatGetsNoSocketFailsToConnectAndIsToldSo() {
		// Bluetooth goes off between the pick and the connect: no socket can be made.
		left.findViewById(R.id.title).performClick();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Meter.hand is used rather than pick, because pick would wait for a connection that never
		// comes.
		MultimeterClient client = Meter.hand(activity, Meter.ADDRESS, Meter.NAME);
		Meter.waitFor(() -> left.getClient() == null);
		assertEquals("Could not connect to " + Meter.NAME, ShadowToast.getTextOfLatestToast());
		assertEquals(MultimeterClient.STATE_DISCONNECTED, client.getState());
		// After the failure, no dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lostLinkClearsChannelAndSavesReadings() throws Exception {
		// With storage reported mounted, the readings are written into the external storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		left.findViewById(R.id.title).performClick();
		BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		byte[] frame = Meter.frame('+', "1234", '2', Meter.SB1_DC, 0, 0, Meter.SB4_VOLT);
		Meter.feed(client, frame);
		// What the reading thread does when a read fails: state 1, reason 3.
		Method lost = BluetoothClient.class.getDeclaredMethod("setConnectionState", int.class, int.class);
		lost.setAccessible(true);
		lost.invoke(client, MultimeterClient.STATE_DISCONNECTED, MultimeterClient.REASON_CONNECTION_LOST);
		// Idling delivers the state change to the screen, which shows the toast, clears the
		// channel and saves the readings.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Connection to " + Meter.NAME + " lost", ShadowToast.getTextOfLatestToast());
		assertNull(left.getClient());
		assertEquals("", text(left, R.id.value));
		assertNull(MultimeterActivity.getClient(Meter.ADDRESS));
		File[] saved = Environment.getExternalStorageDirectory().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith(Meter.NAME + "_"));
		// The saved file is UTF-16 text holding one line per reading: index, mode, value and unit,
		// ended by CR LF.
		assertEquals("0,DCV-,12.34,V\r\n", new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "UTF-16"));

		// A meter whose name is not known yet is saved under its address.
		right.findViewById(R.id.title).performClick();
		// A null name makes the saved file start with the address instead.
		BluetoothClient unnamed = Meter.pick(activity, "66:77:88:99:AA:BB", null);
		Meter.feed(unnamed, frame);
		lost.invoke(unnamed, MultimeterClient.STATE_DISCONNECTED, MultimeterClient.REASON_CONNECTION_LOST);
		shadowOf(Looper.getMainLooper()).idle();
		// The filter counts only the new file, since the first meter's file is still there.
		assertEquals(1, Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("66:77:88:99:AA:BB_")).length);
	}

	@Test
	public void renamedTitleIsKeptForTheDevice() {
		// With no device on the channel, a long press shows a reminder toast instead of the edit
		// dialog.
		left.findViewById(R.id.title).performLongClick();
		assertEquals(activity.getString(R.string.titleditremind), ShadowToast.getTextOfLatestToast());

		left.findViewById(R.id.title).performClick();
		Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
		left.findViewById(R.id.title).performLongClick();
		EditText edit = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_edit);
		edit.setText("Bench");
		ok();
		assertEquals("Bench", text(left, R.id.title));

		// The title survives pause and resume, so the new name is kept for the device and not only
		// in the view.
		controller.pause().resume();
		assertEquals("Bench", text(left, R.id.title));
	}

	@Test
	public void nextDeviceAndLeftFlingMoveClientsAlongTheChannels() {
		left.findViewById(R.id.title).performClick();
		BluetoothClient a = Meter.pick(activity, "00:00:00:00:00:0A", "A");
		right.findViewById(R.id.title).performClick();
		BluetoothClient b = Meter.pick(activity, "00:00:00:00:00:0B", "B");
		// The bar's connect button picks a meter without naming a channel.
		activity.findViewById(R.id.connect_device).performClick();
		BluetoothClient c = Meter.pick(activity, "00:00:00:00:00:0C", "C");
		// Left is taken, so a meter picked from the bar goes to the right.
		assertEquals(a, left.getClient());
		assertEquals(c, right.getClient());

		// The next-device button puts the right channel's client on the left and the left's on the
		// right.
		activity.findViewById(R.id.next_dev).performClick();
		assertEquals(c, left.getClient());
		assertEquals(a, right.getClient());
		assertEquals("A", text(right, R.id.title));

		// A right-to-left swipe at height 100 brings back b, which stayed connected after c took
		// its channel.
		Meter.fling(activity.findViewById(R.id.multimeter_activity), 400, 200, 100);
		assertEquals(a, left.getClient());
		assertEquals(b, right.getClient());
		// The swipe moves clients and does not close the screen.
		assertFalse(activity.isFinishing());
	}
}
