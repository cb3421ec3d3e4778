/*
 * Stand-in for the push service's PushAgent: the real service registers the device with a
 * server off this machine. This one registers nothing; only the call the app makes is here.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent sInstance;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}
}
