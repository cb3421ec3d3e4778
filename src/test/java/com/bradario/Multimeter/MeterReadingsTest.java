/*
 * Drives the main screen's left channel with meter frames built by the Meter helper, then checks
 * what the channel shows and what the connected client stores. setUp resets Meter, builds the
 * activity, taps the left title and completes the device pick, so client and left refer to the
 * same connection in every test. Frames go in through Meter.feed or straight into
 * handleReceivedData2. Results are read back from the channel's text views via shown, or from the
 * client's list of readings via values. The tests cover overload, frames split across chunks,
 * resynchronising after bad bytes, sampling-interval throttling and segment-coded frames.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingsTest {
	private MultimeterActivity activity;
	private MultimeterChannelView left;
	private BluetoothClient client;

	@Before
	public void setUp() {
		// Meter.reset runs before the activity is built so every test starts from the same Meter
		// state.
		Meter.reset();
		activity = Robolectric.setupActivity(MultimeterActivity.class);
		left = (MultimeterChannelView) activity.findViewById(R.id.channel_left);
		// Tapping the left title starts device picking; Meter.pick then answers it with the test
		// meter and returns the client the left channel now holds.
		left.findViewById(R.id.title).performClick();
		client = Meter.pick(activity, Meter.ADDRESS, Meter.NAME);
	}

	/**
	 * Reads the current text of one view inside the left channel.
	 */
	private String shown(int id) {
		return ((TextView) left.findViewById(id)).getText().toString();
	}

	/**
	 * Lists each stored reading's ValueString separated by single spaces; with no readings the
	 * result is an empty string.
	 */
	private String values() {
		StringBuilder values = new StringBuilder();
		for (MultimeterReceivedData data : client.getReceivedData()) {
			values.append(data.ValueString).append(' ');
		}
		return values.toString().trim();
	}

	/**
	 * Concatenates the arrays in argument order into one new array.
	 */
	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void framesBecomeTheChannelsReadingWithOverloadAndSplitFrames() {
		Meter.feed(client, Meter.frame('-', "1234", '2', Meter.SB1_AUTO | Meter.SB1_DC, 0, Meter.SB3_MILLI, Meter.SB4_VOLT));
		// With point '2' the digits 1234 and sign '-' become -12.34, both as displayed text and as
		// the numeric Value.
		assertEquals("AUTO", shown(R.id.mode));
		assertEquals("DCmV", shown(R.id.func));
		assertEquals("-12.34", shown(R.id.value));
		assertEquals("mV", shown(R.id.unit));
		assertEquals(-12.34, client.getReceivedData().get(0).Value, 1e-9);
		// A reading comes back whole from a parcel, as from an intent extra.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(client.getReceivedData().get(0), 0);
		// Rewinding to position 0 is needed because writing leaves the position at the end of the
		// parcel.
		parcel.setDataPosition(0);
		MultimeterReceivedData copy = parcel.readParcelable(MultimeterReceivedData.class.getClassLoader());
		assertEquals("AUTO DCmV -12.34 mV", copy.Mode + " " + copy.Func + " " + copy.ValueString + " " + copy.Unit);

		byte[] overload = Meter.frame('+', "7530", '2', 0, 0, 0, Meter.SB4_OHM);
		// The overload frame arrives in two pieces, its first five bytes and then the last nine,
		// and still yields exactly one more reading.
		Meter.feed(client, java.util.Arrays.copyOf(overload, 5), java.util.Arrays.copyOfRange(overload, 5, 14));
		// With sb1 at 0 the mode reads MANUAL rather than AUTO.
		assertEquals("MANUAL", shown(R.id.mode));
		assertEquals("RES", shown(R.id.func));
		assertEquals("OL", shown(R.id.value));
		assertEquals("Ω", shown(R.id.unit));
		assertEquals(2, client.getReceivedData().size());
	}

	@Test
	public void badSignResynchronisesWhileOtherBadBytesDropTheBuffer() {
		byte[] a = Meter.frame('+', "0001", '0', 0, 0, 0, Meter.SB4_VOLT);
		byte[] b = Meter.frame('+', "0002", '0', 0, 0, 0, Meter.SB4_VOLT);
		// Noise before a frame: it is kept from the next sign byte and read with the next data.
		Meter.feed(client, join("xy".getBytes(), a));
		assertEquals("", values());
		Meter.feed(client, b);
		assertEquals("0001 0002", values());

		byte[] noSpace = Meter.frame('+', "0003", '0', 0, 0, 0, Meter.SB4_VOLT);
		noSpace[5] = 'x';
		byte[] noLineFeed = Meter.frame('+', "0004", '0', 0, 0, 0, Meter.SB4_VOLT);
		noLineFeed[13] = 'x';
		// Each joined buffer holds a frame with byte 5 or byte 13 overwritten, followed by the
		// good frame a; each such buffer is dropped whole, taking a with it, so only b adds a
		// reading.
		Meter.feed(client, join(noSpace, a), join(noLineFeed, a), b);
		assertEquals("0001 0002 0002", values());
	}

	@Test
	public void samplingIntervalFromSettingsDropsFramesThatComeTooSoon() {
		// The 1000 ms interval is committed before the chart screen is built, which the test
		// relies on for the interval to apply.
		activity.getSharedPreferences("preference_persist", Context.MODE_PRIVATE).edit().putInt("sampling_interval", 1000).commit();
		Robolectric.setupActivity(MultimeterChartActivity.class);
		byte[] frame = Meter.frame('+', "0001", '0', 0, 0, 0, Meter.SB4_VOLT);
		// Advancing 2 s first puts the clock past one interval. At 2000 ms the first frame is kept
		// and its duplicate in the same feed is dropped; at 2999 ms the frame is 999 ms after the
		// kept one and dropped; at 3000 ms it is exactly 1000 ms after and kept, giving 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Meter.feed(client, frame, frame);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		Meter.feed(client, frame);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Meter.feed(client, frame);
		assertEquals(2, client.getReceivedData().size());
	}

	/** Seven-segment codes of 0 to 9. */
	private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	/** A segment-coded DC volt frame in AUTO, digits leading first, with no decimal point. */
	private static byte[] segmentFrame(String digits) {
		// Frames are 14 bytes; bytes 0 and 12 get the fixed flag values this helper uses for every
		// frame, and bytes 9 to 11 and 13 stay zero.
		byte[] frame = new byte[14];
		frame[0] = 0x04 | 0x02;
		frame[12] = 0x04;
		// Each digit takes two bytes, 1 + 2d and 2 + 2d.
		for (int d = 0; d < 4; d++) {
			int c = SEGMENTS[digits.charAt(d) - '0'];
			// The first byte gathers bits 0, 4 and 5 of the code into its bits 0, 2 and 1; the
			// second gathers bits 1, 2, 3 and 6 into its bits 0, 2, 3 and 1. Bit 7 of the code is
			// never used.
			frame[1 + 2 * d] = (byte) ((c & 0x01) | ((c >> 2) & 0x04) | ((c >> 4) & 0x02));
			frame[2 + 2 * d] = (byte) (((c >> 1) & 0x01) | (c & 0x0C) | ((c >> 5) & 0x02));
		}
		return frame;
	}

	@Test
	public void segmentCodedFramesGiveReadingsEachAtItsOwnOffset() {
		byte[] c = segmentFrame("9012");
		// The buffer holds two whole frames plus the first five bytes of c, and the other nine
		// arrive in the second call, so each reading must be cut at its own 14-byte offset and the
		// partial tail kept.
		byte[] buffer = join(segmentFrame("1234"), segmentFrame("5678"), java.util.Arrays.copyOf(c, 5));
		// These calls go straight to handleReceivedData2 with an explicit length rather than
		// through Meter.feed, so the main looper is run before anything is checked.
		client.handleReceivedData2(client, buffer, buffer.length);
		client.handleReceivedData2(client, java.util.Arrays.copyOfRange(c, 5, 14), 9);
		shadowOf(Looper.getMainLooper()).idle();
		// With no decimal point in the frame, whole values are formatted with one decimal place,
		// as in 1234.0.
		assertEquals("1234.0 5678.0 9012.0", values());
		List<MultimeterReceivedData> data = client.getReceivedData();
		assertEquals("DCV-", data.get(2).Func);
		assertEquals("AUTO", data.get(2).Mode);
		assertEquals("V", data.get(2).Unit);
		assertEquals("9012.0", shown(R.id.value));
		assertEquals("DCV-", shown(R.id.func));
	}
}
