package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * Carries out the commands of one handler type.
 */
public interface ICommandHandler {

	/**
	 * @param commandHandlerType the handler type named in the command
	 * @param command the command
	 * @param commandUploadUrl where the command uploads its results; may be null
	 * @param failureReason receives the reason of a failure; may be null
	 * @return the result of the command
	 */
	public CommandStatus processCommand(String commandHandlerType, String command, URL commandUploadUrl,
			StringBuffer failureReason);

	/**
	 * @return the handler type this handler serves
	 */
	public String getKey();
}
