/*
 * Sorts service references in the reverse of their natural compareTo order, through one shared
 * instance.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

class RevComparator implements Comparator<ServiceReferenceImpl<?>> {
	
	static RevComparator instance = new RevComparator();

	public int compare(ServiceReferenceImpl<?> arg0, ServiceReferenceImpl<?> arg1) {
		return arg1.compareTo(arg0);
	}
}
