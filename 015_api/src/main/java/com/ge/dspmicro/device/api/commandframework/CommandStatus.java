package com.ge.dspmicro.device.api.commandframework;

/**
 * Result of a device command.
 */
public enum CommandStatus {
	/** The command was carried out */
	SUCCESS,
	/** The command failed */
	FAILURE,
	/** No handler supports the command */
	NOTSUPPORTED,
	/** The command was accepted and is carried out later */
	DELIVERED
}
