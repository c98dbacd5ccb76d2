package com.ge.dspmicro.databus.api.command;

/**
 * CommandDescriptor describes a command to be executed. It is delivered to command listeners
 * for processing. It is a companion to {@link CommandStatus}.
 *
 */
public class CommandDescriptor {
}
