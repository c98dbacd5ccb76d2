package com.zalnoren.mbs.impl.framework;

/**
 * Implementation of {@link TimeListener} interface for saving storage.
 */
class StorageTimeListener implements TimeListener {
	long timeout;
	
	public StorageTimeListener(long timeout) {
		this.timeout = timeout;
	}
	
	public long getTimeout(){
		return timeout;
	}
	
	/**
	 * The event code is ignored; every call saves the storage types still pending.
	 */
	public void time(int event) {
		EventsManager.saveStorage(EventsManager.storageEventMask);
	}
}
