package com.bradario.Multimeter.control.devConfig;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.R;

public class DevConfigPromax implements IDevConfig {
	@Override
	public String getWEBSITE() {
		return "www.vendor-three.example";
	}
	@Override
	public String getTEL() {
		return "+00 00 000 00 03";
	}
	@Override
	public String getEMAIL() {
		return "info@vendor-three.example";
	}
	@Override
	public int getICON() {
		return R.drawable.about_logo_promax;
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
