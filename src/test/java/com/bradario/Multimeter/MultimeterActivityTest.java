/*
 * Exercises the two-channel main screen through Robolectric: its state on first launch, its
 * behaviour without a Bluetooth adapter, the options menu, the double back press, and the links to
 * the single-channel and chart screens. Each test builds a fresh activity after setUp resets
 * Meter. Results are read from shadows: started intents, toasts, alert dialogs and the
 * process-kill flag. Navigation is checked by the component class, action and client extra of the
 * next started intent.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultimeterActivityTest {

	@Before
	public void setUp() {
		// Resets Meter before each test so one test's meter state does not carry into the next.
		Meter.reset();
	}

	@Test
	public void startShowsNoDeviceOnBothChannels() {
		// Building from the launcher intent starts the activity as it would be started from the
		// home screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bradario.Multimeter");
		MultimeterActivity activity = (MultimeterActivity) Robolectric.buildActivity(MultimeterActivity.class, launch).setup().get();
		for (int channel : new int[] { R.id.channel_left, R.id.channel_right }) {
			MultimeterChannelView view = (MultimeterChannelView) activity.findViewById(channel);
			assertEquals("No device", ((TextView) view.findViewById(R.id.title)).getText().toString());
			// getCreatedFromResId tells which drawable resource was loaded, so both channels must
			// have loaded the disconnected icon.
			assertEquals(R.drawable.ic_disconnected, shadowOf(((ImageButton) view.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
		}
		// A reminder toast appears on launch.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.remind)));

		// Without a Bluetooth adapter the screen says so, finishes in onCreate and goes straight to onDestroy.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The finally block restores Bluetooth support, so later tests get an adapter even if an
		// assertion here fails.
		try {
			// Only create is called; since the activity finishes there, the test skips start and
			// resume and destroys it directly.
			ActivityController<MultimeterActivity> none = Robolectric.buildActivity(MultimeterActivity.class, launch).create();
			assertTrue(none.get().isFinishing());
			assertTrue(ShadowToast.showedToast("Bluetooth is not available"));
			none.destroy();
		} finally {
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}

	@Test
	public void menuAboutOpensAboutAndExitAsksThenEndsTheProcess() {
		MultimeterActivity activity = Robolectric.setupActivity(MultimeterActivity.class);
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertEquals(activity.getString(R.string.dialog_message_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The process is still alive while the confirmation dialog is open; it ends only after the
		// positive button is pressed and the looper runs.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backTwiceExits() {
		MultimeterActivity activity = Robolectric.setupActivity(MultimeterActivity.class);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows a reminder toast and keeps the activity open.
		assertEquals(activity.getString(R.string.backremind), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void barAndTapsOpenTheOtherScreens() {
		MultimeterActivity activity = Robolectric.setupActivity(MultimeterActivity.class);
		activity.findViewById(R.id.title).performClick();
		// Connects the test meter so the single-channel intent below carries its address.
		BluetoothClient client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);

		activity.findViewById(R.id.single_page).performClick();
		Intent single = shadowOf(activity).getNextStartedActivity();
		assertEquals(MultimeterSingleChannelActivity.class.getName(), single.getComponent().getClassName());
		assertEquals(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL, single.getAction());
		// The extra holds the client's address string.
		assertEquals(client.getAddress(), single.getStringExtra(MultimeterClient.EXTRA_CLIENT));

		activity.findViewById(R.id.chart_page).performClick();
		assertEquals(MultimeterChartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A tap on the right half's readings opens that (empty) channel's client.
		View root = activity.findViewById(R.id.multimeter_activity);
		// A point on the right edge, halfway down, lands in the right channel's half of the
		// screen.
		float x = root.getWidth() - 1, y = root.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap rather than a drag.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		single = shadowOf(activity).getNextStartedActivity();
		assertEquals(MultimeterSingleChannelActivity.class.getName(), single.getComponent().getClassName());
		// The right channel has no client, so the extra is an empty string.
		assertEquals("", single.getStringExtra(MultimeterClient.EXTRA_CLIENT));
	}
}
