package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Class capturing some basic machine adapter information
 *
 */
public class MachineAdapterInfo {
	/**
	 * There are no setters, so all four values stay as given at construction.
	 */
	private String name;
	private String description;
	private String version;
	private String type;
	
	/**
	 * Class constructor containing basic received device information 
	 * @param adapterName Friendly name associated with the adapter 
	 * @param description description of the adapter
	 * @param version Adapter version support formatted MAJOR.MINOR.MICRO.QUALIFIER
	 * @param adapterType Type identifier for the adapter
	 */
	public MachineAdapterInfo(String adapterName, String adapterType, String description, String version) {
		// Argument order is name, type, description, version. Swapping two of these Strings still
		// compiles. The version format is not checked.
		this.name = adapterName;
		this.description = description;
		this.version = version;
		this.type = adapterType;
	}
	
	/**
	 * Obtains the adapter name
	 * @return name associated with the adapter type
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Obtains the adapter description
	 * @return description associated with the adapter
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Obtains the device firmware version that adapter is able to support
	 * @return version of firmware the adapter is able to support
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Obtains the adapter type
	 * @return type associated with the adapter
	 */
	public String getAdapterType () {
		return type;
	}
}
