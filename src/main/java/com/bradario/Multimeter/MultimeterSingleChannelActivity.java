/*
 * Full-screen landscape screen that shows one meter client in detail mode through
 * MultimeterChannelView. onCreate accepts only the single-channel action, looks up the client for
 * the address extra in MultimeterActivity's client list, and starts a text-to-speech data check
 * whose result turns speech on or off in the view. Taps on the meter buttons send a two-byte
 * command (function id, press kind) through cWriteCmd, and long presses send the long-press form.
 * Horizontal flings and the arrow labels step to the previous or next client. onResume wires every
 * listener, and onPause and onDestroy forward to the view's pause and destory.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradario.Multimeter.process.ProcessTool;

public final class MultimeterSingleChannelActivity extends Activity
		implements
			View.OnClickListener,
			View.OnTouchListener,
			GestureDetector.OnGestureListener {
	private static final String TAG = "MultimeterSingleChannelActivity";
	private static final boolean Debug = false;
	private void MSG_DEBUG(String message) {
		if (Debug == true) {
			Log.d(TAG, "[ Multimeter ][ " + this.getClass().getSimpleName()
					+ " ] :: Debug :: " + message);
		}
	}
	private void MSG_ERROR(String message) {
		Log.e(TAG, "[ Multimeter ][ " + this.getClass().getSimpleName()
				+ " ] :: Error :: " + message);
	}
	private MultimeterChannelView mChannelView;
	private GestureDetector mGestureDetector;
	private static final int REQUEST_CODE_DEVICE_PICKER = 0;
	private static final int REQUEST_CODE_TTS_CHECK_DATA = 1;
	/**
	 * With a minimum velocity of 0 any nonzero horizontal speed passes, so in practice only the
	 * 50-pixel travel decides a fling.
	 */
	private static final int FLING_MIN_VELOCITY = 0;
	private static final int FLING_MIN_DISTANCE = 50;
	/*****************
	 * to deal with onLongPress and onClick event
	 * function ids sent to the meter, from 0 to 6
	 *     0     1       2      3      4     5     6
	 *    nil  select  Range  Hold   Real   Hz  Max min
	 */
	private final byte longPress   = 0;
	private final byte selectPress = 1;
	private final byte rangePress  = 2;
	private final byte holdPress   = 3;
	private final byte relPress    = 4;
	private final byte hzPress     = 5;
	private final byte maxPress    = 6;
	/**
	 * Second byte of each command: pressOnce (1) for a tap, longPress (0) for a long press;
	 * tapping Range sends {2, 1}, holding it sends {2, 0}.
	 */
	private final byte pressOnce   = 1;
	/********************/
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		MSG_DEBUG("onCreate");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.multimeter_single_channel_activity);
		mChannelView = (MultimeterChannelView) findViewById(R.id.multimeter_single_channel_activity);
		mChannelView.setMode(MultimeterChannelView.VIEW_MODE_DETAIL);
		Intent intent = getIntent();
		// Any other action ends the activity at once without setting up gestures or the TTS check.
		if (intent.getAction().equals(
				MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL)) 
		{
			MultimeterClient mClient;
			String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
			// An empty address leaves the view with no client, while an address not found in the
			// client list ends the activity.
			if (!clientAddress.equals("")) 
			{
				mClient = MultimeterActivity.getClient(clientAddress);
				if (mClient == null) 
				{
					MSG_ERROR("Client not found, address: "+ clientAddress + ", finish...");
					finish();
					return;
				}
				mChannelView.setClient(mClient);
			}

			// launch tts check data.
			Intent tts_intent = new Intent();
			tts_intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The answer comes back through onActivityResult under REQUEST_CODE_TTS_CHECK_DATA.
			startActivityForResult(tts_intent, REQUEST_CODE_TTS_CHECK_DATA);

			mGestureDetector = new GestureDetector(this, this);
			LinearLayout layout = (LinearLayout) findViewById(R.id.multimeter_single_channel_activity);
			layout.setOnTouchListener(this);
			// Being long-clickable lets the layout consume the down event, so the move and up
			// events that onFling needs keep arriving even though onDown returns false.
			layout.setLongClickable(true);
		} else 
		{
			MSG_ERROR("Unexpected start actoin: " + intent.getAction() + ", finish...");
			finish();
			return;
		}
	}
	@Override
	public synchronized void onResume() 
	{
		MSG_DEBUG("onResume");
		super.onResume();
		MultimeterClient.setIntervalTime(0);
		mChannelView.resume();
		// Each control is looked up and wired again on every resume; one that the layout lacks is
		// skipped instead of failing.
		TextView predev = (TextView) findViewById(R.id.predev);
		if (predev != null) 
		{
			predev.setOnClickListener(this);
		}
		TextView nextdev = (TextView) findViewById(R.id.nextdev);
		if (nextdev != null) 
		{
			nextdev.setOnClickListener(this);
		}
	  	TextView multi_page = (TextView) findViewById(R.id.single_multi_page);
	  	if (multi_page != null) 
	  	{
    		multi_page.setOnClickListener(this);
    	}
    	TextView chart_page = (TextView) findViewById(R.id.single_chart_page);
    	if (chart_page != null) 
    	{
    		chart_page.setOnClickListener(this);
    	}
    	TextView exit = (TextView) findViewById(R.id.single_exit);
    	if (exit != null) 
    	{
    		exit.setOnClickListener(this);
    	}
    	/*****************
    	 * to deal with onLongPress and onClick event
    	 */
    	TextView select = (TextView) findViewById(R.id.select);
    	if (select != null) 
    	{
    		select.setOnClickListener(this);
    		select.setOnLongClickListener(onLongClick);
    	}
    	TextView hz = (TextView) findViewById(R.id.hz);
    	if (hz != null) 
    	{
    		hz.setOnClickListener(this);
    		hz.setOnLongClickListener(onLongClick);
    	}
    	TextView max_min = (TextView) findViewById(R.id.max_min);
    	if (max_min != null) 
    	{
    		max_min.setOnClickListener(this);
    		max_min.setOnLongClickListener(onLongClick);
    	}
    	TextView holdbtn = (TextView) findViewById(R.id.holdbtn);
    	if (holdbtn != null) 
    	{
    		holdbtn.setOnClickListener(this);
    		holdbtn.setOnLongClickListener(onLongClick);
    	}
    	TextView Range = (TextView) findViewById(R.id.Range);
    	if (Range != null) 
    	{
    		Range.setOnClickListener(this);
    		Range.setOnLongClickListener(onLongClick);
    	}
    	TextView Real = (TextView) findViewById(R.id.Real);
    	if (Real != null) 
    	{
    		Real.setOnClickListener(this);
    		Real.setOnLongClickListener(onLongClick);
    	}
    	/********************/    	
	}
	@Override
	public synchronized void onPause() 
	{
		MSG_DEBUG("onPause");
		super.onPause();
		// Stops the view's updates while the screen is hidden; onResume starts them again.
		mChannelView.pause();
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
		mChannelView.destory();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode
				+ ", resultCode = " + resultCode);
		if (requestCode == R.id.multimeter_single_channel_activity) 
		{
			if (resultCode == Activity.RESULT_OK)
			{

				String address = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDevice selectDevice = BluetoothAdapter
						.getDefaultAdapter().getRemoteDevice(address);
				MSG_DEBUG("onActivityResult, select device: "
						+ selectDevice.getName() + " ( "
						+ selectDevice.getAddress() + " )");
				// Reuses an already registered client for this address; otherwise a new
				// BluetoothClient is created, registered and connected before the view is bound to
				// it.
				MultimeterClient client = MultimeterActivity.getClient(address);
				if (null == client) {
					client = new BluetoothClient(this, address);
					if (client != null) {
						MultimeterActivity.addClient(client);
						client.connect();
					}
				}
				mChannelView.setClient(client);
			}
		} else if (requestCode == REQUEST_CODE_TTS_CHECK_DATA) {
			// On a pass speech is enabled; otherwise it is disabled and the install screen is
			// offered, and any exception from starting it, such as no activity to handle it, is
			// ignored.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				MSG_DEBUG("onActivityResult, check TTS voice data success");
				mChannelView.setTTSEnabled(true);
			} else {
				MSG_DEBUG("onActivityResult, check TTS voice data fail, resultCode = "
						+ resultCode);
				mChannelView.setTTSEnabled(false);

				try {
					// start activity for install data.
					Intent intent = new Intent();
					intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(intent);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}
	public void onClick(View v) {

		// Each id check below is a separate if; a null client is only logged, and the calls that
		// follow still receive it.
		MSG_DEBUG("onClick, View: " + v.getId() + ", Tag: " + v.getTag());
		MultimeterClient mClient = mChannelView.getClient();

		if (mClient == null) {
			MSG_ERROR("onClick.mClient == null ");
		}
		if (v.getId() == R.id.predev) 
		{
			goPreviousDev(mClient);
		}

		if (v.getId() == R.id.nextdev) 
		{
			goNextDev(mClient);
		}

		// Opens the multi-channel screen and broadcasts the current client address, or "" when
		// there is none, with the switch-page reason.
		if (v.getId() == R.id.single_multi_page) 
		{
			Intent intent = new Intent(this, MultimeterActivity.class);
			startActivity(intent);
			Intent intent_broadcast = new Intent(
					MultimeterClient.ACTION_VIEW_MULTI_CHANNEL);
			String clientAddress = "";
			if (mClient != null) 
			{
				clientAddress = mClient.getAddress();
			}
			intent_broadcast.putExtra(MultimeterClient.EXTRA_CLIENT,
					clientAddress);
			intent_broadcast.putExtra(MultimeterClient.EXTRA_REASON,
					MultimeterClient.REASON_SWITCH_PAGE);
			sendBroadcast(intent_broadcast);
		}

		if (v.getId() == R.id.single_chart_page) 
		{
			Intent intent = new Intent(this, MultimeterChartActivity.class);
			startActivity(intent);
		}

		if (v.getId() == R.id.single_exit) 
		{
			// The exit label opens the options menu, whose exit item asks for confirmation.
			openOptionsMenu();
		}

		/****
		 * to deal with onLongPress and onClick event
		 */
		if (v.getId() == R.id.select) 
		{
			cWriteCmd(mClient, selectPress, false);
		}
		if (v.getId() == R.id.Range) 
		{
			cWriteCmd(mClient, rangePress, false);
		}
		if (v.getId() == R.id.holdbtn) 
		{
			cWriteCmd(mClient, holdPress, false);
		}
		if (v.getId() == R.id.Real) 
		{
			cWriteCmd(mClient, relPress, false);
			
		}
		if (v.getId() == R.id.hz) 
		{
			cWriteCmd(mClient, hzPress, false);
		}
		if (v.getId() == R.id.max_min) 
		{
			cWriteCmd(mClient, maxPress, false);
		}
		/********************/
	}
	/**
	 * Maps each button to its function id in long-press form, except Real, whose long press first
	 * asks for confirmation in disconnectBlueTooth; returning true consumes the event.
	 */
	private View.OnLongClickListener onLongClick = new View.OnLongClickListener() 
	{
		/****
		 * to deal with onLongPress and onClick event
		 */
		public boolean onLongClick(View v) 
		{

			// Logged at error level, so it appears even while Debug is false.
			MSG_ERROR("onLongClick, View##: " + v.getId());
			MultimeterClient mClient = mChannelView.getClient();

			if (v.getId() == R.id.select) 
			{
				cWriteCmd(mClient, selectPress, true);
			} 
			else if (v.getId() == R.id.Range) 
			{
				cWriteCmd(mClient, rangePress, true);
			}
			else if (v.getId() == R.id.holdbtn) 
			{
				cWriteCmd(mClient, holdPress, true);
			}
			else if (v.getId() == R.id.Real) 
			{
				disconnectBlueTooth(mClient);
			}
			else if (v.getId() == R.id.hz) 
			{
				cWriteCmd(mClient, hzPress, true);
			}
			else if (v.getId() == R.id.max_min) 
			{
				cWriteCmd(mClient, maxPress, true); 
			}
			return true;
		}
	};

	public boolean onTouch(View v, MotionEvent event) {
		MSG_DEBUG("onTouch, View: " + v.getId());
		// Feeds every touch to the detector, which calls onFling for a completed swipe.
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		MSG_DEBUG("onFling");
		// A leftward swipe from x=300 to x=200 travels 100 > 50 and goes to the previous client; a
		// rightward swipe of more than 50 goes to the next one.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) 
		{
			goPreviousDev(mChannelView.getClient());
		} 
		else 
			if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) 
			{
				goNextDev(mChannelView.getClient());
			} 
		return false;
	}

	private void goPreviousDev(MultimeterClient mClient) 
	{
		// A null result leaves the current view unchanged.
		MultimeterClient pre = MultimeterActivity.getNextClient(mClient, MultimeterActivity.PREVIOUS_CLIENT);
		if (pre != null) 
		{
			mChannelView.updateClientView(pre);
		}
	}
	private void goNextDev(MultimeterClient mClient) 
	{
		MultimeterClient next = MultimeterActivity
				.getNextClient(mClient, MultimeterActivity.NEXT_CLIENT);
		if (next != null) 
		{
			mChannelView.updateClientView(next);
		}
	}

	/****
	 * to deal with onLongPress and onClick event
	 */
	private void cWriteCmd(MultimeterClient mClient, byte funcId, 
			boolean isLongPress) 
	{
		// With no client nothing is sent; otherwise out is {function id, press kind}.
		if (mClient != null) {

			byte press = isLongPress ? longPress : pressOnce;
			byte[] out = {funcId, press};

			try {
				// Sleeps 200 ms on the calling thread, which is the UI thread for clicks, before
				// each write; an interrupt throws before cwrite, so that command is not sent.
				Thread.sleep(200);
				mClient.cwrite(out);
			} catch (InterruptedException e) {
				e.printStackTrace();
				MSG_ERROR("cwrite sleep" + e);
			}
		}
	}
	/********************/

	public boolean onDown(MotionEvent e) {
		// Only onFling acts; the other gesture callbacks do nothing and report the event as not
		// handled.
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/********************
	 * MENU
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MSG_DEBUG("onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The two show-as-action values are separate bit flags, so adding them combines them the
		// same way as a bitwise or.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.about),
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
						+ MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.about :
				MSG_DEBUG("onOptionsItemSelected, R.id.about:");
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			case R.id.menu_exit :
				MSG_DEBUG("onOptionsItemSelected, R.id.menu_exit:");
				exitDialog();
				return true;
		}
		// Items other than about and exit fall back to the default handling.
		return super.onOptionsItemSelected(item);
	}
	public void openOptionsMenu() 
	{
		super.openOptionsMenu();
	}

	private void exitDialog() 
	{
		// Confirming ends the whole process through ProcessTool; cancel only dismisses the dialog.
		AlertDialog Dialog = new AlertDialog.Builder(this).setMessage(
				getString(R.string.dialog_message_exit)).setPositiveButton(
				getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						ProcessTool.killProcess(MultimeterSingleChannelActivity.this);
					}
				}).setNegativeButton(getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				}).create();
		Dialog.show();
	}

	/***
	 * disconnectBlueTooth
	 */
	private void disconnectBlueTooth(final MultimeterClient mClient) 
	{
		// Confirming sends Real in long-press form, {4, 0}; cancel sends nothing.
		AlertDialog Dialog = new AlertDialog.Builder(this).setMessage(
				getString(R.string.dialog_message_disconn_Bt)).setPositiveButton(
				getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						cWriteCmd(mClient, relPress, true);
					}
				}).setNegativeButton(getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		Dialog.show();
	}
}
