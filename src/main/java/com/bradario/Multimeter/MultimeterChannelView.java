/*
 * Shows one multimeter connection as a panel with a title, a connect button, the mode, function,
 * value and unit of the latest reading, and a speaker button for spoken readings. The host must
 * call resume after the children are inflated, pause to balance it, and destory at the end.
 * Between resume and pause, mReceiver gets client broadcasts and updates the views for the one
 * client whose address matches mClient. A state change to connected refreshes the title and icon,
 * and a disconnect saves the client's data and drops mClient. While speech is on, startTTS speaks
 * the newest stored reading and posts itself to mHandler again every five seconds. Custom titles
 * live in SharedPreferences, keyed by device name.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * Receives its own title and button clicks, title long-clicks, and the TextToSpeech init callback.
 */
public final class MultimeterChannelView extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener,
		TextToSpeech.OnInitListener {

	private static final String TAG = "MultimeterChannelView";
	/**
	 * With this false, MSG_DEBUG writes nothing, while MSG_ERROR always logs.
	 */
	private static final boolean Debug = false;

	public static final int VIEW_MODE_COMPARE = 1;
	/**
	 * Detail mode matters in only two places: resume, and the speech reset on disconnect.
	 */
	public static final int VIEW_MODE_DETAIL = 2;

	/**
	 * Name of the SharedPreferences file that maps device names to custom titles.
	 */
	public static final String MachineList = "MachineList";
	/**
	 * Static, so every panel shares it; the firmware broadcast sets it and it falls back to "?"
	 * when that value is empty.
	 */
	public static String HardWareVersion = "?";
	private AlertDialog titleEdt;

	private Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Null means no device is shown. setClient and updateClientView set it; a disconnect, the
	 * disconnect dialog and resume clear it.
	 */
	private MultimeterClient mClient = null;
	private int mMode = VIEW_MODE_COMPARE;

	// Text-To-Speech TTS
	private boolean mTTSEnabled = false;
	/**
	 * mTTSEnabled only decides whether the speaker button can be pressed, while mTTSOn says
	 * whether the five-second speaking loop runs.
	 */
	private boolean mTTSOn = false;
	/**
	 * When this holds the Locale.US constant, hard-coded English words are spoken; any other
	 * locale reads the words from string resources.
	 */
	private Locale mTTSLanguage = Locale.US;
	private TextToSpeech mTTS;
	/**
	 * Created in the constructor, so it runs the speech loop on the thread that built the view.
	 */
	private Handler mHandler;

	/**
	 * startTTS posts this same runnable again, which makes a loop; it ends only when
	 * removeCallbacks runs or startTTS returns early.
	 */
	private final Runnable mTTSRunnable = new Runnable() {
		public void run() {
			startTTS();
		}
	};

	/**
	 * Builds a phrase from the newest reading: its value string with trailing zeros cut, plus
	 * words taken from flag bits in the raw frame.
	 */
	private void startTTS() {

		// If the client, the engine or the on flag is missing, nothing is spoken and nothing is
		// posted again, so the loop stops by itself.
		if ((mClient != null) && (mTTS != null) && mTTSOn) {
			List<MultimeterReceivedData> DataList = mClient.getReceivedData();

			if ((DataList != null) && (DataList.size() > 0)) {

				// Takes the last entry of the stored list.
				MultimeterReceivedData mData = DataList.get(DataList.size() - 1);
				StringBuilder Artic = new StringBuilder();

				String ValueString = mData.ValueString;
				// Counts trailing zeros, plus the dot if only zeros follow it, and only when there
				// is a dot at all. For example, "1.200" gives 2 and becomes "1.2", "3.000" gives 4
				// and becomes "3", and "120" is left as it is.
				int TrimLen = 0;
				if (mData.ValueString.contains(".")) {
					for (int i = ValueString.length() - 1; i >= 0; i--) {
						if (ValueString.charAt(i) == '0') {
							TrimLen++;
						} else if (ValueString.charAt(i) == '.') {
							TrimLen++;
							break;
						} else {
							break;
						}
					}
				}

				if (ValueString.startsWith("-")) {

					if (mTTSLanguage == Locale.US) {
						Artic.append("negative");
					} else {
						Artic.append(mContext.getString(R.string.tts_sign_negative));
					}

					// Starts at index 1 because the sign word stands in for the minus. For
					// example, "-2.00" has TrimLen 3 and substring(1, 2) gives "2".
					Artic.append(ValueString.substring(1, ValueString.length()
							- TrimLen));

				} else {

					Artic.append(ValueString.substring(0, ValueString.length()
							- TrimLen));
				}

				// The first matching prefix wins: nano from byte 8, then micro, milli, kilo and
				// million from byte 9. With no bit set, no prefix is added.
				StringBuilder Units = new StringBuilder();

				// SourceData must hold at least 11 bytes, or these reads throw
				// ArrayIndexOutOfBoundsException.
				byte b8 = mData.SourceData[8];
				byte b9 = mData.SourceData[9];
				byte b10 = mData.SourceData[10];

				if ((b8 & BIT_NANO) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("nano");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_nano));
					}

				} else if ((b9 & BIT_MICRO) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("micro");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_micro));
					}

				} else if ((b9 & BIT_MILLI) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("milli");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_milli));
					}
				} else if ((b9 & BIT_KILO) != 0) {

					if (mTTSLanguage == Locale.US) {
						Units.append("kilo");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_kilo));
					}

				} else if ((b9 & BIT_MILLION) != 0) {

					if (mTTSLanguage == Locale.US) {
						Units.append("million");
					} else {
						Units.append(mContext
								.getString(R.string.tts_unit_million));
					}
				}

				// The unit comes from byte 10, and the first set bit wins in the order volt, amp,
				// ohm, hFE, Hz, farad, Celsius, Fahrenheit. For example, 0x80 is spoken as volts
				// even if lower bits are also set.
				if ((b10 & BIT_VOLT) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("voltage");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_volt));
					}

				} else if ((b10 & BIT_AMP) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("ampere");
					} else {
						Units.append(mContext
								.getString(R.string.tts_unit_ampere));
					}

				} else if ((b10 & BIT_OHM) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("ohm");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_ohm));
					}

				} else if ((b10 & BIT_HFE) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("hFE");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_hFE));
					}

				} else if ((b10 & BIT_HZ) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("hertz");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_Hz));
					}

				} else if ((b10 & BIT_FARAD) != 0) {
					if (mTTSLanguage == Locale.US) {
						Units.append("farad");
					} else {
						Units.append(mContext.getString(R.string.tts_unit_farad));
					}

				} else if ((b10 & BIT_CENTIGRADE) != 0) {

					if (mTTSLanguage == Locale.US) {
						Units.append("degree centigrade");
					} else {
						Units.append(mContext
								.getString(R.string.tts_unit_centigrade));
					}

				} else if ((b10 & BIT_FAHRENHEIT) != 0) {

					if (mTTSLanguage == Locale.US) {
						Units.append("degree fahrenheit");
					} else {
						Units.append(mContext
								.getString(R.string.tts_unit_fahrenheit));
					}
				}

				StringBuilder Mode = new StringBuilder();
				// Byte 7 holds the AC/DC flags. DC is tested first, so it wins if both bits are
				// set; with neither set, the mode is empty.
				byte b7 = mData.SourceData[7];
				// AC / DC attribute
				if ((b7 & BIT_DC) != 0) {

					if (mTTSLanguage == Locale.US) {
						Mode.append("DC");
					} else {
						Mode.append(mContext.getString(R.string.tts_func_DC));
					}

				} else if ((b7 & BIT_AC) != 0) {

					if (mTTSLanguage == Locale.US) {
						Mode.append("AC");
					} else {
						Mode.append(mContext.getString(R.string.tts_func_AC));
					}
				}

				MSG_DEBUG("startTTS, TTSEngine: " + mTTS.getDefaultEngine()
						+ ", Language: " + mTTS.getLanguage());
				MSG_DEBUG("startTTS, Text = " + Mode.toString()
						+ Artic.toString() + Units.toString());

				// The parts are joined as mode, value, unit with no separator added. QUEUE_ADD
				// places the phrase after any speech still queued.
				mTTS.speak(Mode.toString() + Artic.toString()
						+ Units.toString(), TextToSpeech.QUEUE_ADD, null);
			}

			// Speak again in 5 seconds
			synchronized (this) {
				// Removing first leaves at most one pending run from this path. The loop goes on
				// even when the list was empty, so speech starts once data arrives.
				mHandler.removeCallbacks(mTTSRunnable);
				mHandler.postDelayed(mTTSRunnable, 5000);

			}
		}
	}

	static void MSG_DEBUG(String txt) {
		if (Debug) {
			Log.v(TAG, "[ Multimeter ][ " + TAG + " ] :: Debug :: " + txt);
		}
	}

	/**
	 * Always logs, whatever the Debug flag says.
	 */
	static void MSG_ERROR(String txt) {

		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + txt);
	}

	public MultimeterChannelView(Context context) {
		// A view created in code goes through the same setup with no attributes.
		this(context, null);
	}

	public MultimeterChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Text-To-Speech TTS
		mTTS = new TextToSpeech(mContext, this);
		mTTSEnabled = false;
		// The children may not be inflated yet; vSetTTS_On checks for a null button, so here it
		// only resets the flag.
		vSetTTS_On(false);

		mHandler = new Handler();
	}

	/**
	 * Must run after inflation, since the listener and view setup below look children up by id.
	 * Each call registers mReceiver, and pause unregisters it.
	 */
	public void resume() {
		// Register for various broadcasts
		final IntentFilter filter = new IntentFilter();
		filter.addAction(MultimeterClient.ACTION_CLIENT_STATE_CHANGED);
		filter.addAction(MultimeterClient.ACTION_DATA_RECEIVED);
		filter.addAction(MultimeterClient.ACTION_DATA_SEND);
		filter.addAction(MultimeterClient.ACTION_VIEW_FIRMWARE_UPDATE);
		// On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being
		// delivered to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}

		ImageButton button = (ImageButton) findViewById(R.id.button);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Text-To-Speech TTS
		ImageButton tts = (ImageButton) findViewById(R.id.tts);
		if (tts != null) {
			tts.setOnClickListener(this);
		}

		// The client is kept only while MultimeterActivity still returns a client for its address;
		// otherwise it is dropped and the no-device state is shown.
		if ((mClient != null)
				&& (MultimeterActivity.getClient(mClient.getAddress()) != null)) {

			BluetoothDevice device = null;
			if (mClient instanceof BluetoothClient) {
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
						mClient.getAddress());
			}

			String titleName = getTitleName(device, mClient);
			updateTitle(titleName);
			if (button != null) {
				button.setImageResource(R.drawable.ic_connected);
			}

			// Restores the newest stored reading into the views; with no stored readings the views
			// are cleared.
			List<MultimeterReceivedData> DataList = mClient.getReceivedData();

			if ((DataList != null)
					&& (DataList.size() > 0)) {

				MultimeterReceivedData mData = DataList.get(DataList.size() - 1);
				setViewValues(mData);
				
				if (mMode == VIEW_MODE_DETAIL) {
					VIEW_MODE_DETAIL();
				}

			} else {
				clearView();
			}
		} else {

			mClient = null;
			setNoDeviceView();
		}

		// Listeners are set again on each resume: a click connects or disconnects, and a
		// long-click edits the title.
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			title.setOnClickListener(this);
			title.setOnLongClickListener(this);
		}

	}

	/**
	 * Must follow a matching resume, because unregisterReceiver throws IllegalArgumentException
	 * for a receiver that is not registered.
	 */
	public void pause() {
		mContext.unregisterReceiver(mReceiver);

		// Text-To-Speech TTS
		vSetTTS_On(false);
		mHandler.removeCallbacks(mTTSRunnable);
	}

	/**
	 * Shuts down the engine and stops the speech loop. Nothing after this should start speech.
	 */
	public void destory() {

		if (mTTS != null) {
			mTTS.shutdown();
		}

		// Text-To-Speech TTS
		vSetTTS_On(false);
		mHandler.removeCallbacks(mTTSRunnable);
	}

	/**
	 * A null argument is ignored and keeps the current client; to clear it, use
	 * updateClientView(null).
	 */
	public void setClient(MultimeterClient Client) {
		if (Client != null) {

			if (Client instanceof BluetoothClient) {
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(Client.getAddress());

				MSG_DEBUG("setClient, Client: " + device.getName()
						+ " ( Address: " + Client.getAddress() + " )");
			} else {
				MSG_DEBUG("setClient, Client: " + Client.getAddress());
			}

			mClient = Client;
		}
	}

	public MultimeterClient getClient() {
		return mClient;
	}

	public String getAddress() {
		// Empty string when no client is set.
		return (mClient != null ? mClient.getAddress() : "");
	}

	public void setMode(int Mode) {
		mMode = Mode;
	}

	public int getMode() {
		return mMode;
	}

	// Text-To-Speech TTS
	public void setTTSEnabled(boolean enable) {

		MSG_DEBUG("setTTSEnabled, enabled: " + enable);

		mTTSEnabled = enable;

		// Button Enable/Disable
		ImageButton tts = (ImageButton) findViewById(R.id.tts);
		if (tts != null) {
			if (enable) {

				tts.setEnabled(true);
				if (mTTSOn) {
					tts.setImageResource(R.drawable.ic_tts_on);
				} else {
					tts.setImageResource(R.drawable.ic_tts_off);
				}

			} else {

				tts.setEnabled(false);
				tts.setImageResource(R.drawable.ic_tts_disabled);
			}
		}
	}

	@Override
	public void onClick(View v) {

		MSG_DEBUG("onClick, View: " + v.getId() + ", Tag: " + v.getTag());

		// The title and the button share one toggle: disconnect when connected, otherwise open the
		// device picker, including during a connection attempt.
		if ((v.getId() == R.id.title) || (v.getId() == R.id.button)) {

			if ((mClient != null)
					&& (mClient.getState() == MultimeterClient.STATE_CONNECTED)) {

				onDoDisconnect();

			} else {

				Activity activity = (Activity) mContext;
				Intent serverIntent = new Intent(mContext,
						DevicePickerActivity.class);
				// The request code is the id of v's grandparent, so v must sit at least two levels
				// inside a View.
				activity.startActivityForResult(serverIntent, ((View) v.getParent().getParent()).getId());
			}

		} else if (v.getId() == R.id.data) {

			// Opens the single-channel screen with this client's address, or an empty address when
			// there is no client.
			Intent intent = new Intent(mContext,
					MultimeterSingleChannelActivity.class);
			intent.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);
			if (mClient != null) {
				intent.putExtra(MultimeterClient.EXTRA_CLIENT,
						mClient.getAddress());
			} else {
				intent.putExtra(MultimeterClient.EXTRA_CLIENT, "");
			}
			mContext.startActivity(intent);

		} else if (v.getId() == R.id.tts) {
			// Text-To-Speech TTS
			if ((mClient != null) && (mTTS != null)) {
				// Turning speech on speaks right away, then every five seconds; turning it off
				// cancels the pending run.
				vSetTTS_On(!mTTSOn);

				if (mTTSOn) {
					startTTS();
				} else {
					mHandler.removeCallbacks(mTTSRunnable);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		// The speaker button starts disabled until the voice-data check passes (ImageButton
		// ignores android:enabled in a layout).
		setTTSEnabled(mTTSEnabled);
	}

	private void VIEW_MODE_DETAIL() {
	}

	// Text-To-Speech TTS
	@Override
	public void onInit(int status) {
		MSG_DEBUG("onInit, status: " + status);

		// Tries the device's configured locale first, then US English; if neither has a voice, the
		// speaker button is disabled.
		if (status == TextToSpeech.SUCCESS) {
			// First, try default TTS language
			int TTSSupport = mTTS.isLanguageAvailable(mContext
					.getResources().getConfiguration().locale);
			int TTSSupportEnglish = mTTS.isLanguageAvailable(Locale.US);

			MSG_DEBUG("onInit, CurrLang: "
					+ mContext.getResources().getConfiguration().locale
					+ ", TTSSupport: " + TTSSupport + ", TTSSupportEnglish: "
					+ TTSSupportEnglish);

			if ((TTSSupport == TextToSpeech.LANG_AVAILABLE)
					|| (TTSSupport == TextToSpeech.LANG_COUNTRY_AVAILABLE)
					|| (TTSSupport == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)) {

				mTTS.setLanguage(mContext
						.getResources().getConfiguration().locale);
				// This stores the configuration's locale object, so the English-word branches in
				// startTTS apply only when it is the Locale.US constant itself, because ==
				// compares references.
				mTTSLanguage = mContext.getResources().getConfiguration().locale;

			} else if ((TTSSupportEnglish == TextToSpeech.LANG_AVAILABLE)
					|| (TTSSupportEnglish == TextToSpeech.LANG_COUNTRY_AVAILABLE)
					|| (TTSSupportEnglish == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)) {

				mTTS.setLanguage(Locale.US);
				mTTSLanguage = Locale.US;

			} else {

				MSG_ERROR("onInit, No available language for TTS engine");
				setTTSEnabled(false);
			}

		} else {
			// A failed init only shows a toast, and the button state stays as it was.
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.toast_init_TTS_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

	// Handle client state changes, received/sent data and firmware version
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every panel receives every broadcast, so each branch acts only when the address
			// extra matches this panel's client.
			if (action.equals(MultimeterClient.ACTION_CLIENT_STATE_CHANGED)) {

				String address = intent
						.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// Missing state and reason extras default to 0.
				int cstate = intent.getIntExtra(MultimeterClient.EXTRA_STATE, 0);
				int reason = intent.getIntExtra(MultimeterClient.EXTRA_REASON, 0);

				if ((mClient != null)
						&& mClient.getAddress().equals(address)) {

					BluetoothDevice device = null;
					String toast = null;

					if (mClient instanceof BluetoothClient) {

						device = mBluetoothAdapter
								.getRemoteDevice(mClient.getAddress());

						MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "
										+ device.getName()
										+ " ( "
										+ device.getAddress()
										+ " )"
										+ ", State: "
										+ cstate
										+ ", Reason: " + reason);
					} else {

						MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "
								+ mClient.getAddress()
								+ ", State: "
								+ cstate
								+ ", Reason: " + reason);
					}

					// For each state the toast names the device, or the address when the client is
					// not Bluetooth.
					switch (cstate) {
					case MultimeterClient.STATE_CONNECTED: {
						// Connected
						if (device != null) {
							toast = mContext.getResources().getString(R.string.toast_connect_success,
									device.getName());
						} else {
							toast = mContext.getResources().getString(R.string.toast_connect_success,
									mClient.getAddress());
						}

						String mTextName = getTitleName(device, mClient);
						updateTitle(mTextName);

						ImageButton button = (ImageButton) findViewById(R.id.button);
						button.setImageResource(R.drawable.ic_connected);
						break;
					}

					case MultimeterClient.STATE_CONNECTING:
						// Connecting
						if (device != null) {
							toast = mContext.getResources().getString(R.string.toast_connecting,
									device.getName());
						} else {
							toast = mContext.getResources().getString(R.string.toast_connecting,
									mClient.getAddress());
						}
						break;

					case MultimeterClient.STATE_DISCONNECTED: {
						if (device != null) {
							// Reasons other than these three leave toast null, so no toast is
							// shown.
							if (reason == MultimeterClient.REASON_CONNECT_FAIL) {
								toast = mContext.getResources()
										.getString(R.string.toast_connect_fail,
												device.getName());

							} else if (reason == MultimeterClient.REASON_CONNECTION_LOST) {
								toast = mContext.getResources()
										.getString(R.string.toast_connection_lost,
												device.getName());

							} else if (reason == MultimeterClient.REASON_UNAUTHORIZE_DEVICE) {
								toast = mContext.getResources()
										.getString(R.string.toast_unauthorize_device,
												device.getName());
							}
						} else {
							if (reason == MultimeterClient.REASON_CONNECT_FAIL) {
								toast = mContext.getResources()
										.getString(R.string.toast_connect_fail,
												mClient.getAddress());

							} else if (reason == MultimeterClient.REASON_CONNECTION_LOST) {
								toast = mContext.getResources()
										.getString(R.string.toast_connection_lost,
												mClient.getAddress());

							} else if (reason == MultimeterClient.REASON_UNAUTHORIZE_DEVICE) {
								toast = mContext.getResources()
										.getString(R.string.toast_unauthorize_device,
												mClient.getAddress());
							}
						}

						// Store Client received data
						mClient.saveReceivedData();

						// Reset Client
						mClient = null;

						// Show no device
						updateTitle(mContext.getResources().getString(R.string.no_device));

						// By now mClient is null; the data was saved first, while the reference
						// still existed.
						ImageButton button = (ImageButton) findViewById(R.id.button);
						if (button != null) {
							button.setImageResource(R.drawable.ic_disconnected);
						}

						TextView ModeView = (TextView) findViewById(R.id.mode);
						if (ModeView != null) {
							ModeView.setText("");
						}

						TextView FuncView = (TextView) findViewById(R.id.func);
						if (FuncView != null) {
							FuncView.setText("");
						}

						TextView ValueView = (TextView) findViewById(R.id.value);
						if (ValueView != null) {
							ValueView.setText("");
						}

						TextView UnitView = (TextView) findViewById(R.id.unit);
						if (UnitView != null) {
							UnitView.setText("");
						}

						// In compare mode mTTSOn stays set, but the next startTTS run finds
						// mClient null and does not post again, so speech still stops.
						if (mMode == VIEW_MODE_DETAIL) {

							// Text-To-Speech TTS
							ImageButton tts = (ImageButton) findViewById(R.id.tts);
							if (tts != null) {
								tts.setImageResource(R.drawable.ic_tts_disabled);
							}
							vSetTTS_On(false);
							mHandler.removeCallbacks(mTTSRunnable);
						}
						break;
					}

					default:
						MSG_ERROR("Handle MESSAGE_STATE_CHANGE, Unexpected state: "
								+ cstate);
					}

					// Show toast
					if (toast != null) {
						// States without a toast, and disconnects for other reasons, leave toast
						// null and show nothing.
						Toast.makeText(mContext, toast, Toast.LENGTH_LONG)
								.show();
					}
				}

			} else if (action
					.equals(MultimeterClient.ACTION_DATA_RECEIVED)) {

				String address = intent
						.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				String mode = intent
						.getStringExtra(MultimeterClient.EXTRA_DATA_MODE);
				String func = intent
						.getStringExtra(MultimeterClient.EXTRA_DATA_FUNC);
				String value = intent
						.getStringExtra(MultimeterClient.EXTRA_DATA_VALUESTRING);
				String unit = intent
						.getStringExtra(MultimeterClient.EXTRA_DATA_UNIT);
				// A missing numeric value extra defaults to 0.
				double value2 = intent.getDoubleExtra(
						MultimeterClient.EXTRA_DATA_VALUE, 0);

				if ((mClient != null)
						&& mClient.getAddress().equals(address)) {

					if (mClient instanceof BluetoothClient) {

						BluetoothDevice device = mBluetoothAdapter
								.getRemoteDevice(mClient.getAddress());

						MSG_DEBUG("Handle ACTION_DATA_RECEIVED, Client: "
								+ device.getName() + " ( "
								+ device.getAddress() + " )");
					} else {

						MSG_DEBUG("Handle ACTION_DATA_RECEIVED, Client: "
								+ mClient.getAddress());
					}

					// mode_func
					TextView ModeView = (TextView) findViewById(R.id.mode);
					// The extras are shown as sent, and a missing extra sets null text.
					if (ModeView != null) {
						ModeView.setText(mode);
					}

					// select_func
					TextView FuncView = (TextView) findViewById(R.id.func);
					if (FuncView != null) {
						FuncView.setText(func);
					}

					TextView ValueView = (TextView) findViewById(R.id.value);
					if (ValueView != null) {
						ValueView.setText(value);
					}

					TextView UnitView = (TextView) findViewById(R.id.unit);
					if (UnitView != null) {
						UnitView.setText(unit);
					}

					// The mode_show and select_show views, when present, repeat the mode and
					// function text.
					TextView func_show = (TextView) findViewById(R.id.mode_show);
					if (func_show != null) {
						func_show.setText(mode);
					}

					TextView select_show = (TextView) findViewById(R.id.select_show);
					if (select_show != null)
						select_show.setText(func);
				}
			} else if (action.equals(MultimeterClient.ACTION_DATA_SEND)) {

				String address = intent
						.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				int length = intent.getIntExtra(
						MultimeterClient.EXTRA_DATA_LENGTH, -1);
				byte[] data = intent
						.getByteArrayExtra(MultimeterClient.EXTRA_DATA);

				// Only logs the first two bytes, and only when at least two were sent.
				if ((data != null) && (data.length > 1)) {
					MSG_DEBUG("send data:" + data[0] + "," + data[1]);
				}
				// Sent data is only logged and changes nothing on screen.
				if ((mClient != null)
						&& mClient.getAddress().equals(address)) {

					if (mClient instanceof BluetoothClient) {

						BluetoothDevice device = mBluetoothAdapter
								.getRemoteDevice(mClient.getAddress());

						MSG_DEBUG("Handle ACTION_DATA_SEND, Client: "
								+ device.getName() + " ( "
								+ device.getAddress() + " )"
								+ ", DataLength: " + length);
					} else {

						MSG_DEBUG("Handle ACTION_DATA_SEND, Client: "
								+ mClient.getAddress() + ", DataLength: "
								+ length);
					}
				}
			} else if (action.equals(MultimeterClient.ACTION_VIEW_FIRMWARE_UPDATE)) {

				// The version is read from the EXTRA_CLIENT extra and kept in the static field for
				// every panel.
				String firmwareVersion = intent
						.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				if (firmwareVersion.length() <= 0) {
					firmwareVersion = "?";
				}
				HardWareVersion = firmwareVersion;
			} else {
				MSG_DEBUG("onReceive, unexpected action: " + action);
			}
		}
	};

	/**
	 * Fills the four main fields from a stored reading; mode_show and select_show are left as they
	 * are.
	 */
	public void setViewValues(MultimeterReceivedData mData) {
		TextView ModeView = (TextView) findViewById(R.id.mode);
		if (ModeView != null) {
			ModeView.setText(mData.Mode);
		}

		TextView FuncView = (TextView) findViewById(R.id.func);
		if (FuncView != null) {
			FuncView.setText(mData.Func);
		}

		TextView ValueView = (TextView) findViewById(R.id.value);
		if (ValueView != null) {
			ValueView.setText(mData.ValueString);
		}

		TextView UnitView = (TextView) findViewById(R.id.unit);
		if (UnitView != null) {
			UnitView.setText(mData.Unit);
		}
	}

	/**
	 * Blanks the four fields and makes the function field single-line again.
	 */
	public void clearView() {
		TextView ModeView = (TextView) findViewById(R.id.mode);
		if (ModeView != null) {
			ModeView.setText("");
		}

		TextView FuncView = (TextView) findViewById(R.id.func);
		if (FuncView != null) {
			FuncView.setText("");
			FuncView.setSingleLine(true);
		}

		TextView ValueView = (TextView) findViewById(R.id.value);
		if (ValueView != null) {
			ValueView.setText("");
		}

		TextView UnitView = (TextView) findViewById(R.id.unit);
		if (UnitView != null) {
			UnitView.setText("");
		}
	}

	/**
	 * Does not touch mClient; callers clear it themselves when they need to.
	 */
	public void setNoDeviceView() {
		updateTitle(mContext.getResources().getString(R.string.no_device));

		ImageButton button = (ImageButton) findViewById(R.id.button);
		if (button != null) {
			button.setImageResource(R.drawable.ic_disconnected);
		}

		clearView();

		// Text-To-Speech TTS
		vSetTTS_On(false);
		mHandler.removeCallbacks(mTTSRunnable);

	}

	/**
	 * With a client, stores it and shows its custom title or name; with null, drops the client and
	 * shows the empty state.
	 */
	public void updateClientView(MultimeterClient Client) {

		if (Client != null) {

			setClient(Client);

			BluetoothDevice device = null;
			if (Client instanceof BluetoothClient) {
				device = mBluetoothAdapter.getRemoteDevice(Client.getAddress());
			}
			String titleName = getTitleName(device, Client);
			updateTitle(titleName);

		} else {

			mClient = null;
			setNoDeviceView();
		}
	}

	/**
	 * Asks before disconnecting; the name shown comes from the Bluetooth adapter for a Bluetooth
	 * client's address, and is the address for any other client.
	 */
	private void onDoDisconnect() {

		BluetoothDevice device = null;
		if (mClient instanceof BluetoothClient) {
			device = mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
		}
		// OK disconnects and resets at once. Since mClient is then null, a later state broadcast
		// for this address no longer matches and mReceiver ignores it.
		AlertDialog mDialog = new AlertDialog.Builder(mContext)
				.setMessage(
						mContext.getString(
								R.string.dialog_message_confirm_disconnect,
								getDeviceName(device, mClient)))
				.setPositiveButton(mContext.getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Disconnect
								if (mClient != null) {
									mClient.disconnect();
								}
								mClient = null;
								setNoDeviceView();
							}
						})
				.setNegativeButton(mContext.getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		mDialog.show();

	}

	/**
	 * Unit flags in frame byte 10. The prefix masks below are tested against byte 9, except nano
	 * against byte 8, so sharing a value with another mask does not clash.
	 */
	private static final int BIT_FAHRENHEIT = 0x01;
	private static final int BIT_CENTIGRADE = 0x02;
	private static final int BIT_FARAD = 0x04;
	private static final int BIT_HZ = 0x08;
	private static final int BIT_HFE = 0x10;
	private static final int BIT_OHM = 0x20;
	private static final int BIT_AMP = 0x40;
	private static final int BIT_VOLT = 0x80;

	private static final int BIT_NANO = 0x02;
	private static final int BIT_MICRO = 0x80;
	private static final int BIT_MILLI = 0x40;
	private static final int BIT_KILO = 0x20;
	private static final int BIT_MILLION = 0x10;

	/**
	 * AC/DC flags, tested against frame byte 7.
	 */
	private static final int BIT_AC = 0x08;
	private static final int BIT_DC = 0x10;

	/**
	 * Sets the flag and the icon together. The icon shows on or off here; setTTSEnabled and a
	 * disconnect in detail mode set the disabled icon.
	 */
	private void vSetTTS_On(boolean on) {
		mTTSOn = on;

		int iResId = R.drawable.ic_tts_off;

		if (on) {
			iResId = R.drawable.ic_tts_on;
		}

		ImageButton tts = (ImageButton) findViewById(R.id.tts);
		if (tts != null)
			tts.setImageResource(iResId);
	}

	@Override
	public boolean onLongClick(View v) {
		MSG_DEBUG("longClick, View: " + v.getId() + ", Tag: " + v.getTag());
		// Editing is allowed only while MultimeterActivity still returns a client for the current
		// address.
		boolean onSetDeviceName = false;
		if ((mClient != null)
				&& (MultimeterActivity.getClient(mClient.getAddress()) != null)) {
			onSetDeviceName = true;
		}

		if (!onSetDeviceName) {
			Toast.makeText(mContext, getResources()
					.getString(R.string.titleditremind), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (v.getId() == R.id.title) {

				AlertDialog.Builder title_builder = new AlertDialog.Builder(mContext);
				title_builder.setTitle(R.string.titledit);
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.title_edit, null);
				final EditText tedt = (EditText) view
						.findViewById(R.id.title_edit);
				title_builder.setView(view);
				title_builder.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				title_builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// An empty entry is shown and saved as an empty title.
								String titleName = tedt.getText().toString();

								updateTitle(titleName);
								// store the title content in SharedPreferences
								persistTitleName(titleName);

							}
						});
				// The dialog is kept in titleEdt, and each long-click replaces it.
				titleEdt = title_builder.create();
				titleEdt.show();

			}
		}
		// Returns true for every view, so Android never also delivers a click after the
		// long-press.
		return true;
	}

	// save the custom title for the current device
	private void persistTitleName(String titleName) {
		// The key is the Bluetooth name for Bluetooth clients and the address otherwise, so two
		// devices with the same name share one title.
		BluetoothDevice nDevice = null;
		if (mClient instanceof BluetoothClient) {
			nDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					mClient.getAddress());
		}
		String deviceName = getDeviceName(nDevice, mClient);

		SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
				MachineList, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// map the device name to the title content
		editor.putString(deviceName, titleName);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	// custom title if one was saved, otherwise the device name
	private String getTitleName(BluetoothDevice tDevice, MultimeterClient tClient) {
		String nm = getDeviceName(tDevice, tClient);
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				MachineList, Activity.MODE_PRIVATE);
		// The name is also the default value, so a device with no saved title shows its plain
		// name.
		return sharedPreferences.getString(nm, nm);
	}

	/**
	 * Needs a non-null tClient whenever tDevice is null, or getAddress throws.
	 */
	private String getDeviceName(BluetoothDevice tDevice, MultimeterClient tClient) {
		String s = "";
		if (tDevice != null) {
			s = tDevice.getName();
		} else {
			s = tClient.getAddress();
		}
		return s;
	}

	// update the title text
	private void updateTitle(String txt) {

		TextView mTitle = (TextView) findViewById(R.id.title);
		if (mTitle != null) {

			mTitle.setText(txt);
		}
	}

}
