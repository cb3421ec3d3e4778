/*
 * Robolectric tests of the chart screen reached from the two-channel screen. Meters are connected
 * by tapping a channel title and completing Meter.pick, and readings arrive through Meter.feed.
 * Log files are written as UTF-16 CSV in external storage and opened through a real
 * FileChooserActivity, whose result is handed back to the chart. What the chart shows is read back
 * in two ways: each tab's data list as rows of index, function, value and unit, and the series of
 * its private mDataset as x:y points.
 */
package com.bradario.Multimeter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ChartActivityTest.RealTabHost.class, ChartActivityTest.RealTabSpec.class })
public class ChartActivityTest {
	/** Robolectric's own TabHost shadow only records tab specs; these empty ones let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Frames reused across tests; per the assertions they show as "DCV- 1.234 V", "RES OL Ω" and
	// "DCmV -05.00 mV".
	private static final byte[] DCV = Meter.frame('+', "1234", '1', Meter.SB1_AUTO | Meter.SB1_DC, 0, 0, Meter.SB4_VOLT);
	private static final byte[] OL = Meter.frame('+', "7530", '2', 0, 0, 0, Meter.SB4_OHM);
	private static final byte[] DCMV = Meter.frame('-', "0500", '2', Meter.SB1_DC, 0, Meter.SB3_MILLI, Meter.SB4_VOLT);

	private MultimeterActivity main;

	@Before
	public void setUp() {
		Meter.reset();
		// The file chooser needs mounted storage to list anything, and saving needs it to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Settings: keep every reading (the chart applies the sampling interval on resume).
		RuntimeEnvironment.getApplication().getSharedPreferences("preference_persist", 0).edit()
				.putInt("sampling_interval", 0).commit();
		// Every test starts from the two-channel screen and opens charts from it.
		main = Robolectric.setupActivity(MultimeterActivity.class);
	}

	@Test
	public void meterGetsStyledTabAndSeriesUpdatedLive() throws Exception {
		// Connected and fed before the chart opens, to test that earlier readings are replayed.
		BluetoothClient one = connect(R.id.channel_left, Meter.ADDRESS, Meter.NAME);
		Meter.feed(one, DCV);
		// The user works the screen by touch.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final MultimeterChartActivity chart = openChart();
		// What the meter sent before the chart opened is replayed into its tab and series.
		Meter.waitFor(() -> rows(chart, 0).size() == 1);
		assertEquals(asList("0 DCV- 1.234 V"), rows(chart, 0));
		assertEquals("0.0:1.234", points(chart, 0));

		// A meter connected while the chart is open gets the next tab; its readings arrive live.
		BluetoothClient two = connect(R.id.channel_right, "66:77:88:99:AA:BB", "Meter Two");
		// The second meter adds a second tab, titled with its name.
		assertEquals(2, tabs(chart).getTabWidget().getTabCount());
		assertEquals("Meter Two", title(chart, 1).getText().toString());
		// Selects tab 1 before feeding so its list is on screen while rows arrive; the auto-scroll
		// check below depends on that.
		rows(chart, 1);
		for (int i = 0; i < 30; i++) {
			Meter.feed(two, DCMV);
		}
		assertEquals(30, rows(chart, 1).size());
		// Rows are numbered from 0, so the thirtieth row is 29.
		assertEquals("29 DCmV -05.00 mV", rows(chart, 1).get(29));
		assertEquals(30, dataset(chart).getSeriesAt(1).getItemCount());
		// Meter two's readings leave series 0 as it was.
		assertEquals("0.0:1.234", points(chart, 0));
		// Auto-scroll keeps the newest row in view.
		ListView list = (ListView) tabs(chart).getCurrentView().findViewById(R.id.datalist);
		// With 30 rows, a last visible position of 29 means the newest row is in view.
		assertEquals(29, list.getLastVisiblePosition());

		// Titles: endless marquee and padding (MultimeterTabWidget), series colours; the chosen tab is marked.
		TextView title0 = title(chart, 0);
		assertEquals(-1, title0.getMarqueeRepeatLimit());
		assertEquals(10, title0.getPaddingLeft());
		assertEquals(Color.YELLOW, title0.getCurrentTextColor());
		assertEquals(Color.RED, title(chart, 1).getCurrentTextColor());
		View tab0 = tabs(chart).getTabWidget().getChildTabViewAt(0);
		View tab1 = tabs(chart).getTabWidget().getChildTabViewAt(1);
		// Only the chosen tab, tab 1 here, has the drawable background; the other is transparent.
		assertEquals(R.drawable.guage, shadowOf(tab1.getBackground()).getCreatedFromResId());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) tab0.getBackground()).getColor());

		// Meter two sends a header that names no authorized model: it is dropped, its tab stays,
		// and picked again it goes on in that tab.
		OutputStream header = shadowOf(Meter.socketOf(two)).getInputStreamFeeder();
		// The header is 360 zero bytes; the drop then shows as getClient returning null for the
		// address.
		header.write(new byte[360]);
		header.flush();
		Meter.waitFor(() -> MultimeterActivity.getClient("66:77:88:99:AA:BB") == null);
		// Picking the same address again reuses its tab, so the count stays 2.
		BluetoothClient again = connect(R.id.channel_right, "66:77:88:99:AA:BB", "Meter Two");
		assertEquals(2, tabs(chart).getTabWidget().getTabCount());
		Meter.feed(again, DCV);
		// The list keeps its 30 rows and appends at position 30, while the new client numbers its
		// readings from 0 again.
		assertEquals("0 DCV- 1.234 V", rows(chart, 1).get(30));
	}

	@Test
	public void openFileAddsSeriesAndTabUpToFive() throws Exception {
		for (int i = 1; i <= 5; i++) {
			// Each file holds one row whose index and value come from its number: log3.csv gives
			// "3 DCV- 03.00 V" and the point 3.0:3.0.
			csv("log" + i + ".csv", i + ",DCV-,0" + i + ".00,V\r\n");
		}
		// A .txt file the chooser must not list, as choose asserts.
		csv("notes.txt", "not a log");
		final MultimeterChartActivity chart = openChart();
		for (int i = 1; i <= 5; i++) {
			assertTrue(menu(chart).findItem(R.id.open_file).isEnabled());
			// Each opened file takes the next tab, i - 1.
			choose(chart, R.id.open_file, "log" + i + ".csv");
			final int tab = i - 1;
			Meter.waitFor(() -> rows(chart, tab).size() == 1);
			assertEquals("log" + i + ".csv", title(chart, tab).getText().toString());
			assertEquals(i + " DCV- 0" + i + ".00 V", rows(chart, tab).get(0));
			assertEquals(i + ".0:" + i + ".0", points(chart, tab));
		}
		assertEquals(5, dataset(chart).getSeriesCount());
		// After five files the open item is disabled.
		assertFalse(menu(chart).findItem(R.id.open_file).isEnabled());
	}

	@Test
	public void saveDataTellsWhereClearsAndSavedFileOpensAgain() throws Exception {
		final MultimeterChartActivity chart = openChart();
		// Save data waits for a meter, even in a menu prepared before it connects.
		Menu menu = menu(chart);
		// Disabled while no meter is connected; preparing the same menu again after a connect
		// enables it.
		assertFalse(menu.findItem(R.id.save_data).isEnabled());
		BluetoothClient one = connect(R.id.channel_left, Meter.ADDRESS, Meter.NAME);
		chart.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.save_data).isEnabled());
		Meter.feed(one, DCV, OL, DCMV);
		assertEquals(3, rows(chart, 0).size());

		shadowOf(chart).clickMenuItem(R.id.save_data);
		File dir = Environment.getExternalStorageDirectory();
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast names the storage directory the file went to.
		assertTrue(toast, toast.startsWith("Data saved at") && toast.endsWith(dir.getPath()));
		// Saving also empties the meter's rows and series.
		assertEquals(0, rows(chart, 0).size());
		assertEquals(0, dataset(chart).getSeriesAt(0).getItemCount());
		// The saved file is named after the meter, followed by an underscore, and ends in .csv.
		File[] saved = dir.listFiles((d, name) -> name.startsWith(Meter.NAME + "_") && name.endsWith(".csv"));
		assertEquals(1, saved.length);

		choose(chart, R.id.open_file, saved[0].getName());
		// The reopened file takes tab 1, since tab 0 still belongs to the meter.
		Meter.waitFor(() -> rows(chart, 1).size() == 3);
		assertEquals(asList("0 DCV- 1.234 V", "1 RES OL Ω", "2 DCmV -05.00 mV"), rows(chart, 1));
		// The OL row at index 1 has no value to plot, so only indexes 0 and 2 become points.
		assertEquals("0.0:1.234 2.0:-5.0", points(chart, 1));
	}

	@Test
	public void clearDataEmptiesMeterTabsAndClosesFiles() throws Exception {
		File old = csv("old.csv", "0,DCV-,1.000,V\r\n");
		BluetoothClient one = connect(R.id.channel_left, Meter.ADDRESS, Meter.NAME);
		Meter.feed(one, DCV);
		final MultimeterChartActivity chart = openChart();
		choose(chart, R.id.open_file, "old.csv");
		// Tab 0 is the meter and tab 1 the file.
		Meter.waitFor(() -> rows(chart, 0).size() == 1 && rows(chart, 1).size() == 1);

		shadowOf(chart).clickMenuItem(R.id.clear_data);
		// Clearing removes the file's tab and keeps the meter's tab, now empty.
		assertEquals(1, tabs(chart).getTabWidget().getTabCount());
		assertEquals(Meter.NAME, title(chart, 0).getText().toString());
		assertEquals(0, rows(chart, 0).size());
		assertEquals(1, dataset(chart).getSeriesCount());
		assertEquals("", points(chart, 0));
		// The meter's own record starts again too.
		Meter.feed(one, DCMV);
		// Numbering restarts at 0 after the clear.
		assertEquals(asList("0 DCmV -05.00 mV"), rows(chart, 0));

		// A file that is still loading when the data is cleared goes with it.
		chart.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, old.getPath()));
		// The file was handed over directly through onActivityResult; this waits for its loading
		// thread, whose posts are still queued.
		loaded();
		chart.onOptionsItemSelected(menu(chart).findItem(R.id.clear_data));
		// Running the queued posts after the clear must not bring the file's tab back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tabs(chart).getTabWidget().getTabCount());
	}

	@Test
	public void shareFileOffersChosenFileToSendApps() throws Exception {
		File file = csv("share.csv", "0,DCV-,1.000,V\r\n");
		MultimeterChartActivity chart = openChart();
		choose(chart, R.id.share_file, "share.csv");
		Intent chooser = shadowOf(chart).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share file", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing opens no tab, and with no meter connected there are none.
		assertEquals(0, tabs(chart).getTabWidget().getTabCount());
	}

	@Test
	public void exitAsksThenEndsProcessAndPageTextsOpenOtherScreens() {
		connect(R.id.channel_left, Meter.ADDRESS, Meter.NAME);
		MultimeterChartActivity chart = openChart();
		chart.findViewById(R.id.single_page).performClick();
		Intent single = shadowOf(chart).getNextStartedActivity();
		assertEquals(MultimeterSingleChannelActivity.class.getName(), single.getComponent().getClassName());
		// The single-channel screen is told, by address, which client to show.
		assertEquals(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL, single.getAction());
		assertEquals(Meter.ADDRESS, single.getStringExtra(MultimeterClient.EXTRA_CLIENT));
		chart.findViewById(R.id.multi_page).performClick();
		assertEquals(MultimeterActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());

		shadowOf(chart).clickMenuItem(R.id.chart_menu_exit);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the app?", shadowOf(dialog).getMessage().toString());
		// Declining keeps the process alive.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(chart).clickMenuItem(R.id.chart_menu_exit);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowProcess records the kill instead of ending the test run.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void csvReaderTakesThreeAndFourColumnsJoinsCutLineSkipsBadLine() throws Exception {
		// A four-column line, then a three-column line without a function, which shows as "1  5.6
		// mV" with an empty function.
		String head = "0,DCV-,1.234,V\r\n1,5.6,mV\r\n";
		// A line of two columns, skipped, pads the file so the next line starts 6 characters before
		// the first 1024-byte chunk (byte-order mark and 511 characters) ends.
		String bad = "9," + "9".repeat(505 - head.length() - 4) + "\r\n";
		// head is 26 characters and bad 479 (2 + 475 + 2), so the next line starts at character
		// 505 of the first chunk's 511: "3,ACV~" falls in that chunk and the rest in the next. The
		// last line has no line break and must still be read.
		File rules = csv("rules.csv", head + bad + "3,ACV~,230.0,V\r\n4,7.5,A");
		final MultimeterChartActivity chart = openChart();
		chart.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, rules.getPath()));
		loaded();
		// The shown list learns of each row as it lands, not only once the file is read.
		ListView list = (ListView) tabs(chart).getCurrentView().findViewById(R.id.datalist);
		// Runs one main-looper task at a time so the list is checked after each posted row; the
		// loop stops at 4 rows or when the queue is empty.
		while (list.getAdapter().getCount() < 4 && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			// A list count equal to the adapter's count means the list was notified of every row
			// so far.
			assertEquals(list.getAdapter().getCount(), list.getCount());
		}
		// Row index 2 is absent because the two-column line was skipped.
		assertEquals(asList("0 DCV- 1.234 V", "1  5.6 mV", "3 ACV~ 230.0 V", "4  7.5 A"), rows(chart, 0));
		assertEquals("0.0:1.234 1.0:5.6 3.0:230.0 4.0:7.5", points(chart, 0));
	}

	/** Picks a meter for a channel of the two-channel screen. */
	private BluetoothClient connect(int channel, String address, String name) {
		// Tapping the channel's title starts the pick, and Meter.pick completes it with this
		// address and name.
		main.findViewById(channel).findViewById(R.id.title).performClick();
		return Meter.pick(main, address, name);
	}

