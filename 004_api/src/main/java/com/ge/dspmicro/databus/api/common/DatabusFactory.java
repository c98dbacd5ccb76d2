package com.ge.dspmicro.databus.api.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to the Databus clients supplied by a communication provider.
 * The factory implementation is instantiated by class name, taken from a system property
 * or a default. This class implements the singleton pattern.
 *
 */
public abstract class DatabusFactory {
	
	private final static Logger _logger = LoggerFactory.getLogger(DatabusFactory.class);
	
	// constants	
	private static final String SYSTEM_PROPERTY = "com.ge.dspmicro.databus.DatabusFactory";
	private static final String DEFAULT_FACTORY = "com.ge.dspmicro.databus.mqtt.api.MqttDatabusFactory";
	
	// static singleton instance
	private static DatabusFactory factoryImpl = null;
	
	/**
	 * Protected constructor to implement singleton pattern. External 
	 * clients must use getInstance.
	 */
	protected DatabusFactory() {
	}    
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @throws DatabusException if already initialized or the factory cannot be instantiated
	 */
	public static DatabusFactory getInstance() {

		String factoryClass = System.getProperty(SYSTEM_PROPERTY);		
		// An empty property value is treated like an unset one and falls back to the default
		// factory.
		if (factoryClass == null || factoryClass.length() == 0) {
		    factoryClass = DEFAULT_FACTORY;
		}
		
		return getInstance(factoryClass);
	}
	
	/**
	 * Returns the singleton instance. 
	 * 
	 * @param factoryClassName  The factory class name to instantiate.
	 * @throws DatabusException if already initialized or the factory cannot be instantiated
	 */
	public static DatabusFactory getInstance(final String factoryClassName) {

		// Only the first successful call returns the instance; every later call throws, even with
		// the same class name.
		if (factoryImpl != null) {
			_logger.error("DatabusFactory has already been initialized.");
			throw new DatabusException("DatabusFactory has already been initialized.");
		}
		
		try {
			// The class needs an accessible no-argument constructor and must extend
			// DatabusFactory; a failed load or cast leaves factoryImpl null, so a later call may
			// retry.
			factoryImpl = (DatabusFactory) Class.forName(factoryClassName).newInstance();
		} catch (Exception ee) {
			_logger.error("Unable to instantiate factory implementation " + factoryClassName, ee);
			throw new DatabusException("Unable to instantiate factory implementation " + factoryClassName, ee);
		}
			
		return factoryImpl;
	}
	
	/**
	 * Returns an implementation of the IDatabus interface supplied by
	 * the communication provider specified.
	 */
	public abstract IDatabus getDatabusInstance(final String commProviderPid);

}
