/*
 * Shows multimeter readings as a line chart, with one tab per series listing its rows, and each
 * series comes either from a connected client or from a saved .csv file. Every series is one
 * HashMap in mSeriesList holding its address, XYSeries, renderer, color, row list and adapter, and
 * all lookups scan that list by address. addSeries builds an entry and its tab, then starts an
 * AddDataThread that loads the client's stored readings or parses the file before posting a
 * completion message to mHandler. mReceiver adds live points and adds or removes series as clients
 * connect or lose their link, and the options menu opens, saves, clears and shares data.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.control.ChartControl;
import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.model.ChartGestureDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Implements TabContentFactory so that each tab built with setContent(this) gets its list view
 * from createTabContent, keyed by the tab tag, which is always a series address.
 */
public class MultimeterChartActivity extends Activity implements TabHost.TabContentFactory {
	
	private static final String TAG = "MultimeterChartActivity";
	/**
	 * With this false, MSG_DEBUG does nothing, while MSG_ERROR always writes to the log.
	 */
	private static final boolean Debug = false;
	
	/** Helper for tabs, dialogs and clients of the chart */
	private ChartControl cc;
	
	/** Number of Max Series allowed */
	private static final int MAX_SERIES = 5;
	/** The constants for the request code of FileChooser */
	private static final int REQUEST_CODE_FILE_CHOOSER = 0;
	/** The constants for the request code of share chooser */
	private static final int REQUEST_CODE_SHARE_CHOOSER = 1;
	
	/** The main dataset that encompasses all the series that will be graphed. */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

	/** The main renderer that encompasses all the renderes for each individual series. */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	/** The view for the chart*/
	private GraphicalView mChartView;
	/** The view for the Data Tab*/
	private TabHost mTabHost;
	/**
	 * Passed only as the parent when inflating a tab's list layout, with attachToRoot false, so
	 * the layout gets its parameters but is not added to it.
	 */
	private TabWidget mTabWidget;
	/**
	 * The list view that auto-scroll moves, meaning the one most recently built by
	 * createTabContent or most recently scrolled.
	 */
	private ListView currentListView;
	
	private ChartGestureDetector mGestureDetector;

	/** Used to indicate whether we want to auto scroll or not */
	private boolean onAutoScroll = true;
	/** List of SeriesInfo. */
	private List<HashMap<String, Object>> mSeriesList = new ArrayList<HashMap<String, Object>>();
	
	/** Default color if the first series */
	private static final int defaultColor = Color.YELLOW;
	/** Color matrix used in Chart */
	public static final int[] COLOR_MATRIX = {
		Color.YELLOW, 
		Color.RED, 
		Color.GREEN, 
		Color.MAGENTA, 
		Color.WHITE
	};

	/**
	 * The keys read here are the ones written by onSaveInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		MSG_DEBUG("onRestoreInstanceState");
		mDataset = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
		mRenderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both chart models are stored as Serializable values, which putSerializable requires of
		// them.
		super.onSaveInstanceState(outState);
		MSG_DEBUG("onSaveInstanceState");
		outState.putSerializable("dataset", mDataset);
		outState.putSerializable("renderer", mRenderer);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate");
		super.onCreate(savedInstanceState);
		
		cc = new ChartControl();
		
		// A window feature has to be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,          
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		setContentView(R.layout.multimeter_chart_activity);
				
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
		// setup() has to run before any addTab on a TabHost found by id, and initClientsSeries
		// adds tabs right after it.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(mTabListener);
		
		/**
		 * Init Series from existing Clients.
		 */
		initClientsSeries();
		
		/**
		 * Init XYMultipleSeriesRenderer.
		 */
		initXYMultipleSeriesRenderer();

