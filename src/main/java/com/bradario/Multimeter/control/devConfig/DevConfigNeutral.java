/*
 * A variant with no contact details: all three contact getters return null, so anything showing
 * them receives null. Only a neutral logo is supplied, and both flags are false.
 */
package com.bradario.Multimeter.control.devConfig;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.R;

public class DevConfigNeutral implements IDevConfig {
	@Override
	public String getWEBSITE() {
		return null;
	}
	@Override
	public String getTEL() {
		return null;
	}
	@Override
	public String getEMAIL() {
		return null;
	}
	@Override
	public int getICON() {
		return R.drawable.about_logo_temp_neutral;
	}
	@Override
	public boolean isUpgradeOn() {
		return false;
	}
	@Override
	public boolean isOwonCopyright() {
		return false;
	}	
}
