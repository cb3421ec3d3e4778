/*
 * Helper methods for the chart screen. They find a connected client by address in the static list
 * from MultimeterActivity, tell a live device address apart from a saved ".csv" file name, and
 * build a display title from a private preferences file keyed by device name. They also open the
 * settings screen, confirm before the process is killed, and restyle the tab strip. getTitleName
 * builds on getDeviceName; the other methods stand alone.
 */
package com.bradario.Multimeter.control;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterChannelView;
import com.bradario.Multimeter.MultimeterChartActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.MultimeterSettingActivity;
import com.bradario.Multimeter.R;
import com.bradario.Multimeter.process.ProcessTool;

import java.util.List;

public class ChartControl {

    /**  <br> Description : Get client from client list
	*/
	public MultimeterClient getClient(String clientAddress){
		// A null address returns null without touching the client list.
		if( clientAddress==null )
			return null;
		
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		MultimeterClient client = null;
		if (clientList!=null) {
			for (int i=0; i < clientList.size(); i++) {
				client = clientList.get(i);
				// The first client whose address equals the argument is returned, so a later
				// duplicate address is never reached.
				if( client.getAddress().equals(clientAddress) )
					return client;
			}
		}
		// Reached both when the list is null and when no client matches.
		return null;
	}

    /**  <br> Description : Check Address is MultimeterClient mac address or saved file name
    */
	public boolean isClientAddress(String mAddress){
		if (mAddress!=null) {
			// Any non-null string that does not end in ".csv" counts as a client address, e.g. a
			// MAC-style string gives true and "log.csv" gives false; the test is case-sensitive,
			// so "log.CSV" also gives true.
			if( !mAddress.endsWith(".csv") )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
    /** <br> Description : Get Device Name
    */
	public String getDeviceName(BluetoothDevice device, MultimeterClient client){
		String nm	= null;
		// With no Bluetooth device the client's address is used as the name, so client must be
		// non-null in that case.
		if (device!=null)
			nm = device.getName();
		else
			nm = client.getAddress();
		return nm;
	}
	
    /**  <br> Description : Change Device Name by setting manual
    */
	public String getTitleName(Context mContext, BluetoothDevice device, MultimeterClient client){
		String mDeviceName 	= getDeviceName(device, client);
		SharedPreferences preferences = mContext.getSharedPreferences(MultimeterChannelView.MachineList, 
															  Context.MODE_PRIVATE);
		// The preferences file maps a device name to a user-chosen title; when no title is stored,
		// the default argument returns the name itself.
		return preferences.getString(mDeviceName, mDeviceName);
	}

    /**  <br> Description : Setting Manual
    */
	public void openSettingDialog(Context mContext){	
	     mContext.startActivity( new Intent(mContext, MultimeterSettingActivity.class) );
	}

    /** <br> Description : Pop up exit dialog
	*/
	public void exitDialog(final Context mContext){
    	AlertDialog mDialog = new AlertDialog.Builder(mContext)
        .setMessage(mContext.getString(R.string.dialog_message_exit))
        .setPositiveButton(mContext.getString(R.string.dialog_ok), 
        	new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {	    	
		    	// Exit all
		    	ProcessTool.killProcess(mContext);
		    }}
        )
        .setNegativeButton(mContext.getString(R.string.dialog_cancel), 
        	new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	//Cancel
		    }}
        ).create();
        mDialog.show();
	}
	
    /**  <br> Description : Update tabHost display
    */
	public void updateTab(Context mContext, TabHost tabHost, String tabId){
    	// change the style of the tab widgets
        int[] colors = MultimeterChartActivity.COLOR_MATRIX;
		int nCount	 = tabHost.getTabWidget().getChildCount();
        // Stops at whichever is shorter, the tab count or the color table, so tabs past the end of
        // COLOR_MATRIX keep their previous style.
        for (int i = 0; i < nCount && i < colors.length; i++){

            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setTextColor(colors[i]);
            tv.setGravity(Gravity.CENTER);
            
			// The current tab is only highlighted when there is more than one tab; a lone tab
			// stays transparent.
			if (tabHost.getCurrentTab() == i && nCount!=1) {// point out tab
				view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.guage));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
        }
    }
	
}
