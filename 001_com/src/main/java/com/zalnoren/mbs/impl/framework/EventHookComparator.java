/*
 * Orders service registrations with EventHook registrations first, then by descending ranking,
 * then by ascending service id.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.hooks.service.EventHook;

class EventHookComparator implements Comparator<ServiceRegistrationImpl<?>> {
  
  public int compare(ServiceRegistrationImpl<?> reg1, ServiceRegistrationImpl<?> reg2) {
    boolean isEventHookReg1 = isEventHook(reg1);
    boolean isEventHookReg2 = isEventHook(reg2);

    if (isEventHookReg1 && !isEventHookReg2) {
      return -1;
    } else if (!isEventHookReg1 && isEventHookReg2) {
      return 1;
    }

    // Example: rankings 10 and 5 put the 10 first. With both at 5, sid 3 precedes sid 7.
    if (reg1.ranking == reg2.ranking) {
      // equal ranking: lower service id first
      if (reg1.sid == reg2.sid) {
        return 0;
      }
      return reg1.sid < reg2.sid ? -1 : 1;
    }
    return reg1.ranking > reg2.ranking ? -1 : 1;
  }
  
  private boolean isEventHook(ServiceRegistrationImpl<?> reg){
    // Registered class names are compared as strings, and a null list means the registration is
    // not an event hook.
    String[] regC = reg.classes;
    if (regC == null) {
      return false;
    }

    for (String objc : regC) {
      if (EventHook.class.getName().equals(objc)) {
        return true;
      }
    }

    return false;
  }
}
