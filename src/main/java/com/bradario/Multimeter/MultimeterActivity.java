/*
 * Runs a two-channel compare screen: the left and right MultimeterChannelView each show one
 * MultimeterClient taken from a static list that other screens share through addClient, getClient,
 * getNextClient and getClients. A device picked in DevicePickerActivity returns through
 * onActivityResult, where the request code decides which channel gets it; a new client is created
 * and connected only if its address is not already listed. Broadcasts remove disconnected clients
 * from the list and place clients named by ACTION_VIEW_MULTI_CHANNEL into a free channel. A left
 * fling or the next button moves the right client to the left and shows the following client on
 * the right.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.process.ProcessTool;
import com.bradario.Multimeter.service.CPeriodService;
import com.bradario.Multimeter.update.CheckManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public final class MultimeterActivity extends Activity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener
{
	private final String TAG = "MultimeterActivity";	
	private final boolean Debug = false;	
	
	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for onFling to accept a right-to-left swipe; with
	 * FLING_MIN_VELOCITY at 0, any nonzero horizontal speed passes.
	 */
	private final int FLING_MIN_DISTANCE = 50;
	private final int FLING_MIN_VELOCITY = 0;
	
	private MultimeterChannelView mLeftChannel, mRightChannel;
	
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Static, so the list outlives this activity instance and other screens reach the same clients
	 * through the static accessors. addClient and onActivityResult add only addresses not already
	 * present, and onDestroy disconnects and clears every entry.
	 */
	private static List<MultimeterClient> mClientList = new ArrayList<MultimeterClient>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MSG_DEBUG("onCreate");
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this);
		
	    // Window features must be requested before setContentView below, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏，不显示App名称
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	//设置横屏
	    //保持屏幕常亮
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    // register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(MultimeterClient.ACTION_CLIENT_STATE_CHANGED);
		filter.addAction(MultimeterClient.ACTION_VIEW_MULTI_CHANNEL);
		// Registered before the Bluetooth check so that the unconditional unregisterReceiver in
		// onDestroy is matched even when the activity finishes early.
		registerReceiver(mReceiver, filter);

		// If the adapter is null, then Bluetooth is not supported
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			MSG_ERROR("mBluetoothAdapter == null");
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mGestureDetector = new GestureDetector(this, this);   //创建GestureDetector对象
		
		setContentView(R.layout.multimeter_activity);
		
		LinearLayout root = (LinearLayout)findViewById(R.id.multimeter_activity);
		root.setOnTouchListener(this);
		root.setLongClickable(true);	
		
		mLeftChannel = (MultimeterChannelView) findViewById(R.id.channel_left);
		mLeftChannel.setMode(MultimeterChannelView.VIEW_MODE_COMPARE);
		mRightChannel = (MultimeterChannelView) findViewById(R.id.channel_right);
		mRightChannel.setMode(MultimeterChannelView.VIEW_MODE_COMPARE);
		
		Toast.makeText(this, getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();
		checkUpdate();
		
		initPreriodRecordService();
	}
	
	/**
	 * 更新检查
	 */
	private void checkUpdate() {
		CheckManager ckm = CheckManager.getInstance();
		// The singleton needs this context before the background check is started.
		ckm.setContext(this);
		ckm.checkAtBackstage();	
	}

	/**
	 * 周期记录等待启动
	 */
	private void initPreriodRecordService(){		
		// The recording service starts only when the stored setting enables it, and it receives
		// the stored period in minutes through EXTRA_PERIOD.
		if(SetControl.isOnPeriod(this)){
			int period = SetControl.loadPeriodAsMinute(this);
			MSG_ERROR("initPreriodRecordService: " + period);
			Intent it = new Intent(this,CPeriodService.class);
			it.putExtra(CPeriodService.EXTRA_PERIOD, period);
			startService(it);
		}
	}
	
	@Override
	public synchronized void onResume()
	{
		MSG_DEBUG("onResume");
		super.onResume();
		MobclickAgent.onResume(this);
		MultimeterClient.setIntervalTime(0);
		mLeftChannel.resume();
		mRightChannel.resume();
		
		// Listeners are attached again on every resume; each lookup is null-checked, so an id
		// absent from the inflated layout is skipped.
		TextView connect = ( TextView ) findViewById(R.id.connect_device);
		if (connect != null)
			connect.setOnClickListener(this);
		connect = ( TextView ) findViewById(R.id.next_dev);
		if (connect != null)
			connect.setOnClickListener(this);
		connect = ( TextView ) findViewById(R.id.single_page);
		if (connect != null)
			connect.setOnClickListener(this);	
		connect = ( TextView ) findViewById(R.id.chart_page);
		if (connect != null)
			connect.setOnClickListener(this);	
		connect = ( TextView ) findViewById(R.id.exit);
		if (connect != null)
			connect.setOnClickListener(this);		
	}
	
	//友盟
    @Override
    public synchronized void onPause() {
    	MSG_DEBUG("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
        // Pauses both channels, matching the resume calls in onResume.
        mLeftChannel.pause();
        mRightChannel.pause();
     }
	@Override
	public void onStart()
	{
		MSG_DEBUG("onStart");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{   
	    MSG_DEBUG("onStop");
	    super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		MSG_DEBUG("onDestroy");
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Without Bluetooth, onCreate finished before the channels were found: nothing more to undo.
		if (mLeftChannel == null)
			return;

		// Clients are detached from both channels before the channels are destroyed; then every
		// listed client is disconnected and the shared list emptied, so a later instance starts
		// with no clients.
		mLeftChannel.setClient(null);
		mLeftChannel.destory();
		mRightChannel.setClient(null);
		mRightChannel.destory();
		for (int i = 0; i < mClientList.size(); i++) {
			MultimeterClient connectClient = mClientList.get(i);
			if (connectClient != null)
				connectClient.disconnect();			
		}
		mClientList.clear();
	}
	
	private long mExitTime;		
	 @Override  
	    //重写onKeyDown方法，当按下BACK键时退出应用程序
	    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		  boolean b = false;
	        if (keyCode == KeyEvent.KEYCODE_BACK) { 
	            // Back needs two presses within 2000 ms to exit. mExitTime starts at 0, so the
	            // first press only shows the reminder and records the time. Presses at t=0 and
	            // t=1500 exit; at t=0 and t=2500 the second press only prompts again. Back is
	            // always consumed, because b is set to true.
	            if ((System.currentTimeMillis() - mExitTime) > 2000) { 
	                Toast.makeText(this, R.string.backremind, Toast.LENGTH_SHORT).show(); 
	                mExitTime = System.currentTimeMillis(); 	 
	            } else { 
	                finish();
	              } 
	            b = true;
	        }else { 
	            b =  super.onKeyDown(keyCode, event); 
	          } 
	          return b; 	  
	    } 
	 /**
	  * Advances the visible pair by one position in mClientList. With the right channel empty, the
	  * right gets the client after the left one, or the first listed one if the left is empty too.
	  * Otherwise the right client moves left and the right shows the one after it. With list
	  * [A,B,C], A|B becomes B|C, then C|A.
	  */
	 private void gotoNextDevOnMultiPage(){
		 MultimeterClient clientLeft = null;
		 MultimeterClient clientRight = mRightChannel.getClient();
		 
		 if(clientRight == null){
			 clientLeft = mLeftChannel.getClient();
			 MultimeterClient nextClient = getNextClient(clientLeft, NEXT_CLIENT);
			 mRightChannel.updateClientView(nextClient);
		 }else{
			 MultimeterClient nextClient = getNextClient(clientRight, NEXT_CLIENT);
			 mLeftChannel.updateClientView(clientRight);		 
			 mRightChannel.updateClientView(nextClient);
		 }
		 
	 }
	private void exitDialog(){
		
		AlertDialog mDialog = new AlertDialog.Builder(MultimeterActivity.this)
		.setMessage(getString(R.string.dialog_message_exit))
		.setPositiveButton(getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProcessTool.killProcess(MultimeterActivity.this);
					}
				})
		.setNegativeButton(getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		mDialog.show();		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
		
        // The request code is the id of the view that launched the picker. A channel id targets
        // that channel, and the root id fills the first empty channel.
        if (requestCode == R.id.channel_left || requestCode == R.id.channel_right || requestCode == R.id.multimeter_activity)
        {
        	if (resultCode == Activity.RESULT_OK)
        	{
        		String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
        		BluetoothDevice selectDevice = mBluetoothAdapter.getRemoteDevice(address);
    			MSG_DEBUG("onActivityResult, select device: " + selectDevice.getName() + " ( " + selectDevice.getAddress() + " )");
    			
        		MultimeterClient client = null;
				// Reuses a listed client with the same address. Each miss resets client to null,
				// so it stays non-null after the loop only on a match.
				for (int i = 0; i < mClientList.size(); i++) {
					client = mClientList.get(i);
					if (client != null)
					{
						if (client.getAddress().equals(address))
						{
							break;
						}
						else
						{
							client = null;
						}
					}
				}
				
				if (client == null)
				{
					// A new address gets a BluetoothClient that is added to the shared list and
					// connected at once.
					client = new BluetoothClient(this, address);
					if (client != null)
					{
						mClientList.add(client);
						connectDevice(client);
					}
				}

				if (client != null)
				{ 
					switch (requestCode)
					{
					// From the root view, an empty left channel takes the client first; otherwise
					// the right channel's client is replaced.
					case R.id.multimeter_activity:	
						if (mLeftChannel.getClient() == null)	
							mLeftChannel.setClient(client);
						else
							mRightChannel.setClient(client);
						break;
					case R.id.channel_left:		
						mLeftChannel.setClient(client);
						break;
					case R.id.channel_right:
						mRightChannel.setClient(client);
						break;
					}
				}
        	}
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MSG_DEBUG("onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Puts the About item in the action bar with its text when there is room.
		final MenuItem item = menu.findItem(R.id.about);
		 MenuItemCompat.setShowAsAction(item,
		         MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |  MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b = true;
	
		switch (item.getItemId()) {
		
			case R.id.about:
				MSG_DEBUG("onOptionsItemSelected, R.id.about:");
				Intent intent = new Intent(this, AboutActivity.class);
			        startActivity(intent);
				break;
			case R.id.menu_exit:
				MSG_DEBUG("onOptionsItemSelected, R.id.menu_exit:");
				exitDialog();
				break;
			default:
				b = super.onOptionsItemSelected(item);
				
		}
		return b;
	}
	
	@Override
	public void onClick(View v)
	{
		MSG_DEBUG("onClick, Activity: " + v.getId() + ", Tag: " + v.getTag());

		if(v.getId() == R.id.connect_device ){
 	       Intent ip = new Intent(this, DevicePickerActivity.class);
 	       // The grandparent of the pressed button is the view whose id becomes the request code
 	       // that onActivityResult reads back.
 	       startActivityForResult(ip, ((View)v.getParent().getParent()).getId());
		}else if (v.getId() == R.id.next_dev){
			gotoNextDevOnMultiPage();
		}else if (v.getId() == R.id.single_page){
			// The single-channel screen receives the left client's address, else the right's, or
			// an empty string when neither channel has a client.
			Intent ip = new Intent(this, MultimeterSingleChannelActivity.class);
			ip.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);		
			if (mLeftChannel.getClient() != null)		
			{	
				ip.putExtra(MultimeterClient.EXTRA_CLIENT, mLeftChannel.getClient().getAddress());
			}
			else if (mRightChannel.getClient() != null)
			{
				ip.putExtra(MultimeterClient.EXTRA_CLIENT, mRightChannel.getClient().getAddress());
			}
			else
			{
				ip.putExtra(MultimeterClient.EXTRA_CLIENT, "");
			}
			MultimeterActivity.this.startActivity(ip);
	 	       
		       
		}else if (v.getId() == R.id.chart_page){
			startActivity(new Intent(this, MultimeterChartActivity.class));
		}else if (v.getId() == R.id.exit){
			// This button only opens the options menu; leaving goes through its menu_exit item and
			// the confirmation dialog.
			openOptionsMenu();
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		MSG_DEBUG("onTouch, View: " + v.getId() + ", action: " + event.getAction());
		// Passes each touch on the root to the detector, which calls back onFling and
		// onSingleTapUp. The root is long-clickable, so it consumes the down event and keeps
		// receiving the rest of the gesture even though the detector returns false for it.
		return mGestureDetector.onTouchEvent(event);
	}

	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		MSG_DEBUG("onFling");

        // e1 is the down point, so only right-to-left motion gives a positive difference. For
        // example, x going from 400 to 300 gives 100 > 50 and advances; a left-to-right swipe
        // gives a negative value and is ignored.
        if ( e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY ) {  
            // Fling left  
        	gotoNextDevOnMultiPage();
        }  
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		MSG_DEBUG("onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		MSG_DEBUG("onSingleTapUp");
		LinearLayout root = (LinearLayout)findViewById(R.id.multimeter_activity);
		MultimeterClient client = null;
		// 按点击位置选择左或右通道
		if(e.getX() < root.getWidth()/2){
			client = mLeftChannel.getClient();
		}else{
			client = mRightChannel.getClient();
		}
		Intent ip = new Intent(this, MultimeterSingleChannelActivity.class);
		ip.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);		
		if(client != null){
			MSG_DEBUG("onSingleTapUp, client: " + client.getAddress());
			ip.putExtra(MultimeterClient.EXTRA_CLIENT, client.getAddress());
		}else{
			ip.putExtra(MultimeterClient.EXTRA_CLIENT, "");
		}
		MultimeterActivity.this.startActivity(ip);
		return false;
	}

	private boolean connectDevice(MultimeterClient client)
	{
		MSG_DEBUG("connectDevice, Address: " + client.getAddress());
		client.connect();
		return true;
	}
	
	/**
	 * Step values for getNextClient: one position forward or back in mClientList.
	 */
	public static final int NEXT_CLIENT = 1;
	public static final int PREVIOUS_CLIENT = -1;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(MultimeterClient.ACTION_CLIENT_STATE_CHANGED))
			{
				String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// Both default to 0 when the extra is absent.
				int state = intent.getIntExtra(MultimeterClient.EXTRA_STATE, 0);
				int reason = intent.getIntExtra(MultimeterClient.EXTRA_REASON, 0);
				
				MultimeterClient client = getClient(clientAddress);
				if (client != null)
				{
					// Bluetooth clients are logged with the device name looked up through the
					// adapter; other clients are logged by address only.
					if (client instanceof BluetoothClient)
					{
		    			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
		    			MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + device.getName() + " ( " + device.getAddress() + " ), State: " + state + ", Reason: " + reason);
					}
					else
					{
		    			MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + client.getAddress() + ", State: " + state + ", Reason: " + reason);
					}

					switch (state)
					{
					case MultimeterClient.STATE_DISCONNECTED:
						// A disconnect drops the client from the shared list; connecting and
						// connected leave it in place.
						mClientList.remove(client);
						break;
					case MultimeterClient.STATE_CONNECTING:
						break;
					case MultimeterClient.STATE_CONNECTED:
						break;
					default:
						MSG_ERROR("Handle CLIENT_STATE_CHANGE, Unexpected state: " + state);
						break;
					}
				}
			}
			else if (action.equals(MultimeterClient.ACTION_VIEW_MULTI_CHANNEL))
			{
				String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
    			int reason = intent.getIntExtra(MultimeterClient.EXTRA_REASON, 0);
    			// An empty address means there is no client to place.
    			if(clientAddress.equals("")) {
    				return;
    			}
    			MultimeterClient mClient = getClient(clientAddress);
    			if(mClient == null) {
    				MSG_ERROR("Client not found, address: " + clientAddress + ", finish...");
    				return;
    			}
    			MSG_ERROR("ACTION_VIEW_MULTI_CHANNEL, clientAddress: " + clientAddress + mClient.getAddress() + ", Reason: " + reason);
    			
    			String leftAddr = mLeftChannel.getAddress();
    			String rightAddr = mRightChannel.getAddress();			
    			// A client already shown in either channel is left alone. Otherwise it takes the
    			// first empty channel, and if both channels are occupied nothing changes.
    			if(!(clientAddress.equals(leftAddr) || clientAddress.equals(rightAddr))){
    				
    				if(mLeftChannel.getClient() == null){
    					mLeftChannel.setClient(mClient);
    				}else if (mRightChannel.getClient() == null){
    					mRightChannel.setClient(mClient);
    				}
    			}
			}
		}
	};
	
	//添加设备进mClientList
	public static boolean addClient(MultimeterClient newClient)
	{
	    // Returns false for null input or for an address already in the list, so this path adds
	    // each address at most once; otherwise it returns the result of add.
	    if (mClientList == null || newClient == null)
	        return false;
	    MultimeterClient client;
	    for (int i = 0; i < mClientList.size(); i++) {
	        client = mClientList.get(i);
	        if (client != null) {
	            if (client.getAddress().equals(newClient.getAddress())) // 已存在，退出
	                return false;
	        }
	    }

	    return mClientList.add(newClient);
	}
	//获得在mClientList中 地址="clientAddress"的设备
	public static MultimeterClient getClient(String clientAddress)
	{
		// Linear search that skips null entries and returns the first client whose address
		// matches, or null.
		if (mClientList == null || clientAddress == null)
			return null;
		
		MultimeterClient client;
		for (int i = 0; i < mClientList.size(); i++) {
			client = mClientList.get(i);
			if (client != null)
			{
				if (client.getAddress().equals(clientAddress))
					return client;
			}
		}	
		return null;
	}

	/**
	 * Returns the client step positions away from client, wrapping at both ends, or null if client
	 * is not listed. A null client yields the first entry when the list is non-empty, and a
	 * one-entry list yields null. For example, with size 3, index 0 and step PREVIOUS_CLIENT: -1 +
	 * 3 = 2, and 2 % 3 = 2, the last entry.
	 */
	public static MultimeterClient getNextClient(MultimeterClient client, int step)
	{
		if (mClientList == null)
			return null;

		MultimeterClient nextClient = null;
		int size = mClientList.size();
		
		if (mClientList != null && mClientList.size() > 0 && client == null)
			return mClientList.get(0);
		else if (size == 1)
			return null;

		int index, i;
		for (i = 0; i < size; i++)
		{
			nextClient = mClientList.get(i);
			if (nextClient != null)
			{			
				if (nextClient.getAddress().equals(client.mAddress))
				{
					index = i + step;
					// Adding size once covers a step of -1, and the modulo wraps i + 1 back to 0
					// when it reaches size.
					if (index < 0)
						index += size;
					index = index % size;
					if (index >= 0 && index < size)
						return mClientList.get(index);
				}
			}
		}
		
		return null;
	}

	public static List<MultimeterClient> getClients()
	{
		// Returns the live shared list itself, so a caller's changes are seen by every user of it.
		return mClientList;
	}
	
    @Override  
    public void openOptionsMenu() {  
        super.openOptionsMenu();  
    }  
	  
	/*
	 * For MultimeterClient
	 */
    private final int ID_INDEX = 0;
    private final int HI_LIMIT_INDEX = 1;
    private final int LOW_LIMIT_INDEX = 2;
    private final int SAMPLING_INTERVAL_INDEX = 3;
    private final int FILL_MODE_INDEX = 4;
    public final int REC_NUM_INDEX = 5;
    public final int REC_ON_INDEX = 6;
    
    	
    /*
     * For debug
     */
	void MSG_ERROR(String sMsg) 
	{
		Log.e(TAG, "[ Multimeter ][ MultimeterActivity ] :: Error :: " + sMsg);
	}
	void MSG_DEBUG(String sMsg) 
	{
		// Debug is final and false, so debug messages are never logged; MSG_ERROR always logs.
		if (Debug) Log.v(TAG, "[ Multimeter ][ MultimeterActivity ] :: Debug :: " + sMsg);
	}

}
