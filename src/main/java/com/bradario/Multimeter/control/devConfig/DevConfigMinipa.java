package com.bradario.Multimeter.control.devConfig;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.R;

public class DevConfigMinipa implements IDevConfig{	
	@Override
	public String getWEBSITE() {
		return "www.vendor-one.example";
	}
	@Override
	public String getTEL() {
		return "00 00 0000-0001";
	}
	@Override
	public String getEMAIL() {
		return "support@vendor-one.example";
	}
	@Override
	public int getICON() {
		return R.drawable.about_logo_minipa;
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
