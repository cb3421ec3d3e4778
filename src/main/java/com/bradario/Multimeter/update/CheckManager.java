/*
 * Runs the app's update check. A background thread fetches and parses the version document and
 * posts the result to the main looper. There the version code is compared with the installed one,
 * and an offer dialog is shown when it is higher. Accepting the offer starts a second thread that
 * streams the package to external storage, posting progress percentages, and then starts the
 * package installer on the file. setContext must be called before either check method, because
 * both read mContext.
 */
package com.bradario.Multimeter.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.bradario.Multimeter.R;
import com.bradario.Multimeter.control.SetControl;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Checks the update address for a newer version of the app, offers it, downloads it and hands it
 * to the package installer. The address is the "update_url" setting in preference_persist; by
 * default this machine serves the version document:
 * <update><versionCode>2</versionCode><versionName>1.1</versionName><url>Multimeter.apk</url></update>
 * where url may be relative to the document's address. Network work runs off the main thread.
 */
public class CheckManager {

	private static final String TAG = "CheckManager";
	public static final String KEY_UPDATE_URL = "update_url";
	public static final String DEFAULT_UPDATE_URL = "http://localhost:8000/update.xml";

	private static CheckManager mInstance;
	protected Context mContext;
	/**
	 * Bound to the main looper so results and progress from the worker threads reach dialogs and
	 * views on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * One shared instance; callers give it its context through setContext.
	 */
	public static synchronized CheckManager getInstance() {
		if (mInstance == null) {
			mInstance = new CheckManager();
		}
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/** Checks with a checking dialog and tells every outcome. */
	public void showCheckDialog() {
		check(mContext, true);
	}

	/** Checks quietly; only a newer version shows a dialog. */
	public void checkAtBackstage() {
		check(mContext, false);
	}

	private void check(final Context context, final boolean tellAll) {
		// Only the loud check shows this dialog; the quiet one keeps null, which the result
		// handler checks before dismissing.
		final Dialog checking = tellAll ? new AlertDialog.Builder(context)
				.setTitle(R.string.update_title_checkDlg)
				.setView(LayoutInflater.from(context).inflate(R.layout.update_check, null))
				.show() : null;
		// Read on the calling thread before the worker starts; a stored update_url replaces the
		// default.
		final String address = context.getSharedPreferences(SetControl.PREFERENCE_BASE, Context.MODE_PRIVATE)
				.getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL);
		new Thread("CheckManager") {
			public void run() {
				final String[] info = getVersionInfo(address);
				mHandler.post(new Runnable() {
					public void run() {
						if (checking != null) {
							checking.dismiss();
						}
						// info is null only when fetching or parsing failed. Otherwise info[0] is
						// known to parse, and an equal code counts as current, so only a strictly
						// higher code is offered.
						if (info == null) {
							if (tellAll) {
								showMessage(context, R.string.update_msg_getInfoFail);
							}
						} else if (Integer.parseInt(info[0]) <= getVersionCode(context)) {
							if (tellAll) {
								showMessage(context, R.string.update_msg_versionOld);
							}
						} else {
							showUpdateDialog(context, info[1], info[2]);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns {versionCode, versionName, absolute download url}, or null when the document can't
	 * be had or lacks a field.
	 */
	private String[] getVersionInfo(String address) {
		try {
			URL url = new URL(address);
			InputStream in = open(url).getInputStream();
			HashMap<String, String> info = new HashMap<String, String>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				String tag = null;
				// Each TEXT event is stored, trimmed, under the innermost open tag, and a later
				// one replaces an earlier one; after a closing tag no text is kept until the next
				// tag opens.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
					} else if (event == XmlPullParser.END_TAG) {
						tag = null;
					} else if (event == XmlPullParser.TEXT && tag != null) {
						info.put(tag, parser.getText().trim());
					}
				}
			} finally {
				in.close();
			}
			// Parsed only as a check: a missing or non-numeric versionCode throws here, and the
			// method returns null.
			Integer.parseInt(info.get("versionCode"));
			// A relative url is resolved against the document's address, so Multimeter.apk next to
			// /update/update.xml becomes /update/Multimeter.apk.
			return new String[] { info.get("versionCode"), info.get("versionName"),
					new URL(url, info.get("url")).toString() };
		} catch (Exception e) {
			// Any failure, whether network, parsing or url resolution, is logged and becomes null,
			// which the caller treats as information that can't be had.
			Log.e(TAG, "getVersionInfo from " + address + " failed: " + e);
			return null;
		}
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Both timeouts stop a silent server from holding the worker thread past 5 seconds for
		// connecting or for each read.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	private int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// An unknown package counts as version 0, so any published code above 0 is offered.
			return 0;
		}
	}

	private void showMessage(Context context, int messageId) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.update_title_checkDlg)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
	}

	private void showUpdateDialog(final Context context, String versionName, final String apkUrl) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.update_title_updateDlg)
				.setMessage(context.getString(R.string.update_msg_versionNew, versionName))
				.setPositiveButton(R.string.update_btn_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download(context, apkUrl);
					}
				})
				.setNegativeButton(R.string.update_btn_cancle, null)
				.show();
	}

	/**
	 * Downloads to external storage with its progress shown, then hands the file to the installer.
	 */
	private void download(final Context context, final String apkUrl) {
		View view = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.update_title_updateDlg)
				.setView(view)
				.show();
		new Thread("CheckManager download") {
			public void run() {
				File apk = null;
				try {
					HttpURLConnection connection = open(new URL(apkUrl));
					// getContentLength is -1 when the server sends no length, and the percentage
					// then stays at 0.
					int total = connection.getContentLength();
					// Saved at the top of external storage under the url's last path segment,
					// which is Multimeter.apk in the documented example.
					File file = new File(Environment.getExternalStorageDirectory(),
							Uri.parse(apkUrl).getLastPathSegment());
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int done = 0;
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							done += n;
							// Computed in long so done * 100 can't overflow once a file passes
							// about 21 MB; with 20000 bytes in total, 4096 read gives 20 and the
							// final chunk gives 100.
							final int percent = total > 0 ? (int) (done * 100L / total) : 0;
							mHandler.post(new Runnable() {
								public void run() {
									progress.setProgress(percent);
								}
							});
						}
					} finally {
						out.close();
						in.close();
					}
					// Set only after both streams closed without an IOException; a failed or
					// partial download leaves apk null.
					apk = file;
				} catch (IOException e) {
					Log.e(TAG, "download of " + apkUrl + " failed: " + e);
				}
				final File downloaded = apk;
				mHandler.post(new Runnable() {
					public void run() {
						// A failed download closes the progress dialog and reuses the message for
						// failing to get the information.
						if (downloaded == null) {
							dialog.dismiss();
							showMessage(context, R.string.update_msg_getInfoFail);
							return;
						}
						// On success the progress dialog stays up, retitled, behind the installer.
						dialog.setTitle(R.string.update_title_finish);
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(Uri.fromFile(downloaded), "application/vnd.android.package-archive");
						// NEW_TASK lets the installer start even when the context is not an
						// activity.
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(install);
					}
				});
			}
		}.start();
	}
}
