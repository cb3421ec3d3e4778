/*
 * Static helpers around the "preference_persist" preferences file. They read the record period in
 * minutes, the sampling interval in milliseconds and the recording flag, formatting the first two
 * as short summaries. Each reader swallows any exception and returns its default, so a failed read
 * looks the same as an unset key. saveData asks every client in MultimeterActivity's shared list
 * to save its received data, then reports the storage location.
 */
package com.bradario.Multimeter.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.R;

import java.util.List;

public class SetControl {

    public final static String PREFERENCE_BASE = "preference_persist";
    public static final int DefaultInterval = 0;

    public static String getPeriodSummary(int mMinutes){
        // Whole minutes split into hours and minutes, e.g. 130 gives "2 H : 10 M".
        return (mMinutes)/60 + " H : "+ (mMinutes)%60 + " M";
	}
	
	public static String getSampSummary(int mMill){
        String t ;
        // Anything under one second shows a fixed half-second text. Otherwise leftover
        // milliseconds are dropped, e.g. 90000 gives "1 M : 30 S" and 1500 gives "0 M : 1 S".
        if(mMill < 1000)
         	t = "0 M : 0.5 S";
        else {
         	int mSec = mMill/1000;
         	t =  (mSec)/60 + " M : "+ (mSec)%60 + " S";
        }
     	return t;
	}

	public static int loadPeriodAsMinute(Context mContext){
		// Ten minutes is used when "record_number" is absent or the read throws.
		int mMinutes = 10;
		try {
			SharedPreferences savedata = mContext.getSharedPreferences(PREFERENCE_BASE, Context.MODE_PRIVATE);
			mMinutes = savedata.getInt("record_number", mMinutes);
		} catch (Exception e) { }
		return mMinutes;
	}
	
	public static int getInterval(Context mContext){
		// The 500 ms default matches the half-second text that getSampSummary shows below 1000.
		int mMills = 500;
		try {
			SharedPreferences savedata = mContext.getSharedPreferences(PREFERENCE_BASE, Context.MODE_PRIVATE);
			mMills =  savedata.getInt("sampling_interval", mMills);
		} catch (Exception e) { }
		return mMills;
	}
	
	public static boolean isOnPeriod(Context mContext){
		// Recording is off unless "record_on" was stored as true.
		boolean isRecordOn = false;
		try {
			SharedPreferences savedata = mContext.getSharedPreferences(PREFERENCE_BASE, Context.MODE_PRIVATE);
			isRecordOn =  savedata.getBoolean("record_on", isRecordOn);
		} catch (Exception e) { }
		return isRecordOn;
	}
	
	/** <br> Description : Save all of data to file from Client
	 */
	public static void saveData(Context mContext){
		System.out.println("onOptionsItemSelected, Save Data");
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList!=null) {
			for (int i=0; i < clientList.size(); i++) {
				MultimeterClient client = clientList.get(i);
				client.saveReceivedData();
			}
			// The toast needs both a client list and a context; a null list saves nothing and
			// shows nothing.
			if( mContext!=null ){
				String toastSaveAt = mContext.getResources().getString(R.string.lable_toast_save_at);
				String message = toastSaveAt+Environment.getExternalStorageDirectory();
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}			
		}
	}
	
}
