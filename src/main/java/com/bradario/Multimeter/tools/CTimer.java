package com.bradario.Multimeter.tools;

import android.os.SystemClock;

/**
 * Measures the milliseconds between the last start() and the last stop().
 */
public class CTimer {
	private long mStart = 0;
	private long mStop = 0;

	public void start() {
		mStart = SystemClock.elapsedRealtime();
	}

	public void stop() {
		mStop = SystemClock.elapsedRealtime();
	}

	public long measure() {
		return mStop - mStart;
	}
}
