package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultimeterActivityTest {

	@Test
	public void startShowsNoDeviceOnBothChannels() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bradario.Multimeter");
		MultimeterActivity activity = (MultimeterActivity) Robolectric.buildActivity(MultimeterActivity.class, launch).setup().get();
		for (int channel : new int[] { R.id.channel_left, R.id.channel_right }) {
			MultimeterChannelView view = (MultimeterChannelView) activity.findViewById(channel);
			assertEquals("No device", ((TextView) view.findViewById(R.id.title)).getText().toString());
			assertEquals(R.drawable.ic_disconnected, shadowOf(((ImageButton) view.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
		}
	}
}
