package com.zalnoren.util.common;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * This class is used to hide internal Framework and Bundle properties 
 */
class FWProps extends Properties {
    
	/**
	 * Fallback store for every key not held in the locale, setProperty or internal Framework and
	 * Bundle properties.
	 */
	Properties sysProps;
    String symbolicName;
    
    FWProps(BundleContext bc) {
    	if (bc != null) {
            symbolicName = bc.getBundle().getSymbolicName();
    	}
    	
    	/**
    	 * All non contained into internal Framework and Bundle Properties elements
    	 * are delegated to System Properties. 
    	 */
    	this.sysProps = System.getProperties();
    }

    /* (non-Javadoc)
     * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
     */
    public Object put(Object key, Object value) {
    	// Writes go to the setProperty store when it exists, so they never reach the System
    	// properties in that case.
    	if (Framework.configProps != null) {
    		return Framework.configProps.put(key, value);
    	}
    	return sysProps.put(key, value);
    }

    /* (non-Javadoc)
     * @see java.util.Hashtable#get(java.lang.Object)
     */
    public Object get(Object key) {
    	// Lookup order is locale properties, then setProperty properties, then internal Framework
    	// and Bundle properties, then System properties; the first non-null value wins.
    	String value = null;
    	//Get locale property value - if any
    	if (symbolicName != null && key instanceof String) {
        	// Locale properties are only looked up for String keys and only when a bundle context
        	// was given.
        	value = FwImplAccess.getPropertyRM(symbolicName, (String)key);
        	if (value != null) {
        		return value;
        	}    		
    	}
    	
    	//Get property set via setProperty method - if any
    	if (Framework.configProps != null) {
    		value = (String) Framework.configProps.get(key);
    	}
    	
    	//Get internal Framework and Bundle properties
    	if (value == null) {
        	value = (String) Framework.bcprops.get(key);
    	}
    	return value == null 
        		//Get System Property
        		? sysProps.get(key) : value;
    }

    /* (non-Javadoc)
     * @see java.util.Properties#remove(java.lang.Object)
     */
    public Object remove(Object key) {
    	// Only the setProperty store and the System properties are touched; internal and locale
    	// properties cannot be removed, so a later get may still return a value.
    	Object val = null;
    	if (Framework.configProps != null) {
    		val = Framework.configProps.remove(key);
    	}
    	
    	return val == null 
				? sysProps.remove(key) : val;
    }
    
	/* (non-Javadoc)
     * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
     */
    public Object setProperty(String key, String value) {
    	//Set via setProperty is allowed 
    	if (Framework.configProps != null) {
    		return Framework.configProps.put(key, value);
    	}
    	
    	return sysProps.put(key, value);
    }

	/* (non-Javadoc)
     * @see java.util.Properties#getProperty(java.lang.String)
     */
    public String getProperty(String key) {
    	// Same precedence as get, but a non-String value anywhere along the chain makes the whole
    	// lookup return null.
    	String value = null;
    	try {
	    	//Get property from locale properties first - Framework internal, Bundles 
	    	if (symbolicName != null) {
	        	value = FwImplAccess.getPropertyRM(symbolicName, key);
	        	if (value != null) {
	        		return value;
	        	}    		
	    	}
	    	
	    	//Get property set via setProperty method - if any
	    	if (Framework.configProps != null) {
	    		value = (String) Framework.configProps.get(key);
	    	}
	    	
	    	//Get internal Framework and Bundle properties
	    	if (value == null) {
	        	value = (String) Framework.bcprops.get(key);
	    	}
	    	
	    	return value == null 
	        		//Get System Property
	        		? (String) sysProps.get(key) : value;
    	}
    	catch (ClassCastException cce){
    		// A non-String value makes the key read as absent instead of throwing.
    		return null;
    	}
    }

    /* (non-Javadoc)
     * @see java.util.Properties#getProperty(java.lang.String, java.lang.String)
     */
    public String getProperty(String key, String defaultValue) {
    	String value = null;
    	try {
	    	//Get property from locale properties first - Framework internal, Bundles 
	    	//Specified internal Framework and Bundle locale properties can be overridden
	    	//for the particular Bundle with System or setProperty specified properties.
	    	if (symbolicName != null) {
	        	// The locale value is not returned here; a value in the setProperty store
	        	// replaces it, and a locale value skips the later stores.
	        	value = FwImplAccess.getPropertyRM(symbolicName, key);
	    	}
	    	
	    	//Get property set via setProperty method - if any
	    	if (Framework.configProps != null && Framework.configProps.get(key) != null) {
	    		value = (String) Framework.configProps.get(key);
	    	}
	    	
	    	//Get internal Framework and Bundle properties
	    	if (value == null) {
	        	value = (String) Framework.bcprops.get(key);
	    	}
	    	
	    	if (value == null) {
	        	//Get System properties
	    		value = (String) sysProps.get(key);
	    	}
    	}    	
    	catch (ClassCastException cce){
    		// A non-String value yields the default instead of throwing.
    		return defaultValue;
    	}
    	return value == null ? defaultValue : value;
    }
    
