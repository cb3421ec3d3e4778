package com.bradario.Multimeter.tools;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * TimePickerDialog whose columns mean the hours and minutes of a period, with the hour column
 * reaching past a day.
 */
public class CTimePickDialog extends TimePickerDialog {
	

    private TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;
    private final int increment;
    private String mTitle;
    
    private int hourValue;
	private int minuteValue;	
	
    public CTimePickDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
            int minute, int increment, String title) {
        // The minute column holds steps: the initial minute is divided by increment, e.g. 30 with
        // increment 10 starts at step 3.
        super(context, callBack, hourOfDay, minute/increment, true);
        this.mCallback = callBack;
        this.increment = increment;
        this.mTitle = title;
        hourValue = hourOfDay;
        minuteValue = minute/increment;
    }

    /**
     * Only the positive button calls back, only once onCreate has found mTimePicker, and the
     * callback gets the raw column values; Cancel stores nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
        }
    }

	/**
	 * Left empty so the base class's stop handling does not run.
	 */
	@Override
	protected void onStop() {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try { 
            // Columns are looked up by their platform ids through the public resource lookup; any
            // failure is printed and the stock ranges stay.
            Resources res 		= Resources.getSystem();
            mTimePicker 		= (TimePicker) findViewById(res.getIdentifier("timePicker", "id", "android"));
                      
	        setTitle(mTitle);
	        
	        NumberPicker mHourSpinner = (NumberPicker) mTimePicker.findViewById(res.getIdentifier("hour", "id", "android"));
	        mHourSpinner.setMinValue(0);
            // Hour column range is 0..99 whatever the minute increment.
            mHourSpinner.setMaxValue(99);
	        mHourSpinner.setValue(hourValue);      

	        NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(res.getIdentifier("minute", "id", "android"));
            mMinuteSpinner.setMinValue(0);
            // e.g. increment 15 gives minute steps 0..3.
            int mViewMax		= (60/increment)-1;
            mMinuteSpinner.setMaxValue(mViewMax);
            mMinuteSpinner.setValue(minuteValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getHour()
    {
    	return mTimePicker.getCurrentHour().toString();}  
    
    private String getMinute()
    {
    	// The minute column holds steps of increment minutes.
    	return String.valueOf(mTimePicker.getCurrentMinute()*increment);
    }
    
    public String getSummary()
    {
    	return getHour()+" H : "+getMinute()+" M";
    }
    
    public int get_minutes()
    {
    	// e.g. 1 hour and step 3 of 10 minutes gives 90, the minute count that getPeriodSummary
    	// formats.
    	return mTimePicker.getCurrentHour()*60+mTimePicker.getCurrentMinute()*increment;
    }
    
    public boolean isZero()
    {
    	return mTimePicker.getCurrentHour() == 0 && mTimePicker.getCurrentMinute() == 0;
    }
}
