package com.bradario.Multimeter;

/**
 * One segment-coded frame as handleReceivedData2 decodes it: function, unit, the four digits with
 * their valid flags, the decimal point, the polarity and the resulting value.
 */
public class MultimeterDataCell {
	public int func_type;
	public int unit;
	public int sun1, sun2, sun3, sun4;
	public int sun1_en, sun2_en, sun3_en, sun4_en;
	public int dot;
	public int dot_en;
	public int polarity;
	public double data_sum;
}
