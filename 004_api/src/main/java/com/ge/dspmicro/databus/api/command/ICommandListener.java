package com.ge.dspmicro.databus.api.command;

/**
 * Listener interface for clients interested in receiving commands.
 *
 */
public interface ICommandListener {

    /**
     * Callback method for handling commands. The callback will be invoked when a command previously
     * subscribed to has been received. Using the CommandDescriptor, the user should be able to respond
     * back with command execution status using publishCommandStatus on ICommandComm.
     *
     */
    void commandReceived(CommandDescriptor descriptor);
}
