package com.ge.dspmicro.river.api;

/**
 * Receives the status of river transfers.
 */
public interface IRiverStatusCallback {

	/**
	 * Category of the content a callback handles.
	 */
	public enum ContentCategory {
		/** Route ping transfers */
		PING
	}

	/**
	 * Called once a transfer has ended.
	 *
	 * @param transferStatus the outcome of the transfer
	 */
	public void transferStatusChange(TransferStatus transferStatus);

	/**
	 * @return the category of content this callback handles
	 */
	public ContentCategory getContentCategory();
}
