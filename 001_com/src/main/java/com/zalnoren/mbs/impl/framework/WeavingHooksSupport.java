package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.hooks.weaving.WeavingException;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.hooks.weaving.WovenClassListener;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Main control logic for Weaving Hooks.
 */
public class WeavingHooksSupport {
	
	/**
	 * List with the registered {@link ServiceRegistrationImpl}s
	 */
	static LinkedList<ServiceRegistrationImpl<?>> weavingHooksRegs = new LinkedList<ServiceRegistrationImpl<?>>();
	
	/**
	 * Lock used for accessing the static list with registered {@link WeavingHook} objects
	 */
	static Object LOCK = new Object();
	
	/**
	 * List with the registered {@link ServiceRegistrationImpl}s
	 */
	static LinkedList<ServiceRegistrationImpl<?>> wovenClassListeners = new LinkedList<ServiceRegistrationImpl<?>>();
	
	/**
	 * Add the given woven class listener to the list.
	 * 
	 * @param wovenClassListenerRegistration the registration for woven class listener object that
	 * should be added to the List.
	 */
	static void addWovenClassListener(ServiceRegistrationImpl<?> wovenClassListenerRegistration) {
		// Like the weaving hook list, these changes are made under LOCK.
		synchronized (LOCK) {
			wovenClassListeners.add(wovenClassListenerRegistration);
		}
	}
	
	/**
	 * Remove the given woven class listener from the List.
	 * 
	 * @param wovenClassListenerRegistration a registration for woven class listener object that
	 * should be removed from the List.
	 */
	static void removeWovenClassListener(ServiceRegistrationImpl<?> wovenClassListenerRegistration) {
		synchronized (LOCK) {
			wovenClassListeners.remove(wovenClassListenerRegistration);
		}
	}
	
	/**
	 * Callback all registered wovenClassListeners.
	 * 
	 * @param wovenClassImpl a wovenClass object that can be modified
	 */
	static void callWovenClassListeners(WovenClassImpl wovenClassImpl) {
		// A copy is taken so listeners can register or unregister while being called.
		List<ServiceRegistrationImpl<?>> snapshot;
		synchronized (LOCK) {
			snapshot = new ArrayList<ServiceRegistrationImpl<?>>(wovenClassListeners);
		}
		for (ServiceRegistrationImpl<?> reg : snapshot) {
			if (reg == null || reg.sRef == null) {
				continue;
			}

			WovenClassListener wcl = (WovenClassListener) FwImplAccess.getService(reg.sRef);
			if (wcl == null) {
				continue;
			}
			try {
				if (Framework.useSecurity) {
					Framework.security.doPrivileged(17, wcl, wovenClassImpl, null, null);
				} else {
					wcl.modified(wovenClassImpl);
				}
			} catch (Throwable t) {
				// A listener that fails is logged and the remaining listeners are still called.
				if (FWLog.LVL >= 1 && FWLog.classProvider) {
					FWLog.instance.error(0L, NLS.fmt("Woven class listener {0} throw an error.", wcl), t); //$NON-NLS-1$
				}
			} finally {
				// A service obtained from a factory is released in every case, including when the
				// listener failed.
				FwImplAccess.ungetHookService(reg);
			}
		}
	}
	
	/**
	 * Creates a WovenClassImpl
	 * 
	 * @param name binary name
	 * @param array class bytes
	 * @param definer the bundle wiring defining the class
	 * 
	 * @return the WovenClassImpl created
	 */
	private static WovenClassImpl createWovenClass(String name, byte[] array, BundleWiring definer) {
		return new WovenClassImpl(name, array, definer);
	}
	
	/**
	 * Retrieve a WovenClassImpl
	 * 
	 * @param name binary name
	 * @param array class bytes
	 * @param definer the bundle wiring defining the class
	 * 
	 * @return the loaded class and all the mirrored data
	 */
	static WovenClassImpl getWovenClass(String name, byte[] array, BundleWiring definer) {
		return createWovenClass(name, array, definer);
	}
	