	/* (non-Javadoc)
     * @see java.util.Properties#propertyNames()
     */
    public Enumeration propertyNames() {
    	// NAMES skips non-String keys, while KEYS returns them all.
    	return new PropsEnum(this, PropsEnum.NAMES);
    }

    /* (non-Javadoc)
     * @see java.util.Hashtable#keys()
     */
    public Enumeration keys() {
    	return new PropsEnum(this, PropsEnum.KEYS);
    }
   
    /* (non-Javadoc)
     * @see java.util.Hashtable#elements()
     */
    public Enumeration elements() {
    	return new PropsEnum(this, PropsEnum.ELEMENTS);
    }

	/* (non-Javadoc)
     * @see java.util.Hashtable#size()
     */
    public int size() {
    	//Calculate the common size of the Framework and System Properties
    	int size = Framework.bcprops.size() + sysProps.size();
    	// Removes the keys counted twice. For example, 3 internal and 5 System properties sharing
    	// 1 key give 3 + 5 - 1 = 7.
    	Enumeration propKeys = Framework.bcprops.keys();
    	while (propKeys.hasMoreElements()) {
    		if (sysProps.containsKey(propKeys.nextElement())) {
    			size--;
    		}
    	}
    	
    	if (Framework.configProps != null) {
    		size += Framework.configProps.size();
        	propKeys = Framework.configProps.keys();
        	while (propKeys.hasMoreElements()) {
        		Object elem;
        		// A key is subtracted once even when it is also in both lower stores, since those
        		// duplicates were already removed above.
        		if (sysProps.containsKey(elem = propKeys.nextElement()) || Framework.bcprops.containsKey(elem)) {
        			size--;
        		}
        	}
    	}
    	
    	if (symbolicName != null && (propKeys = FwImplAccess.propertyKeys(symbolicName)) != null) {
        	while (propKeys.hasMoreElements()) {
        		Object elem;
        		// Locale keys are never added to size; a locale key is subtracted when it is also
        		// in another store, and a locale-only key is not counted.
        		if (sysProps.containsKey(elem = propKeys.nextElement()) || Framework.bcprops.containsKey(elem) ||
        				(Framework.configProps != null && Framework.configProps.containsKey(elem))) {
        			size--;
        		}
        	}    		
    	}

    	return size;
    }

	/**
     * @see java.util.Properties#list(java.io.PrintStream)
     */
    public void list(PrintStream out) {
        // Listing, loading and saving are refused because this view combines several stores and
        // has no single backing table.
        throw new UnsupportedOperationException();
    }

	/**
     * @see java.util.Properties#list(java.io.PrintWriter)
     */
    public void list(PrintWriter out) {
        throw new UnsupportedOperationException();
    }

	/**
     * @see java.util.Properties#load(java.io.InputStream)
     */
    public void load(InputStream inStream) {
        throw new UnsupportedOperationException();
    }

	/**
     * @see java.util.Properties#loadFromXML(java.io.InputStream)
     */
    public void loadFromXML(InputStream in) {
        throw new UnsupportedOperationException();
    }

	/**
	 * @see java.util.Properties#save(java.io.OutputStream, java.lang.String)
	 */
	public void save(OutputStream out, String comments) {
        throw new UnsupportedOperationException();
	}

	/**
     * @see java.util.Properties#store(java.io.OutputStream, java.lang.String)
     */
    public void store(OutputStream out, String comments) {
    	throw new UnsupportedOperationException();
    }

	/**
     * @see java.util.Properties#storeToXML(java.io.OutputStream, java.lang.String)
     */
    public void storeToXML(OutputStream os, String comment) {
        throw new UnsupportedOperationException();
    }

	/**
     * @see java.util.Properties#storeToXML(java.io.OutputStream, java.lang.String, java.lang.String)
     */
    public void storeToXML(
        OutputStream os,
        String comment,
        String encoding) {
        throw new UnsupportedOperationException();
    }
        