	/** chart_page on the two-channel screen. */
	private MultimeterChartActivity openChart() {
		// Cleared first so the next started intent read is the chart's.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.chart_page).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Built from the intent the screen started, so the chart gets exactly what it was given.
		return Robolectric.buildActivity(MultimeterChartActivity.class, intent).setup().get();
	}

	/** Taps a menu item, then a file in the FileChooserActivity it opens, and hands the result back. */
	private static void choose(MultimeterChartActivity chart, int menuId, String fileName) {
		shadowOf(chart).clickMenuItem(menuId);
		IntentForResult request = shadowOf(chart).getNextStartedActivityForResult();
		// Cleared so that later getNextStartedActivity calls see only what comes after.
		shadowOf(chart).clearNextStartedActivities();
		assertEquals(FileChooserActivity.class.getName(), request.intent.getComponent().getClassName());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowListView list = shadowOf(chooser.getListView());
		// -1 means no .txt file is in the list.
		assertEquals(-1, list.findIndexOfItemContainingText(".txt"));
		list.performItemClick(list.findIndexOfItemContainingText(fileName));
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent come back as the chart's activity result.
		shadowOf(chart).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** The options menu as it is shown: created, then prepared. */
	private static Menu menu(Activity chart) {
		Menu menu = new RoboMenu(chart);
		chart.onCreateOptionsMenu(menu);
		chart.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Waits for the chart's loading threads to end; what they posted to the screen is still queued. */
	private static void loaded() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by the thread class's simple name; what these threads posted runs only when
			// the main looper is idled.
			if (thread.getClass().getSimpleName().equals("AddDataThread")) {
				thread.join();
			}
		}
	}