	/**
	 * Add the given weaving hook registration to the List, ordered by descending
	 * ranking and then by ascending service id.
	 * 
	 * @param weavingHookRegistration the registration for weaving hook object to add to the List.
	 */
	static void addWeavingHookRegistration(ServiceRegistrationImpl weavingHookRegistration) {
		synchronized (LOCK) {
			if (!weavingHooksRegs.contains(weavingHookRegistration)){
				
				Iterator iterator = weavingHooksRegs.iterator();
				int index = 0;
				boolean added = false;
				while(iterator.hasNext()){
					ServiceRegistrationImpl current = (ServiceRegistrationImpl)iterator.next();
					if(weavingHookRegistration.ranking < current.ranking || (weavingHookRegistration.ranking == current.ranking && weavingHookRegistration.sid >= current.sid)){
						index++;
					} else {
						if(index == 0){
							weavingHooksRegs.addFirst(weavingHookRegistration);
						} else {
							weavingHooksRegs.add(index, weavingHookRegistration);
						}
						added = true;
						break;
					}
				}
				
				if(!added){
					weavingHooksRegs.addLast(weavingHookRegistration);
				}
				
			}
		}
	}

	/**
	 * Remove the given weaving hook registration from the List.
	 * 
	 * @param weavingHookRegistration a registration for weaving hook object to be removed.
	 */
	static void removeWeavingHookRegistration(ServiceRegistrationImpl weavingHookRegistration) {
		synchronized (LOCK) {
			weavingHooksRegs.remove(weavingHookRegistration);
		}
	}
	
	/**
	 * Updates the internal list if any of the
	 * weaving hook registration is updated.
	 * 
	 * @param serviceRegistration the modified service registration.
	 */
	static void modifiedServiceRegistration(ServiceRegistrationImpl serviceRegistration){
		// first check if the class is of type weaving hook.
		String[] classes = serviceRegistration.classes;
		if(classes != null){
			for(int t = 0; t < classes.length; t++){
				// Only the first class in the weaving hooks package is checked; a hook is removed
				// and re-added so that a ranking change restores the sort order.
				if(classes[t].startsWith("org.osgi.framework.hooks.weaving")){
					// it is some of the hooks 
					if(classes[t].endsWith(".WeavingHook")){
						// it is WeavingHook registration
						removeWeavingHookRegistration(serviceRegistration);
						addWeavingHookRegistration(serviceRegistration);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Method to check if there is any WeavingHook registered in the System.
	 * 
	 * @return true if there is any WeavingHook or false otherwise
	 */
	static boolean anyWeavingHook(){
		synchronized(LOCK){
			return weavingHooksRegs.size() > 0;
		}
		
	}
	
	/**
	 * Calls all Weaving hooks for the given Weaved Class.
	 * 
	 * @param wovenClass the Weaved Class provided to the Weaving Hooks
	 * 
	 * @return the throwable reported by a failing weaving hook, or null if weaving succeeded
	 */
	static Throwable callWeavingHooks(WovenClassImpl wovenClass){
		Throwable throwable = null;
		ServiceRegistrationImpl<?> problemReg = null;
		WeavingHook currentWeavingHook = null;
		
		LinkedList<ServiceRegistrationImpl<?>> snapshot = null;
		// get snapshot
		synchronized(LOCK){
			snapshot = new LinkedList<ServiceRegistrationImpl<?>>(weavingHooksRegs);
		}
		
		for(ServiceRegistrationImpl<?> currentWeavingHookRegistration : snapshot){
			currentWeavingHook = (WeavingHook)currentWeavingHookRegistration.s;
			if(currentWeavingHook == null){
				continue;
			}
			Object result = Framework.hookAsyncUtil.callWeavingHook(currentWeavingHook, wovenClass, currentWeavingHookRegistration);
			if(result instanceof Throwable){
				throwable = (Throwable)result;
				problemReg = currentWeavingHookRegistration;
				// if it is Weaving exception should not blacklist the hook
				if(!(result instanceof WeavingException)) {
					synchronized(LOCK) {
						weavingHooksRegs.remove(currentWeavingHookRegistration);
					}
				}
				break;
			}
		}
		
		// set the weaving complete state
		wovenClass.setWeavingCompleted();
		// Weaving is marked complete before the state is set, in the success case and in the
		// failure case.
		wovenClass.setState((throwable == null) ? WovenClass.TRANSFORMED : WovenClass.TRANSFORMING_FAILED);
		
		if(throwable != null){
			
			FrameworkEvent fEvent = new FrameworkEvent(FrameworkEvent.ERROR, problemReg.bundle, throwable);
			Framework.events.addEvent(fEvent, true);
			if (FWLog.LVL >= 1 && FWLog.classProvider) {
				FWLog.instance.error(0L, NLS.fmt("Weaving hook will be blacklisted, because it threw an Error with " + //$NON-NLS-1$
						"message {0}. Weaving is aborted! ", //$NON-NLS-1$
						currentWeavingHook), throwable);
			}
		}
		return throwable;
		
	}
}
