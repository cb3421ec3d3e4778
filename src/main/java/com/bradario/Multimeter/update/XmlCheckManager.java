package com.bradario.Multimeter.update;

import android.content.Context;

/**
 * The update check, whose version information is an XML document, for a caller that keeps its
 * own instance instead of CheckManager's shared one.
 */
public class XmlCheckManager extends CheckManager {
	public XmlCheckManager(Context context) {
		setContext(context);
	}
}
