/*
 * Enumerates a snapshot of the merged properties that FWProps exposes. mergeProps and mergeKeys
 * combine four stores: the bundle-specific properties from FwImplAccess, Framework.configProps,
 * Framework.bcprops and the System properties. The constructor takes the merged keys for NAMES and
 * KEYS, or the merged values for ELEMENTS. hasMoreElements may read ahead a String name into
 * nextName, and nextElement returns it next.
 */
package com.zalnoren.util.common;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class PropsEnum implements Enumeration {
	Enumeration _enum;
	int type;
	String nextName;
	static final int NAMES = 0;
	static final int KEYS = 1;
	static final int ELEMENTS = 2;
	
	PropsEnum(FWProps fwprops, int type) {
    		this.type = type; 
    		// The set or table is built here, so changes to the stores after construction are not
    		// seen by this enumeration.
    		_enum = type < ELEMENTS ? Collections.enumeration(mergeKeys(fwprops)) : mergeProps(fwprops).elements();
	}

	static Hashtable mergeProps(FWProps fwprops) {
		Hashtable table = new Hashtable(fwprops.size(), 1);
		if (fwprops.symbolicName != null) {
			Enumeration fwImplAccProps = FwImplAccess.propertyKeys(fwprops.symbolicName);
			if (fwImplAccProps != null) {
				while (fwImplAccProps.hasMoreElements()) {
					String key = (String) fwImplAccProps.nextElement();
					table.put(key, FwImplAccess.getPropertyRM(fwprops.symbolicName, key));
				}
			}
		}
 
		// Stores are read from highest to lowest priority, and a key already in the table is
		// skipped, so each key keeps its first value; a configProps key shadows the same key in
		// bcprops.
		if (Framework.configProps != null) {
			Iterator iter = Framework.configProps.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				if (!table.containsKey(key)) {
					table.put(key, entry.getValue());
				}
			}
		}
		
		Iterator iter = Framework.bcprops.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			if (!table.containsKey(key)) {
				table.put(key, entry.getValue());
			}
		}
		
		iter = fwprops.sysProps.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			if (!table.containsKey(key)) {
				table.put(key, entry.getValue());
			}
		}
		return table;
	}

	/**
	 * A HashSet collapses keys present in several stores into one entry.
	 */
	static Set mergeKeys(FWProps fwprops) {
		HashSet set = new HashSet();
		if (fwprops.symbolicName != null) {
			Enumeration fwImplAccProps = FwImplAccess.propertyKeys(fwprops.symbolicName);
			if (fwImplAccProps != null) {
				while (fwImplAccProps.hasMoreElements()) {
					set.add(fwImplAccProps.nextElement());
				}
			}
		}
 
		if (Framework.configProps != null) {
			set.addAll(Framework.configProps.keySet());
		}
		
		set.addAll(Framework.bcprops.keySet());
		set.addAll(fwprops.sysProps.keySet());
		
		return set;
	}

	public boolean hasMoreElements() {
	    	if (nextName != null) {
	    		return true;
	    	}
	    	
	    	// Names skip non-String keys; the first String found is held in nextName so the
	    	// following nextElement returns it instead of losing it.
	    	if (type == NAMES) {
	    		while (_enum.hasMoreElements()) {
	    			Object elem;
	    			if ((elem = _enum.nextElement()) instanceof String) {
	    				nextName = (String) elem;
	    				return true;
	    			}
	    		}
	    	}
	    	
	    	// For NAMES this is reached only after the loop has drained _enum, so it answers
	    	// false.
	    	return _enum.hasMoreElements();
	}

	public Object nextElement() {
	    	if (nextName != null) {
	    		String _nextName = nextName;
	    		nextName = null;
	    		return _nextName;
	    	}
	    	
	    	if (type == NAMES) {
	        	while (_enum.hasMoreElements()) {
	        		Object elem;
	    			if ((elem = _enum.nextElement()) instanceof String) {
	    				return elem;
	    			}
	        	}
	    	}
	    	
	    	return _enum.nextElement();
	}
}
