/*
 * Adds a discovery spinner to a preference category. setProgress records the state and asks for
 * the row to be bound again, and each bind shows or hides the spinner to match.
 */
package com.bradario.Multimeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The device picker's category, whose scanning_progress spinner shows while discovery runs.
 */
public class ProgressCategory extends ProgressCategoryBase {

	private boolean mProgress = false;

	public ProgressCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.scanning_progress).setVisibility(mProgress ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setProgress(boolean progressOn) {
		mProgress = progressOn;
		// The flag only takes effect in onBindView, so without this call the spinner would keep
		// its old state until the row happened to be bound again.
		notifyChanged();
	}
}
