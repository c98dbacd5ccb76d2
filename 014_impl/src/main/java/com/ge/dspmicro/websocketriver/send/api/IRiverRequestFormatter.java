package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * Turns river data into the text message the destination service expects.
 */
public interface IRiverRequestFormatter {

	/**
	 * @param transferId the id of the transfer; the message carries it so that the answer can be
	 *            matched
	 * @param data the data
	 * @return the message
	 */
	public String generateRequest(UUID transferId, InputStream data);
}
