package com.ge.dspmicro.device.api.techconsole;

/**
 * The device's technician web console.
 */
public interface ITechconsole {

	/**
	 * The current state may come from enableConsole(false) or disableConsole(false) and so not
	 * survive a restart.
	 */
	public boolean isConsoleEnabled();

	/**
	 * @return true if the watchdog that restarts the container is running
	 */
	public boolean isWatchdogActive();

	/**
	 * @param persist true to keep the state across restarts
	 */
	public void enableConsole(boolean persist);

	/**
	 * @param persist true to keep the state across restarts
	 */
	public void disableConsole(boolean persist);
}
