/*
 * Covers the single-channel detail screen: which client it shows and how buttons and flings move
 * between clients, connecting a meter from an empty screen, and the two-byte commands its buttons
 * write to the meter socket. It also covers speech output gated by the voice-data check, plus the
 * links back to the main and chart screens and the options menu. A screen opened with an empty
 * address shows no device until connectHere taps the title and completes the pick. The screen
 * starts a voice-data check for result, so tests answer it with answerVoiceCheck before reading
 * later started activities.
 */
package com.bradario.Multimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SingleChannelTest {
	/**
	 * Addresses for the second and third meters, distinct from Meter.ADDRESS.
	 */
	private static final String SECOND = "00:11:22:33:44:66", THIRD = "00:11:22:33:44:77";
	/**
	 * Passed as the sb3 argument of read; the reading it yields is spoken with a kilo prefix
	 * below.
	 */
	private static final int SB3_KILO = 0x20;

	@Before
	public void setUp() {
		Meter.reset();
	}

	@Test
	public void detailShowsOneClientAndButtonsAndFlingsSwitchIt() {
		ActivityController<MultimeterActivity> two = twoChannels();
		MultimeterActivity multi = two.get();
		// Three meters are connected in order: left channel, right channel, then the connect
		// button, giving a, b and a third client.
		multi.findViewById(R.id.channel_left).findViewById(R.id.title).performClick();
		BluetoothClient a = Meter.pick(multi, Meter.ADDRESS, Meter.NAME);
		multi.findViewById(R.id.channel_right).findViewById(R.id.title).performClick();
		BluetoothClient b = Meter.pick(multi, SECOND, "Meter Two");
		multi.findViewById(R.id.connect_device).performClick();
		Meter.pick(multi, THIRD, "Meter Three");
		read(a, '+', "1234", '1', Meter.SB1_DC, Meter.SB3_MILLI, Meter.SB4_VOLT);

		// The detail screen opens on the first client, a, with its 1.234 mV reading.
		multi.findViewById(R.id.single_page).performClick();
		MultimeterSingleChannelActivity detail = Robolectric.buildActivity(MultimeterSingleChannelActivity.class,
				shadowOf(multi).getNextStartedActivity()).setup().get();
		assertEquals(Meter.NAME, text(detail, R.id.title));
		assertEquals("1.234", text(detail, R.id.value));
		assertEquals("mV", text(detail, R.id.unit));

		detail.findViewById(R.id.nextdev).performClick();
		assertEquals("Meter Two", text(detail, R.id.title));
		// Only b's reading shows, since the screen displays its current client.
		read(a, '+', "2000", '1', Meter.SB1_DC, 0, Meter.SB4_VOLT);
		read(b, '+', "3000", '1', Meter.SB1_DC, 0, Meter.SB4_VOLT);
		assertEquals("3.000", text(detail, R.id.value));
		detail.findViewById(R.id.predev).performClick();
		assertEquals(Meter.NAME, text(detail, R.id.title));
		// A second step back from the first client wraps to the last, Meter Three.
		detail.findViewById(R.id.predev).performClick();
		assertEquals("Meter Three", text(detail, R.id.title));
		// A fling with rising x moves from Meter Three forward, wrapping to the first client;
		// falling x moves back again.
		fling(detail, 100, 300);
		assertEquals(Meter.NAME, text(detail, R.id.title));
		fling(detail, 300, 100);
		assertEquals("Meter Three", text(detail, R.id.title));
	}

	@Test
	public void titleOnAnEmptyDetailScreenConnectsThePickedMeter() {
		MultimeterSingleChannelActivity detail = detail("");
		assertEquals("No device", text(detail, R.id.title));
		// The voice check is answered first because it is the first result-activity the screen
		// started; after that the picker request is next.
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);

		detail.findViewById(R.id.title).performClick();
		// peek reads the request without removing it from the queue.
		IntentForResult picker = shadowOf(detail).peekNextStartedActivityForResult();
		assertEquals(DevicePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker's request code is the detail layout's id.
		assertEquals(R.id.multimeter_single_channel_activity, picker.requestCode);
		BluetoothClient client = Meter.pick(detail, Meter.ADDRESS, Meter.NAME);
		shadowOf(getMainLooper()).idle();

		// The picked client becomes the first entry in the shared client list and the one this
		// screen's channel holds.
		assertSame(client, MultimeterActivity.getClients().get(0));
		assertSame(client, channel(detail).getClient());
		assertEquals(Meter.NAME, text(detail, R.id.title));
		assertEquals(R.drawable.ic_connected, icon(detail, R.id.button));
	}

	@Test
	public void commandButtonsSendIdAndPressAndRealLongPressAsksFirst() throws Exception {
		MultimeterSingleChannelActivity detail = detail("");
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Reads what the client writes to its socket, so each command can be checked byte by byte.
		DataInputStream meter = new DataInputStream(shadowOf(Meter.socketOf(connectHere(detail))).getOutputStreamSink());
		int[] buttons = { R.id.select, R.id.Range, R.id.holdbtn, R.id.Real, R.id.hz, R.id.max_min };
		// Button i sends {i + 1, 1} on a click and {i + 1, 0} on a long press; Real, the fourth,
		// sends nothing directly on a long press.
		for (int i = 0; i < buttons.length; i++) {
			detail.findViewById(buttons[i]).performClick();
			assertArrayEquals(new byte[] { (byte) (i + 1), 1 }, next(meter));
			if (buttons[i] != R.id.Real) {
				detail.findViewById(buttons[i]).performLongClick();
				assertArrayEquals(new byte[] { (byte) (i + 1), 0 }, next(meter));
			}
		}
		// The screens hear of what was sent.
		Intent sent = null;
		// Keeps the last ACTION_DATA_SEND broadcast, which comes from the final long press on
		// max_min, 6 and 0.
		for (Intent intent : shadowOf(detail).getBroadcastIntents()) {
			sent = MultimeterClient.ACTION_DATA_SEND.equals(intent.getAction()) ? intent : sent;
		}
		assertArrayEquals(new byte[] { 6, 0 }, sent.getByteArrayExtra(MultimeterClient.EXTRA_DATA));

		detail.findViewById(R.id.Real).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.dialog_message_disconn_Bt), shadowOf(ask).getMessage().toString());
		// Nothing is written while the dialog is open, nor after the negative button.
		assertEquals(0, meter.available());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, meter.available());

		detail.findViewById(R.id.Real).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Confirming sends Real's id, 4, with 0.
		assertArrayEquals(new byte[] { 4, 0 }, next(meter));
	}

	@Test
	public void speakerEnabledByVoiceCheckSpeaksNewestReadingEveryFiveSecondsUntilOff() {
		MultimeterSingleChannelActivity detail = detail("");
		ImageButton speaker = (ImageButton) detail.findViewById(R.id.tts);
		// The speaker stays disabled until the voice check passes.
		assertFalse(speaker.isEnabled());
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		assertTrue(speaker.isEnabled());
		assertEquals(R.drawable.ic_tts_off, icon(detail, R.id.tts));
		BluetoothClient client = connectHere(detail);
		ShadowTextToSpeech engine = engine();

		read(client, '+', "1250", '1', Meter.SB1_DC, Meter.SB3_MILLI, Meter.SB4_VOLT);
		speaker.performClick();
		assertEquals(R.drawable.ic_tts_on, icon(detail, R.id.tts));
		// Switching on speaks the newest reading at once: 1250 with point '1' is 1.250, said as
		// 1.25, with mode, value, prefix and quantity run together.
		assertEquals("DC1.25millivoltage", engine.getLastSpokenText());

		read(client, '+', "2500", '1', Meter.SB1_AC, 0, Meter.SB4_VOLT);
		// Five seconds later the newer AC reading is spoken.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("AC2.5voltage", engine.getLastSpokenText());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Another five seconds repeat the newest reading, for three utterances in all.
		assertEquals(3, engine.getSpokenTextList().size());

		speaker.performClick();
		assertEquals(R.drawable.ic_tts_off, icon(detail, R.id.tts));
		read(client, '+', "7000", '1', Meter.SB1_DC, 0, Meter.SB4_VOLT);
		// Once off, 15 s and a new reading add nothing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(3, engine.getSpokenTextList().size());
	}

	@Test
	public void failedVoiceCheckDisablesSpeakerAndOffersVoiceDataInstall() {
		MultimeterSingleChannelActivity detail = detail("");
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		assertFalse(detail.findViewById(R.id.tts).isEnabled());
		assertEquals(R.drawable.ic_tts_disabled, icon(detail, R.id.tts));
		// A failed check also starts the voice-data install screen.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void spokenValueDropsTrailingZerosOnlyAfterAPointAndSaysTheSignAsAWord() {
		MultimeterSingleChannelActivity detail = detail("");
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		BluetoothClient client = connectHere(detail);
		ShadowTextToSpeech engine = engine();
		// -1200 with point '1' is -1.200, spoken as negative1.2.
		read(client, '-', "1200", '1', Meter.SB1_DC, 0, Meter.SB4_VOLT);
		detail.findViewById(R.id.tts).performClick();
		assertEquals("DCnegative1.2voltage", engine.getLastSpokenText());

		// 3.000 loses all its zeros and the point, giving 3.
		read(client, '+', "3000", '1', Meter.SB1_DC, 0, Meter.SB4_VOLT);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("DC3voltage", engine.getLastSpokenText());

		// With point '0' there is no decimal point, so 1000 keeps its zeros.
		read(client, '+', "1000", '0', 0, SB3_KILO, Meter.SB4_OHM);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("1000kiloohm", engine.getLastSpokenText());
	}

	@Test
	public void backToTwoChannelsPlacesTheClientAndChartAndMenuOpen() {
		ActivityController<MultimeterActivity> two = twoChannels();
		MultimeterActivity multi = two.get();
		multi.findViewById(R.id.single_page).performClick();
		MultimeterSingleChannelActivity detail = Robolectric.buildActivity(MultimeterSingleChannelActivity.class,
				shadowOf(multi).getNextStartedActivity()).setup().get();
		// The main screen is paused while the detail screen is in front and resumed after the
		// detail screen starts it again.
		two.pause();
		answerVoiceCheck(detail, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		BluetoothClient client = connectHere(detail);

		// Going back to two channels places the client connected here on the left channel.
		detail.findViewById(R.id.single_multi_page).performClick();
		assertEquals(MultimeterActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		shadowOf(getMainLooper()).idle();
		two.resume();
		MultimeterChannelView left = (MultimeterChannelView) multi.findViewById(R.id.channel_left);
		MultimeterChannelView right = (MultimeterChannelView) multi.findViewById(R.id.channel_right);
		assertSame(client, left.getClient());
		assertEquals(Meter.NAME, ((TextView) left.findViewById(R.id.title)).getText().toString());
		// Doing it again does not put the same client on the right channel.
		detail.findViewById(R.id.single_multi_page).performClick();
		shadowOf(getMainLooper()).idle();
		assertNull(right.getClient());

		detail.findViewById(R.id.single_chart_page).performClick();
		assertEquals(MultimeterChartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		chooseFromMenu(detail, "About");
		assertEquals(AboutActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// Under Robolectric a panel opens once per screen; a second screen shows the menu again.
		chooseFromMenu(detail(""), "Exit");
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the app?", shadowOf(exit).getMessage().toString());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static ActivityController<MultimeterActivity> twoChannels() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bradario.Multimeter");
		// Builds the main screen from the launcher intent.
		return Robolectric.buildActivity(MultimeterActivity.class, launch).setup();
	}

	private static MultimeterSingleChannelActivity detail(String address) {
		// An empty address opens the screen with no client.
		Intent start = new Intent(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL).putExtra(MultimeterClient.EXTRA_CLIENT, address);
		return Robolectric.buildActivity(MultimeterSingleChannelActivity.class, start).setup().get();
	}

	/** Answers the voice-data check the screen starts when it opens. */
	private static void answerVoiceCheck(Activity detail, int result) {
		// Consumes the check request, which must use request code 1, and replies with the given
		// result.
		IntentForResult check = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(1, check.requestCode);
		shadowOf(detail).receiveResult(check.intent, result, new Intent());
	}

	private static BluetoothClient connectHere(Activity detail) {
		detail.findViewById(R.id.title).performClick();
		BluetoothClient client = Meter.pick(detail, Meter.ADDRESS, Meter.NAME);
		// The looper is run so the new connection reaches the screen before the caller checks it.
		shadowOf(getMainLooper()).idle();
		return client;
	}

	/** The detail view's speech engine, started with US English available. */
	private static ShadowTextToSpeech engine() {
		// US English is made available and init is reported as successful so the engine will
		// speak.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return engine;
	}

	private static void read(MultimeterClient client, char sign, String digits, char point, int sb1, int sb3, int sb4) {
		// The sb2 argument is 0 for every reading built here.
		Meter.feed(client, Meter.frame(sign, digits, point, sb1, 0, sb3, sb4));
	}

	private static void fling(Activity detail, float fromX, float toX) {
		View view = detail.findViewById(R.id.multimeter_single_channel_activity);
		// The fling runs along the bottom row of the screen.
		Meter.fling(view, fromX, toX, view.getHeight() - 1);
	}

	/** Taps the screen's exit button, which opens the options menu, and picks the item with that title. */
	private static void chooseFromMenu(Activity detail, String title) {
		detail.findViewById(R.id.single_exit).performClick();
		shadowOf(getMainLooper()).idle();
		// The menu panel is the most recently added window, and its first child is the item list.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(detail.getWindowManager())).getViews();
		ListView menu = (ListView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		fail(title + " is not in the menu");
	}

	private static byte[] next(DataInputStream meter) throws Exception {
		byte[] command = new byte[2];
		// readFully waits until exactly two bytes, one command, have been read.
		meter.readFully(command);
		return command;
	}

	private static MultimeterChannelView channel(Activity detail) {
		// The detail layout's root is itself the channel view.
		return (MultimeterChannelView) detail.findViewById(R.id.multimeter_single_channel_activity);
	}

	private static String text(Activity detail, int id) {
		return ((TextView) channel(detail).findViewById(id)).getText().toString();
	}

	private static int icon(Activity detail, int id) {
		return shadowOf(((ImageButton) channel(detail).findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
