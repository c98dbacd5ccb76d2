/*
 * Declares class and resource lookup by delegation, each lookup taking a boolean flag, along with
 * boot delegation settings, adding and removing jars, and closing.
 */
package com.zalnoren.mbs.framework.classloader;

import java.io.InputStream;
import java.net.URL;

/**
 * Class and resource loading through the framework's delegation.
 */
public interface IFrameworkLoader {

	public Class loadDelegationClass(String name, boolean sys) throws ClassNotFoundException;
	
	public InputStream getDelegationResourceAsStream(String name, boolean sys);

	public URL getDelegationResource(String name, boolean sys);
	
	public Object[] getBootDelegation();
		
	public void setBootDelegation(boolean boot, String[] packages, String[] p);
	
	public Object addJar(String name) throws Exception;
	
	/**
	 * The parameter has the same opaque Object type that addJar returns.
	 */
	public void removeJar(Object jarinfo);

	public void close(String string, Throwable e);

}
