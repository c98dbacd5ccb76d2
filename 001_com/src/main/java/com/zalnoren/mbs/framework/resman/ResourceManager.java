package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * The <tt>ResourceManager</tt> interface abstracts the framework resource
 * framework. The framework resource manager is responsible for controlling how
 * much resources does a spectific piece of code (where grouping is applied to
 * bundles, threads or groupe of threads) consumes, and reserve a priori this
 * ammount using the framework resource manager.
 *
 * <p>It is also responsible for managing memory, cpu and flash granularly.
 * That is within each context and every resource limit violation may raise an
 * event that can then be handled within the context policy.
 *
 * <p>Stating a resource request or a policy for a context should be done by
 * using the <tt>ExternalizableDictionary</tt> and passing it to the manager
 * while using any of the manager's methods. The keys of the dictionary should
 * map those defined in this <tt>ResourceManger</tt> interface.
 *
 */
public interface ResourceManager extends ResourceConstants {

    /**
     * Returns the name of the pre-defined contexts if there are such.
     *
     * @return the name reference to the pre-defined contexts
     */
    String[] listContextNames();

    /**
     * Returns the context name of the bundle with the given symbolic name.
     *
     * @param symName the bundle symbolic name
     * @return the context name
     */
    String getBundleContextName(String symName);

    /**
     * Get the resources requirements for a context.
     *
     * @param contextName the context name
     * @return a dictionary of the requirement
     * @throws IllegalArgumentException
     * @see #getResourceAllocations(String)
     */
    ExternalizableDictionary getResourceRequirements(String contextName) throws IllegalArgumentException;

    /**
     * Get the resources allocations for a context.
     *
     * @param contextName the context name
     * @return a dictionary of the requirement
     * @throws IllegalArgumentException
     * @see #getResourceRequirements(String)
     */
    ExternalizableDictionary getResourceAllocations(String contextName) throws IllegalArgumentException;

    /**
     * Returns JVM allocated and available resources
     *
     * @return the dictionary with system resources
     */
    ExternalizableDictionary getSystemDefaults();

    /**
     * Switch the context to the given object's resource context.
     *
     * @param resourceObject the object whose context to switch to. To work properly
     *      the object should belong to an imported package if the package is limited.
     * @return the name of the old context or the same if the context is not switched
     */
    String switchToObjectContext(Object resourceObject);

    /**
     * Switch the context to the given context name.
     * Please note that only objects from packages belonging to this
     * context and packages which are exported will be passed. It is the
     * callers responsability to make sure the object is passed properly.
     *
     * @param context the context name. If null the context will switch to
     *      the generic context
     * @return the context of the old context or the same if the context is not switched
     */
    String switchToContext(String context);

    /**
     * Switch the thread to the given context name.
     * Please note that only objects from packages belonging to this
     * context and packages which are exported will be passed. It is the
     * callers responsability to make sure the object is passed properly.
     *
     * @param thread the thread object
     * @param context the context name.
     *      If null the context will switch to the generic context
     * @return the context of the old context or the same if the context is not switched
     */
    String switchToContext(Thread thread, String context);

    /**
     * Switch the context to the bundle resource resource context.
     *
     * @param bundle the bundle to switch to
     * @return the context of the old context or the same if the context is not switched
     */
    String switchToBundleContext(Bundle bundle);

    /**
     * Return the context name.
     *
     * @return the current context
     */
    String getCurrentContextName();

    /**
     * Get the specified thread's cpu usage
     *
     * @param thread the thread
     * @return the thread's cpu usage
     */
    float getCpuUsage(Thread thread);

    /**
     * Returns an unmodifiable <tt>List</tt> of references to the running in a context threads
     * @param cn the context name
     * @return List the running threads
     */
    List getThreads(String cn);

    /**
     * Returns the name of the context this thread has been filed to
     * @param thread the thread
     * @return the context name
     */
    String getContextName(Thread thread);

    /**
     * Get the policy for the resource context.
     *
     * @return the policy for this context
     */
    ExternalizableDictionary getPolicy();

    /**
     * Set new policy for this context.
     *
     * @param policy the policy for this context
     */
    void setPolicy(ExternalizableDictionary policy);

    /**
     * Adds a custom violation policy for the resource context.
     *
     * @param policy the violation policy to add
     * @return true if added successfully
     */
    boolean addPolicy(ExternalizableDictionary policy);

    /**
     * Removes the violation policy from the resource context.
     *
     * @param types the violations to remove
     * @return true if removed successfully
     */
    boolean removePolicy(String[] types);

    /**
     * Removes the violation policy from the resource context.
     *
     * @param policy the violation policy to remove
     * @return true if removed successfully
     */
    boolean removePolicy(ExternalizableDictionary policy);

}
