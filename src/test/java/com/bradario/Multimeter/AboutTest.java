/*
 * Robolectric tests of the About screen and of the update check that it and the main screen start.
 * Each test gets a loopback HttpServer on a free port that serves the byte arrays in served by
 * request path, and update_url is pointed at it, so the check runs end to end against local data.
 * The check and the download run on their own threads and post back to the main looper, so the
 * update tests wait for the dialog or started activity they expect. Two more tests cover the brand
 * icons and the density toast.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.control.devConfig.DevConfigMinipa;
import com.bradario.Multimeter.control.devConfig.DevConfigNeutral;
import com.bradario.Multimeter.control.devConfig.DevConfigOwon;
import com.bradario.Multimeter.control.devConfig.DevConfigPromax;
import com.bradario.Multimeter.tools.DisplayDensity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * A version document with code 2 and a relative package url, used wherever a newer version
	 * must be on offer.
	 */
	private static final String NEWER = "<update><versionCode>2</versionCode><versionName>1.1</versionName>"
			+ "<url>Multimeter.apk</url></update>";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the loopback update server serves, by path. */
	private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		Meter.reset();
		// Port 0 lets the system pick a free port, which is read back below for update_url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				// An unserved path gets a 404 with no body, which the client sees as a failed
				// read.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The exact length is declared so the client gets a real content length and the
				// progress can reach 100.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// Set for every test; the unreachable-server test points it elsewhere afterwards.
		pointAt(server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		// Stopped without delay so the next test starts its own server.
		server.stop(0);
	}

	private void pointAt(int port) {
		// The document sits under /update/, so a relative package url resolves to
		// /update/Multimeter.apk, which the download test serves.
		app.getSharedPreferences(SetControl.PREFERENCE_BASE, Context.MODE_PRIVATE).edit()
				.putString("update_url", "http://127.0.0.1:" + port + "/update/update.xml").commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for an alert dialog with this message to show. */
	private static AlertDialog waitForMessage(final String message) {
		// Hands Meter.waitFor a condition that holds once the latest alert dialog is showing with
		// exactly this message, posted from the check's worker thread.
		Meter.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks About's update button and checks the checking dialog it shows first. */
	private static AboutActivity checkFromAbout() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.about_update).performClick();
		// The click shows the checking dialog at once, before the worker thread answers.
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(checking.isShowing());
		assertEquals(string(R.string.update_title_checkDlg), shadowOf(checking).getTitle().toString());
		return about;
	}

	@Test
	public void aboutShowsBrandVersionAndContactsThatOpenTheirApps() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		ImageView icon = (ImageView) about.findViewById(R.id.about_icon);
		// The logo is checked through the resource id that the drawable's shadow records.
		assertEquals(R.drawable.about_logo_owon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(" V1.0", text(about, R.id.VersionText));
		assertEquals("?", text(about, R.id.HardWareVersionText));
		assertEquals("  +00.000.000.0002", text(about, R.id.TelephoneText));
		assertEquals("  www.vendor-two.example", text(about, R.id.WebSiteText));
		assertEquals("  sales@vendor-two.example", text(about, R.id.EmailText));
		assertEquals(View.GONE, about.findViewById(R.id.sina_layout).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.qq_layout).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.copyright_layout).getVisibility());
		assertEquals(string(R.string.about_AboutInfoCopyRight_En), text(about, R.id.AboutInfoCopyRight_En));
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_update).getVisibility());

		// Each contact opens its app through a started intent: mailto for the address, tel for the
		// number and http for the site, each without the leading spaces shown in the text.
		about.findViewById(R.id.EmailText).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:sales@vendor-two.example"), mail.getData());
		about.findViewById(R.id.TelephoneText).performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+00.000.000.0002"), call.getData());
		about.findViewById(R.id.WebSiteText).performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.vendor-two.example"), site.getData());

		// Tapping the icon toasts the version together with its build string.
		icon.performClick();
		assertEquals(" V1.0 Build20160215.33598V15", ShadowToast.getTextOfLatestToast());

		// No app on the device can take the intent: the toast says so.
		shadowOf(app).checkActivities(true);
		// The same tap as before now finds no app to handle it.
		about.findViewById(R.id.WebSiteText).performClick();
		assertEquals(string(R.string.about_unsupport), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckFindsTheInstalledVersionCurrent() throws IOException {
		// The stub document's code must not exceed the installed one for the version-old message
		// to appear.
		served.put("/update/update.xml", Files.readAllBytes(Paths.get("stubs/update/update.xml")));
		checkFromAbout();
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		waitForMessage(string(R.string.update_msg_versionOld));
		// The checking dialog is closed before the result message is shown.
		assertFalse(checking.isShowing());
	}

	@Test
	public void updateCheckDownloadsNewerVersionAndHandsItToInstaller() throws IOException {
		// A varying byte pattern makes truncation or reordering show up in the byte comparison;
		// 20000 bytes take at least five 4096-byte reads.
		byte[] apk = new byte[20000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		served.put("/update/update.xml", NEWER.getBytes("UTF-8"));
		served.put("/update/Multimeter.apk", apk);
		checkFromAbout();
		// The offer's text carries the versionName from NEWER.
		AlertDialog offer = waitForMessage("Version 1.1 is available. Download it now?");
		assertEquals(string(R.string.update_title_updateDlg), shadowOf(offer).getTitle().toString());
		assertEquals(string(R.string.update_btn_cancle), offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(string(R.string.update_btn_download), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the progress dialog is the latest one when it is
		// captured.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Waits for the download thread to post the install intent.
		Meter.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		File file = new File(Environment.getExternalStorageDirectory(), "Multimeter.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file is named after the url's last segment and lies in external storage.
		assertEquals(Uri.fromFile(file), install.getData());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// 20000 of 20000 bytes gives 100 percent.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertEquals(string(R.string.update_title_finish), shadowOf(progress).getTitle().toString());
	}

	@Test
	public void updateCheckTellsWhenServerIsUnreachable() throws IOException {
		// A closed loopback port refuses at once (an unstarted HttpServer's port would still accept).
		ServerSocket gone = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		gone.close();
		pointAt(gone.getLocalPort());
		checkFromAbout();
		waitForMessage(string(R.string.update_msg_getInfoFail));
	}

	@Test
	public void startCheckIsQuietUnlessNewerVersionExists() throws Exception {
		// First round: the stub is not newer, so the quiet check must show nothing.
		served.put("/update/update.xml", Files.readAllBytes(Paths.get("stubs/update/update.xml")));
		Robolectric.setupActivity(MultimeterActivity.class);
		// Joins the worker named CheckManager so its result is posted before the looper is idled;
		// 10 seconds caps the wait.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("CheckManager")) {
				t.join(10000);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No dialog at all: neither a checking dialog nor a message.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Second round: the quiet check still offers a newer version.
		served.put("/update/update.xml", NEWER.getBytes("UTF-8"));
		Robolectric.setupActivity(MultimeterActivity.class);
		waitForMessage("Version 1.1 is available. Download it now?");
	}

	@Test
	public void everyBrandConfigShowsItsOwnShippedIcon() {
		Resources res = app.getResources();
		// configs and icons are paired by index.
		IDevConfig[] configs = { new DevConfigMinipa(), new DevConfigNeutral(), new DevConfigOwon(), new DevConfigPromax() };
		String[] icons = { "about_logo_minipa", "about_logo_temp_neutral", "about_logo_owon", "about_logo_promax" };
		for (int i = 0; i < configs.length; i++) {
			assertEquals(icons[i], res.getResourceEntryName(configs[i].getICON()));
			// The drawable must also load, not only be named.
			assertNotNull(res.getDrawable(configs[i].getICON(), null));
		}
	}

	@Test
	@Config(qualifiers = "w400dp-h600dp-xhdpi")
	public void displayDensityToastsScreenSizeAndDensity() {
		// 400 by 600 dp at xhdpi, density 2.0, gives 800 by 1200 pixels and 320 dpi.
		new DisplayDensity(Robolectric.setupActivity(Activity.class)).showDensity();
		assertEquals("800,1200,density:2.0,densityDpi:320", ShadowToast.getTextOfLatestToast());
	}
}
