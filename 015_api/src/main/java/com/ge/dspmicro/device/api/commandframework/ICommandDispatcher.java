package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * Dispatches a command to the command handler of its type.
 */
public interface ICommandDispatcher {

	/**
	 * @param command JSON object with the handler type and the command
	 * @return the result of the command
	 */
	public CommandStatus dispatchCommand(String command);

	/**
	 * @param command JSON object with the handler type and the command
	 * @param commandUploadUrl where the command uploads its results; may be null
	 * @return the result of the command
	 */
	public CommandStatus dispatchCommand(String command, URL commandUploadUrl);

	/**
	 * @param command JSON object with the handler type and the command
	 * @param commandUploadUrl where the command uploads its results; may be null
	 * @param failureReason receives the reason of a failure; may be null
	 * @return the result of the command
	 */
	public CommandStatus dispatchCommand(String command, URL commandUploadUrl, StringBuffer failureReason);
}
