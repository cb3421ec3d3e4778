/*
 * Turns a meter's byte stream into readings: a concrete client supplies the connection through
 * connect, disconnect and cwrite, and feeds received chunks to handleReceivedData or
 * handleReceivedData2. Both parsers cut the stream into 14-byte frames and put any tail kept in
 * mDataLeft from the previous call in front of the new bytes. Each decoded reading becomes a
 * MultimeterReceivedData in mDataList and is broadcast as ACTION_DATA_RECEIVED with the
 * EXTRA_DATA_* keys. handleReceivedData reads frames of sign, digits and status bytes and paces
 * output by IntervalTime, while handleReceivedData2 decodes bit-packed digit patterns and keeps
 * every frame. saveReceivedData writes the list to a CSV file on external storage and then clears
 * it; mContext and IntervalTime are static, so all clients share them.
 */
package com.bradario.Multimeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.bradario.Multimeter.tools.CTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance owns its address, state, reading list and partial-frame buffer, so two clients
 * never mix their partial frames.
 */
public abstract class MultimeterClient
{
	/**
	 * Switch for MSG_DEBUG and MSG_ERROR; when false neither logs anything, including the parse
	 * errors and the per-row lines written while saving.
	 */
	protected static final boolean Debug = true;
	/**
	 * Used both as the log tag and inside the message prefix; it is an instance field so a
	 * subclass can assign its own name.
	 */
	protected String TAG = "MultimeterClient";
	
    /**
     * Connection states kept in mState; the constructor starts at STATE_DISCONNECTED and within
     * this class only setState changes it.
     */
    public static final int STATE_DISCONNECTED		= 1;
    public static final int STATE_CONNECTING 		= 2;
    public static final int STATE_CONNECTED 		= 3;
    
    /**
     * Reason codes meant for EXTRA_REASON; this class sends none of them, so their meaning rests
     * with the code that broadcasts state changes.
     */
    public static final int REASON_CONNECT_SUCCESS	   = 1;
    public static final int REASON_CONNECT_FAIL	       = 2;
    public static final int REASON_CONNECTION_LOST	   = 3;
    public static final int REASON_UNAUTHORIZE_DEVICE  = 4;
    public static final int REASON_SWITCH_PAGE          = 5;
    public static final int REASON_CREATSOCKET_FAIL     = 11;
    public static final int REASON_SOCKET_CONNECT_EXCEPTION = 22;
    
    public static final int MESSAGE_STATE_CHANGE 	= 1;
    public static final int MESSAGE_READ 			= 2;
    public static final int MESSAGE_WRITE 			= 3;

    /**
     * Broadcast action strings; receivers must match them exactly. Of these, only
     * ACTION_DATA_RECEIVED is sent from this class, and both parsers send it.
     */
    public static final String ACTION_CLIENT_STATE_CHANGED  = "com.bradario.Multimeter.MultimeterClient.action_client_state_changed";
    public static final String ACTION_DATA_RECEIVED         = "com.bradario.Multimeter.MultimeterClient.action_data_received";
    public static final String ACTION_VIEW_SINGLE_CHANNEL   = "com.bradario.Multimeter.MultimeterClient.action_view_single_channel";
    public static final String ACTION_VIEW_MULTI_CHANNEL   = "com.bradario.Multimeter.MultimeterClient.action_view_multi_channel";
    public static final String ACTION_VIEW_FIRMWARE_UPDATE   = "MultimeterClient.action_view_firmware_update";
    public static final String ACTION_DATA_SEND         	= "com.bradario.Multimeter.MultimeterClient.action_data_send";
    
    /**
     * Extra keys. The data broadcast puts the address under EXTRA_CLIENT, the list position under
     * EXTRA_DATA_INDEX, strings under the MODE, FUNC, VALUESTRING and UNIT keys and a double under
     * EXTRA_DATA_VALUE, so a receiver has to read that one with the double getter.
     */
    public static final String EXTRA_REQUEST_CODE  	= "com.bradario.Multimeter.MultimeterClient.extra.REQUEST_CODE";
    public static final String EXTRA_REASON         = "com.bradario.Multimeter.MultimeterClient.extra.REASON";
    public static final String EXTRA_STATE          = "com.bradario.Multimeter.MultimeterClient.extra.STATE";
    public static final String EXTRA_CLIENT         = "com.bradario.Multimeter.MultimeterClient.extra.CLIENT";
    public static final String EXTRA_DATA_INDEX     = "com.bradario.Multimeter.MultimeterClient.extra.DATA_INDEX";
    public static final String EXTRA_DATA_MODE      = "com.bradario.Multimeter.MultimeterClient.extra.DATA_MODE";
    public static final String EXTRA_DATA_FUNC      = "com.bradario.Multimeter.MultimeterClient.extra.DATA_FUNC";
    public static final String EXTRA_DATA_VALUESTRING   = "com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUESTRING";
    public static final String EXTRA_DATA_UNIT      = "com.bradario.Multimeter.MultimeterClient.extra.DATA_UNIT";
    public static final String EXTRA_DATA_VALUE     = "com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUE";
    public static final String EXTRA_DATA_LENGTH    = "com.bradario.Multimeter.MultimeterClient.extra.DATA_LENGTH";
    public static final String EXTRA_DATA           = "com.bradario.Multimeter.MultimeterClient.extra.DATA";
    
    /**
     * Values for the local result in handleReceivedData; any non-zero value makes the parser log
     * and return before the normal leftover handling, so only what the error path itself stored in
     * mDataLeft survives.
     */
    private static final int ERROR_NONE                 = 0;
    private static final int ERROR_INCORRECT_SIGN_BYTE  = 1;
    private static final int ERROR_INCORRECT_SPACE_BYTE = 2;
    private static final int ERROR_INCORRECT_EOF_BYTE   = 3;
    private static final int ERROR_INCORRECT_ENTER_BYTE = 4;
    
    /**
     * Frame size used by both parsers; a call that leaves fewer than 14 bytes only buffers them
     * for the next call.
     */
    private static final int ONE_DATA_LENGTH = 14;
    
    /**
     * Static, so each constructor call overwrites it and every client resolves strings and sends
     * broadcasts through the context given to the most recently created client.
     */
    protected static Context mContext;
    protected String mAddress;
    protected int mState;
    /**
     * Readings in arrival order. Each item's Index is the list size at insertion, so Index always
     * equals its position, since items are only appended and the list is only cleared as a whole.
     */
    protected List<MultimeterReceivedData> mDataList;

    /**
     * Paces handleReceivedData: a parsed frame is kept only when timer.measure() is at least
     * IntervalTime, and start() is called again only when a frame is kept.
     */
    CTimer timer = new CTimer();
    /**
     * Static, so setIntervalTime changes the pacing of every client at once. At the initial 0 the
     * check passes whenever measure() is not negative.
     */
    private static int  IntervalTime = 0;
    
    public static void setIntervalTime(int time)
    {
    	IntervalTime = time;
    }
    
    /**
     * Writes at debug level with the TAG prefix, and only when Debug is true.
     */
    protected void MSG_DEBUG(String msg)
    {
		if (Debug)
			Log.d(TAG,"[ Multimeter ][ "+TAG+" ] :: "+msg);
    }

