package com.bradario.Multimeter.tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports the screen's pixel size and density to the log and in a toast.
 */
public class DisplayDensity {
	private String TAG		 	= "DisplayDensity";
	private boolean Debug	 	= true;
	
	private Context mContext 	= null;
	
	private DisplayMetrics metric;
	/** <br> Description : Constructor, init DisplayMetrics
	 *	input : activity, the activity want to get the display's attributes
	 *	output : None.
	 */
	public DisplayDensity(Context activity)
	{
		mContext 	= activity;
		metric 		= new DisplayMetrics();
	}

    /** <br> Description : Show Message Debug
	 *	input : mMSG, the message for debug
	 *	output : None.
	 */
	protected void MSG_DEBUG(String mMSG)
	{
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ "+TAG+" ] :: "+mMSG);
		}
	}
	
    /**<br> Description : Show Error Message to Log
	 *	input : mMSG, the error message
	 *	output : None.
	 */
	protected void MSG_ERROR(String mMSG)
	{
		Log.e(TAG, "[ Multimeter ][ "+TAG+" ] :: Error :: "+mMSG);
	}

	/** <br> Description : Show the display's attributes
	 *	input : None.
	 *	output : None.
	 */
	public void showDensity()
	{
		// The context passed to the constructor must be an Activity, or this cast throws
		// ClassCastException.
		Activity ac				= (Activity)mContext; 
		ac.getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		int w 					= metric.widthPixels; 
		int h 					= metric.heightPixels; 
		float density 			= metric.density; 
		int densityDpi 			= metric.densityDpi; 
		
		// Goes through MSG_ERROR, so it is logged whatever Debug is set to.
		MSG_ERROR(w+","+h+",density:"+density+",densityDpi:"+densityDpi);
		Toast.makeText(mContext, w+","+h+",density:"+density+",densityDpi:"+densityDpi, Toast.LENGTH_LONG).show();		

	}
	
}
