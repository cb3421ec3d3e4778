/*
 * Stand-in for the analytics service's MobclickAgent: the served SDK would send usage data off
 * this machine. It records nothing and sends nothing; only the calls the app makes are here.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
