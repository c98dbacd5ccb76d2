/*
 * Routes JSON command strings to handler services chosen by a case-insensitive handler type. The
 * OSGi runtime registers and unregisters handlers in a map keyed by each handler's lowercased key;
 * a later handler with the same key replaces the earlier one. dispatchCommand parses the command
 * into a string-to-string map and reads "CommandHandlerType" and "Command". It then returns the
 * chosen handler's status. A parse failure gives FAILURE, and a missing type or unknown handler
 * gives NOTSUPPORTED, with the error message appended to the optional failureReason buffer.
 */
package com.ge.dspmicro.device.commandframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CommandDispatcher module represents a centralized dispatcher that takes a command
 * and dispatches the command to the appropriate command handler in the framework.
 * 
 * Once the Command Handler processes the command, it returns a CommandStatus to indicate whether command
 * was executed successfully or not.
 */
@Component(name = "com.ge.dspmicro.device.command.dispatcher", provide = ICommandDispatcher.class)
public class CommandDispatcher implements ICommandDispatcher {

	private static Logger _logger = LoggerFactory
			.getLogger(CommandDispatcher.class);
	private static CommandFrameworkResources _resource = CommandFrameworkResources
			.getInstance();
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Keys are always stored lowercased, and lookups lowercase the requested type too, so "Modbus"
	 * and "MODBUS" both resolve to the entry under "modbus".
	 */
	private Map<String, ICommandHandler> commandHandlerMap = new HashMap<String, ICommandHandler>();

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Emptying the map on deactivation drops every handler reference, so a later activation
		// starts with only the handlers injected again.
		commandHandlerMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Stopped");
		}
	}

	/** OSGi dependency injection methods to load CommandHandlers **/
	@Reference(type = '*')
	public void addCommandHandler(ICommandHandler commandHandler) {
		// remove existing if found
		if (commandHandlerMap.remove(commandHandler.getKey().toLowerCase()) != null) {
			// A handler was already registered under this key; it has just been removed and is
			// replaced by the new one below.
			_logger.warn(_resource.getString(
					"CommandDispatcher.existing_handler",
					commandHandler.getKey()));
		}
		commandHandlerMap.put(commandHandler.getKey().toLowerCase(),
				commandHandler);
	}

	public void removeCommandHandler(ICommandHandler commandHandler) {
		// Removal goes by key alone, so it removes whichever handler currently holds that
		// lowercased key.
		commandHandlerMap.remove(commandHandler.getKey().toLowerCase());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.dspmicro.device.api.commandframework.ICommandDispatcher#dispatchCommand
	 * (java.lang.String)
	 */
	public CommandStatus dispatchCommand(String command) {
		// Passing null for the URL and buffer means the failure reason is only logged.
		return dispatchCommand(command, null, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.dspmicro.device.api.commandframework.ICommandDispatcher#dispatchCommand
	 * (java.lang.String, java.net.URL)
	 */
	public CommandStatus dispatchCommand(String command, URL url) {
		return dispatchCommand(command, url, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.dspmicro.device.api.commandframework.ICommandDispatcher#dispatchCommand
	 * (java.lang.String, java.net.URL, java.lang.StringBuffer)
	 */
	public CommandStatus dispatchCommand(String command, URL url,
			StringBuffer failureReason) {
		if (_logger.isInfoEnabled()) {
			_logger.info(_resource.getString("CommandDispatcher.command_received",
					command, url));
		}

		Map<String, String> dataMap = null;

		try {
			TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
			};
			// A JSON literal null parses to a null map rather than an exception, so it is
			// converted into an IOException to share the error path below.
			dataMap = (Map<String, String>) mapper.readValue(command, typeRef);
			if (dataMap == null) {
				throw new IOException();
			}
		} catch (IOException e) {
			String errMsg = _resource
					.getString("CommandDispatcher.command_data_read.error");
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			_logger.error(errMsg);
		}

		// dataMap is null here only when parsing failed in the block above.
		if (dataMap == null) {
			return CommandStatus.FAILURE;
		}

		String handlerType = dataMap.get("CommandHandlerType");
		// commandValue may be null when the JSON has no "Command" entry; it is passed on
		// unchanged.
		String commandValue = dataMap.get("Command");

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString(
					"CommandDispatcher.handlertype_received", handlerType));
		}

		// NOTSUPPORTED stays the result for both a missing handler type and a type with no
		// registered handler.
		CommandStatus status = CommandStatus.NOTSUPPORTED;

		// check if command type is known
		if (handlerType == null) {
			String errMsg = _resource
					.getString("CommandDispatcher.command_type_unknown");
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			_logger.error(errMsg);
			return status;
		}

		// lookup the command handler based on command type
		ICommandHandler handler = commandHandlerMap.get(handlerType
				.toLowerCase());
		if (handler != null) {
			// The handler receives the handler type in its original case, not the lowercased
			// lookup key.
			status = handler.processCommand(handlerType, commandValue, url,
					failureReason);
		} else {
			String errMsg = _resource.getString(
					"CommandDispatcher.command_notsupported", handlerType);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			_logger.error(errMsg);
		}
		return status;

	}
}