	/* (non-Javadoc)
	 * @see java.util.Hashtable#isEmpty()
	 */
	public synchronized boolean isEmpty() {
		Enumeration propKeys;
    	return Framework.bcprops.isEmpty() && 
    		   sysProps.isEmpty() &&
    		   (Framework.configProps == null || Framework.configProps.isEmpty()) &&
    		   (symbolicName == null || (propKeys = FwImplAccess.propertyKeys(symbolicName)) == null || !propKeys.hasMoreElements());
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#contains(java.lang.Object)
	 */
	public synchronized boolean contains(Object value) {
		// Locale values always take precedence, so any match among them counts without a further
		// check.
		if (symbolicName != null) {
	    	Enumeration values = FwImplAccess.propertyElements(symbolicName);
			if (values != null) {
				while (values.hasMoreElements()) {
					if (values.nextElement().equals(value)) {
						return true;
					}
				}
			}
		}
 
		// The step numbers 0, 1 and 2 must match the priority order used by isKeyEncountered.
		if (Framework.configProps != null && isValueEncountered(Framework.configProps, value, 0)) {
			return true;
		}
		
		if (isValueEncountered(Framework.bcprops, value, 1)) {
			return true;
		}
		
		if (isValueEncountered(sysProps, value, 2)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check if the specified value is contained into the provided properties. A
	 * mapping only counts if its key is not overridden by properties of higher
	 * priority. The step parameter tells which properties are checked: 0 for the
	 * setProperty properties, 1 for the internal Framework and Bundle properties,
	 * 2 for the System properties.
	 * 
	 * @param properties String properties where the value should be searched
	 * @param value Object to be searched for in the specified properties
	 * @param step int demark the priority of the specified properties for contains call
	 * @return boolean is the searched value is valid part of the properties
	 */
	private boolean isValueEncountered(Hashtable properties, Object value, int step) {
		//For deeper check between the property value and property key mapping
		Iterator iter = properties.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			//Check for overridden mapping in the particular properties
			if (isKeyEncountered(key, step)) {
				continue;
			}
			
			// Throws NullPointerException if a store holds a null value.
			if (entry.getValue().equals(value)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if the specified key is overridden by properties of higher priority
	 * than the ones identified by step. Locale properties always override.
	 * 
	 * @param key Object the key to be check
	 * @param step int the number of the properties in the sequence which start from the 
	 * specified property.
	 * @return boolean is the specified key contained at least in one of the 
	 * overriding properties.
	 */
	private boolean isKeyEncountered(Object key, int step) {
		switch (step) {
			// Falls through on purpose: step 2 checks the internal store and the setProperty
			// store, step 1 checks only the setProperty store, and step 0 checks neither.
			case 2:
				if (Framework.bcprops.containsKey(key)) {
					return true;
				}
			case 1:
				if (Framework.configProps != null && Framework.configProps.containsKey(key)) {
					return true;
				}
		}
		
		// Locale properties override every step, including 0.
		if (key instanceof String && symbolicName != null && 
				FwImplAccess.getPropertyRM(symbolicName, (String)key) != null) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#containsValue(java.lang.Object)
	 */
	public boolean containsValue(Object value) {
		return contains(value);
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#containsKey(java.lang.Object)
	 */
	public synchronized boolean containsKey(Object key) {
    	String value = null;
    	//Get internal Framework and Bundle properties first which are not overriden by others
    	if (!Framework.bcprops.containsKey(key) && !sysProps.containsKey(key)) {
    		if (Framework.configProps != null && Framework.configProps.containsKey(key)) {
    			return true;
    		}
    		
	    	//Get property from locale properties 
	    	if (symbolicName != null && key instanceof String) {
	        	value = FwImplAccess.getPropertyRM(symbolicName, (String) key);
	        	if (value != null) {
	        		return true;
	        	}
	    	}
    	}
    	else {
    		return true;
    	}
    	
    	return false;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Hashtable#putAll(java.util.Map)
	 */
	public synchronized void putAll(Map t) {
		// Entries go to exactly one store, chosen the same way as in put.
		if (Framework.configProps != null) {
			Framework.configProps.putAll(t);
		}
		else {
			sysProps.putAll(t);
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#keySet()
	 */
	public Set keySet() {
		// Returns a fresh merged set, so changes to it do not reach the properties.
		return PropsEnum.mergeKeys(this);
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#entrySet()
	 */
	public Set entrySet() {
		// Built from a merged snapshot, so the entries do not write back to the underlying stores.
		return PropsEnum.mergeProps(this).entrySet();
	}

	/* (non-Javadoc)
	 * @see java.util.Hashtable#values()
	 */
	public Collection values() {
		return PropsEnum.mergeProps(this).values();
	}
}
