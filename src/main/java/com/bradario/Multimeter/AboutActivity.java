package com.bradario.Multimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.control.devConfig.DevConfigMinipa;
import com.bradario.Multimeter.control.devConfig.DevConfigOwon;
import com.bradario.Multimeter.update.CheckManager;
import com.bradario.Multimeter.update.XmlCheckManager;

public class AboutActivity extends Activity implements OnClickListener {

	private static final boolean Debug = false;
	private static final String TAG = "AboutActivity";

	private Button mUpdateBtn;
	private ImageView mAboutIcon;
	private TextView mTelTv;
	private TextView mEmailTv;
	private TextView mSiteTv;
	private TextView mWeiboTv;
	private TextView mQQTv;
	private TextView mVersoinTv;
	private TextView HardWareVersionTv;
	/**
	 * Build tag appended after the package version in the icon toasts, e.g. " V1.2 Build…".
	 */
	private String INNER_VERSION = "Build20160215.33598V15";
	private View mVersionView, mEmailView, mSinaView, mQQView;
	private View mSiteView;
	private View mTelView;
	private ImageView mUpdateIv;
	/**
	 * Every contact, icon and flag getter below delegates here, so no getter may run before
	 * `onCreate` assigns it.
	 */
	private IDevConfig devCfg;

	private String SINA_WEIBO = ""; // empty: the Weibo row is hidden
	/**
	 * Parsed as a complete URI by `startWeiboHandler`, with no scheme prefixed, unlike the website
	 * value.
	 */
	private String SINA_WEIBO_URL = "";
	private String QQ_GROUP = ""; // empty: the QQ row is hidden

	private String getWEBSITE() {
		return devCfg.getWEBSITE();
	}

	private String getTEL() {
		return devCfg.getTEL();
	}

	private String getEMAIL() {
		return devCfg.getEMAIL();
	}

	private int getICON() {
		return devCfg.getICON();
	}

	private boolean isUpgradeOn() {
		return devCfg.isUpgradeOn();
	}

	private boolean isOwon() {
		return devCfg.isOwonCopyright();
	}

