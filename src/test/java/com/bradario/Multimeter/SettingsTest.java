/*
 * Checks the settings screen end to end. Values entered or picked there are persisted in the
 * shared preferences and then change the chart's limits, fill mode and sampling interval, and
 * whether launch starts the period service. Further tests cover the period service writing
 * readings to CSV and clearing them, the refusal of empty or zero input, the two time-pick
 * dialogs, and the settings content provider with its seeded row, id-based edits and upgrade from
 * an old schema. Preferences are driven through the real list: tap finds a preference's row and
 * clicks it, open returns the resulting dialog, and enter and pick fill that dialog and press a
 * button. Time moves with idle, which runs the main looper's delayed work.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import com.bradario.Multimeter.service.CPeriodService;
import com.bradario.Multimeter.tools.CMinSecPickDialog;
import com.bradario.Multimeter.tools.CTimePickDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Authority of the settings content provider; row-specific URIs append the row id to it.
	 */
	private static final Uri PROVIDER = Uri.parse("content://com.bradario.Multimeter.provider");
	/**
	 * The seeded row as rows() renders it, each column's string joined with '|'.
	 */
	private static final String SEEDED = "1|22000|-22000|500|0|60|0";
	/**
	 * A 14-byte DC volt reading whose digits 1234 with point '2' read as 12.34.
	 */
	private static final byte[] FRAME = Meter.frame('+', "1234", '2', Meter.SB1_DC, 0, 0, Meter.SB4_VOLT);
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Meter.reset();
	}

	@Test
	public void chartFollowsLimitsFillModeAndIntervalSetOnSettingsScreen() throws Exception {
		BluetoothClient client = connectMeter();
		// The chart is set up first so its settings menu item can be clicked; it is paused while
		// the settings screen is in front and checked after it resumes.
		ActivityController<MultimeterChartActivity> chart = Robolectric.buildActivity(MultimeterChartActivity.class).setup();
		shadowOf(chart.get()).clickMenuItem(R.id.settings);
		Intent open = shadowOf(chart.get()).getNextStartedActivity();
		chart.pause();
		MultimeterSettingActivity settings = Robolectric.buildActivity(MultimeterSettingActivity.class, open).setup().get();
		enter(settings, "hi_limit", "5000");
		enter(settings, "low_limit", "-300");
		tap(settings, "fill_mode");
		// The picker's hour and minute columns stand for minutes and seconds here, so 0 and 2 mean
		// a 2 s interval.
		pick(settings, "sampling_interval", 0, 2);
		assertEquals("0 M : 2 S", settings.findPreference("sampling_interval").getSummary());
		chart.resume();

		// mRenderer is private, so it is read by reflection.
		Field field = MultimeterChartActivity.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field.get(chart.get());
		// The last two pan limits come from the entered low and high limits, -300 and 5000.
		assertArrayEquals(new double[] { 0, 500000, -300, 5000 }, renderer.getPanLimits(), 0);
		assertTrue(renderer.getSeriesRendererAt(0).isFillBelowLine());
		// Frames 2 s, 3 s and 4 s in: the one 1 s after a kept frame is dropped.
		for (int seconds : new int[] { 2, 1, 1 }) {
			idle(Duration.ofSeconds(seconds));
			client.handleReceivedData(client, FRAME, FRAME.length);
		}
		assertEquals(2, client.getReceivedData().size());
	}

	@Test
	public void recordOnAndPeriodSetOnSettingsScreenStartPeriodServiceAtLaunch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(MultimeterActivity.class, launch).setup();
		// With record_on unset, launch starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		MultimeterSettingActivity settings = Robolectric.setupActivity(MultimeterSettingActivity.class);
		tap(settings, "record_on");
		// 1 H : 30 M reaches the service as 90 minutes, 1 × 60 + 30.
		pick(settings, "record_number", 1, 30);
		assertEquals("1 H : 30 M", settings.findPreference("record_number").getSummary());
		// A second launch after the settings are saved picks them up and starts the service.
		Robolectric.buildActivity(MultimeterActivity.class, launch).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CPeriodService.class.getName(), started.getComponent().getClassName());
		assertEquals(90, started.getIntExtra(CPeriodService.EXTRA_PERIOD, 0));
	}

	@Test
	public void periodServiceSavesReadingsToCsvWhenPeriodPasses() throws Exception {
		BluetoothClient client = connectMeter();
		// One reading is stored before the 2-minute service starts.
		client.handleReceivedData(client, FRAME, FRAME.length);
		startService(2);
		// One second short of the period, no CSV exists yet.
		idle(Duration.ofMinutes(2).minusSeconds(1));
		File dir = Environment.getExternalStorageDirectory();
		assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".csv")).length);

		idle(Duration.ofSeconds(1));
		File[] csv = dir.listFiles((d, name) -> name.endsWith(".csv"));
		assertEquals(1, csv.length);
		// The file name starts with the meter's name and an underscore.
		assertTrue(csv[0].getName().startsWith(Meter.NAME + "_"));
		// The file is UTF-16 text with one CRLF-terminated line: a leading field, then the
		// reading's function, value and unit.
		assertEquals("0,DCV-,12.34,V\r\n", new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_16));
	}

	@Test
	public void periodServiceSavesEveryPeriodUntilDestroyed() {
		BluetoothClient client = connectMeter();
		ServiceController<CPeriodService> service = startService(1);
		// Each pass adds one reading and lets a full minute pass; the list must be empty after
		// each one, so saving and clearing happen on every period, not just the first.
		for (int period = 0; period < 2; period++) {
			client.handleReceivedData(client, FRAME, FRAME.length);
			idle(Duration.ofMinutes(1));
			assertEquals("saved and cleared in period " + period, 0, client.getReceivedData().size());
		}
		client.handleReceivedData(client, FRAME, FRAME.length);
		// After destroy, five more minutes pass and the reading stays, so no period fires once the
		// service is gone.
		service.destroy();
		idle(Duration.ofMinutes(5));
		assertEquals(1, client.getReceivedData().size());
	}

	@Test
	public void settingsScreenRefusesEmptyLimitZeroPeriodAndCancelledPicks() {
		MultimeterSettingActivity settings = Robolectric.setupActivity(MultimeterSettingActivity.class);
		String hint = settings.getString(R.string.hint_no_input);
		// An empty hi_limit is refused with the hint toast; the summary keeps its default and
		// nothing is written.
		enter(settings, "hi_limit", "");
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals("22000", settings.findPreference("hi_limit").getSummary());
		assertFalse(settings.getSharedPreferences("preference_persist", 0).contains("hi_limit"));

		// A zero period, 0 H : 0 M, is refused the same way, giving the second toast.
		pick(settings, "record_number", 0, 0);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals("0 H : 10 M", settings.findPreference("record_number").getSummary());
		assertFalse(settings.getSharedPreferences("preference_persist", 0).contains("record_number"));

		// Cancelling with the negative button leaves both summaries at their defaults and stores
		// nothing.
		pick(settings, "record_number", 3, 15, DialogInterface.BUTTON_NEGATIVE);
		pick(settings, "sampling_interval", 1, 45, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0 H : 10 M", settings.findPreference("record_number").getSummary());
		assertEquals("0 M : 0.5 S", settings.findPreference("sampling_interval").getSummary());
		assertFalse(settings.getSharedPreferences("preference_persist", 0).contains("record_number"));
		assertFalse(settings.getSharedPreferences("preference_persist", 0).contains("sampling_interval"));
	}

	@Test
	public void pickersReadTheirColumnsInStepsOfTheIncrementAndReachPastADay() {
		MultimeterSettingActivity settings = Robolectric.setupActivity(MultimeterSettingActivity.class);
		// 30 and 20 are multiples of the third numeric arguments 15 and 5, so they are read back
		// exactly: 25 × 60 + 30 = 1530 minutes, and (100 × 60 + 20) × 1000 = 6,020,000 ms. 25
		// hours shows the period is not capped at a day.
		CTimePickDialog period = new CTimePickDialog(settings, null, 25, 30, 15, "");
		period.show();
		assertEquals(25 * 60 + 30, period.get_minutes());
		assertEquals("25 H : 30 M", period.getSummary());
		CMinSecPickDialog interval = new CMinSecPickDialog(settings, null, 100, 20, 5, "");
		interval.show();
		assertEquals((100 * 60 + 20) * 1000, interval.get_ms());
		assertEquals("100 M : 20 S", interval.getSummary());
	}

	@Test
	public void reopenedSettingsScreenShowsStoredValues() {
		// A second, separately built settings screen reads the values persisted by the first.
		MultimeterSettingActivity first = Robolectric.setupActivity(MultimeterSettingActivity.class);
		enter(first, "low_limit", "-7");
		pick(first, "sampling_interval", 1, 15);
		MultimeterSettingActivity again = Robolectric.setupActivity(MultimeterSettingActivity.class);
		assertEquals("-7", again.findPreference("low_limit").getSummary());
		assertEquals("-7", ((EditTextPreference) again.findPreference("low_limit")).getText());
		assertEquals("1 M : 15 S", again.findPreference("sampling_interval").getSummary());
		// The reopened picker starts at the stored 1 minute 15 seconds in its hour and minute
		// columns.
		TimePicker picker = timePicker(open(again, "sampling_interval"));
		assertEquals(Arrays.asList(1, 15), Arrays.asList(picker.getHour(), picker.getMinute()));
	}

	@Test
	public void providerServesSeededRowAndInsertsUpdatesDeletesById() {
		ContentResolver resolver = app.getContentResolver();
		// A fresh database holds exactly the seeded row.
		assertEquals(Arrays.asList(SEEDED), rows());
		ContentValues hi = new ContentValues();
		hi.put("hi_limit", "100");
		// Inserting only hi_limit returns the URI of row 2; the other columns take values that
		// differ from the seeded row's, as the next assertion shows.
		Uri added = resolver.insert(PROVIDER, hi);
		assertEquals(Uri.withAppendedPath(PROVIDER, "2"), added);
		assertEquals(Arrays.asList(SEEDED, "2|100|-22000|10|0|500|0"), rows());

		ContentValues low = new ContentValues();
		low.put("low_limit", "-5");
		// update and delete on the id URI affect just that row and report a count of 1.
		assertEquals(1, resolver.update(added, low, null, null));
		assertEquals(Arrays.asList(SEEDED, "2|100|-5|10|0|500|0"), rows());
		assertEquals(1, resolver.delete(added, null, null));
		assertEquals(Arrays.asList(SEEDED), rows());
	}

	@Test
	public void providerKeepsRowsOnRestartAndReseedsOlderDatabase() {
		// Inserting with null values still adds row 2.
		app.getContentResolver().insert(PROVIDER, null);
		// A new provider instance over the same database file still sees both rows.
		Robolectric.setupContentProvider(MultimeterSettingProvider.class, PROVIDER.getAuthority());
		assertEquals(2, rows().size());

		app.deleteDatabase("MultimeterSetting.db");
		// Builds a version 1 database whose table has only _id and hi_limit and holds one row.
		SQLiteDatabase old = app.openOrCreateDatabase("MultimeterSetting.db", 0, null);
		old.execSQL("create table multimeter_setting (_id integer primary key, hi_limit text)");
		old.execSQL("insert into multimeter_setting (hi_limit) values ('1')");
		old.setVersion(1);
		old.close();
		Robolectric.setupContentProvider(MultimeterSettingProvider.class, PROVIDER.getAuthority());
		// Opening it replaces the old row with a freshly seeded one; the stored '1' is gone and
		// the sixth column differs from SEEDED.
		assertEquals(Arrays.asList("1|22000|-22000|500|0|30|0"), rows());
	}

	private BluetoothClient connectMeter() {
		// Same connect steps as the other test classes: open the main screen, tap the left title,
		// complete the pick.
		MultimeterActivity main = Robolectric.setupActivity(MultimeterActivity.class);
		main.findViewById(R.id.channel_left).findViewById(R.id.title).performClick();
		return Meter.pick(main, Meter.ADDRESS, Meter.NAME);
	}

	private ServiceController<CPeriodService> startService(int minutes) {
		Intent intent = new Intent(app, CPeriodService.class).putExtra(CPeriodService.EXTRA_PERIOD, minutes);
		// startCommand with flags 0 and start id 1 delivers the period extra; the controller is
		// returned so a test can destroy the service.
		return Robolectric.buildService(CPeriodService.class, intent).create().startCommand(0, 1);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Reads every column of every row as a string, whatever its type.
		Cursor cursor = app.getContentResolver().query(PROVIDER, null, null, null, null);
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = cursor.getString(i);
			}
			rows.add(String.join("|", row));
		}
		cursor.close();
		return rows;
	}

	private static void idle(Duration duration) {
		// Runs main-looper tasks due within the duration, moving the clock forward.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(PreferenceActivity activity, String key) {
		// Idling first lets the list adapter fill in before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched to the Preference object by identity, so a key with no row clicks
			// nothing.
			if (adapter.getItem(i) == activity.findPreference(key)) {
				shadowOf(activity.getListView()).performItemClick(i);
			}
		}
		// Idling after the click lets the preference's dialog appear.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog open(PreferenceActivity activity, String key) {
		tap(activity, key);
		// Returns whatever dialog was shown last, so the tap is expected to have opened one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void enter(PreferenceActivity activity, String key, String text) {
		AlertDialog dialog = open(activity, key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		ok(dialog);
	}

	private static void pick(PreferenceActivity activity, String key, int first, int second) {
		// Presses the positive button unless a caller passes another.
		pick(activity, key, first, second, DialogInterface.BUTTON_POSITIVE);
	}

	private static void pick(PreferenceActivity activity, String key, int first, int second, int button) {
		TimePickerDialog dialog = (TimePickerDialog) open(activity, key);
		timePicker(dialog).setHour(first);
		timePicker(dialog).setMinute(second);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TimePicker timePicker(AlertDialog dialog) {
		// The dialog's TimePicker has a framework id, so it is looked up in the android package
		// rather than through R.
		return (TimePicker) dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
	}
}
