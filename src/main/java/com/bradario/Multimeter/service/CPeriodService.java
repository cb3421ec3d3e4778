package com.bradario.Multimeter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bradario.Multimeter.control.SetControl;

/**
 * Periodic record: while it runs, every client's readings are saved once each period, given in
 * minutes under EXTRA_PERIOD.
 */
public class CPeriodService extends Service {
	public static final String EXTRA_PERIOD = "com.bradario.Multimeter.CPeriodService.extra.PERIOD";

	private final Handler mHandler = new Handler();
	private long mPeriodMillis;

	private final Runnable mRecord = new Runnable() {
		public void run() {
			SetControl.saveData(null);
			mHandler.postDelayed(this, mPeriodMillis);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start replaces the running period.
		mHandler.removeCallbacks(mRecord);
		mPeriodMillis = intent.getIntExtra(EXTRA_PERIOD, SetControl.loadPeriodAsMinute(this)) * 60000L;
		mHandler.postDelayed(mRecord, mPeriodMillis);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mRecord);
		super.onDestroy();
	}
}
