/*
 * Caches service-reference lookups by object class and filter. ServiceCacheOC entries are grouped
 * per plugin registration; clauses from addClause share the group under the null key. A lookup's
 * first non-null result is memoized in instantCache, and the memo is cleared whenever an entry
 * reports that an added or removed registration changed it, or when a plugin is removed. Lock
 * order is the registration's SYNCH first, then this cache. A separate map keeps converted string
 * property values per registration until that registration is removed.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.ServiceRegistrationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

class ServiceCache {

  private Map<Object, List<ServiceCacheOC>> caches = new HashMap<Object, List<ServiceCacheOC>>();
  private Map<List<String>, List<ServiceReferenceImpl<?>>> instantCache = new HashMap<List<String>, List<ServiceReferenceImpl<?>>>();
  private Map<ServiceRegistrationImpl<?>, Map<String, String>> convertedStringValues = new HashMap<ServiceRegistrationImpl<?>, Map<String, String>>();
  
  void addClause(String clause) {
    ServiceCacheOC cacheOC = new ServiceCacheOC(clause, this);
    // HashMap accepts a null key, so all clause-based entries live in one list under null.
    List<ServiceCacheOC> cacheList = caches.get(null);
    if(cacheList == null) {
      cacheList = new ArrayList<ServiceCacheOC>(4);
      cacheList.add(cacheOC);
      caches.put(null, cacheList);
    } else {
      cacheList.add(cacheOC);
    }
  }

  void addServiceRegistrationInfo(ServiceRegistrationImpl<?> pluginReg, ServiceRegistrationInfo info) {
    // The entry is built before taking the lock, and is only published into caches under it.
    ServiceCacheOC cacheOC = new ServiceCacheOC(info, this);
    synchronized(this) {
      List<ServiceCacheOC> cacheList = caches.get(pluginReg);
      if(cacheList == null) {
        cacheList = new ArrayList<ServiceCacheOC>(4);
        cacheList.add(cacheOC);
        caches.put(pluginReg, cacheList);
      } else {
        cacheList.add(cacheOC);
      }
    }
    // The services of the objectClass are the second slot of its services entry (see
    // ServicesManager.add0); they are copied, so no services lock is held below.
    Object[] refs;
    synchronized(Framework.services.services) {
      Vector[] entry = (Vector[]) Framework.services.services.get(info.getObjectClass());
      // No services of that class are registered yet, so the entry stays registered but empty.
      if(entry == null || entry[1] == null) {
        return;
      }
      refs = entry[1].toArray();
    }
    boolean clear = false;
    // Each registration is locked before the cache, the same order addService uses, so the two
    // paths cannot deadlock against each other.
    for(Object ref: refs) {
      ServiceRegistrationImpl<?> reg = ((ServiceReferenceImpl<?>) ref).reg;
      //first, lock the registration, then the cache!
      synchronized(reg.SYNCH) {
        synchronized(this) {
          clear |= cacheOC.addService(reg, false);
        }
      }
    }
    // The memo is cleared once, after all existing services have been offered to the new entry.
    synchronized(this) {
      if(clear) {
        instantCache.clear();
      }
    }
  }

  synchronized ServiceReference<?>[] getServices(String objectClass, String filter) {
    if(objectClass == null) return null;
    // A fresh two-element list still finds an earlier entry, because List equality and hashCode
    // compare elements; a null filter is a valid element.
    List<String> key = new ArrayList<String>(2);
    key.add(objectClass);
    key.add(filter);
    List<ServiceReferenceImpl<?>> result = instantCache.get(key);
    if(result != null) {
      // A new array is returned, so callers cannot change the memoized list.
      return result.toArray(new ServiceReference[result.size()]);
    }
    // The first entry with a non-null answer wins; HashMap gives no iteration order across plugin
    // groups. A miss is not memoized, so it scans again next time.
    for(List<ServiceCacheOC> cacheOCs: caches.values()) {
      for(ServiceCacheOC cacheOC: cacheOCs) {
        result = cacheOC.getServices(objectClass, filter);
        if(result != null) {
          instantCache.put(key, result);
          return result.toArray(new ServiceReference[result.size()]);
        }
      }
    }
    return null;
  }

  void addService(ServiceRegistrationImpl<?> reg) {
    //always lock the service registration first!!!
    synchronized(reg.SYNCH) {
      addService0(reg);
    }
  }
  
  //sync on this caches only
  private synchronized void addService0(ServiceRegistrationImpl<?> reg) {
    // The flags are combined with |=, so every entry still receives the registration after one has
    // reported a change.
    boolean clear = false;
    for(List<ServiceCacheOC> cacheOCs: caches.values()) {
      for(ServiceCacheOC cacheOC: cacheOCs) {
        clear |= cacheOC.addService(reg, true);
      }
    }
    if(clear) {
      instantCache.clear();
    }
  }

  synchronized void removeService(ServiceRegistrationImpl<?> reg) {
    boolean clear = false;
    for(List<ServiceCacheOC> cacheOCs: caches.values()) {
      for(ServiceCacheOC cacheOC: cacheOCs) {
        clear |= cacheOC.removeService(reg);
      }
    }
    if(clear) {
      instantCache.clear();
    }
    // Converted values live only as long as the registration does.
    convertedStringValues.remove(reg);
  }

  synchronized void removePlugin(ServiceRegistrationImpl<?> pluginReg) {
    // The memo is cleared unconditionally, since any of its lists may have come from the removed
    // plugin's entries.
    caches.remove(pluginReg);
    instantCache.clear();
  }

  void addConvertedValue(ServiceRegistrationImpl<?> reg, String key, String value) {
    Map<String, String> convertedProps = convertedStringValues.get(reg);
    // Per-registration maps are created lazily on the first converted value.
    if(convertedProps == null) {
      convertedProps = new HashMap<String, String>(3);
      convertedStringValues.put(reg, convertedProps);
    }
    convertedProps.put(key, value);
  }

  String searchForConvertedValue(ServiceRegistrationImpl<?> reg, String key) {
    Map<String, String> convertedProps = convertedStringValues.get(reg);
    // Returns null when the registration has no stored values or none for that key.
    return convertedProps != null? convertedProps.get(key): null;
  }

}