	private static File csv(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Java's UTF-16 encoder writes a byte-order mark and then two bytes per character, which
		// is the layout the chunk arithmetic in the CSV reader test counts on.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-16")) {
			out.write(text);
		}
		return file;
	}

	private static TabHost tabs(Activity chart) {
		return (TabHost) chart.findViewById(android.R.id.tabhost);
	}

	private static TextView title(Activity chart, int tab) {
		return (TextView) tabs(chart).getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title);
	}

	/** Taps a tab and reads its data list, a row as "index function value unit". */
	private static List<String> rows(Activity chart, int tab) {
		// Tapping makes this tab current, since getCurrentView returns only the chosen tab's
		// content.
		tabs(chart).getTabWidget().getChildTabViewAt(tab).performClick();
		ListView list = (ListView) tabs(chart).getCurrentView().findViewById(R.id.datalist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows come straight from the adapter, so rows scrolled out of view are included.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.index) + " " + text(row, R.id.function) + " " + text(row, R.id.value) + " " + text(row, R.id.unit));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static XYMultipleSeriesDataset dataset(Activity chart) throws Exception {
		// mDataset is private, so it is read by reflection.
		Field field = MultimeterChartActivity.class.getDeclaredField("mDataset");
		field.setAccessible(true);
		return (XYMultipleSeriesDataset) field.get(chart);
	}

	/** The chart's points of one series as "x:y x:y". */
	private static String points(Activity chart, int series) throws Exception {
		XYSeries s = dataset(chart).getSeriesAt(series);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.getItemCount(); i++) {
			// Doubles print with a decimal point, so an x of 0 appears as 0.0.
			b.append(i == 0 ? "" : " ").append(s.getX(i)).append(':').append(s.getY(i));
		}
		return b.toString();
	}
}
