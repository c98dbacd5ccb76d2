package com.zalnoren.mbs.framework.resman;

import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;

/**
 * This is a custom implementation of Framework Event that will be used on resource over-consumption
 */
public class ResourceEvent extends FrameworkEvent {

    private static final long serialVersionUID = 2720843467372163583L;
    /** the properties of the violation */
    private final Map map;

    /**
     * Creates a new resource event
     * 
     * @param kind the new kind
     * @param source the source class object
     * @param value the given value
     * @param sourceMap the properties of the violation
     */
    public ResourceEvent(int kind, Bundle source, Throwable value, Map sourceMap) {
        super(kind, source, value);
        // The map is kept by reference, not copied, so later changes to it show through the
        // getters.
        this.map = sourceMap;
    }

    /**
     * Gets the brought as specified resource context name property
     *
     * @return The resource context name, or <code>null</code>
     *      if the <code>map</code> does not contain resource context name.
     */
    public String getResourceContextName() {
        // CONTEXT_NAME and RESOURCE_CONTEXT_NAME both equal context_name, so a map built with
        // either key works.
        return (String) this.map.get(ResourceConstants.CONTEXT_NAME);
    }

    /**
     * Gets the brought as specified resource's violation policy property
     *
     * @return The resource's violation policy
     */
    public int getViolationPolicy() {
        // The value must be an Integer. A missing key throws NullPointerException, and another
        // type throws ClassCastException.
        return ((Integer) this.map.get(ResourceConstants.VIOLATION_POLICY)).intValue();
    }

    /**
     * @return the property name in violation
     */
    public String getProperyName() {
        return (String) this.map.get(ResourceConstants.PROPERTY_NAME);
    }

    /**
     * Gets the brought as specified resource's property value in violation
     *
     * @return the value of the property in violation
     */
    public long getPropertyValue() {
        // The value must be stored as a Long. An Integer value throws ClassCastException, and a
        // missing one throws NullPointerException.
        return ((Long) this.map.get(ResourceConstants.PROPERTY_VALUE)).longValue();
    }

    /**
     * Gets the brought as specified resource's property max value in violation
     *
     * @return The max value allocated for that bundle itself
     */
    public long getPropertyMaxValue() {
        return ((Long) this.map.get(ResourceConstants.PROPERTY_MAX_VALUE)).longValue();
    }

}
