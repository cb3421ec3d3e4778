/*
 * Holds the fields of one multimeter reading, plus its raw bytes, and lets it pass between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order: Index, Mode, Func, ValueString, Unit, Value. SourceData and
 * SourceDataLength are not written, so a rebuilt copy has null and 0 for them.
 */
package com.bradario.Multimeter;

import android.os.Parcel;
import android.os.Parcelable;

public class MultimeterReceivedData implements Parcelable
{
	public byte [] SourceData;
	public int SourceDataLength;
	
	public int	Index;
	public String Mode;
	public String Func;
	public String ValueString;
	public String Unit;
	public double Value;
	
	public MultimeterReceivedData()
	{
		SourceData = null;
		SourceDataLength = 0;
		
		Index = 0;
		Mode = null;
		Func = null;
		ValueString = null;
		Unit = null;
		Value = 0;
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write your object's data to the passed-in Parcel
        dest.writeInt(Index);
        dest.writeString(Mode);
        dest.writeString(Func);
        dest.writeString(ValueString);
        dest.writeString(Unit);
        dest.writeDouble(Value);
	}
	
	public static final Parcelable.Creator<MultimeterReceivedData> CREATOR = new Parcelable.Creator<MultimeterReceivedData>() {
	
	    public MultimeterReceivedData createFromParcel(Parcel in) {
	        MultimeterReceivedData mrd = new MultimeterReceivedData();
	        
	        mrd.Index = in.readInt();
	        mrd.Mode = in.readString();
	        mrd.Func = in.readString();
	        mrd.ValueString = in.readString();
	        mrd.Unit = in.readString();
	        mrd.Value = in.readDouble();
	        
	        return mrd;
	    }
	
	    public MultimeterReceivedData[] newArray(int size) {
	        return new MultimeterReceivedData[size];
	    }
	};
}
