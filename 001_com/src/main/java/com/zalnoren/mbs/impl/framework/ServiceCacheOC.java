/*
 * Keeps, for one objectClass and a fixed set of lower-cased property names, an index from property
 * name to the string form of each value to the service references carrying it, plus a "*" entry
 * per property listing every reference that has that property at all. addService files a
 * registration under each indexed property it carries, removeService takes it out again, and
 * getServices answers a single "(key=value)" filter from the index. getServices returns null
 * whenever the filter or objectClass does not fit. String forms of values that are not of a known
 * immutable type are stored in the shared ServiceCache for removeService to read back.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.ServiceRegistrationInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Each ServiceCacheOC is associated with objectClass and property keys.
 */
class ServiceCacheOC {
	static final private String STAR = "*"; //$NON-NLS-1$
	private String objectClass;
	private List<String> propertyNames;
	/**
	 * Property name, then value string or "*", then references; removeService prunes empty lists
	 * and empty inner maps.
	 */
	private Map<String, Map<String, List<ServiceReferenceImpl<?>>>> serviceFilterMap = new HashMap<String, Map<String, List<ServiceReferenceImpl<?>>>>();
	private ServiceCache cache;
	
	/**
	 * The clause is split on ';' with empty tokens dropped, e.g. "a.B;Name;id" gives objectClass
	 * "a.B" and names [name, id]; fewer than two tokens throws IllegalArgumentException.
	 */
	ServiceCacheOC(String clause, ServiceCache cache) {
		this.cache = cache;
		StringTokenizer st = new StringTokenizer(clause, ";", false); //$NON-NLS-1$
		int count = st.countTokens();
		if (count < 2)
			throw new IllegalArgumentException("No property keys or objectClass specified"); //$NON-NLS-1$
		objectClass = st.nextToken();
		propertyNames = new ArrayList<String>(count - 1);
		while (st.hasMoreTokens())
			propertyNames.add(st.nextToken().toLowerCase());
	}

	/**
	 * Null property names are skipped, so a list holding only nulls passes the check but leaves
	 * propertyNames empty.
	 */
	ServiceCacheOC(ServiceRegistrationInfo info, ServiceCache cache) {
		this.cache = cache;
		objectClass = info.getObjectClass();
		List<String> names = info.getPropertyNames();
		if (objectClass == null || objectClass.length() == 0)
			throw new IllegalArgumentException("No objectClass specified"); //$NON-NLS-1$
		if (names == null || names.isEmpty())
			throw new IllegalArgumentException("No property keys specified"); //$NON-NLS-1$
		propertyNames = new ArrayList<String>(names.size());
		for (String name : names)
			if(name != null)
				propertyNames.add(name.toLowerCase());
	}
	
	/**
	 * Only an exact objectClass and a filter with outer parentheses, no inner parentheses and at
	 * least one '=' are handled; the key runs up to the first '=' and the rest is the value, e.g.
	 * "(name=foo)" gives indSep 5, key "name" and value "foo", while "(name=*)" reads the "*"
	 * list. The key is looked up as written, without lower-casing, and the list returned is the
	 * one held in the index.
	 */
	List<ServiceReferenceImpl<?>> getServices(String objectClass, String filter) {
		if (filter == null || filter.length() < 3 || filter.charAt(0) != '(' || filter.charAt(filter.length() - 1) != ')')
			return null;
		if (!this.objectClass.equals(objectClass))
			return null;
		int indSep = -1;
		for (int i = 1; i < filter.length() - 1; i++) {
			char c = filter.charAt(i);
			if (c == '(' || c == ')')
				return null;
			if (c == '=' && indSep == -1)
				indSep = i;
		}
		if (indSep == -1)
			return null;
		String key = filter.substring(1, indSep); 
		String value = filter.substring(indSep + 1, filter.length() - 1);
		Map<String, List<ServiceReferenceImpl<?>>> pMap = serviceFilterMap.get(key);
		return pMap == null ? null : pMap.get(value);
	}
	
	boolean addService(ServiceRegistrationImpl<?> reg, boolean checkObjectClass) {
		// Only registrations whose unregistered field is 0 are indexed; any other value gives
		// false.
		return reg.unregistered == 0 ? addService0(reg, checkObjectClass) : false;
	}

