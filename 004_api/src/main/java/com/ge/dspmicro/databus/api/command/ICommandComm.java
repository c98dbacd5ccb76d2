package com.ge.dspmicro.databus.api.command;

/**
 * Interface for command communication services. ICommandComm is responsible for carrying
 * commands from the upstream to the local server and the command execution status from local server
 * to the upstream via the underlying communication provider.
 *
 * This interface allows client applications to subscribe for commands and publish status about
 * the commands.
 */
public interface ICommandComm {
    /** Pid of the service as registered in service registry */
    final public static String SERVICE_PID = "com.ge.dspmicro.databus.commandcomm";
    
    /**
     * Subscribe for a command with the given name.
     *
     * @param commandName Name of command.
     * @param listener Command listener.
     */
    void subscribeCommand(String commandName, ICommandListener listener);
    
    /**
     * Unsubscribe for a command.
     *
     * @param commandName Name of the command to unsubscribe.
     */
    void unsubscribeCommand(String commandName);

    /**
     * Publish the execution status for a command to the message bus.
     * @param transactionID Transaction identifier of the command.
     * @param descriptor Descriptor of the command.
     * @param status Execution status of the command.
     */
    void publishCommandStatus(String transactionID, CommandDescriptor descriptor, CommandStatus status);

    
}
