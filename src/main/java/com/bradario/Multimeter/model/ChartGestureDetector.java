/*
 * Builds a GestureDetector on the given context with itself as the listener, and exposes
 * touchViewLsn, a touch listener that forwards every event to that detector. Attaching
 * touchViewLsn to a view routes that view's touches into these callbacks. Every callback returns
 * false, so no gesture is reported as consumed.
 */
package com.bradario.Multimeter.model;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ChartGestureDetector implements GestureDetector.OnGestureListener {
	private final String TAG = "ChartGestureDetector";
	private final boolean Debug = false;
	
	/**
	 * Thresholds in pixels and in pixels per second.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	public View.OnTouchListener touchViewLsn;
	private GestureDetector mGestureDetector;  
	
	public ChartGestureDetector(Context context){
		mGestureDetector = new GestureDetector(context, this);
		touchViewLsn = new View.OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) { 
				return mGestureDetector.onTouchEvent(event); 
			}
		};		
	}

    /** <br> Description : Show Message Debug
	 *	input : mMSG, the message for debug
	 *	output : None.
	 */
	private void MSG_DEBUG(String mMSG)
	{
		// Debug is a constant false, so these messages are never logged, while MSG_ERROR always
		// logs.
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ "+TAG+" ] :: "+mMSG);
		}
	}
	
    /**<br> Description : Show Error Message to Log
	 *	input : mMSG, the error message
	 *	output : None.
	 */
	private void MSG_ERROR(String mMSG)
	{
		Log.e(TAG, "[ Multimeter ][ "+TAG+" ] :: Error :: "+mMSG);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// A false return here makes onTouch return false for the down event, and Android then
		// stops sending that view the rest of the gesture.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		MSG_DEBUG("onFling");
		// Only a rightward move of more than 50 pixels enters this branch, e.g. from x 100 to x
		// 160; false is returned either way.
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
			boolean isSlow  = ((Math.abs(velocityX) < FLING_MIN_VELOCITY));
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}
	
}
