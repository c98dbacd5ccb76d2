package com.ge.dspmicro.validateroute.api;

/**
 * The answer of one hop to a ping.
 */
public class PongMessage {

	/**
	 * Result of a ping at a hop.
	 */
	public enum PongStatus {
		/**
		 * A hop reports one of the two results; there is no pending state.
		 */
		SUCCESSFUL, FAILED
	}

	/**
	 * All fields are final, so a pong does not change after it is built.
	 */
	private final String hopName;
	private final PongStatus pongStatus;
	private final String message;

	/**
	 * @param hopName the answering hop
	 * @param pongStatus the result at that hop
	 * @param message text describing the result
	 */
	public PongMessage(String hopName, PongStatus pongStatus, String message) {
		this.hopName = hopName;
		this.pongStatus = pongStatus;
		this.message = message;
	}

	public String getHopName() {
		return hopName;
	}

	public PongStatus getPongStatus() {
		return pongStatus;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "PongMessage [hopName=" + hopName + ", pongStatus=" + pongStatus + ", message=" + message + "]";
	}
}
