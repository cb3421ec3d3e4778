package com.bradario.Multimeter.control.devConfig;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.R;

import java.util.Locale;

public class DevConfigOwon implements IDevConfig{
	@Override
	public String getWEBSITE() {
		return "www.vendor-two.example";
	}
	@Override
	public String getTEL() {
		String TEL;
		// A language code of "zh" selects the alternate number and any other language selects the
		// general one. The locale is read on every call, so a locale change takes effect without a
		// new instance.
		if(Locale.getDefault().getLanguage().equals("zh")){
			TEL = "0000-000-002";
		}else{
			TEL = "+00.000.000.0002"; 
		}
		return TEL ;
	}
	@Override
	public String getEMAIL() {
		String EMAIL;
		if(Locale.getDefault().getLanguage().equals("zh")){
			EMAIL = "sales-cn@vendor-two.example";
		}else{
			EMAIL = "sales@vendor-two.example"; 
		}
		return EMAIL;
	}
	@Override
	public int getICON() {
		return R.drawable.about_logo_owon;
	}
	@Override
	public boolean isUpgradeOn() {
		return true;
	}
	@Override
	public boolean isOwonCopyright() {
		return true;
	}
}
