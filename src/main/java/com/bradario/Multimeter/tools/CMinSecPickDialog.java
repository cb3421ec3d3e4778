package com.bradario.Multimeter.tools;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * Reuses TimePickerDialog's hour and minute columns as minutes and seconds.
 */
public class CMinSecPickDialog extends TimePickerDialog {
	

    TimePicker mTimePicker;
    final OnTimeSetListener mCallback;
    final int increment;
    String mTitle;
    
    int hourValue;
	int minuteValue;	
	
    public CMinSecPickDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
            int minute, int increment, String title) {
    	
    	
        // The second column holds steps, not raw units: with increment 5, a value of 20 starts at
        // step 4.
        super(context, callBack, hourOfDay, minute/increment, true);
        this.mCallback = callBack;
        this.increment = increment;
        this.mTitle = title;
        hourValue = hourOfDay;
        minuteValue = minute/increment;
    }

    /**
     * Only the positive button calls back, with the raw column values, and only once onCreate has
     * found mTimePicker; Cancel stores nothing.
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
            // The inner columns are found by their platform ids through the public resource lookup.
            // If any id is missing, the trace is printed and the picker keeps its stock ranges.
            Resources res 		= Resources.getSystem();
            mTimePicker 		= (TimePicker) findViewById(res.getIdentifier("timePicker", "id", "android"));
                      
	        setTitle(mTitle);
	        
	        NumberPicker mHourSpinner = (NumberPicker) mTimePicker.findViewById(res.getIdentifier("hour", "id", "android"));
	        mHourSpinner.setMinValue(0);
            // First column range is 0..120 minutes whatever the second increment.
            mHourSpinner.setMaxValue(120);
	        mHourSpinner.setValue(hourValue);      

	        NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(res.getIdentifier("minute", "id", "android"));
            mMinuteSpinner.setMinValue(0);
            // e.g. increment 5 gives steps 0..11.
            int mViewMax		= (60/increment)-1;
            mMinuteSpinner.setMaxValue(mViewMax);
            mMinuteSpinner.setValue(minuteValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getMin()
    {
    	return mTimePicker.getCurrentHour().toString();}  
    
    private String getSecond()
    {
    	// The second column holds steps of increment seconds.
    	return String.valueOf(mTimePicker.getCurrentMinute()*increment);
    }
    
    public String getSummary()
    {
    	return getMin()+" M : "+getSecond()+" S";
    }
    
    public int get_ms()
    {
    	// Columns read as minutes and second steps: 2 and step 6 of 5 seconds give 150000 ms.
    	return (mTimePicker.getCurrentHour()*60+mTimePicker.getCurrentMinute()*increment)*1000;
    }
    
    public boolean isZero()
    {
    	return mTimePicker.getCurrentHour() == 0 && mTimePicker.getCurrentMinute() == 0;
    }
}
