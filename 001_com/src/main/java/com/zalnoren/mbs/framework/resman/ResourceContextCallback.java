package com.zalnoren.mbs.framework.resman;

import java.util.Map;

/**
 * The interface the <code>ResourceContext</code> objects calls when an event is taking place.
 */
public interface ResourceContextCallback {

    /**
     * Notifies the passed out-of-policy violation props to be processed by the Resource Manager.
     *
     * @param violationProps the map with the out-of-policy violation properties
     */
    void resourceViolationOccurred(Map violationProps);

}
