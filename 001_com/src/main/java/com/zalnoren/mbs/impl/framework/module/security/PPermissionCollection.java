/*
 * Holds the permissions of one bundle location. The first permission added is kept alone in
 * single. A second permission, or the first unresolved PermissionInfo, moves it into per-class
 * collections through add0. Unresolved infos are grouped by type name and are turned into a
 * collection the first time a permission of that class is looked up. Adding a new info drops the
 * cached collection for that class name so it is rebuilt on the next lookup.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.osgi.service.permissionadmin.PermissionInfo;

final class PPermissionCollection extends PermissionCollection {
  private String location = null; // to construct nice toString()

  private PermissionCollection allPermission;

  /**
   * To speed `normal` case of one elenent.
   */
  private Permission single;

  /**
   * true if pc has no elements.
   */
  boolean empty = true;


  PPermissionCollection(String location) {
    this.location = location;
  }

  /**
   * Trace: add(A) only sets single=A. Then add(B) moves A through add0, sets single to null and
   * adds B through add0, so both end up in collections.
   */
  public final void add(Permission permission) {
    if (empty) {
      this.single = permission;
      empty = false;
    }
    else {
      if (single != null) {
        add0(this.single);
        single = null;
      }

      add0(permission);
    }
  }

  /**
   * The lock covers only finding or creating the collection; the permission itself is added after
   * the lock is released. allPermission is set only on this path, so an AllPermission held alone
   * in single is not recorded there.
   */
  void add0(Permission permission) {
    PermissionCollection collection;
    synchronized (collections) {
      collection = findCollection(permission);
      if (collection == null) {
        //need new collection
        collection = newPermissionCollection(permission);
      }
    }

    if (permission instanceof AllPermission) {
      this.allPermission = collection;
    }

    collection.add(permission);
  }


  public final Enumeration elements() {
    synchronized (collections) {
      return new PersEnum(collections);
    }
  }












  /**
   * Keyed by the exact Permission Class, so subclasses get separate entries.
   */
  private HashMap collections = new HashMap(8);  // permission class -> PermissionCollection

  /**
   * Keyed by the PermissionInfo type string, which is compared with Class.getName() when
   * resolving.
   */
  private HashMap unresolvedPermissionInfos = new HashMap(8); // class name -> Vector of PermissionInfo


  /**
   * Setting empty to false here means a later add() takes the add0 path rather than filling
   * single.
   */
  void addUnresolvedPermissionInfo(PermissionInfo permissionInfo) {
    // 1. first settle single or add0(single)
    if (empty) {
      empty = false;
    }
    else if (single != null) {
      add0(single);
      single = null;
    }

    // 2. create Vector, if needed
    String type = permissionInfo.getType();

    Vector vector = (Vector)unresolvedPermissionInfos.get(type);
    if (vector == null) {
      vector = new Vector(3);
      unresolvedPermissionInfos.put(type, vector);
    }

    // Duplicates are detected with PermissionInfo.equals. A duplicate changes nothing, not even
    // the cache.
    if (!vector.contains(permissionInfo)) { // so check also for doubles added...
      // 3. add permissionInfo
      vector.addElement(permissionInfo);

      // clear cashed collections of those permissions that could possibly use the specified permissionInfo from now on...
      synchronized (collections) {
        Iterator enumCollections = collections.keySet().iterator();
        while (enumCollections.hasNext()) {
          Class clazz = (Class)enumCollections.next();

          if (clazz.getName().equals(type)) {
            // Removing through the iterator avoids ConcurrentModificationException; the removed
            // collection is rebuilt from the updated infos by the next findCollection.
            enumCollections.remove();
          }
        }
      }
    }
  }


  /**
   * Returns null when the class has no cached collection and none of its unresolved infos
   * resolves. A successful resolve is stored in collections by newPermissionCollection.
   */
  private PermissionCollection findCollection(Permission permission) {
    Class clazz = permission.getClass();
    PermissionCollection collection = null;

    synchronized (collections) {
      collection = (PermissionCollection)collections.get(clazz);
      if (collection == null) {
        // need to resolve PermissionCollection for specified permission is
        // unresolvedPermissionInfos exists for a permission with the same class name
        collection = resolvePermissions(permission);
      }
    }
    return collection;
  }


  private PermissionCollection resolvePermissions(Permission permission) {
    String permissionName = permission.getClass().getName();
    Vector permissionInfos = (Vector)unresolvedPermissionInfos.get(permissionName);

    if (permissionInfos != null) {
      PermissionCollection permissionCollection = null;
      Class clazz = permission.getClass();
      if (clazz == null) {
        return null; // unreachable
      }

      synchronized (permissionInfos) {
        for (int i = 0; i < permissionInfos.size(); i++) {

          PermissionInfo info = (PermissionInfo)permissionInfos.elementAt(i);
          // Infos that resolve to null are skipped, so the collection holds only those that
          // succeed.
          Permission perm = Utils.resolve(info, clazz);

          if (perm != null) {
            if (permissionCollection == null) {
              // The collection is created from the first permission that resolves, so its type
              // matches that class.
              permissionCollection = newPermissionCollection(perm);
            }
            permissionCollection.add(perm);
          }
        }
      }

      return permissionCollection;
    }

    return null;
  }



  /**
   * Checks run in order: the AllPermission collection first, then single, then the collection for
   * the permission's class.
   */
  public boolean implies(Permission perm) {
    // AllPermission can take any shape unchanged.
    if (allPermission != null && allPermission.implies(perm)) {
      return true;
    }

    // single is read once into a local, so the null check and the call use the same value.
    Permission single = this.single;
    if (single != null) {
      // While single is set it is the only permission held, so its own implies gives the answer.
      return single.implies(perm);
    }

    // This lookup may resolve unresolved infos and cache the result.
    PermissionCollection collection = findCollection(perm);
    if (collection == null) {
      return false;
    }

    boolean implies = collection.implies(perm);

    return implies;
  }


  private PermissionCollection newPermissionCollection(Permission permission) {
    // Permission.newPermissionCollection returns null by default, in which case a heterogeneous
    // Permissions object is used instead.
    PermissionCollection pc = permission.newPermissionCollection();
    if (pc == null) {
      pc = new Permissions();
    }
    // Registering under the class replaces any earlier entry for that class.
    collections.put(permission.getClass(), pc);

    return pc;
  }






  /**
   * Lists resolved collections and then unresolved infos, each followed by a comma; "None." is
   * appended directly after the heading when there are none.
   */
  public String toString() {

    StringBuffer tmp = new StringBuffer(150);
    synchronized (tmp) {

      //start to construct the string
      tmp.append("Bundle: ").append(location);

      tmp.append("\nResolved Permissions:");
      if ((collections == null) || (collections.size() == 0)) {
        tmp.append("None.");
      }
      else {
        synchronized (collections) {
          Iterator enumCollections = collections.values().iterator();

          while (enumCollections.hasNext()) {
            tmp.append(enumCollections.next()).append(",");
          }
        }
      }

      tmp.append("\nUnresolved Permissions:");
      if ((unresolvedPermissionInfos == null) || (unresolvedPermissionInfos.size() == 0)) {
        tmp.append("None.");
      }
      else {
        synchronized (unresolvedPermissionInfos) {
          Iterator enumCollections = unresolvedPermissionInfos.values().iterator();

          while (enumCollections.hasNext()) {
            Vector vector = (Vector)enumCollections.next();

            for (int i = 0; i < vector.size(); i++) {
              tmp.append(vector.elementAt(i)).append(",");
            }
          }
        }
      }
    }

    return tmp.toString();
  }


}
