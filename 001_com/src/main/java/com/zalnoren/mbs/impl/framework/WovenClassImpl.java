package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.protectedtypes.DynamicImportList;

import java.security.ProtectionDomain;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The implementation of the <code>org.osgi.framework.hooks.weaving.WovenClass</code> interface.
 */
public class WovenClassImpl implements WovenClass {
    
    /**
     * A woven class starts in TRANSFORMING; once it reaches TRANSFORMING_FAILED, setState ignores
     * every later change.
     */
    private int state = WovenClass.TRANSFORMING;
    private boolean weavingCompleted = false;
    private byte[] bytes = null;
    private String name = null;
    private Class<?> definedClass = null;
    private BundleWiring bundleWiring = null;
    private DynamicImportList<String> dynamicImports = null;
    
    private static final int DEFAULT_DYNAMIC_IMPORT_LIST_SIZE = 2;
    
    /**
     * Constructor of <code>WovenClassImpl</code>
     */
    WovenClassImpl(String name, byte[] array, BundleWiring bundleWiring) {
		this.name = name;
		this.bytes = array;
		this.bundleWiring = bundleWiring;
		this.dynamicImports = new DynamicImportList<String>(DEFAULT_DYNAMIC_IMPORT_LIST_SIZE,
					(BundleImpl)bundleWiring.getBundle());
	}

    /**
     * Returns current state of the woven class.
     * 
     * @return current class state
     */
	public int getState() {
		return this.state;
	}

	/**
	 * Sets state and notifies the woven class listeners about the change.
	 */
    void setState(int newState) {
    	
    	// TRANSFORMING_FAILED is terminal: listeners are not notified again and the state stays
    	// put.
    	if (this.state == TRANSFORMING_FAILED)
    		return;
    	else {
    		this.state = newState;
    		// Listeners see the new state before the implied permissions are added for
    		// TRANSFORMED.
    		WeavingHooksSupport.callWovenClassListeners(this);
    		
    		//add all implied permissions for the bundle
    		if (this.state == TRANSFORMED)
    			this.dynamicImports.addAllImpliedPerms();
    	}
    }

	/**
	 * Returns this class <code>BundleWiring</code> object.
	 * 
	 * @return this class <code>BundleWiring</code> object
	 */
    public BundleWiring getBundleWiring() {
        return this.bundleWiring;
    }
    
    private void checkCaller() {
    	if (Framework.useSecurity)
    		Framework.security.checkAdminPermission(bundleWiring.getBundle(), 
					"weave");
    }

	/**
	 * Returns class content. 
	 * 
	 * @return returns class content
	 */
    public byte[] getBytes() {
    	return this.getBytes(true);
    }
    
    /**
     * With check false, the permission check is skipped and the internal array is returned
     * uncopied, so framework callers must not modify it. After weaving is complete, checked
     * callers get a copy instead.
     */
    byte[] getBytes(boolean check) {
    	if (check)
    		checkCaller();
		return (this.weavingCompleted && check)
									? this.bytes.clone()
									:this.bytes;
	}

    /**
     * Returns the class name.
     * 
     * @return class name
     */
	public String getClassName() {
		return this.name;
	}

	/**
	 * Returns defined <code>Class</code> object if it is already defined, otherwise <CODE>null</CODE>.
	 * 
	 * @return defined <code>Class</code> object
	 */
	public Class<?> getDefinedClass() {
		return this.definedClass;
	}
	
	/**
	 * Sets defined <code>Class</code> object and sets <code>State</code> to DEFINED.
	 * 
	 * @param clazz defined <code>Class</code> object
	 */
	void setDefinedClass(Class<?> clazz) {
		this.definedClass = clazz;
		// Setting DEFINED goes through setState, so listeners are notified, unless the class
		// already failed.
		this.setState(WovenClass.DEFINED);
	}
    
    /**
     * Returns the list of dynamic imports added by hooks. 
     * 
     * @return list of dynamic imports
     */
    public List<String> getDynamicImports() {
        // The list itself is returned, so hooks add imports to it directly; it becomes immutable
        // once weaving completes.
        return dynamicImports;
    }

	/**
	 * Returns the <code>ProtectionDomain</code> of the defined class.
	 * 
	 * @return <code>ProtectionDomain</code> of this class
	 */
    public ProtectionDomain getProtectionDomain() {
    	// Before the class is defined, the domain comes from the owning bundle; it is null when
    	// that bundle is not a BundleImpl.
    	if (this.definedClass != null)
    		return this.definedClass.getProtectionDomain();
    	else {
    		Bundle bundle = bundleWiring.getBundle();
    		if (bundle instanceof BundleImpl) {
    			BundleImpl bundleImpl = (BundleImpl) bundle;
    			return FwImplAccess.getProtectionDomain(bundleImpl);
    		}
    	}
    	
		return null;
    }

    /**
     * Returns if all the transformations are finished for this woven class.
     * 
     * @return result for transformation completeness 
     */
	public boolean isWeavingComplete() {
		return this.weavingCompleted;
	}
	
	/**
	 * Completion freezes both the bytes and the dynamic import list, so setBytes throws and the
	 * list rejects changes afterwards.
	 */
	void setWeavingCompleted() {
		this.weavingCompleted = true;
		this.dynamicImports.setImmutableFlag(true);
	}

	/**
	 * Sets class content. Requires the "weave" admin permission when security is on. 
	 * 
	 * @param newBytes the content to set
	 */
	public void setBytes(byte[] newBytes) {
		// The permission check runs before argument and state checks, so an unauthorized caller
		// gets a security error even for null input.
		checkCaller();
		
		if (newBytes == null)
			throw new NullPointerException("newBytes cannot be null.");
		else if (this.weavingCompleted)
			throw new IllegalStateException("Weaving completed!");
		else
			this.bytes = newBytes;
	}
}
