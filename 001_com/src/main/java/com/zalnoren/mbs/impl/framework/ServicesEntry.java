package com.zalnoren.mbs.impl.framework;

import java.util.List;
import java.util.TreeSet;

/**
 * This class represents entry in LDAP Search.
 */
class ServicesEntry {
	/** Service filters which matches the service */
	List<LDAPSearch> filters;
	/** Service references of the services which matches the this entry */
	TreeSet<ServiceReferenceImpl<?>> references;
	
	/**
	 * Leaves filters and references null; the caller must fill them in before use.
	 */
	ServicesEntry() {}
	
	ServicesEntry(List<LDAPSearch> filters, TreeSet<ServiceReferenceImpl<?>> references) {
		this.filters = filters;
		this.references = references;
	}
}