    /**
     * Same prefix as MSG_DEBUG with an Error marker, written at error level.
     */
    protected void MSG_ERROR(String msg)
    {
		if (Debug)
			Log.e(TAG,"[ Multimeter ][ "+TAG+" ] :: Error :: "+msg);
    }
    
    /**
     * Assigning the static context here also changes the context seen by clients created earlier;
     * the new client starts disconnected with an empty list and no buffered partial frame.
     */
    public MultimeterClient(Context context, String address)
    {
        mContext = context;
        mAddress = address;
        mState = STATE_DISCONNECTED;
        mDataList = new ArrayList<MultimeterReceivedData>();
    }
    
    /**
     * Transport hooks for subclasses. This class never calls them; it only parses bytes a subclass
     * passes to the handlers.
     */
    public abstract boolean connect();

    public abstract boolean disconnect();
    
    public abstract boolean cwrite(byte[] buffer);
    
    @Override
    public boolean equals(Object client) 
    {
    	// Two clients are equal when their addresses match, whatever their subclass; mAddress has
    	// to be non-null, because equals is called on it.
    	return (client instanceof MultimeterClient) && mAddress.equals(((MultimeterClient) client).getAddress());
    }
    
    /**
     * Only stores and logs the value; no ACTION_CLIENT_STATE_CHANGED broadcast goes out here, so a
     * caller that needs listeners told has to send it.
     */
    public void setState(int newState)
    {
        MSG_DEBUG("setState, newState = " + newState);
        mState = newState;
    }
    
    public int getState()
    {
        return mState;
    }
    
    public String getAddress()
    {
    	return mAddress;
    }
    
    /**
     * Returns the live list, not a copy: the caller sees readings added later and any clear, and
     * whatever it removes shifts the Index given to later readings.
     */
    public List<MultimeterReceivedData> getReceivedData()
    {
    	return mDataList;
    }
    
    public void clearReceivedData()
    {
        MSG_DEBUG("clearReceivedData");
		mDataList.clear();
    }
    