		// The series for existing clients were added before this point, while mChartView was still
		// null; their loading threads repaint only through the null-checked handler, and the chart
		// shows them once created here.
		LinearLayout chart_layout = (LinearLayout)findViewById(R.id.chart);
		// The chart view is bound to these same dataset and renderer objects, so any series or
		// point added to them later appears on the next repaint.
		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		chart_layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Register the broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		// Registered last in onCreate and unregistered in onDestroy, so client broadcasts keep
		// arriving while the activity exists, even when it is stopped.
		intentFilter.addAction(MultimeterClient.ACTION_CLIENT_STATE_CHANGED);
		intentFilter.addAction(MultimeterClient.ACTION_DATA_RECEIVED);
		registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	public void onResume() {
		MSG_DEBUG("onResume");
		super.onResume();
		
		// Update IntervalTime from settings
		MultimeterClient.setIntervalTime(SetControl.getInterval(this));
		
		/**
		 * Update again mRenderer.
		 */
		mRenderer.setPanLimits(new double[]{0, getRecNum(), getLowLimit(), getHiLimit()});
		// The settings dialog can change the limits and fill mode, so they are read again on every
		// resume. Each array is {xMin, xMax, yMin, yMax}; with no saved settings both become {0,
		// 500000, -22000, 22000}.
		mRenderer.setZoomLimits(new double[]{0, getRecNum(), getLowLimit(), getHiLimit()});
		// Fill mode is applied to every existing series renderer, because each one took its fill
		// setting only when addSeries created it.
		if (mSeriesList != null) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				XYSeriesRenderer renderer = (XYSeriesRenderer) m.get("renderer");
				renderer.setFillBelowLine(getFillMode());
			}
		}
		if (mChartView != null) {
			mChartView.repaint();
		}

		//Go to multi_page
		TextView multi_page = (TextView)findViewById(R.id.multi_page);
		// Each navigation view is checked for null, since a layout may not contain it; all three
		// share clickViewLsn, which branches on the view id.
		if( multi_page != null){
			multi_page.setOnClickListener(clickViewLsn);
		}
		//Go to single_page
		TextView single_page = (TextView)findViewById(R.id.single_page);
		if( single_page != null){
			single_page.setOnClickListener(clickViewLsn);
		}
		//Exit
		TextView exit = (TextView)findViewById(R.id.exit);
		if( exit != null){
			exit.setOnClickListener(clickViewLsn);
		}
	}
	
	@Override
	public synchronized void onPause() {
		MSG_DEBUG("onPause");
		super.onPause();
	}
	
	@Override
	public void onStart() {
		MSG_DEBUG("onStart");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		MSG_DEBUG("onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		MSG_DEBUG("onDestroy");
		super.onDestroy();
		
		// Unregister the broadcast receiver
	    unregisterReceiver(mReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MSG_DEBUG("onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chart_popup_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each item is shown in the action bar with its text when there is room; the legacy-safe
		// MenuItemCompat call is used for this.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.open_file), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.save_data), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.clear_data), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		// Opening a file is disabled once MAX_SERIES entries exist, which matches the five colors
		// in COLOR_MATRIX. For example, with 5 entries open_file is greyed out, and with 4 it is
		// enabled.
		if ((mSeriesList != null) && (mSeriesList.size() >= MAX_SERIES)) {
			menu.findItem(R.id.open_file).setEnabled(false);
		} else {
			menu.findItem(R.id.open_file).setEnabled(true);
		}

		// Save is enabled only when the client list exists and holds at least one client.
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null) {
			if (clientList.size() == 0) {
				menu.findItem(R.id.save_data).setEnabled(false);
			} else {
				menu.findItem(R.id.save_data).setEnabled(true);
			}
		} else {
			menu.findItem(R.id.save_data).setEnabled(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.open_file:
			openFileDialog(REQUEST_CODE_FILE_CHOOSER);
			break;
			
		case R.id.save_data:
			// Saving is followed by clearData, so after a save, client series are emptied in place
			// and file series are removed.
			SetControl.saveData(this);
    		clearData();
			break;
			
		case R.id.clear_data:
			clearData();
			break;
			
		case R.id.settings:
			MSG_DEBUG("onOptionsItemSelected, Enter Settings");
			cc.openSettingDialog(this);
			break;
			
		case R.id.share_file:
			// Share uses the same chooser screen as open, and only the request code tells
			// onActivityResult which action to take.
			openFileDialog(REQUEST_CODE_SHARE_CHOOSER);
			break;

		case R.id.chart_menu_exit:
			MSG_DEBUG("onOptionsItemSelected, Exit");
			cc.exitDialog(this);
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
		
		// FileChooserActivity returns the chosen path in EXTRA_TEXT.
		if(requestCode == REQUEST_CODE_FILE_CHOOSER) {
			// The chosen path is read only on RESULT_OK, because on cancel the data intent may
			// carry nothing.
			if(resultCode == RESULT_OK) {
				String path = data.getStringExtra(Intent.EXTRA_TEXT);
				MSG_DEBUG("onActivityResult, select file path: " + path);
				// The path becomes a file series; addSeries returns false only for a null path.
				if (!addSeries(path)) {
					MSG_ERROR("onActivityResult, addSeries fail");
				}
			}
		}else if(requestCode == REQUEST_CODE_SHARE_CHOOSER) {
			if(resultCode == RESULT_OK) {
				String sharePath = data.getStringExtra(Intent.EXTRA_TEXT);
				// Sends the chosen file through a share chooser.
				onShareClick(sharePath);
				MSG_DEBUG("onActivityResult, share file path: " + sharePath);
			} else {
				MSG_ERROR("onActivityResult, share file path: not RESULT_OK ");
			}
		}
	}

	/**
	 * create tab view
	 * 
	 */
	public View createTabContent(String tag) {
		// TabHost passes the tab tag, which is the series address, so this finds that series'
		// adapter. A tag with no entry leaves the adapter null and the list empty.
		SimpleAdapter adapter = getSimpleAdapter(tag);
		// add tab
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chart_data_list, mTabWidget, false);
		final ListView listview = (ListView)layout.findViewById(R.id.datalist);
		// Every newly built tab becomes the target of auto-scroll, even when it is not the
		// selected tab.
		currentListView = listview;
		listview.setAdapter(adapter);
		// onAutoScroll becomes true only if the last row is visible when the scroll state changes.
		// For example, with 20 rows and last visible position 19 it is true; at position 15 it is
		// false, and live data stops jumping to the end.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int c = listview.getCount() - 1;
				/** is at Last position of the listview  */
				onAutoScroll = listview.getLastVisiblePosition() == c;
				
				// Scrolling a list that is not the current one makes it current, so auto-scroll
				// follows the list the user last touched.
				if (currentListView != listview) {
					MSG_ERROR("!= listview");
					currentListView = listview;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		return layout;
	}
	
	
	/** Defines the courser limitation */
	private int getHiLimit() {
		// Upper y bound for panning and zooming. It falls back to 22000 when no "hi_limit" is
		// stored or when reading the preferences throws.
		int hiLimit = 22000;
		try {
			SharedPreferences settings = getSharedPreferences(SetControl.PREFERENCE_BASE, MODE_PRIVATE);
			hiLimit = settings.getInt("hi_limit", hiLimit); 
		} catch (Exception e) {
		}
		return hiLimit;
	}

	/** Defines the courser limitation */
	private int getLowLimit() {
		// Lower y bound for panning and zooming, with a fallback of -22000 on the same terms as
		// getHiLimit.
		int lowLimit = -22000;
		try {
			SharedPreferences settings = getSharedPreferences(SetControl.PREFERENCE_BASE, MODE_PRIVATE);
			lowLimit = settings.getInt("low_limit", lowLimit);
		} catch (Exception e) {
		}
		return lowLimit;
	}
	
	/** Defines the FillMode limitation */
	private boolean getFillMode() {
		// Returns false when "fill_mode" is unset or when reading the preferences throws.
		boolean FillMode = false;
		try {
			SharedPreferences settings = getSharedPreferences(SetControl.PREFERENCE_BASE, MODE_PRIVATE);
			FillMode = settings.getBoolean("fill_mode", false);
		} catch (Exception e) {
		}
		return FillMode;
	}

	/** Defines the record data number limitation */
	private int getRecNum() {
		// Fixed upper x bound, used as the top index in the pan and zoom limits.
		return 500000;
	}
	
	/**
	 * Returns the first COLOR_MATRIX color that no entry uses, or defaultColor when all five are
	 * taken. For example, with entries in YELLOW and GREEN the result is RED; after a removal,
	 * that series' color can be handed out again.
	 */
	private int getColorForSeries() {
		int color = defaultColor;
		
		if (mSeriesList != null) {
			for (int i = 0; i < COLOR_MATRIX.length; i++) {
				int j;
				for (j = 0; j < mSeriesList.size(); j++) {
					HashMap<String, Object> m = mSeriesList.get(j);
					int c = (Integer)m.get("color");
					if (c == COLOR_MATRIX[i]) {
						break;
					}
				}
				// The inner loop reaching the end means no entry holds COLOR_MATRIX[i], so that
				// color is free.
				if (j == mSeriesList.size()) {
					// Not Found...
					color = COLOR_MATRIX[i];
					break;
				}
			}
		}
		return color;
	}
	
	@Deprecated
	private boolean isSeriesExist(String address) {
		// True on the first entry whose address equals the argument; a null address gives false.
		// mReceiver uses this so that a reconnect does not create a second entry.
		boolean isExist = false;
		if ((address != null) && (mSeriesList != null)) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(address)) {
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}
	
	/**
	 * Get the XYSeries instance for specified address.
	 */
	private XYSeries getXYSeries(String clientAddress) {
		// Scans mSeriesList in order and returns the first match, or null with an error log. A
		// null address returns null with no log. The next three lookups follow the same pattern
		// with a different map key.
		XYSeries series = null;
		if ((clientAddress != null) && (mSeriesList != null)) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(clientAddress)) {
					series = (XYSeries) m.get("series");
					break;
				}
			}
			if (series == null) {
				MSG_ERROR("getXYSeries, Not Found, client: " + clientAddress);
			}
		}
		return series;
	}

	/**
	 * Get the XYSeriesRenderer instance for specified address.
	 */
	@SuppressWarnings("unused")
	private XYSeriesRenderer getSeriesRenderer(String clientAddress) {
		// Same scan as getXYSeries, returning the stored renderer.
		XYSeriesRenderer renderer = null;
		if ((clientAddress != null) && (mSeriesList != null)) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(clientAddress)) {
					renderer = (XYSeriesRenderer) m.get("renderer");
					break;
				}
			}
			if (renderer == null) {
				MSG_ERROR("getSeriesRenderer, Not Found, client: " + clientAddress);
			}
		}
		return renderer;
	}

	/**
	 * Get the DataList instance for specified address.
	 */
	private List<HashMap<String, Object>> getDataList(String clientAddress) {
		// Same scan, returning the row list that backs the tab's adapter. The cast is unchecked
		// because map values are stored as Object.
		List<HashMap<String, Object>> datalist = null;
		if ((clientAddress != null) && (mSeriesList != null)) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(clientAddress)) {
					datalist = (List<HashMap<String, Object>>) m.get("data_list");
					break;
				}
			}
			if (datalist == null) {
				MSG_ERROR("getDataList, Not Found, client: " + clientAddress);
			}
		}
		return datalist;
	}

	/**
	 * Get the SimpleAdapter instance for specified address.
	 */
	private SimpleAdapter getSimpleAdapter(String clientAddress) {
		// Same scan, returning the adapter. createTabContent and the completion handler both use
		// it.
		SimpleAdapter adapter = null;
		if ((clientAddress != null) && (mSeriesList != null)) {
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(clientAddress)) {
					adapter = (SimpleAdapter) m.get("adapter");
					break;
				}
			}
			if (adapter == null) {
				MSG_ERROR("getDataList, Not Found, client: " + clientAddress);
			}
		}
		return adapter;
	}
	
	/**
	 * add one series.
	 * 
	 * @param address
	 * @return
	 */
	private boolean addSeries(String address) {
		// Returns false only for a null address. The steps run in this order: color, title,
		// dataset and renderer, the entry, the tab, then the loading thread.
		boolean bRet = false;
		if ((address != null) && (mSeriesList != null)) {
			MSG_DEBUG("addSeries, address: " + address);
			// The color is chosen before the new entry is added, so it skips only colors already
			// in use.
			int color = getColorForSeries();
			String seriesTitle = null;
			if (cc.isClientAddress(address)) {
				MultimeterClient client = cc.getClient(address);
				// A Bluetooth client is titled by cc.getTitleName from its remote device; any
				// other client is titled by its address.
				if ((client != null) && (client instanceof BluetoothClient)) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
					seriesTitle = cc.getTitleName(this, device, client);
					MSG_DEBUG("addSeries, Client: " + device.getName() + " ( " + device.getAddress() + " )");
				} else {
					seriesTitle = address;
					MSG_DEBUG("addSeries, Client: " + address);
				}
			} else {
				// A file series is titled by the text after the last '/'. For example,
				// "/sdcard/m/run1.csv" gives "run1.csv"; a path with no '/' gives -1 + 1 = 0 and
				// keeps the whole string.
				int pos = address.lastIndexOf("/");
				seriesTitle = address.substring(pos + 1);
				MSG_DEBUG("addSeries, Local File: " + seriesTitle + ", Path: " + address);
			}
			
			/**
			 * Create XYSeries to the main dataset.
			 */
			XYSeries series = new XYSeries(seriesTitle);
			// The series goes into the dataset and its renderer into mRenderer in the same call
			// sequence, because AChartEngine pairs them by index. removeSeries removes both
			// together to keep the pairs aligned.
			mDataset.addSeries(series);

			/**
			 * Create XYSeriesRenderer to the main renderer. And add XYSeriesRenderer to the chart.
			 */
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setPointStyle(PointStyle.POINT);
			renderer.setFillPoints(true);
			renderer.setColor(color);
			renderer.setFillBelowLine(getFillMode());
			renderer.setFillBelowLineColor(color);
			renderer.setLineWidth(5);
			mRenderer.addSeriesRenderer(renderer);

			/**
			 * Create data list.
			 */
			List<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
			// The adapter wraps this list directly, so rows appended to it show up after
			// notifyDataSetChanged.
			SimpleAdapter adapter = createSimpleAdapter(datalist);
			
			/**
			 * Create SeriesInfo to the ArrayList.
			 */
			HashMap<String, Object> m = new HashMap<String, Object>();
			// These six keys are what every lookup, clearData and removeSeries read back.
			m.put("address", address);
			m.put("series", series);
			m.put("renderer", renderer);
			m.put("color", color);
			m.put("data_list", datalist);
			m.put("adapter", adapter);
			// The entry goes into mSeriesList before the tab is added and before AddDataThread
			// starts. addTab can build the first tab's content at once, and both createTabContent
			// and the thread find their adapter, list and series by this address. The thread looks
			// them up holding the list's lock, so the list changes only under that lock.
			synchronized (mSeriesList) {
				mSeriesList.add(m);
			}

			/**
			 * add tab to Tab widget
			 */
			TabHost.TabSpec ts = mTabHost.newTabSpec(address);
			ts.setIndicator(seriesTitle);
			ts.setContent(this);
			// The tab's tag is the address, which createTabContent uses to find the adapter; its
			// label is the series title.
			mTabHost.addTab(ts);
			cc.updateTab(this, mTabHost, null);
			
			
			/**
			 * Start a thread to add data.
			 */
			new AddDataThread(address).start();
			// The thread starts only after the entry and tab exist, so its lookups succeed and its
			// rows land in the adapter the tab shows.
			bRet = true;
		}
		return bRet;
	}
	
	
	/**
	 * remove one series
	 * 
	 * @param address
	 * @return
	 */
	private boolean removeSeries(String address) {
		// Returns true for any non-null address, whether or not a matching entry was found.
		boolean bRet = false;
		if ((address != null) && (mSeriesList != null)) {
			MSG_DEBUG("removeSeries, address: " + address);
			
			for (int i = 0; i < mSeriesList.size(); i++) {
				/**
				 * Find and remove series in mSeriesList
				 */
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				if (addr.equals(address)) {
					XYSeries series = (XYSeries) m.get("series");
					// The series and its renderer are removed together to keep AChartEngine's
					// index pairing between them.
					mDataset.removeSeries(series);

					XYSeriesRenderer renderer = (XYSeriesRenderer) m.get("renderer");
					mRenderer.removeSeriesRenderer(renderer);

					List<HashMap<String, Object>> datalist = (List<HashMap<String, Object>>) m.get("data_list");
					// The row list is emptied before the entry is dropped, and the tabs rebuilt
					// below no longer show this series.
					datalist.clear();
					synchronized (mSeriesList) {
						mSeriesList.remove(i);
					}
					break;
				}
			}
			
			/**
			 * Remove tabs, and add tabs all over again.
			 */
			mTabHost.clearAllTabs();
			for (int i = 0; i < mSeriesList.size(); i++) {
				HashMap<String, Object> m = mSeriesList.get(i);
				String addr = (String) m.get("address");
				XYSeries series = (XYSeries) m.get("series");
				TabHost.TabSpec ts = mTabHost.newTabSpec(addr);
				ts.setIndicator(series.getTitle());
				ts.setContent(this);
				if (mTabHost == null) {
					MSG_ERROR("mTabHost null");
				}
				mTabHost.addTab(ts);
				cc.updateTab(this, mTabHost, null);
			}
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Read .csv file from sdcard
	 * 
	 * @param filePath
	 * @param series
	 * @param datalist
	 * @param adapter
	 */
	private void openLocalFile(String filePath, XYSeries series, final List<HashMap<String, Object>> datalist, final SimpleAdapter adapter) {
		// Only paths ending in ".csv" are read. Any other path does nothing, leaving the series
		// and its tab empty.
		MSG_DEBUG("OpenLocalFile, File: " + filePath);
		
		if(filePath.endsWith(".csv")) {
			FileInputStream input = null;
			try {
				File file = new File(filePath);
				input = new FileInputStream(file);
		
				// The file is read in chunks of up to 1024 bytes. Text after the last CRLF of a
				// chunk is kept in leftString and put in front of the next chunk.
				byte[] buffer = new byte[1024];
				String leftString = "";
				while (true) {
					// read returns -1 at end of file, which sends control to the else branch
					// below.
					int readBytes = input.read(buffer, 0, buffer.length);
					
					if (readBytes > 0) {
						// There are some bytes in the buffer.
						// Save data writes UTF-16 with a byte-order mark; every chunk but the last is
						// 1024 bytes, so each decodes on its own, the mark only in the first.
						String buf = leftString + new String(buffer, 0, readBytes, "UTF-16");
						
						// Columns: four are index,function,value,unit; three are index,value,unit
						// with an empty function. Any other count is logged and the line skipped.
						// An over-range value, saved as OL, is listed without a chart point. Any
						// other non-numeric index or value throws and ends reading for the rest of
						// the file.
						int start = 0;
						int length = buf.length();
						while (true) {
							// Each pass takes one CRLF-terminated line from start; a line without
							// a terminator waits for more bytes.
							int end = buf.indexOf("\r\n", start);
							if (end >= 0) {
								String line = buf.substring(start, end);
								// split drops trailing empty fields. For example, "1,DCV,1.234,V"
								// gives four fields and the point (1, 1.234), while "1,DCV,1.234,"
								// gives three and is read as index, value, unit.
								String[] list = line.split(",");
								if (list.length == 4) {
									String IndexString = list[0];
									String FuncString = list[1];
									String ValueString = list[2];
									String UnitString = list[3];
									
									int Index = Integer.parseInt(IndexString);
									if (!"OL".equals(ValueString))
										series.add(Index, Double.parseDouble(ValueString));
	
									// The keys match the from-array in createSimpleAdapter, which
									// binds them to the row's four text views.
									final HashMap<String, Object> item = new HashMap<String, Object>();
									item.put("index", IndexString);
									item.put("function", FuncString);
									item.put("value", ValueString);
									item.put("unit", UnitString);
									// This runs on AddDataThread. Rows are added to the adapter's
									// list, and the adapter told, on the UI thread, while the
									// XYSeries is filled directly here.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
						        				datalist.add(item);
						        				adapter.notifyDataSetChanged();
										}
									});
								} else if (list.length == 3) {
									// Three columns carry no function, so an empty string fills
									// that column.
									String IndexString = list[0];
									String FuncString = "";
									String ValueString = list[1];
									String UnitString = list[2];
									
									int Index = Integer.parseInt(IndexString);
									if (!"OL".equals(ValueString))
										series.add(Index, Double.parseDouble(ValueString));
	
									final HashMap<String, Object> item = new HashMap<String, Object>();
									item.put("index", IndexString);
									item.put("function", FuncString);
									item.put("value", ValueString);
									item.put("unit", UnitString);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
						        				datalist.add(item);
						        				adapter.notifyDataSetChanged();
										}
									});
								} else {
									MSG_ERROR("Unexpected line, column: " + list.length + ", line: " + line);
								}
								// Skips the two characters of "\r\n" to reach the start of the
								// next line.
								start = end + 2;
							}
							// Stops when no CRLF is left or the buffer is used up. For example,
							// for "1,V,2,A\r\n3,V" (length 12) the first line ends at 7, start
							// becomes 9, the next search gives -1, and "3,V" is carried over.
							if ((end < 0) || (start >= length)) {
								break;
							}
						}
						// Unterminated text is carried forward; when the chunk ended exactly on a
						// CRLF, nothing is carried.
						if (start < length) {
							leftString = buf.substring(start, length);
						} else {
							leftString = "";
						}
					} else {
						// There are no bytes in the buffer.
						// Deal with left data in buffer.
						if ((leftString != null) && (leftString.length() > 0)) {
							// At end of file, the carried text is parsed as one last line that had
							// no CRLF, using the same column rules.
							String line = leftString;
							String[] list = line.split(",");
							if (list.length == 4) {
								String IndexString = list[0];
								String FuncString = list[1];
								String ValueString = list[2];
								String UnitString = list[3];
								
								int Index = Integer.parseInt(IndexString);
								if (!"OL".equals(ValueString))
									series.add(Index, Double.parseDouble(ValueString));
	
								final HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("index", IndexString);
								item.put("function", FuncString);
								item.put("value", ValueString);
								item.put("unit", UnitString);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
					        				datalist.add(item);
					        				adapter.notifyDataSetChanged();
									}
								});
							} else if (list.length == 3) {
								String IndexString = list[0];
								String FuncString = "";
								String ValueString = list[1];
								String UnitString = list[2];
								
								int Index = Integer.parseInt(IndexString);
								if (!"OL".equals(ValueString))
									series.add(Index, Double.parseDouble(ValueString));
	
								final HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("index", IndexString);
								item.put("function", FuncString);
								item.put("value", ValueString);
								item.put("unit", UnitString);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
					        				datalist.add(item);
					        				adapter.notifyDataSetChanged();
									}
								});
							} else {
								MSG_ERROR("Unexpected line, column: " + list.length + ", line: " + line);
							}
						}
						
						if (readBytes <= 0) {
							break;
						}
					}
				};
				
				// Closes the stream when reading ends normally.
				input.close();
			} catch (Exception e) {
				MSG_ERROR("Open Local File fail, Exception: " + e);
				// A line that ends the read leaves the file open; it is closed here.
				try {
					if (input != null)
						input.close();
				} catch (Exception e1) {
				}
			}
		}
	}
	
	@Deprecated
	private void Snapshot() {
		if (mChartView != null) {
			/**
			 * Draw chart into Bitmap and store it into sdcard.
			 */
			long currTime = System.currentTimeMillis();
			// The pattern uses kk, which Android formats as an hour from 1 to 24, and the result
			// goes into the file name.
			CharSequence date = DateFormat.format("MM-dd-yy_kk:mm:ss", currTime);
			Bitmap bitmap = mChartView.toBitmap();
			try {
				File file = new File(Environment.getExternalStorageDirectory(), "Snapshot_" + date.toString() + ".png");
			    FileOutputStream fout = new FileOutputStream(file);
			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			} catch (Exception e) {
				MSG_ERROR("Save Snapshot fail, Exception: " + e);
			}
		}
	}
	
	/**
	 * @param v
	 */
	@Deprecated
	private void onClick(View v) {
	}
	
	private void openFileDialog(int request_code) {
		MSG_DEBUG("onOptionsItemSelected, Open Local File");
		// The chooser screen is used only on API levels above 10; older devices get a toast. The
		// request code returns through onActivityResult to choose open or share.
		if (Build.VERSION.SDK_INT > 10) {
			Intent intent = new Intent(this, FileChooserActivity.class);
			startActivityForResult(intent, request_code);
		} else {
			Toast.makeText(this, getResources().getString(R.string.option_lowVerNotSupport), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void clearData() {
		// Client buffers are cleared first, so a series added later for these clients starts with
		// no stored backlog.
		MSG_DEBUG("onOptionsItemSelected, Clear Data");
		
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null) {
			for (int i = 0; i < clientList.size(); i++) {
				MultimeterClient client = clientList.get(i);
				client.clearReceivedData();
			}
		}
		
		// File series are collected during the loop and removed after it, because removeSeries
		// changes mSeriesList and would shift the indices being walked.
		List<String> LocalFileList = new ArrayList<String>();
		for (int i = 0; i < mSeriesList.size(); i++) {
			HashMap<String, Object> m = mSeriesList.get(i);
			String address = (String) m.get("address");
			if (cc.isClientAddress(address) == false) {
				LocalFileList.add(address);
			} else {
				XYSeries series = (XYSeries) m.get("series");
				// A client series is emptied in place, keeping its entry, color and tab so that
				// new live points can continue in it.
				series.clear();
				if (mChartView != null) {
					mChartView.repaint();
				}
				
				List<HashMap<String, Object>> datalist = (List<HashMap<String, Object>>) m.get("data_list");
				datalist.clear();
				
				SimpleAdapter adapter = (SimpleAdapter) m.get("adapter");
				// Tells the tab that its row list is now empty.
				adapter.notifyDataSetChanged();
			}
		}
		for (int i = 0; i < LocalFileList.size(); i++) {
			String address = LocalFileList.get(i);
			if (!removeSeries(address)) {
				MSG_ERROR("Clear Data, removeSeries fail, address: " + address);
			}
		}
	}

	@Override
	public void openOptionsMenu () {
		// Only calls the superclass; clickViewLsn uses it for the exit view.
		super.openOptionsMenu();
	}
	
	/**
	 * 
	 * @param datalist
	 * @return
	 */
	private SimpleAdapter createSimpleAdapter(List<HashMap<String, Object>> datalist) {
		// Binds each row map's "index", "function", "value" and "unit" to the view ids in that
		// same order.
		SimpleAdapter adapter = new SimpleAdapter(this, datalist, R.layout.chart_list_item,
				new String[] {"index", "function", "value", "unit"}, 
				new int[] {R.id.index, R.id.function, R.id.value, R.id.unit});
		return adapter;
	}
	
	private void onShareClick(String sharePath) {
		Intent it = new Intent(Intent.ACTION_SEND); 
		// The chosen file is sent as a stream Uri, and the chooser title comes from a string
		// resource.
		it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath))); 
		it.setType("text/html"); 
		startActivity(Intent.createChooser(it, getResources().getString(R.string.option_menu_share_file)));
	}
	
	/**
	 * Initial Series for existing MultimeterClients.
	 * Through the client list, it will add Series.When device turn to chartactivity.
	 */
	private void initClientsSeries() {
		// Called from onCreate after tab setup and before the chart view exists. Each non-null
		// client gets a series whose thread loads the readings that client already holds.
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null) {
			for (int i = 0; i < clientList.size(); i++) {
				MultimeterClient client = clientList.get(i);
				if (client != null) {
					if (!addSeries(client.getAddress())) {
						MSG_ERROR("onCreate, addSeries fail, Client: " + client.getAddress());
					}
				}
			}
		}
	}

	/**
	 * Init XYMultipleSeries for mRenderer.
	 */
	private void initXYMultipleSeriesRenderer() {
		// A transparent background and a zero-alpha margin color let the layout behind the chart
		// show through.
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0, 0));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(30);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setShowLegend(false);
		mRenderer.setMargins(new int[] {10, 40, 10, 10});
		mRenderer.setZoomButtonsVisible(true);
		mRenderer.setPointSize(30);
		mRenderer.setShowGrid(true);
		mRenderer.setXLabels(10);
		mRenderer.setYLabels(10);
		mRenderer.setClickEnabled(false);
		mRenderer.setZoomEnabled(true);
		mRenderer.setSelectableBuffer(10);
		// Same limits as onResume applies, so the first draw uses the saved settings.
		mRenderer.setPanLimits(new double[]{0, getRecNum(), getLowLimit(), getHiLimit()});
		mRenderer.setZoomLimits(new double[]{0, getRecNum(), getLowLimit(), getHiLimit()});
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread, the same thread that
	 * builds and removes entries.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MultimeterClient.ACTION_CLIENT_STATE_CHANGED)) {
				String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// A missing state defaults to 0 and a missing reason to 0; a state that matches no
				// case is only logged.
				int state = intent.getIntExtra(MultimeterClient.EXTRA_STATE, 0);
				int reason = intent.getIntExtra(MultimeterClient.EXTRA_REASON, 0);
				
				// An unknown client is only logged here, and the state switch still runs for its
				// address.
				MultimeterClient client = cc.getClient(clientAddress);
				if (client == null) {
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + clientAddress);
				} else if (client instanceof BluetoothClient) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED" 
							+ ", Client: " + device.getName() + " ( " + device.getAddress() + " )"
							+ ", State: " + state
							+ ", Reason: " + reason);
				} else {
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + client.getAddress() 
							+ ", State: " + state 
							+ ", Reason: " + reason);
				}
				
				switch (state) {
				// A disconnect removes the series only for a lost connection. Other disconnects keep
				// the series and its data on screen. Connecting is ignored.
				case MultimeterClient.STATE_DISCONNECTED:
					if (reason == MultimeterClient.REASON_CONNECTION_LOST) {
						if (!removeSeries(clientAddress)) {
							MSG_ERROR("Handle STATE_DISCONNECTED, removeSeries fail");
						}
					}
					break;
				case MultimeterClient.STATE_CONNECTING:
					break;
				// A connect adds a new series unless one for this address is still listed, as after a
				// disconnect for another reason than a lost connection.
				case MultimeterClient.STATE_CONNECTED:
					if (!isSeriesExist(clientAddress) && !addSeries(clientAddress)) {
						MSG_ERROR("Handle STATE_CONNECTED, addSeries fail");
					}
					break;
				default:
					MSG_ERROR("Handle MESSAGE_STATE_CHANGE, Unexpected state: " + state);
					break;
				}
			} else if (action.equals(MultimeterClient.ACTION_DATA_RECEIVED)) {
				String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// -1 marks a broadcast with no index, which is dropped with an error log. A
				// missing value defaults to 0.
				int Index = intent.getIntExtra(MultimeterClient.EXTRA_DATA_INDEX, -1);
				double Value = intent.getDoubleExtra(MultimeterClient.EXTRA_DATA_VALUE, 0);
				String func = intent.getStringExtra(MultimeterClient.EXTRA_DATA_FUNC);
				String valuestring = intent.getStringExtra(MultimeterClient.EXTRA_DATA_VALUESTRING);
				String unit  = intent.getStringExtra(MultimeterClient.EXTRA_DATA_UNIT);
				
				MultimeterClient client = cc.getClient(clientAddress);
				if (client == null) {
					MSG_ERROR("Handle ACTION_DATA_RECEIVED, client == null");
				} else if (Index == -1) {
					MSG_ERROR("Handle ACTION_DATA_RECEIVED, invalid Index");
				} else {
					// All three lookups must succeed before anything is added; a client with no
					// series yet has its reading dropped.
					XYSeries series = getXYSeries(clientAddress);
					List<HashMap<String, Object>> datalist = getDataList(clientAddress);
					SimpleAdapter adapter = getSimpleAdapter(clientAddress);
					if ((series != null) && (datalist != null) && (adapter != null)) {
						// Add data to target XYSeries
						series.add(Index, Value);
						if (mChartView != null) {
							mChartView.repaint();
						}
						
						// add to datalist
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("index", String.valueOf(Index));
						item.put("function", func);
						item.put("value", valuestring);
						item.put("unit", unit);
						// The row list is changed on the main thread, just as AddDataThread does
						// through runOnUiThread, so the adapter sees its list change only on the
						// UI thread.
						datalist.add(item);
						
						// notify the adapter
						adapter.notifyDataSetChanged();
					} else {
						MSG_ERROR("Handle ACTION_DATA_RECEIVED, series/datalist/adapter not found");
					}
					
					// Moves whichever list is current to its end, even when the reading belongs to
					// another tab's series.
					if (onAutoScroll) {
						currentListView.setSelection(currentListView.getCount());
					}
				}
			} else {
				MSG_DEBUG("onReceive, unexpected action: " + action);
			}
		}
	};
	
	private TabHost.OnTabChangeListener mTabListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			MSG_DEBUG("onTabChanged, TabId: " + tabId);
			// Passes the newly selected tab id, which is a series address, to cc.updateTab;
			// addSeries and removeSeries call it with null instead.
			MultimeterChartActivity.this.cc.updateTab(MultimeterChartActivity.this, mTabHost, tabId);
		}
	};

	/**
	 * ChartActivity and SingleChannelActivity can exchange information
	 */
	private View.OnClickListener clickViewLsn = new View.OnClickListener() {
		// single_page opens the single-channel screen for the first client, passing an empty
		// address when there is none; multi_page opens MultimeterActivity; exit opens the options
		// menu.
		public void onClick(View v) {
			MSG_DEBUG("onClick, ChartView: " + v.getId() + ", Tag: " + v.getTag());
			/** ChartView's id */
			if (v.getId() == R.id.single_page) {
				MultimeterClient mClient = null;
				List<MultimeterClient> mClientList = MultimeterActivity.getClients();
				if ((mClientList != null) && (mClientList.size() > 0)) {
					mClient = mClientList.get(0);
				}
				
				Intent intent = new Intent(MultimeterChartActivity.this, MultimeterSingleChannelActivity.class);
				//define and use customer action
				intent.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);
				if (mClient != null) {
					intent.putExtra(MultimeterClient.EXTRA_CLIENT, mClient.getAddress());
				} else {
					intent.putExtra(MultimeterClient.EXTRA_CLIENT, "");
				}
				startActivity(intent);
			} else if (v.getId() == R.id.multi_page) {
				startActivity(new Intent(MultimeterChartActivity.this, MultimeterActivity.class));
			} else if (v.getId() == R.id.exit) {
				MultimeterChartActivity.this.openOptionsMenu();
			}
		}
	};


	/**
	 * About Toast
	 * 
	 * @param error
	 */
	private void MSG_DEBUG(String error) {
		// Shows a short toast only when Debug is true.
		if (Debug)Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * About Log
	 * 
	 * @param error
	 */
	private void MSG_ERROR(String error) {
		// Every message is tagged and prefixed the same way, whatever the Debug setting.
		Log.e(TAG, "[ Multimeter ][ MultimeterChartActivity ] :: Error :: " + error);
	}
	
	/** Message indicating the add data thread complete. */
	private static final int MESSAGE_ADD_DATA_COMPLETE = 1;
	
	/**
	 * This thread is used to add data from clients.
	 * 
	 */
	private class AddDataThread extends Thread {
		/**
		 * Either a client address or a file path; it is the key for the three lookups in run.
		 */
		private String mAddress;
		
		public AddDataThread(String address) {
			MSG_DEBUG("Create AddDataThread, Address: " + address);
			mAddress = address;
		}
		
		@Override
		public void run() {
			MSG_DEBUG("run, Begin add data, address: " + mAddress);
			// Naming the thread by address tells one series' loader from another.
			setName("AddDataThread - " + mAddress);
			XYSeries series;
			final List<HashMap<String, Object>> datalist;
			final SimpleAdapter adapter;
			// The UI thread adds and removes entries meanwhile, under the list's lock.
			synchronized (mSeriesList) {
				series = getXYSeries(mAddress);
				datalist = getDataList(mAddress);
				adapter = getSimpleAdapter(mAddress);
			}
			// If the entry was removed before this thread ran, nothing is loaded and the
			// completion message is not sent.
			if ((series != null) && (datalist != null) && (adapter != null)) {
				if (cc.isClientAddress(mAddress)) {
					MultimeterClient client = cc.getClient(mAddress);
					if (client != null) {
						// Chart points are added directly on this thread, while each row is queued
						// for the UI thread, which alone touches the row list and the adapter.
						List<MultimeterReceivedData> ReceivedDataList = client.getReceivedData();
						for (int j = 0; j < ReceivedDataList.size(); j++) {
							MultimeterReceivedData data = ReceivedDataList.get(j);
							series.add(data.Index, data.Value);

							final HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("index", String.valueOf(data.Index));
							item.put("function", data.Func);
							item.put("value", data.ValueString);
							item.put("unit", data.Unit);
							runOnUiThread(new Runnable() {
								public void run() {
				        				datalist.add(item);
				        				adapter.notifyDataSetChanged();
								}
							});
						}
					}
				} else {
					/**
					 * It is 'Local File', read data from sdcard.
					 */
					openLocalFile(mAddress, series, datalist, adapter);
				}
				// Posted to the main-thread queue after every row runnable from this thread, so
				// the repaint and notify run once those rows are in.
				mHandler.obtainMessage(MESSAGE_ADD_DATA_COMPLETE, 0, 0, mAddress).sendToTarget();
			} else {
				MSG_ERROR("run, series/datalist/adapter not found");
			}
		}
	}	
	
	/**
	 * Handle UI from threads.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADD_DATA_COMPLETE: {
				// The address rides in obj; the lookup below returns null if the series is gone.
				String address = (String) msg.obj;
				if (mChartView != null) {
					mChartView.repaint();
				}
				// The series may have been removed (clear data, lost link) while its thread ran.
				SimpleAdapter adapter = getSimpleAdapter(address);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
			}
		}
	};
	
}