	/**
	 * Returns the manifest `versionName` with a leading space and "V", e.g. versionName "2.1"
	 * gives " V2.1"; if the package lookup throws, the default " V0.0.0" is kept.
	 */
	private String getVersion() {
		String version = " V0.0.0";
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = " V" + info.versionName;
		} catch (NameNotFoundException e2) {
			e2.printStackTrace();
			MSG_ERROR("GetPackageInfo Failed");
		}
		return version;
	}

	private void MSG_DEBUG(String msg) {
		// `Debug` is a compile-time false, so debug lines are not logged; errors always are.
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: "
					+ msg);
		}
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] ::"
				+ " Error :: " + msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede every getter call below, since they all read `devCfg`.
		devCfg = new DevConfigOwon();

		// Window features have to be requested before `setContentView`, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.about_activity);
		setTitle(getString(R.string.about));

		mVersionView = findViewById(R.id.version_layout);
		mEmailView = findViewById(R.id.email_layout);
		mSinaView = findViewById(R.id.sina_layout);
		mQQView = findViewById(R.id.qq_layout);
		mSiteView = findViewById(R.id.website_layout);
		mTelView = findViewById(R.id.telphone_layout);

		mAboutIcon = (ImageView) findViewById(R.id.about_icon);
		mAboutIcon.setImageResource(getICON());

		mUpdateBtn = (Button) findViewById(R.id.about_update);
		mUpdateBtn.setOnClickListener(this);
		mUpdateBtn.setText(R.string.about_update);

		mVersoinTv = (TextView) findViewById(R.id.VersionText);
		mVersoinTv.setText(getVersion());

		HardWareVersionTv = (TextView) findViewById(R.id.HardWareVersionText);
		// Filled here and again in `onResume`, so a connection made while the screen is paused
		// shows up on return.
		updateHardWareVersionTv();

		// Each contact row follows the same rule: shown only for a non-null, non-empty value,
		// otherwise its whole layout is GONE. Only shown rows get their TextView field assigned
		// and a click listener, so fields of hidden rows stay null and never match in `onClick`.
		if (getEMAIL() != null && getEMAIL().length() > 0) {
			mEmailTv = (TextView) findViewById(R.id.EmailText);
			mEmailTv.setText("  " + getEMAIL());
			mEmailTv.setOnClickListener(this);
		} else {
			mEmailView.setVisibility(View.GONE);
		}

		if (SINA_WEIBO != null && SINA_WEIBO.length() > 0) {
			mWeiboTv = (TextView) findViewById(R.id.WeiboText);
			mWeiboTv.setText("  " + SINA_WEIBO);
			mWeiboTv.setOnClickListener(this);
		} else {
			mSinaView.setVisibility(View.GONE);
		}

		// The QQ row gets text but no click listener, so `onClick` never dispatches for it.
		if (QQ_GROUP != null && QQ_GROUP.length() > 0) {
			mQQTv = (TextView) findViewById(R.id.qqText);
			mQQTv.setText("  " + QQ_GROUP);
		} else {
			mQQView.setVisibility(View.GONE);
		}

		if (getTEL() != null && getTEL().length() > 0) {
			mTelTv = (TextView) findViewById(R.id.TelephoneText);
			mTelTv.setText("  " + getTEL());
			mTelTv.setOnClickListener(this);
		} else {
			mTelView.setVisibility(View.GONE);
		}

		if (getWEBSITE() != null && getWEBSITE().length() > 0) {
			mSiteTv = (TextView) findViewById(R.id.WebSiteText);
			mSiteTv.setText("  " + getWEBSITE());
			mSiteTv.setOnClickListener(this);
		} else {
			mSiteView.setVisibility(View.GONE);
		}

		if (isUpgradeOn() == false) {
			mUpdateBtn.setVisibility(View.GONE);
		}

		if (isOwon() == false) {
			if ((devCfg instanceof DevConfigMinipa)) {
				TextView tv_cn = (TextView) findViewById(R.id.AboutInfoCopyRight_Cn);
				TextView tv_en = (TextView) findViewById(R.id.AboutInfoCopyRight_En);

				tv_en.setText("Example Meters Co.");
				tv_cn.setVisibility(View.GONE);

			} else {
				LinearLayout copyrightLo = (LinearLayout) findViewById(R.id.copyright_layout);
				copyrightLo.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The icon listener is attached here rather than in `onCreate`; tapping shows the package
		// version followed by `INNER_VERSION`.
		mAboutIcon.setOnClickListener(innerVersionClickListener);
		updateHardWareVersionTv();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in `onCreate`.
		if (v == mUpdateBtn) {
			startUpdateHandler(); // To new version
		} else if (v == mWeiboTv) {
			startWeiboHandler(); // To sina microblog
		} else if (v == mEmailTv) {
			startEmailHandler(); // To mail
		} else if (v == mTelTv) {
			startCallHandler(); // To phone
		} else if (v == mSiteTv) {
			startWebsiteHandler(); // To website page
		}
	}

	private void startUpdateHandlerbyXml() {
		XmlCheckManager xmlCm = new XmlCheckManager(AboutActivity.this);
		xmlCm.showCheckDialog();
	}

	/**
	 * `CheckManager` is a shared instance, so its context is repointed to this activity before
	 * each dialog.
	 */
	private void startUpdateHandler() {
		CheckManager ckm = CheckManager.getInstance();
		ckm.setContext(this);
		ckm.showCheckDialog();

	}

	// To website page
	private void startWebsiteHandler() {
		MSG_DEBUG("startWebsiteHandler, Site: " + getWEBSITE());
		try {
			Uri uri = Uri.parse("http://" + getWEBSITE());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			MSG_ERROR("Start Browser activity fail");
			Toast.makeText(getApplicationContext(), R.string.about_unsupport,
					Toast.LENGTH_SHORT).show();
		}
	}

	// To phone
	private void startCallHandler() {
		MSG_DEBUG("startCallHander, Tel: " + getTEL());
		try {
			Uri uri = Uri.parse("tel:" + getTEL());

			// `ACTION_CALL` dials immediately rather than opening the dialer, and Android rejects
			// it without call permission; that rejection lands in the catch below.
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
		} catch (Exception e) {
			MSG_ERROR("Start Call activity fail");
			Toast.makeText(getApplicationContext(), R.string.about_unsupport,
					Toast.LENGTH_SHORT).show();
		}
	}

	// To email
	private void startEmailHandler() {
		MSG_DEBUG("startEmailHander, Email: " + getEMAIL());
		try {
			Uri uri = Uri.parse("mailto:" + getEMAIL());
			// `ACTION_SENDTO` with a mailto: URI restricts the chooser to email clients.
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
		} catch (Exception e) {
			MSG_ERROR("Start Email activity fail");
			Toast.makeText(getApplicationContext(), R.string.about_unsupport,
					Toast.LENGTH_SHORT).show();
		}
	}

	// To sina
	private void startWeiboHandler() {
		MSG_DEBUG("startWeiboHander, Weibo: " + SINA_WEIBO_URL);
		try {

			Uri uri = Uri.parse(SINA_WEIBO_URL);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			MSG_ERROR("Start Weibo activity fail");
			Toast.makeText(getApplicationContext(), R.string.about_unsupport,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void updateHardWareVersionTv() {
		// Connected means at least one client in `MultimeterActivity`'s list; otherwise the label
		// shows "?".
		boolean isConnect = MultimeterActivity.getClients().size() > 0;
		String strVer = "?";
		if (isConnect == true) {
			strVer = " " + MultimeterChannelView.HardWareVersion;
		}
		HardWareVersionTv.setText(strVer);
	}

	/**
	 * Same text as the click listener below, but shown as a long toast.
	 */
	private OnLongClickListener innerVersionLongClickListener = new OnLongClickListener() {

		public boolean onLongClick(View v) {
			Toast.makeText(AboutActivity.this,
					getVersion() + " " + INNER_VERSION, Toast.LENGTH_LONG)
					.show();
			return true;
		}
	};
	private OnClickListener innerVersionClickListener = new OnClickListener() {

		public void onClick(View v) {
			Toast toast = Toast.makeText(AboutActivity.this,
					getVersion() + " " + INNER_VERSION, Toast.LENGTH_SHORT);
			toast.show();

		}
	};
}