    /**
     * Does nothing when the list is null or empty, so no empty file appears. On success the list
     * is cleared; on either exception it returns before clearing, so the readings remain for
     * another try.
     */
    public void saveReceivedData()
    {
		if (null!=mDataList && 0<mDataList.size())
		{
			MSG_DEBUG("saveReceivedData, DataSize: "+mDataList.size());
			long currTime = System.currentTimeMillis();
			// The pattern gives two-digit year, month and day, then hour, minute and second, so
			// two saves within one second write the same name and the second overwrites the first,
			// since the stream is not opened for append.
			CharSequence date = DateFormat.format("yyMMdd_kkmmss", currTime);
			
			String clientString;
			// Bluetooth clients are named through the adapter's remote device for this address;
			// any other client uses its address as the name.
			if (this instanceof BluetoothClient)
			{
				// A device whose name is not known yet is saved under its address.
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress());
				clientString= device.getName() != null ? device.getName() : getAddress();
			}
			else
			{
				clientString= getAddress();
			}
			MSG_DEBUG("saveReceivedData, Client: "+clientString+", File: "+clientString+"_"+date.toString()+".csv");

			FileOutputStream output = null;
			try
			{
				// A path separator in the name or address would point into a subdirectory, so it
				// becomes '_' and the file lands directly in external storage.
				String fileName = (clientString+"_"+date.toString()+".csv").replace(File.separatorChar, '_');
				File file = new File(Environment.getExternalStorageDirectory(), fileName);
				output = new FileOutputStream(file);
				// Java's UTF-16 encoder starts the output with a byte-order mark, so the CSV is
				// two bytes per ASCII character rather than plain text.
				OutputStreamWriter doutput = new OutputStreamWriter(output, "utf-16");
				for (int i=0; i<mDataList.size(); i++)
				{
					MultimeterReceivedData data = mDataList.get(i);
					// One row per reading: list position, Func, ValueString, Unit, ended by CRLF,
					// e.g. a first reading of DC volts shows as 0,DCV-,12.34 followed by its unit
					// string.
					String dataString = i+","+data.Func+","+data.ValueString+","+data.Unit+"\r\n";
					MSG_ERROR(dataString);
					doutput.write(dataString);
				}
				// The writer is closed before the stream so its buffered characters are flushed
				// into the stream first.
				doutput.close();
				output.close();
			}
			catch (FileNotFoundException e) 
			{
				MSG_ERROR("Create file: "+clientString+"_"+date.toString()+".csv fail");
				return;
			}
			catch (IOException e) 
			{
				MSG_ERROR("Write file: "+clientString+"_"+date.toString()+".csv fail");
				// The file was opened, so it is closed before returning.
				try { output.close(); } catch (IOException e1) { }
				return;
			}
			
			mDataList.clear();
		}
    }

    // Hash by address, consistent with equals()
    @Override
    public int hashCode()
    {
    	return mAddress.hashCode();
    }

    // Append raw received bytes to temp.dat on external storage
    private void dumpData(byte[] data, int datalength)
    {
		// Opens in append mode, so successive chunks pile up in temp.dat in call order; only the
		// first datalength bytes of data are written.
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), "temp.dat");
			if (!file.exists())
			{
				file.createNewFile();
			}
			FileOutputStream output = new FileOutputStream(file, true);
			output.write(data, 0, datalength);
			output.close();
		}
		catch (FileNotFoundException e) 
		{
			MSG_ERROR("Create file fail");
		}
		catch (IOException e) 
		{
			MSG_ERROR("Write file fail");
		}
    }

    /**
     * Function codes stored in MultimeterDataCell.func_type by handleReceivedData2. As private
     * final ints with constant initializers they are compile-time constants, which lets them serve
     * as case labels.
     */
    private final int multiFunSL_diode = 3;
    private final int multiFunSL_acv = 1;
    private final int multiFunSL_dcv = 2;
    private final int multiFunSL_dca = 7;
    private final int multiFunSL_aca = 6;
    private final int multiFunSL_rs = 8;
    private final int multiFunSL_R = 5;
    private final int multiFunSL_c = 4;
    private final int multiFunSL_reserved = 0;

    /**
     * Unit codes for MultimeterDataCell.unit; handleReceivedData2 groups them by quantity (ohm,
     * ampere, farad, volt) to decide how the digit sum is built and whether a sign applies.
     */
    private final int multiUnit_uV = 10;
    private final int multiUnit_mV = 11;
    private final int multiUnit_V = 12;
    private final int multiUnit_uF = 9;
    private final int multiUnit_nF = 8;
    private final int multiUnit_pF = 7;
    private final int multiUnit_kohm = 2;
    private final int multiUnit_Mohm = 3;
    private final int multiUnit_ohm = 1;
    private final int multiUnit_uA = 4;
    private final int multiUnit_mA = 5;
    private final int multiUnit_A = 6;
    private final int multiUnit_RESERVED = 0;
    
    /**
     * Names sharing a value describe the same bit in different status bytes: in handleReceivedData
     * sb1 carries HOLD, REL, AC, DC, AUTO; sb2 NANO, MIN, MAX; sb3 PERCENT, DIODE, BEEP, MILLION,
     * KILO, MILLI, MICRO; sb4 FAHRENHEIT, CENTIGRADE, FARAD, HZ, HFE, OHM, AMP, VOLT. The byte a
     * mask is applied to decides what it tests.
     */
    private static final int BIT_BPN = 0x01;
    private static final int BIT_FAHRENHEIT = 0x01;
    private static final int BIT_Z3 = 0x01;
    private static final int BIT_Z4 = 0x01;
    
    private static final int BIT_CENTIGRADE= 0x02;
    private static final int BIT_PERCENT = 0x02;
    private static final int BIT_HOLD = 0x02;
    private static final int BIT_NANO = 0x02;
    
    private static final int BIT_FARAD = 0x04;
    private static final int BIT_DIODE = 0x04;
    private static final int BIT_BAT = 0x04;
    private static final int BIT_REL = 0x04;
    
    private static final int BIT_HZ = 0x08;
    private static final int BIT_AC = 0x08;
    private static final int BIT_BEEP = 0x08;
    private static final int BIT_APO = 0x08;
    
    private static final int BIT_DC = 0x10;
    private static final int BIT_HFE = 0x10;
    private static final int BIT_MILLION = 0x10;
    private static final int BIT_MIN = 0x10;
    
    private static final int BIT_AUTO = 0x20;
    private static final int BIT_KILO = 0x20;
    private static final int BIT_OHM = 0x20;
    private static final int BIT_MAX = 0x20;
    
    private static final int BIT_AMP = 0x40;
    private static final int BIT_MILLI = 0x40;
    private static final int BIT_Z2 = 0x40;

    private static final int BIT_VOLT = 0x80;
    private static final int BIT_MICRO = 0x80;
    private static final int BIT_Z1 = 0x80;
    
    /**
     * Decodes a bit-packed frame in which each digit is a 7-bit pattern split over two bytes and
     * flags sit in bytes 0 and 9 to 12. It shares mDataLeft with handleReceivedData, so a tail
     * buffered by one is prepended by whichever runs next. There is no sync check and no interval
     * pacing: every complete frame is stored and broadcast, and Value is the raw sum without
     * unifiedUnit.
     */
    protected void handleReceivedData2(MultimeterClient client, byte[] data, int datalength)
    {
        if (null!=client && null!=data && 0<datalength)
        {
            // The array is one byte longer than what is written; leftlength counts only the
            // written bytes, so the spare trailing byte is never parsed or kept.
            ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength+datalength+1);
            if (0<mDataLeftLength && null!=mDataLeft)
            {
                buffer.put(mDataLeft);
            }
            buffer.put(data, 0, datalength);

            byte all[] = buffer.array();
            int leftlength = mDataLeftLength+datalength;

            int result = ERROR_NONE;
            int i = 0;
            // One cell serves every frame of this call; each field takes a new value only on the
            // branches that assign it.
            MultimeterDataCell multi = new MultimeterDataCell();
            
            while( leftlength >= ONE_DATA_LENGTH) {
                // Each frame is read at its own offset i.
                byte buff[] = Arrays.copyOfRange(all, i, i+ONE_DATA_LENGTH);
                String ModeString = "";
                String FuncString = "";
                String UnitString = "";
            	
                // First match wins: diode, then volts and amps, then resistance and capacitance.
                // Byte 0 bit 0x08 marks AC and 0x04 DC, with byte 12 bit 0x04 for volts and 0x08
                // for amps; a frame with both byte 0 bits set is read as AC.
                if ((buff[9] & 0x01) != 0) {
                	multi.func_type = multiFunSL_diode;
                	FuncString = "DIO";

                } else if (((buff[0] & 0x04) != 0) && ((buff[0] & BIT_AC) != 0)
                		&& ((buff[12] & 0x04) != 0)){
                	multi.func_type = multiFunSL_acv;
                    FuncString = "ACV~";
                }
                else if (((buff[0] & BIT_AC) != 0) && ((buff[12] & 0x04) != 0)){
                	multi.func_type = multiFunSL_acv;
                    FuncString = "ACV~";
                } 
                else if (((buff[0] & 0x04) != 0) && ((buff[12] & 0x04) != 0))
                {
                	multi.func_type = multiFunSL_dcv;
                    FuncString = "DCV-";
                } else if (((buff[0] & 0x04) != 0) && ((buff[12] & 0x08) != 0)){
                	multi.func_type = multiFunSL_dca;
                    FuncString = "DCA-";
                } else if (((buff[0] & BIT_AC) != 0) && ((buff[12] & 0x08) != 0)){
                	multi.func_type = multiFunSL_aca;
                    FuncString = "ACA~";
                }
                	// function of R, C
                else if ((buff[11] & BIT_BAT) != 0 && ((buff[10] & BIT_Z3) != 0)){
                	// Byte 10 bit 0x01 together with byte 11 bit 0x04 selects this case, byte 11
                	// alone gives multiFunSL_R; BIT_BAT and BIT_Z3 are used only for their values.
                	// Neither resistance case sets FuncString, so it stays empty.
                	multi.func_type = multiFunSL_rs;
                }
                else if ((buff[11] & BIT_BAT) != 0){
                	multi.func_type = multiFunSL_R;
                }
                else if ((buff[11] & BIT_APO) != 0){
                	// Byte 11 bit 0x08 marks capacitance; a frame matching none of these branches
                	// becomes multiFunSL_reserved.
                	multi.func_type = multiFunSL_c;
                    FuncString = "CAP";
                }                
                else {
               	 	multi.func_type = multiFunSL_reserved;
                }
                
                // Anything else gets no unit.
                switch(multi.func_type){
		        case multiFunSL_acv:
		        case multiFunSL_dcv:
		        case multiFunSL_diode:
		            // Byte 9 is tested before byte 10, so a frame with bit 0x08 set in both reads
		            // as micro; neither set means the plain unit. The current case below follows
		            // the same order.
		            if((buff[9] & 0x08) != 0){
		            	multi.unit = multiUnit_uV;
		            	UnitString = mContext.getString(R.string.unit_micro)+mContext.getString(R.string.unit_volt);
		            }else if((buff[10] & 0x08) != 0){
		            	multi.unit = multiUnit_mV;
		                UnitString = mContext.getString(R.string.unit_milli)+mContext.getString(R.string.unit_volt);
		            }else{
		            	multi.unit = multiUnit_V;
		                UnitString = mContext.getString(R.string.unit_volt);
		            }
		            break;
		        case multiFunSL_c://F
		            // Three flags pick micro, nano or pico; if none is set no branch assigns, and
		            // UnitString stays empty for this frame.
		            if((buff[9] & 0x08) != 0){
		            	multi.unit = multiUnit_uF;
		            	UnitString = mContext.getString(R.string.unit_micro)+mContext.getString(R.string.unit_farad);
		            }else if((buff[9] & 0x04) != 0){
		            	multi.unit = multiUnit_nF;
		            	UnitString = mContext.getString(R.string.unit_nano)+mContext.getString(R.string.unit_farad);
		            }else if((buff[10] & 0x08) != 0){
		            	multi.unit = multiUnit_pF;
		            	UnitString = mContext.getString(R.string.unit_pico)+mContext.getString(R.string.unit_farad);
		            }
		            break;
		            
		        case multiFunSL_R:
		        case multiFunSL_rs:
		            // The 0x02 mask is used here only for its value: byte 9 gives kilo-ohm, byte
		            // 10 mega-ohm, neither plain ohm.
		            if((buff[9] & BIT_CENTIGRADE) != 0){
		            	multi.unit = multiUnit_kohm;
		            	UnitString = mContext.getString(R.string.unit_kilo)+mContext.getString(R.string.unit_ohm);
		            }else if((buff[10] & BIT_CENTIGRADE) != 0){
		            	multi.unit = multiUnit_Mohm;
		            	UnitString = mContext.getString(R.string.unit_million)+mContext.getString(R.string.unit_ohm);
		            }else{
		            	multi.unit = multiUnit_ohm;
		                UnitString = mContext.getString(R.string.unit_ohm);
		            }
		            break;
		        case multiFunSL_aca:
		        case multiFunSL_dca:
		            if((buff[9] & 0x08) != 0){
		            	multi.unit = multiUnit_uA;
		            	UnitString = mContext.getString(R.string.unit_micro)+mContext.getString(R.string.unit_ampere);
		            }else if((buff[10] & 0x08) != 0){
		            	multi.unit = multiUnit_mA;
		            	UnitString = mContext.getString(R.string.unit_milli)+mContext.getString(R.string.unit_ampere);
		            }else{
		            	multi.unit = multiUnit_A;
		                UnitString = mContext.getString(R.string.unit_ampere);
		            } 
		            break;
		        default:
		            multi.unit = multiUnit_RESERVED;
		            UnitString = "";
		            break;
		        }
                	
                	// first digital data analysis              
                    int sun4Code = 0;
                    // Bits of the code come from: bit0 byte1.0, bit1 byte2.0, bit2 byte2.2, bit3
                    // byte2.3, bit4 byte1.2, bit5 byte1.1, bit6 byte2.1. Bit 3 of byte 1 is left
                    // out because it is read as the minus sign. E.g. byte1 = 0x00 and byte2 = 0x05
                    // give 0x06, which the switch below maps to 1.
                    sun4Code = (buff[1] & 0x01)|((buff[2]<<1)&0x02)|(buff[2] & 0x04)|(buff[2] & 0x08)|((buff[1]<<2)&0x10)|((buff[1]<<4)&0x20)|((buff[2]<<5)&0x40);

                    // second digital data analysis
                    int sun3Code = 0;
                    // Bytes 3-4, 5-6 and 7-8 use the same bit mapping; bit 3 of bytes 3, 5 and 7
                    // stays out of the code because it is read as a decimal point flag.
                    sun3Code = (buff[3] & 0x01)|((buff[4]<<1)&0x02)|(buff[4] & 0x04)|(buff[4] & 0x08)|((buff[3]<<2)&0x10)|((buff[3]<<4)&0x20)|((buff[4]<<5)&0x40);

                    // third digital data analysis
                    int sun2Code = 0;
                    sun2Code = (buff[5] & 0x01)|((buff[6]<<1)&0x02)|(buff[6] & 0x04)|(buff[6] & 0x08)|((buff[5]<<2)&0x10)|((buff[5]<<4)&0x20)|((buff[6]<<5)&0x40);
                    
                    // fourth digital data analysis
                    int sun1Code = 0;
                    sun1Code = (buff[7] & 0x01)|((buff[8]<<1)&0x02)|(buff[8] & 0x04)|(buff[8] & 0x08)|((buff[7]<<2)&0x10)|((buff[7]<<4)&0x20)|((buff[8]<<5)&0x40);
                     
                    // Only the ten listed codes count as digits; any other pattern sets the enable
                    // flag to 0 and the digit to 15, and one disabled digit later turns the whole
                    // value into 8888.
                    switch( sun4Code)  {
                        case 0x3F: multi.sun4_en = 1; multi.sun4 = 0;break;
                        case 0x06: multi.sun4_en = 1; multi.sun4 = 1;break;
                        case 0x5B: multi.sun4_en = 1; multi.sun4 = 2;break;
                        case 0x4F: multi.sun4_en = 1; multi.sun4 = 3;break;
                        case 0x66: multi.sun4_en = 1; multi.sun4 = 4;break;
                        case 0x6D: multi.sun4_en = 1; multi.sun4 = 5;break;
                        case 0x7D: multi.sun4_en = 1; multi.sun4 = 6;break;
                        case 0x07: multi.sun4_en = 1; multi.sun4 = 7;break;
                        case 0x7F: multi.sun4_en = 1; multi.sun4 = 8;break;
                        case 0x6F: multi.sun4_en = 1; multi.sun4 = 9;break;
                        default:   multi.sun4_en = 0; multi.sun4 = 15;break;
                    }
                    switch( sun3Code )  {
                        case 0x3F: multi.sun3_en = 1; multi.sun3 = 0;break;
                        case 0x06: multi.sun3_en = 1; multi.sun3 = 1;break;
                        case 0x5B: multi.sun3_en = 1; multi.sun3 = 2;break;
                        case 0x4F: multi.sun3_en = 1; multi.sun3 = 3;break;
                        case 0x66: multi.sun3_en = 1; multi.sun3 = 4;break;
                        case 0x6D: multi.sun3_en = 1; multi.sun3 = 5;break;
                        case 0x7D: multi.sun3_en = 1; multi.sun3 = 6;break;
                        case 0x07: multi.sun3_en = 1; multi.sun3 = 7;break;
                        case 0x7F: multi.sun3_en = 1; multi.sun3 = 8;break;
                        case 0x6F: multi.sun3_en = 1; multi.sun3 = 9;break;
                        default:   multi.sun3_en = 0; multi.sun3 = 15; break;
                    }
                     
                    switch( sun2Code )  {
                        case 0x3F: multi.sun2_en = 1; multi.sun2 = 0;break;
                        case 0x06: multi.sun2_en = 1; multi.sun2 = 1;break;
                        case 0x5B: multi.sun2_en = 1; multi.sun2 = 2;break;
                        case 0x4F: multi.sun2_en = 1; multi.sun2 = 3;break;
                        case 0x66: multi.sun2_en = 1; multi.sun2 = 4;break;
                        case 0x6D: multi.sun2_en = 1; multi.sun2 = 5;break;
                        case 0x7D: multi.sun2_en = 1; multi.sun2 = 6;break;
                        case 0x07: multi.sun2_en = 1; multi.sun2 = 7;break;
                        case 0x7F: multi.sun2_en = 1; multi.sun2 = 8;break;
                        case 0x6F: multi.sun2_en = 1; multi.sun2 = 9;break;
                        default:   multi.sun2_en = 0; multi.sun2 = 15;break;
                    }
                     
                    switch( sun1Code )  {
                        case 0x3F:  multi.sun1_en = 1; multi.sun1 = 0;break;
                        case 0x06:  multi.sun1_en = 1; multi.sun1 = 1;break;
                        case 0x5B:  multi.sun1_en = 1; multi.sun1 = 2;break;
                        case 0x4F:  multi.sun1_en = 1; multi.sun1 = 3;break;
                        case 0x66:  multi.sun1_en = 1; multi.sun1 = 4;break;
                        case 0x6D:  multi.sun1_en = 1; multi.sun1 = 5;break;
                        case 0x7D:  multi.sun1_en = 1; multi.sun1 = 6;break;
                        case 0x07:  multi.sun1_en = 1; multi.sun1 = 7;break;
                        case 0x7F:  multi.sun1_en = 1; multi.sun1 = 8;break;
                        case 0x6F:  multi.sun1_en = 1; multi.sun1 = 9;break;
                        default:    multi.sun1_en = 0; multi.sun1 = 15;break;
                    }
                    
                    // Tested in the order bytes 3, 5, 7; dot 1 puts the point after the leading
                    // digit sun4, dot 3 before the last digit sun1, and 0 means an integer.
                    if((buff[3] & 0x08) != 0){
                    	multi.dot = 1;
                    	multi.dot_en = 1;
                    }else if((buff[5] & 0x08) != 0){
                    	multi.dot = 2;
                    	multi.dot_en = 1;
                    }else if((buff[7] & 0x08) != 0){
                    	multi.dot = 3;
                    	multi.dot_en = 1;
                    }else{
                    	multi.dot = 0;
                    	multi.dot_en = 0;
                    }

                    // sun4 is the leading digit, so with dot 2 and digits sun4 to sun1 of 1,2,3,4 the
                    // sum is 12.34.
                    switch(multi.unit){
                    case multiUnit_ohm://ohm
                    case multiUnit_kohm:
                    case multiUnit_Mohm:
                        // Any digit without a valid code yields 8888 instead of a partial number;
                        // otherwise dot 0 reads the digits as an integer, e.g. 1,2,3,4 gives 1234.
                        // No sign is applied to resistance.
                        if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
                        	multi.data_sum = 8888;// abnormal display
                        }else {
                            switch ( multi.dot ){
                            case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
                                      + multi.sun3 * 100 + multi.sun4 * 1000) ;
                            	    break;
                            case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
                                      + multi.sun3 * 0.1 + multi.sun4 * 1) ;
                            	    break;
                            case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
                                      + multi.sun3 * 1 + multi.sun4 * 10) ;
                                	break;
                            case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
                                      + multi.sun3 * 10 + multi.sun4 * 100) ;
				        	        break;            
                        	}
                        }
            		break;
                    case multiUnit_uA:// A
                    case multiUnit_mA:
                    case multiUnit_A:
                    	// DC and AC current build the sum the same way; after either, the sign
                    	// from byte 1 bit 0x08 is applied.
                    	if(multi.func_type == multiFunSL_dca){
                            if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
                            	multi.data_sum = 8888;// abnormal display
                            }else {
                                switch ( multi.dot ){
                                case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
                                          + multi.sun3 * 100 + multi.sun4 * 1000) ;
                                	    break;
                                case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
                                          + multi.sun3 * 0.1 + multi.sun4 * 1) ;
                                	    break;
                                case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
                                          + multi.sun3 * 1 + multi.sun4 * 10) ;
                                    	break;
                                case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
                                          + multi.sun3 * 10 + multi.sun4 * 100) ;
                                    	break;   
                                    	
                            	}
                            }                    		
                    	}else{
	                        if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
	                        	multi.data_sum = 8888;// abnormal display
	                        }else {
	                            switch ( multi.dot ){
	                            case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
	                                      + multi.sun3 * 100 + multi.sun4 * 1000) ;
	                            	    break;
	                            case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
	                                      + multi.sun3 * 0.1 + multi.sun4 * 1) ;
	                            	    break;
	                            case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
	                                      + multi.sun3 * 1 + multi.sun4 * 10) ;
	                                	break;
	                            case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
	                                      + multi.sun3 * 10 + multi.sun4 * 100) ;
	                                	break;   
	                            	
	                        	}
	                        }
	                        
                    	}
                        // Negation comes after the 8888 substitution, so an invalid negative
                        // reading ends up as -8888.
                        if((buff[1] & 0x08) != 0){
                        	multi.data_sum = -multi.data_sum;
                        	multi.polarity = 1;
                        }else{
                        	multi.polarity = 0;
                        }
                    	break;
                	// Capacitance builds the sum like the other units, but the sign bit of byte 1
                	// is not applied here.
                	case multiUnit_pF:// F
                	case multiUnit_nF:
                	case multiUnit_uF:
                        if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
                        	multi.data_sum = 8888;// abnormal display
                        }else {
                            switch ( multi.dot ){
                            case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
                                      + multi.sun3 * 100 + multi.sun4 * 1000) ;
                            	    break;
                            case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
                                      + multi.sun3 * 0.1 + multi.sun4 * 1) ;
                            	    break;
                            case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
                                      + multi.sun3 * 1 + multi.sun4 * 10) ;
                                	break;
                            case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
                                      + multi.sun3 * 10 + multi.sun4 * 100) ;
                                	break;   
                            	
                        	}
                        }

            		break;
            		case multiUnit_uV:// V
            		case multiUnit_mV:
            		case multiUnit_V:
                    	// Only dcv, diode and acv compute a sum here; the sign from byte 1 is
                    	// applied to every volt-unit frame afterwards.
                    	if(multi.func_type == multiFunSL_dcv || multi.func_type == multiFunSL_diode){
                            if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
                            	multi.data_sum = 8888;// abnormal display
                            }else {
                                switch ( multi.dot ){
                                case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
                                          + multi.sun3 * 100 + multi.sun4 * 1000) ;
                                	    break;
                                case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
                                          + multi.sun3 * 0.1 + multi.sun4 * 1) ;
                                	    break;
                                case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
                                          + multi.sun3 * 1 + multi.sun4 * 10) ;
                                    	break;
                                case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
                                          + multi.sun3 * 10 + multi.sun4 * 100) ;
                                    	break;   
                                    	
                            	}
                            }                    		
                    	}else if(multi.func_type == multiFunSL_acv){
	                        if(multi.sun1_en==0 || multi.sun2_en==0 || multi.sun3_en==0 || multi.sun4_en==0){
	                        	multi.data_sum = 8888;// abnormal display
	                        }else {
	                            switch ( multi.dot ){
	                            case 0: multi.data_sum = (multi.sun1 + multi.sun2 * 10
	                                      + multi.sun3 * 100 + multi.sun4 * 1000) ;
	                            	    break;
	                            case 1: multi.data_sum =  (multi.sun1 * 0.001 + multi.sun2 * 0.01
	                                      + multi.sun3 * 0.1 + multi.sun4 * 1) ;
	                            	    break;
	                            case 2: multi.data_sum = (multi.sun1 * 0.01 + multi.sun2 * 0.1
	                                      + multi.sun3 * 1 + multi.sun4 * 10) ;
	                                	break;
	                            case 3: multi.data_sum = (multi.sun1 * 0.1 + multi.sun2 * 1
	                                      + multi.sun3 * 10 + multi.sun4 * 100) ;
	                                	break;   
	                            	
	                        	}
	                        }
	                        
                    	}
                        if((buff[1] & 0x08) != 0){
                        	multi.data_sum = -multi.data_sum;
                        	multi.polarity = 1;
                        }else{
                        	multi.polarity = 0;
                        }
                    }
            		
                        		
            	// First match wins, so a held auto-range frame reports "AUTO,H" rather than
            	// "HOLD"; a frame reaching the last test always has byte 0 bit 0x02 clear and
            	// becomes "MANUAL".
            	if((buff[0] & 0x02) != 0 && (buff[11] & 0x01) != 0)//Hold with AUTO
            		ModeString = "AUTO,H";
            	else if((buff[0] & 0x02) != 0)	//AUTO
            		ModeString = "AUTO";
            	else if((buff[11] & 0x02) != 0)	//REL
	    			ModeString = "REL";
				else if((buff[11] & 0x01) != 0)	//Hold
						ModeString = "HOLD";
				else if((buff[0] & 0x02) == 0)	//Manu
					ModeString = "MANUAL";
                
                /* process float data */
                double DATA = multi.data_sum;	
                // leftlength and i move together by one frame, so after the loop i points at the
                // first unparsed byte and leftlength counts what remains.
                leftlength -= ONE_DATA_LENGTH;
            
                // Set data to received data cell and add to the list of client
            	i = i+ONE_DATA_LENGTH;
                // SourceData is a fresh 14-byte copy of this frame, so later changes to the input
                // buffers do not reach stored readings.
                MultimeterReceivedData receivedData = new MultimeterReceivedData();
				ByteBuffer srcData = ByteBuffer.allocate(ONE_DATA_LENGTH);
				srcData.put(buff, 0, ONE_DATA_LENGTH);
	            receivedData.SourceData = srcData.array();
				receivedData.SourceDataLength = ONE_DATA_LENGTH;
                receivedData.Index = mDataList.size();
	            receivedData.Mode = ModeString;//AUTO,H, AUTO, REL, HOLD, MANUAL
	            receivedData.Func = FuncString;//DIO, ACV~, DCV-, DCA-, ACA~, CAP
	            // ValueString is the double's Java text, e.g. 12.34 gives "12.34" and 1234 gives
	            // "1234.0".
	            receivedData.ValueString = String.valueOf(DATA);
	            receivedData.Unit = UnitString;
	            receivedData.Value = DATA;
	            
                // The reading is appended before the broadcast goes out, so a receiver looking it
                // up by EXTRA_DATA_INDEX finds it in the list.
                mDataList.add(receivedData);

                // Send data broadcast message
                setDataBrocast(client, receivedData);   	
            }
            
            if (ERROR_NONE != result)
            {
                MSG_ERROR("handleReceivedData, Parse received data fail, result = "+result);
                return;
            }
  
            // Keep the incomplete data for the next call
            if (0< leftlength)
            {
                // E.g. 30 bytes in yield two frames and 2 bytes kept; a length of exactly 28
                // leaves nothing and clears the buffer.
                ByteBuffer tmpt = ByteBuffer.allocate(leftlength);
                tmpt.put(all, i, leftlength);
                mDataLeft = tmpt.array();
                mDataLeftLength = leftlength;
            }
            else
            {
                mDataLeft = null;
                mDataLeftLength = 0;
            }
        }
        else
        {
            MSG_ERROR("handleReceivedData, Invalid argument");
        }
    }
    
    /**
     * Tail of a partial frame carried between calls and shared by both parsers; mDataLeftLength is
     * its byte count and is 0 whenever mDataLeft is null.
     */
    private byte[] mDataLeft = null;
    private int mDataLeftLength = 0;
    
    // Frame layout (14 bytes): sign, 4 digits, space, decimal point position,
    // status bytes 1~4, unused byte, CR, LF
    protected void handleReceivedData(MultimeterClient client, byte[] data, int datalength)
    {
        // Rebuilds frames across calls, checks each frame's sign, space, CR and LF bytes, and
        // turns digits, point position and status bytes into display text, unit and value. Parsing
        // stops at the first bad frame. Frames arriving before IntervalTime has passed are still
        // parsed but neither stored nor broadcast.
        if (null!=client && null!=data && 0<datalength)
        {
    		if (client instanceof BluetoothClient)
    			BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());
    		
            // The kept tail goes first so a frame split across two reads is rebuilt in order, e.g.
            // 10 kept bytes plus 20 new give 30 bytes: two frames and 2 left over.
            ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength+datalength);
            if (0<mDataLeftLength && null!=mDataLeft)
            {
                buffer.put(mDataLeft);
            }
            buffer.put(data, 0, datalength);
            
            byte tmp[] = buffer.array();
            int leftlength = mDataLeftLength+datalength;
            
            int result = ERROR_NONE;
            int i = 0;

        	// Each successful pass moves i forward by exactly 14, so every frame is read from its
        	// own offset.
        	while (ONE_DATA_LENGTH<=leftlength)
        	{
        		boolean negative = false;
        		StringBuilder builder = new StringBuilder();
        		
        		// 0 : '+' or '-'
				if ('+'!=tmp[i])
				{
					// A byte other than '+' or '-' here means the stream has lost alignment with
					// the frame boundaries.
					if ('-'!=tmp[i])
					{
	        			MSG_ERROR("handleReceivedData, Unexpected sign byte: "+tmp[i]);
	        			result = ERROR_INCORRECT_SIGN_BYTE;
	                    // Cleared first so nothing is kept if no sign byte follows. The scan
	                    // starts at the bad byte, which is not a sign, so in effect from the next
	                    // byte, and stores everything from the first '+' or '-' to the end; the
	                    // early return after the loop keeps this from being overwritten.
	                    mDataLeft = null;
	                    mDataLeftLength = 0;
	        			
	        			// keep the data from the next sign byte to resynchronize
	        			for (int m=i, len=tmp.length; m<len; m++) {
	        				if ('+'==tmp[m] || '-'==tmp[m]) {
	        	            	ByteBuffer tmpt = ByteBuffer.allocate(len-m);
	        	                tmpt.put(tmp, m, len-m);
	        	                mDataLeft = tmpt.array();
	        	                mDataLeftLength = len-m;
	                            MSG_ERROR("@@@@@handleReceivedData, Resave["+m+"],"+tmp[m]+"tmplen:"+tmpt.position());
	        	                break;
	        				}
	        			}
	                    break;
					}
					negative = true;
				}
				i++;
				
				// 1~4 : digits
				int data1 = tmp[i++];
				int data2 = tmp[i++];
				int data3 = tmp[i++];
				int data4 = tmp[i++];
				
				// 5 : space
				if (' '!=tmp[i])
				{
        			// A bad space byte clears the buffer with no resync, dropping the rest of this
        			// chunk as well; the next call starts from its own bytes only.
        			MSG_ERROR("handleReceivedData, Unexpected space byte: "+tmp[i]);
        			result = ERROR_INCORRECT_SPACE_BYTE;
                    mDataLeft = null;
                    mDataLeftLength = 0;
                    break;
				}
				i++;
				
				// 6 : decimal point position
				byte point = tmp[i];
				double DATA;
				// '1', '2' and '4' put the point after the first, second or third digit; any other
				// byte, '0' included, gives a four-digit integer. E.g. digits 1,2,3,4 with '4'
				// give 123.4 and the text "123.4".
				if ('1'==point)
				{
					DATA = (data1-48) + (data2-48)*0.1 + (data3-48)*0.01 + (data4-48)*0.001;
					builder.append(data1-48);
					builder.append(".");
					builder.append(data2-48);
					builder.append(data3-48);
					builder.append(data4-48);
				}
				else if ('2'==point)
				{
					DATA = (data1-48)*10 + (data2-48) + (data3-48)*0.1 + (data4-48)*0.01;
					builder.append(data1-48);
					builder.append(data2-48);
					builder.append(".");
					builder.append(data3-48);
					builder.append(data4-48);
				}
				else if ('4'==point)
				{
					DATA = (data1-48)*100 + (data2-48)*10 + (data3-48) + (data4-48)*0.1;
					builder.append(data1-48);
					builder.append(data2-48);
					builder.append(data3-48);
					builder.append(".");
					builder.append(data4-48);
				}
				else
				{
					DATA = (data1-48)*1000 + (data2-48)*100 + (data3-48)*10 + (data4-48);
					builder.append(data1-48);
					builder.append(data2-48);
					builder.append(data3-48);
					builder.append(data4-48);
				}
				String DataString = builder.toString();
				String SignString;
				// The sign is applied after the text is built, so DataString never holds '-';
				// SignString supplies it when the two are joined.
				if (negative)
				{
					DATA *= -1.0;
					SignString = "-";
				}
				else
				{
					SignString = "";
				}
				i++;
				
				// 7~10 : status bytes
				byte sb1 = tmp[i++];
				byte sb2 = tmp[i++];
				byte sb3 = tmp[i++];
				byte sb4 = tmp[i++];
				// 11 : not used
				i++;
				
				// 12 : CR
				if ('\r'!=tmp[i])
				{
        			// Unlike a bad sign byte, a missing CR or LF is not resynced: the buffer is
        			// cleared and the rest of the chunk is dropped.
        			MSG_ERROR("handleReceivedData, Unexpected EOF byte: "+tmp[i]);
        			result = ERROR_INCORRECT_EOF_BYTE;
                    mDataLeft = null;
                    mDataLeftLength = 0;
                    break;
				}
				i++;
				
				// 13 : LF
				if ('\n'!=tmp[i])
				{
        			MSG_ERROR("handleReceivedData, Unexpected ENTER byte: "+tmp[i]);
        			result = ERROR_INCORRECT_ENTER_BYTE;
                    mDataLeft = null;
                    mDataLeftLength = 0;
                    break;
				}
				// i now points one past this frame, which the SourceData copy below relies on.
				i++;
				
				String ModeString;
				// Checked in priority order; MAX and MIN are reported only when none of AUTO, REL
				// or HOLD is set.
				if ((sb1 & BIT_AUTO) != 0 && (sb1 & BIT_HOLD) != 0)
					ModeString = "AUTO,H";
				else if ((sb1 & BIT_AUTO) != 0)
					ModeString = "AUTO";
				else if ((sb1 & BIT_REL) != 0)
					ModeString = "REL";
				else if ((sb1 & BIT_HOLD) != 0)
					ModeString = "HOLD";
				else if ((sb2 & BIT_MAX) != 0)
					ModeString = "MAX";
				else if ((sb2 & BIT_MIN) != 0)
					ModeString = "MIN";
				else if ((sb1 & BIT_AUTO) == 0)
					ModeString = "MANUAL";
				else
					ModeString = "";
				
				// Without DC or AC, the other functions are tried in a fixed order: current, Hz,
				// capacitance, diode, beep, duty, hFE, then "RES" if neither temperature bit is
				// set and OHM is, "TEMP" if a temperature bit is set.
				String FuncString = "";
				// DC or AC in sb1 combines with volt or amp in sb4 and milli or micro in sb3, e.g.
				// DC, VOLT and MILLI give "DCmV". With DC or AC set but neither volt nor amp,
				// FuncString stays empty.
				if ((sb1 & BIT_DC) != 0)
				{
					if ((sb4 & BIT_VOLT) != 0)
					{
						if ((sb3 & BIT_MILLI) != 0)
							FuncString = "DCmV";
						else
							FuncString = "DCV-";
					}
					else if ((sb4 & BIT_AMP) != 0)
					{
						if ((sb3 & BIT_MILLI) != 0)
							FuncString = "DCmA";
						else if ((sb3 & BIT_MICRO) != 0)
							FuncString = "DC"+mContext.getString(R.string.unit_micro)+"A";
						else
							FuncString = "DCA-";
					}
				}
				else if ((sb1 & BIT_AC) != 0)
				{
					if ((sb4 & BIT_VOLT) != 0)
					{
						if ((sb3 & BIT_MILLI) != 0)
							FuncString = "ACmV";
						else
							FuncString = "ACV~";
					}
					else if ((sb4 & BIT_AMP) != 0)
					{
						if ((sb3 & BIT_MILLI) != 0)
							FuncString = "ACmA";
						else if ((sb3 & BIT_MICRO) != 0)
							FuncString = "AC"+mContext.getString(R.string.unit_micro)+"A";
						else
							FuncString = "ACA~";
					}
				}
				else if ((sb4 & BIT_AMP) != 0)
				{
					if ((sb3 & BIT_MICRO) != 0)
						FuncString = "CUR"+mContext.getString(R.string.unit_micro);
					else
						FuncString = "CUR";
				}
				else if ((sb4 & BIT_HZ) != 0)
					FuncString = "Hz";
				else if ((sb4 & BIT_FARAD) != 0)
					FuncString = "CAP";
				else if ((sb3 & BIT_DIODE) != 0)
					FuncString = "DIO";
				else if ((sb3 & BIT_BEEP) != 0)
					FuncString = "BEEP";
				else if ((sb3 & BIT_PERCENT) != 0)
					FuncString = "DUT";
				else if ((sb4 & BIT_HFE) != 0)
					FuncString = "hFE";
				else if ((sb4 & BIT_CENTIGRADE) == 0 && (sb4 & BIT_FAHRENHEIT) == 0)
				{
					if ((sb4 & BIT_OHM) != 0)
						FuncString = "RES";
					else
						FuncString = "";
				}
				else
					FuncString = "TEMP";
				
				// Prefix and base unit are picked separately and joined into Unit; only the first
				// matching prefix counts, with nano checked first, e.g. KILO in sb3 with OHM in
				// sb4 gives the kilo string followed by the ohm string.
				String Unit1String;
				if ((sb2 & BIT_NANO) != 0)
					Unit1String = mContext.getString(R.string.unit_nano);
				else if ((sb3 & BIT_MICRO) != 0)
					Unit1String = mContext.getString(R.string.unit_micro);
				else if ((sb3 & BIT_MILLI) != 0)
					Unit1String = mContext.getString(R.string.unit_milli);
				else if ((sb3 & BIT_KILO) != 0)
					Unit1String = mContext.getString(R.string.unit_kilo);
				else if ((sb3 & BIT_MILLION) != 0)
					Unit1String = mContext.getString(R.string.unit_million);
				else
					Unit1String = "";
				
				String Unit2String;
				if ((sb4 & BIT_VOLT) != 0)
					Unit2String = mContext.getString(R.string.unit_volt);
				else if ((sb4 & BIT_AMP) != 0)
					Unit2String = mContext.getString(R.string.unit_ampere);
				else if ((sb4 & BIT_OHM) != 0)
					Unit2String = mContext.getString(R.string.unit_ohm);
				else if ((sb4 & BIT_HFE) != 0)
					Unit2String = mContext.getString(R.string.unit_hFE);
				else if ((sb4 & BIT_HZ) != 0)
					Unit2String = mContext.getString(R.string.unit_Hz);
				else if ((sb4 & BIT_FARAD) != 0)
					Unit2String = mContext.getString(R.string.unit_farad);
				else if ((sb4 & BIT_CENTIGRADE) != 0)
					Unit2String = mContext.getString(R.string.unit_centigrade);
				else if ((sb4 & BIT_FAHRENHEIT) != 0)
					Unit2String = mContext.getString(R.string.unit_fahrenheit);
				else if ((sb3 & BIT_PERCENT) != 0)
					Unit2String = mContext.getString(R.string.unit_percent);
				else
					Unit2String = "";
				
				// Over range is shown as "OL"
				boolean limit = false;
				// With OHM set the limit follows the point position: 6, 60, 600 or 6000. E.g.
				// digits 7,0,0,0 with '2' read 70.00, exceed 60 and become 60.0 shown as "OL".
				// Only values above the limit are clamped, so negative readings pass through.
				if ((sb4 & BIT_OHM) != 0)
				{
					if ('1'==point)
					{
						if (DATA > 6.0) { DATA = 6.0; limit = true; }
					}
					else if ('2'==point)
					{
						if (DATA > 60.0) { DATA = 60.0; limit = true; }
					}
					else if ('4'==point)
					{
						if (DATA > 600.0) { DATA = 600.0; limit = true; }
					}
					else if (DATA > 6000.0)
					{
						DATA = 6000.0;
						limit = true;
					}
				}
				// The BEEP and DIODE limits ignore the point position and compare DATA directly
				// with 60 and 6.
				if ((sb3 & BIT_BEEP) != 0 && DATA > 60.0)
				{
					DATA = 60.0;
					limit = true;
				}
				if ((sb3 & BIT_DIODE) != 0 && DATA > 6.0)
				{
					DATA = 6.0;
					limit = true;
				}
				// SignString is blanked so an over-range reading shows just "OL"; Value still
				// carries the clamped number.
				if (limit)
				{
					SignString = "";
					DataString = "OL";
				}
				
				// Only report a value once the interval has elapsed
				timer.stop();
				long tmpt = timer.measure();
				// Frames failing this test have already been checked and consumed, so skipping
				// them leaves the parsing of later frames unchanged.
				if (tmpt >= IntervalTime)
				{
					timer.start();
	                MultimeterReceivedData receivedData = new MultimeterReceivedData();
					ByteBuffer srcData = ByteBuffer.allocate(ONE_DATA_LENGTH);
					// i is already past the frame, so i-14 is its first byte.
					srcData.put(tmp, i-ONE_DATA_LENGTH, ONE_DATA_LENGTH);
		            receivedData.SourceData = srcData.array();
					receivedData.SourceDataLength = ONE_DATA_LENGTH;
	                receivedData.Index = mDataList.size();
		            receivedData.Mode = ModeString;
		            receivedData.Func = FuncString;
		            receivedData.ValueString = SignString+DataString;
		            receivedData.Unit = Unit1String+Unit2String;
		            // Value goes through unifiedUnit with the joined unit string, while
		            // ValueString keeps the digits as shown.
		            receivedData.Value = unifiedUnit(DATA, receivedData.Unit);
		            
	                mDataList.add(receivedData);

	                // Send data broadcast message
	                Intent intent = new Intent(ACTION_DATA_RECEIVED);
	                // Same extras as setDataBrocast, built here directly and sent through the
	                // shared static context.
	                intent.putExtra(EXTRA_CLIENT, client.getAddress());
	                intent.putExtra(EXTRA_DATA_INDEX, receivedData.Index);
	                intent.putExtra(EXTRA_DATA_MODE, receivedData.Mode);
	                intent.putExtra(EXTRA_DATA_FUNC, receivedData.Func);
	                intent.putExtra(EXTRA_DATA_VALUESTRING, receivedData.ValueString);
	                intent.putExtra(EXTRA_DATA_UNIT, receivedData.Unit);
	                intent.putExtra(EXTRA_DATA_VALUE, receivedData.Value);
	                mContext.sendBroadcast(intent);
				}
				leftlength -= ONE_DATA_LENGTH;
        	}
        	
            // Returning here keeps the tail decided on the error path, either cleared or resynced
            // from the next sign byte, from being replaced by the normal leftover below.
            if (ERROR_NONE != result)
            {
                MSG_ERROR("handleReceivedData, Parse received data fail, result = "+result);
                return;
            }
  
            // Keep the incomplete data for the next call
            if (0< leftlength)
            {
                ByteBuffer tmpt = ByteBuffer.allocate(leftlength);
                tmpt.put(tmp, i, leftlength);
                mDataLeft = tmpt.array();
                mDataLeftLength = leftlength;
            }
            else
            {
                mDataLeft = null;
                mDataLeftLength = 0;
            }
        }
        else
        {
            MSG_ERROR("handleReceivedData, Invalid argument");
        }
    }
    
	/**
	 * Compares the unit without regard to case. "mV", "μA", "Ω", "nF" and "Hz" are rounded to 5
	 * decimals, e.g. 12.345678 gives 12.34568; "A", "MΩ" and "MHz" are multiplied by 1000, e.g.
	 * 1.5 gives 1500.0; any other unit returns the value unchanged.
	 */
	private double unifiedUnit(double oValue, String unit)
	{
		double v = oValue;
		
		if (unit.equalsIgnoreCase("mV") || unit.equalsIgnoreCase("\u03bcA")
				|| unit.equalsIgnoreCase("\u03A9") || unit.equalsIgnoreCase("nF") || unit.equalsIgnoreCase("Hz"))
		{
			// BigDecimal takes the exact binary value of the double, and HALF_DOWN sends only
			// exact ties toward zero; every other value goes to the nearer 5-decimal result.
			BigDecimal df = new BigDecimal(oValue);    
			v = df.setScale(5,BigDecimal.ROUND_HALF_DOWN).doubleValue();
		}
		else if (unit.equalsIgnoreCase("A") || unit.equalsIgnoreCase("M\u03A9")
				|| unit.equalsIgnoreCase("MHz"))
		{
			v = oValue * 1000;
		}
		
		return v;
	}
	
    /**
     * Sends one reading as ACTION_DATA_RECEIVED with the same extras handleReceivedData sets
     * inline; in this class only handleReceivedData2 calls it.
     */
    private void setDataBrocast(MultimeterClient client, MultimeterReceivedData receivedData)
    {
		Intent intent = new Intent(ACTION_DATA_RECEIVED);
		intent.putExtra(EXTRA_CLIENT, client.getAddress());
		intent.putExtra(EXTRA_DATA_INDEX, receivedData.Index);
		intent.putExtra(EXTRA_DATA_MODE, receivedData.Mode);
		intent.putExtra(EXTRA_DATA_FUNC, receivedData.Func);
		intent.putExtra(EXTRA_DATA_VALUESTRING, receivedData.ValueString);
		intent.putExtra(EXTRA_DATA_UNIT, receivedData.Unit);
		intent.putExtra(EXTRA_DATA_VALUE, receivedData.Value);
		mContext.sendBroadcast(intent);
    }
    
}
