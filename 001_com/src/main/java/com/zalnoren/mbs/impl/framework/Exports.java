package com.zalnoren.mbs.impl.framework;

import java.util.Collection;

/**
 * Designed to hold reference to the package exports in
 * run-time module descriptor object
 * 
 */
class Exports {
	private Object exportsObj;
	/**
	 * The module descriptor type is loaded by reflection, so this class compiles and loads on
	 * runtimes without it.
	 */
	private Class<?> delegate; 
	
	Exports(Object targetObj) throws Exception{
		delegate = Class.forName(JavaProfile.LANG + "module.ModuleDescriptor$Exports");  
		exportsObj = targetObj;
	}

	String getPackage() throws Exception {
		return available() ? 
				(String //
						// return source of exported package
						) delegate.getMethod("source").invoke(exportsObj) : 
						// else return null
						null;
	}
	
	// Available only if the export has no targets, i.e. it is unqualified
	private boolean available() throws Exception {
		return ((Collection //
				// Return target value for the source package of the exports
				) delegate.getMethod("targets").invoke(exportsObj)).isEmpty();
	}
}
