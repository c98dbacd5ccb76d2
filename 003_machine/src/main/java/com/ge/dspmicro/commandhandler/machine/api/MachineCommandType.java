package com.ge.dspmicro.commandhandler.machine.api;

/**
 * This enum contains all possible commands accepted by the predix-machine-handler bundle.
 * To add a command here, you also need to create an new class that implements
 * {@link com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand IMachineCommand}
 */
public enum MachineCommandType {
	REFRESH("refresh"), RESTART("restart"), GET_AVAILABLE_LOGS("get_available_logs"), GETLOG("getlogs"), UPLOADCONFIG(
			"uploadconfig"), ENABLEHTTPTUNNEL("enablehttptunnel"), DISABLEHTTPTUNNEL(
					"disablehttptunnel"), ENABLE_WEB("enableweb"), DISABLE_WEB("disableweb"), SET_POLLING(
							"setpolling"), GET_IP("ipaddress"), OTHER("other");

	private String machineCommand;

	/**
	 * The machine handler type name
	 */
	public static final String MACHINE_HANDLER_TYPE = "Machine";
	/**
	 * Commands that require polling time to be send to the service side as
	 * query parameter
	 */
	public static final String KEY_POLLING_TIME = "PollingTime";

	/**
	 * this key is used to encode the log file name (either stand alone or part
	 * of zip file) as query parameter
	 */
	public static final String KEY_MACHINE_LOG_URI_NAME = "name";

	MachineCommandType(String machineCommand) {
		this.machineCommand = machineCommand;
	}

	/**
	 * get the command from incoming string
	 *
	 * @param command
	 * @return the matching command, or {@link #OTHER} if none matches
	 */
	public static MachineCommandType getMachineCommand(String command) {
		// Blank or null input, and any string matching no wire name, yields OTHER rather than
		// null, so callers never need a null check.
		if ((command != null) && !command.trim().isEmpty()) {
			String commandParam = command.trim();
			// Find the corresponding enum.
			for (MachineCommandType enumCommandValue : MachineCommandType.values()) {
				// Matching is against the wire name returned by toString, not the constant name,
				// so "getlogs" matches GETLOG but "GETLOG" does not match anything except via case
				// folding of "getlogs".
				if (commandParam.equalsIgnoreCase(enumCommandValue.toString())) {
					return (enumCommandValue);
				}
			}
		}

		return OTHER;
	}

	@Override
	public String toString() {
		// Returns the lowercase wire name; changing it changes which incoming strings
		// getMachineCommand accepts.
		return this.machineCommand;
	}
}
