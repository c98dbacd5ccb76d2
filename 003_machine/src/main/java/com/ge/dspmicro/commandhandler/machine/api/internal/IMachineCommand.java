package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.impl.CommandException;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;

import java.net.URL;
import java.util.Map;

/**
 * Interface for all Machine Command Handlers
 *
 */
public interface IMachineCommand {
    /**
     *
     * @return the machine command type enum that indicates what this command is
     */
    public MachineCommandType getMachineCommandType();

    /**
     * Do local machine specific work when we receive the command.
     *
     * @param commandMap
     *            Command in Map format
     * @param callback
     *            Callback URL to send results to
     * @return command status
     * @throws CommandException
     *             the command will be treated as failed
     */
    public CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException;
}
