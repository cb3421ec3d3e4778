package com.bradario.Multimeter.process;

import android.content.Context;
import android.os.Process;

/**
 * Ends the whole app, whichever screen asks.
 */
public class ProcessTool {
	public static void killProcess(Context context) {
		Process.killProcess(Process.myPid());
	}
}
