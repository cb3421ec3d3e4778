/*
 * Connects to one remote meter over an RFCOMM serial-port socket. It runs the link on two worker
 * threads and reports state changes as broadcasts. `connect` shows a progress dialog, cancels
 * earlier threads, sets STATE_CONNECTING and starts `ConnectThread`. That thread tries an insecure
 * SPP socket, falls back to a reflection-made socket on channel 1, and on success starts
 * `CommunicateThread`. `CommunicateThread` first reads and checks a 360-byte header, broadcasts
 * its hardware version, then feeds every later read to `handleReceivedData`. The two thread fields
 * and the state are shared between callers and workers. `setConnectionState` cancels whichever
 * threads are still referenced, so the order in which they are cleared and created matters.
 */
package com.bradario.Multimeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothClient extends MultimeterClient {

	private Dialog onConnectDialog;
	private Handler handler;
	private BluetoothDevice mDevice;
	private ConnectThread mConnectThread;
	private CommunicateThread mCommunicateThread;
	/**
	 * The standard Serial Port Profile service UUID, used for the first socket attempt.
	 */
	private final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final int CONNECT_ERROR1 = 1;
	private final int CONNECT_ERROR2 = 2;
	private final int CONNECT_OVER = 3;

	public BluetoothClient(Context context, String address) {
		super(context, address);
		// Created in the constructor, so it posts to the constructing thread's looper; worker
		// threads use it to touch the dialog and show toasts.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages arriving before any dialog was shown are dropped.
				if (onConnectDialog == null) {
					return;
				}
				switch (msg.what) {
				case CONNECT_ERROR1:

					String message = mContext
							.getString(R.string.toast_connect_fail_retry);
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					break;
				case CONNECT_ERROR2:
					break;
				case CONNECT_OVER:
					onConnectDialog.dismiss();
					break;
				default:
					break;
				}

			}
		};
		TAG = "BluetoothClient";

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			// `getRemoteDevice` throws for a malformed hardware address; with no adapter `mDevice`
			// stays null and `connect` returns false.
			mDevice = ba.getRemoteDevice(address);
			MSG_DEBUG("Constructor, Device: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " )");
		} else {
			MSG_ERROR("getDefaultAdapter fail");
		}
	}

	public boolean connect() {
		if (mDevice == null) {
			return false;
		} else {
			MSG_DEBUG("connect, Device: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " ), State = " + mState);
			// The dialog goes up before any thread work and is dismissed by the CONNECT_OVER
			// message, whatever the outcome.
			showConnectingDialog();
			// Cancel any thread currently running a connection
			if (mState == STATE_CONNECTING && mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			// Cancel any thread currently communicating
			if (mCommunicateThread != null) {
				mCommunicateThread.cancel();
				mCommunicateThread = null;
			}

			// Set before the thread starts, so a fast connect's STATE_CONNECTED is not overwritten.
			setState(STATE_CONNECTING);

			// Connect
			mConnectThread = new ConnectThread(mDevice);
			mConnectThread.start();

			return true;
		}
	}

	/**
	 * Returns false unless the state is STATE_CONNECTED and the communicate thread has started.
	 * The thread reference is copied under the lock so the blocking write runs without holding it.
	 */
	public boolean cwrite(byte[] out) {
		// Create temporary object
		CommunicateThread r;
		// Synchronize a copy of the CommunicateThread
		synchronized (this) {
			if (mState != STATE_CONNECTED || mCommunicateThread == null)
				return false;
			r = mCommunicateThread;
		}
		// Perform the write unsynchronized
		r.write(out);

		return true;
	}

	/**
	 * Sets STATE_DISCONNECTED without the broadcast that `setConnectionState` sends.
	 */
	public boolean disconnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mCommunicateThread != null) {
			mCommunicateThread.cancel();
			mCommunicateThread = null;
		}
		setState(STATE_DISCONNECTED);
		return true;
	}

	/**
	 * Synchronized on the client, the same lock `cwrite` and `ConnectThread.run` use for the
	 * thread fields. Cancels both threads before broadcasting the address, state and reason.
	 */
	private synchronized void setConnectionState(int state, int reason) {
		MSG_DEBUG("setConnectionState, State = " + state + ", Reason = "
				+ reason);
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mCommunicateThread != null) {
			mCommunicateThread.cancel();
			mCommunicateThread = null;
		}

		setState(state);
		Intent i = new Intent(ACTION_CLIENT_STATE_CHANGED);
		i.putExtra(EXTRA_CLIENT, mAddress);
		i.putExtra(EXTRA_STATE, state);
		i.putExtra(EXTRA_REASON, reason);
		mContext.sendBroadcast(i);
	}

	public void showConnectingDialog() {
		// Dismissing the previous dialog keeps a single connecting dialog when `connect` is called
		// again.
		if (onConnectDialog != null) {
			onConnectDialog.dismiss();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.toast_connecting);

		View view = LayoutInflater.from(mContext).inflate(R.layout.update_check,
				null);
		dialog.setView(view);
		onConnectDialog = dialog.create();
		onConnectDialog.show();
	}

	/**
	 * Prints bytes to stderr: the first 360 in rows of 40, each tagged with its last index (i = 39
	 * ends row one with "(39)"). After that, a row break comes before every '+' or '-' byte, and
	 * the remainder is printed at the last byte.
	 */
	private void Debug_RecievedData(byte[] prev) {
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < prev.length; i++) {

			tmp.append(prev[i] + ",");

			if (i < 360) {
				if ((i + 1) % 40 == 0) {
					System.err.println(tmp.toString() + "(" + i + "),");
					tmp = new StringBuilder();
				}
			} else {
				if ((i + 1) == prev.length) {
					System.err.println(tmp.toString() + "(" + i + ")," + "");
					break;
				}
				if (prev[i + 1] == '+' || prev[i + 1] == '-') {
					System.err.println(tmp.toString() + "(" + i + ")," + "");
					tmp = new StringBuilder();
				}

			}
		}
		tmp.append("over");
	}

	private class ConnectThread extends Thread {
		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		// Debug
		private static final boolean Debug = true;
		private static final String TAG = "ConnectThread";
		private boolean onWrap = false;

		private void MSG_DEBUG(String msg) {
			if (Debug) {
				Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: "
						+ msg);
			}
		}

		private void MSG_ERROR(String msg) {
			Log.e(TAG, "[ Multimeter ][ " + TAG + " ] ::"
					+ " Error :: " + msg);
		}

		public ConnectThread(BluetoothDevice device) {
			MSG_DEBUG("Create ConnectThread, Device: " + device.getName()
					+ " ( " + device.getAddress() + " )");
			mDevice = device;
			// `onWrap` is false, so the constructor always builds the insecure SPP socket and
			// `run` takes `connectMeathodComplex`.
			if (!onWrap) {
				// Get a BluetoothSocket using UUID
				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				if (ba != null) {
					// Discovery is cancelled before creating the socket because an ongoing scan
					// slows or breaks RFCOMM connects.
					ba.cancelDiscovery();
				}

				mSocket = initSocket_byInsecureR(mDevice);
			}
		}

		public void run() {
			MSG_DEBUG("run, Connect to: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " )");

			setName("ConnectThread - " + mDevice.getAddress());

			boolean connectPass = true;
			if (!onWrap)
				connectPass = connectMeathodComplex();
			else
				connectPass = connectMeathodSimple();

			// Reset the ConnectThread
			synchronized (BluetoothClient.this) {
				// Cleared before `setConnectionState` so that call does not cancel this thread and
				// close the socket just connected.
				mConnectThread = null;
			}

			// Start the CommunicateThread
			if (connectPass) {
				setConnectionState(STATE_CONNECTED, REASON_CONNECT_SUCCESS);
				// Created after `setConnectionState`, because that call cancels any referenced
				// `CommunicateThread`.
				mCommunicateThread = new CommunicateThread(mSocket);
				mCommunicateThread.start();
			}
			Message msg = new Message();
			msg.what = CONNECT_OVER;
			handler.sendMessage(msg);
		}

		public boolean connectMeathodComplex() {
			boolean connectPass = true;

			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba != null) {
				ba.cancelDiscovery();
			}
			// Empty hook; no pairing is performed here.
			pairing();

			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception. A socket that could not be created fails
				// the same way.
				if (mSocket == null)
					throw new IOException("socket not created");
				mSocket.connect();
				MSG_ERROR("connect 1 pass ###");

			} catch (IOException e) {
				MSG_ERROR("connect 1 fail, Exception:" + e);

				// CONNECT_ERROR1 makes the handler show the "connect fail, retry" toast while the
				// fallback runs.
				Message msg = new Message();
				msg.what = CONNECT_ERROR1;
				handler.sendMessage(msg);
				// Retry with a socket created through reflection; the failed one is closed first.
				cancel();
				mSocket = initSocket_byReflection(mDevice);
				try {

					// Pause between closing the failed socket and connecting the reflection
					// socket.
					sleep(500);
					if (mSocket == null)
						throw new IOException("socket not created");
					mSocket.connect();
					MSG_ERROR("connect2 pass ###");
				} catch (IOException e1) {
					MSG_ERROR("connect2 fail, Exception:" + e1);
					connectPass = false;
					try {
						if (mSocket != null)
							mSocket.close();
						MSG_ERROR("socket of connect2 closed ### ");

					} catch (IOException e2) {
						MSG_ERROR("socket of connect2 close failed, Exception:"
								+ e2);
					}
					// Here `mConnectThread` still points at this thread, so this call also closes
					// its socket and clears the field before broadcasting the failure.
					setConnectionState(STATE_DISCONNECTED, REASON_CONNECT_FAIL);

				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

			}
			return connectPass;
		}

		/**
		 * Always reports a failed connection and returns false.
		 */
		public boolean connectMeathodSimple() {
			setConnectionState(STATE_DISCONNECTED, REASON_CONNECT_FAIL);
			return false;
		}

		public void cancel() {
			MSG_DEBUG("cancel, Device: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " )");
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				MSG_ERROR("close failed, Exception:" + e);
			}
		}

	}

	private class CommunicateThread extends Thread {

		// Debug
		private static final boolean Debug = true;
		private static final String TAG = "CommunicateThread";

		private BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;

		private void MSG_DEBUG(String msg) {
			if (Debug) {
				Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: "
						+ msg);
			}
		}

		private void MSG_ERROR(String msg) {
			Log.e(TAG, "[ Multimeter ][ " + TAG + " ] ::"
					+ " Error :: " + msg);
		}

		public CommunicateThread(BluetoothSocket socket) {
			mSocket = socket;
			// A null socket would throw here; `run` only constructs this after a successful
			// connect.
			mDevice = mSocket.getRemoteDevice();
			MSG_DEBUG("Create ConnectThread, Device: " + mDevice.getName()
					+ " ( " + mDevice.getAddress() + " )");

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				MSG_ERROR("getInputStream / getOutputStream failed, Exception:"
						+ e);
				// On failure both streams are null.
				tmpIn = null;
				tmpOut = null;
			}

			mInStream = tmpIn;
			mOutStream = tmpOut;
		}

		public void run() {
			MSG_DEBUG("run, Communicate with: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " )");

			byte[] buffer = new byte[1024];

			// Data reading and the timer start only after the header passes; a rejected or
			// unreadable header ends the thread with STATE_DISCONNECTED, REASON_UNAUTHORIZE_DEVICE.
			if (checkAuthorization()) {
				timer.start();
			} else {
				return;
			}

			int bytes = 0;
			while (true) {
				try {
					// `read` blocks until data arrives; `bytes` tells `handleReceivedData` how
					// much of the 1024-byte buffer is valid.
					bytes = mInStream.read(buffer);

					handleReceivedData(BluetoothClient.this, buffer, bytes);
				} catch (IOException e) {
					MSG_ERROR("read failed / connnection lost, Exception:" + e);

					// A read error is treated as a lost link, and the loop ends.
					setConnectionState(STATE_DISCONNECTED, REASON_CONNECTION_LOST);

					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				// After a successful write, the bytes are rebroadcast as ACTION_DATA_SEND; a
				// failed write is only logged, so `cwrite` still returns true.
				mOutStream.write(buffer);

				Intent i = new Intent(ACTION_DATA_SEND);
				i.putExtra(EXTRA_CLIENT, mAddress);
				i.putExtra(EXTRA_DATA_LENGTH, buffer.length);
				i.putExtra(EXTRA_DATA, buffer);
				mContext.sendBroadcast(i);
			} catch (IOException e) {
				MSG_ERROR("write failed, Exception:" + e);
			}
		}

		public void cancel() {
			MSG_DEBUG("cancel, Device: " + mDevice.getName() + " ( "
					+ mDevice.getAddress() + " )");
			try {
				// Give pending writes time to finish before closing
				this.sleep(100);
				mInStream.close();
				mOutStream.close();
				mSocket.close();
			} catch (IOException e) {
				MSG_ERROR("close failed, Exception:" + e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads exactly 360 bytes in chunks of at most 40; the chunk shrinks only near the end
		 * after a short read, e.g. p = 350 gives blocksize 10. Bytes 320–331 must equal a fixed
		 * 12-character string. Bytes 280–291, trimmed, are broadcast as the hardware version
		 * whether or not the check passes.
		 */
		private boolean checkAuthorization() {

			byte[] prev = new byte[360];

			int p = 0;
			int rn = 0;
			int blocksize = 40;

			try {
				while (p < 360 && rn >= 0) {
					if (360 - p < blocksize)
						blocksize = 360 - p;

					rn = mInStream.read(prev, p, blocksize);

					p += rn;
				}

			} catch (IOException e) {
				MSG_ERROR("read failed / check machine, Exception:" + e);

				// A read error takes the same state path as a rejected header.
				setConnectionState(1, 4);
				return false;

			}
			// Decoded with the platform default charset.
			String machineName = new String(prev, 320, 12);

			boolean authorized = machineName.equals("+3457 o1l2p.");
			String hardVersion = new String(prev, 280, 12).trim();

			Intent i = new Intent("MultimeterClient.action_view_firmware_update");
			i.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", hardVersion);
			mContext.sendBroadcast(i);

			if (!authorized) {
				setConnectionState(1, 4);
			}
			return authorized;
		}
	}

	private void pairing() {
	}

	/**
	 * Calls the non-public `createRfcommSocket(int)` with channel 1; any reflective failure leaves
	 * null, which the connect path turns into an IOException.
	 */
	public BluetoothSocket initSocket_byReflection(BluetoothDevice device) {

		BluetoothSocket mSocket = null;
		Method m;
		MSG_ERROR("######################################initSocket_byReflection ");
		try {
			m = device.getClass().getMethod("createRfcommSocket",
					new Class[] { int.class });
			mSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return mSocket;
	}

	/**
	 * Returns null when socket creation throws; an insecure socket connects without requiring an
	 * authenticated link key.
	 */
	public BluetoothSocket initSocket_byInsecureR(BluetoothDevice device) {
		BluetoothSocket mSocket = null;
		try {

			mSocket = device
					.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			MSG_ERROR("######################################initSocket_byInsecureR");
		} catch (IOException e) {
			MSG_ERROR("createRfcommSocketToServiceRecord failed, Exception:"
					+ e);
		}

		return mSocket;
	}

}
