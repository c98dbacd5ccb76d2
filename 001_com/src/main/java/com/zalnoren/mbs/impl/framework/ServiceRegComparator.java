package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

/**
 * Orders service registrations by descending ranking, then by ascending service id.
 */
class ServiceRegComparator implements Comparator<ServiceRegistrationImpl<?>>{

	public int compare(ServiceRegistrationImpl<?> o1,
			ServiceRegistrationImpl<?> o2) {
		
		int rank1 = o1.ranking;
		int rank2 = o2.ranking;
		if (rank1 == rank2){
			long id1 = o1.sid;
			long id2 = o2.sid;
			if (id1 == id2)
				return 0;
			else
				return id1 < id2 ? -1 : 1;
		}
		// Higher ranking sorts first, e.g. ranking 10 comes before ranking 5.
		return rank1 < rank2 ? 1 : -1;
	}
}
