package com.ge.dspmicro.databus.api.command;

/**
 * CommandStatus represents command status/results. It is a companion to {@link CommandDescriptor}.
 */
public class CommandStatus {
}