	/**
	 * Returns true if at least one property was indexed. With checkObjectClass the registration's
	 * classes must include this objectClass. Keys from sProps are compared with propertyNames as
	 * given, and adding the same registration twice lists its reference twice.
	 */
	private boolean addService0(ServiceRegistrationImpl<?> reg, boolean checkObjectClass) {
		if (checkObjectClass) {
			boolean found = false;
			for (String objc : reg.classes)
				if (objc.equals(objectClass)) {
					found = true;
					break;
				}
			if (!found)
				return false;
		}
		boolean result = false;
		Enumeration<String> en = reg.sProps.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Object value = reg.sProps.get(key);
			if (value == null || !propertyNames.contains(key))
				continue;
			String valueStr = null;
			// A failing toString skips only this property; the remaining properties are still
			// indexed.
			try {
				valueStr = value.toString();
			} catch (Exception e) {
				if (FWLog.LVL >= 1 && FWLog.services)
					FWLog.instance.error(0L, NLS.fmt("Error getting toString value for property {0} of service registration {1}.", key, reg), e); //$NON-NLS-1$
				continue;
			}
			// Reduce memory usage by caching String representation of property. 
			// It needs to be removed on service unregistration.
			if (!isKnownImmutableType(value))
				cache.addConvertedValue(reg, key, valueStr);
			result = true; // We have at least one successful addition!!!
			List<ServiceReferenceImpl<?>> refList;
			Map<String, List<ServiceReferenceImpl<?>>> pMap = serviceFilterMap.get(key);
			// The first reference seen for a property creates its inner map holding both the value
			// list and the "*" list.
			if (pMap == null) {
				pMap = new HashMap<String, List<ServiceReferenceImpl<?>>>();
				refList = new ArrayList<ServiceReferenceImpl<?>>(4);
				refList.add(reg.sRef);
				pMap.put(valueStr, refList);
				refList = new ArrayList<ServiceReferenceImpl<?>>(4);
				refList.add(reg.sRef);
				pMap.put(STAR, refList);
				serviceFilterMap.put(key, pMap);
			} else {
				refList = pMap.get(valueStr);
				if (refList == null) {
					refList = new ArrayList<ServiceReferenceImpl<?>>(4);
					refList.add(reg.sRef);
					pMap.put(valueStr, refList);
				} else 
					refList.add(reg.sRef);
				refList = pMap.get(STAR);
				if (refList == null) {
					refList = new ArrayList<ServiceReferenceImpl<?>>(4);
					refList.add(reg.sRef);
					pMap.put(STAR, refList);
				} else 
					refList.add(reg.sRef);
			}
		}
		return result;
	}
	
	/**
	 * Walks every indexed property rather than the registration's own keys and removes one
	 * occurrence of the reference from the value list and from the "*" list. Returns true if
	 * anything was removed, and false at once if the registration's classes lack this objectClass.
	 */
	boolean removeService(ServiceRegistrationImpl<?> reg) {
		boolean found = false;
		for (String objc : reg.classes)
			if (objc.equals(objectClass)) {
				found = true;
				break;
			}
		if (!found)
			return false;

		boolean result = false;
		Iterator<Map.Entry<String, Map<String, List<ServiceReferenceImpl<?>>>>> it = serviceFilterMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Map<String, List<ServiceReferenceImpl<?>>>> entry = it.next();
			String propName = entry.getKey();
			// The string stored at add time is preferred over a fresh toString, so the lookup uses
			// the same value key as indexing did.
			String valueStr = cache.searchForConvertedValue(reg, propName);
			if (valueStr == null) {
				Object value = reg.sProps.get(propName);
				if (value == null)
					continue;
				try {
					valueStr = value.toString();
				} catch (Exception e) {
					if (FWLog.LVL >= 1 && FWLog.services)
						FWLog.instance.error(0L, NLS.fmt("Error getting toString value for property {0} of service registration {1}.", propName, reg), e); //$NON-NLS-1$
					continue;
				}
			}
			Map<String, List<ServiceReferenceImpl<?>>> pMap = entry.getValue();
			if (pMap == null)
				continue;
			List<ServiceReferenceImpl<?>> refList = pMap.get(valueStr);
			// There may be no list for valueStr, e.g. when the value was never indexed.
			boolean removed = refList != null && refList.remove(reg.sRef);
			result |= removed;
			if (removed && refList.isEmpty())
				pMap.remove(valueStr);
			// An empty property map is dropped through the iterator, since removing from
			// serviceFilterMap directly inside this loop would throw
			// ConcurrentModificationException.
			if (pMap.isEmpty())
				it.remove();
			else {
				refList = pMap.get(STAR);
				if (refList == null) 
					continue;
				removed = refList.remove(reg.sRef);
				result |= removed;
				if (refList != null && removed && refList.isEmpty())
					pMap.remove(STAR);
				if (pMap.isEmpty())
					it.remove();
			}
		}
		return result;
	}

	/**
	 * Returns true if <code>obj</code> is instance of Number, String, Boolean or Character.
	 * 
	 * @param obj an <code>Object</code>
	 * @return true is <code>obj</code> is an instance of some known immutable type.
	 */
	private boolean isKnownImmutableType(Object obj) {
		return obj instanceof Number || obj instanceof String || obj instanceof Boolean || obj instanceof Character;
	}
}
