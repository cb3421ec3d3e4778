/*
 * Per-build contact strings, an about-screen icon resource and two feature flags.
 */
package com.bradario.Multimeter.Interface;

public interface IDevConfig {
	public String getWEBSITE();
	public String getEMAIL();
	public String getTEL();
	public int getICON();
	public boolean isUpgradeOn();
	public boolean isOwonCopyright();
}
