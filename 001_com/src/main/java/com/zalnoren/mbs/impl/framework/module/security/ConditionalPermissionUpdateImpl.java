package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

/**
 * <code>ConditionalPermissionUpdate</code> allows a set of <code>ConditionalPermissionInfo</code>
 * to be modified as a unit.
 * 
 * Two updates must never overwrite each other, because this would
 * undermine the consistency of the update. Instead, a commit should fail when an
 * update tries to alter the state that has changed since the <code>ConditionalPermissionUpdate</code>
 * object was created.
 */
public class ConditionalPermissionUpdateImpl implements ConditionalPermissionUpdate {
  private final ConditionalPermissionAdminImpl cpAdmin;
  private final List list;
  /**
   * Value of the admin's modificationCount when this update was created; commit succeeds only
   * while the two still match.
   */
  int modificationNo;



  /**
   * Reads the counter and the list under the same monitor that commit uses, so the snapshot and
   * its number describe one state. With no stored entries a fresh list is made instead of a clone.
   */
  ConditionalPermissionUpdateImpl(ConditionalPermissionAdminImpl cpAdmin) {
    this.cpAdmin = cpAdmin;

    synchronized (ConditionalPermissionAdminImpl.MONITOR) {
      modificationNo = ConditionalPermissionAdminImpl.modificationCount;
      list = ConditionalPermissionAdminImpl.cpiSize > 0
        ? (List)ConditionalPermissionAdminImpl.cpiList.clone()
        : new ArrayList(3);
    }
  }


  /**
   * Commit the changes to the Conditional Permission Info database of the
   * <code>Conditional Permission Admin</code>. This must replace all
   * <code>Conditional Permission Infos</code> in the <code>Conditional
   * Permission Admin</code> with the <code>Conditional Permission Infos</code>
   * in this <code>Conditional Permission Update</code>.
   * If the database has been modified since this <code>Conditional Permission
   * Update</code> was created then the commit must not make any change and
   * return false.
   *
   * @return <code>true</code> if this update was successfully commited
   * otherwise <code>false</code>.
   * @throws SecurityException If the caller does not have the
   * <code>AllPermission</code>.
   * @throws NullPointerException if the underlying Conditional Permission Info
   * list contains <code>null</code> elements.
   * @throws IllegalStateException if the underlying Conditional Permission Info
   * list contains duplicate elements.
   */
  public boolean commit() {
    BasicSecurityImpl.sm.checkPermission(BasicSecurityImpl.all);

    synchronized (ConditionalPermissionAdminImpl.MONITOR) {
      // Any commit since this update was created has raised the counter, so this one returns false
      // and changes nothing.
      if (modificationNo != ConditionalPermissionAdminImpl.modificationCount) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L,
            "Trying to commit Coonditional Permission Update but another commit already changed the information", null);
        }
        return false;
      }

      //there have been some changes: update the
      //counter first to invalidate any old updates
      ConditionalPermissionAdminImpl.modificationCount++;

      ConditionalPermissionInfo cpi = null;
      String name = null;

      int index = 0;
      // The checks below may throw after the counter was raised. The master list then stays
      // untouched, but this update and every other open one can no longer commit.
      int size = list.size();

      //first sanity check of the members in the list
      for (index = 0; index < size; index++) {
        cpi = (ConditionalPermissionInfo)list.get(index);

        if (cpi == null) {
          throw new NullPointerException(NLS.fmt("Coonditional Permission Update contains null entry at index {0}", Integer.toString(index)));
        }

        if (cpi.getPermissionInfos() == null) {
          throw new NullPointerException(NLS.fmt("Permissions info is missing for Conditional Permission Info {0}", cpi));
        }

        // Each name is compared only with later entries, so every pair is checked once. Entries
        // with a null name are never counted as duplicates. Example: names a, b, a fail at index
        // 0.
        if ( ((name = cpi.getName()) != null)
          && hasSameName(index + 1, name)
        ) {
          throw new IllegalStateException(NLS.fmt("Coonditional Permission Update contains duplicate entry \"{0}\"", name));
        }
      }

      //put the updated ConditionalPermissionInfo-s into a HashMap by name
      //so the CPIs that are not in the update can be found afterwards
      HashMap updCpiMap = new HashMap(size*2);
      ConditionalPermissionInfoImpl cpiImpl = null;

      List cpiList = ConditionalPermissionAdminImpl.getCPIListForMod();

      for (index = 0; index < size; index++) {
        cpi = (ConditionalPermissionInfo)list.get(index);
        // An entry of another ConditionalPermissionInfo type is rebuilt from its name, conditions,
        // permissions and decision, so the stored object differs from the one in the list.
        cpiImpl = cpi instanceof ConditionalPermissionInfoImpl
          ? (ConditionalPermissionInfoImpl)cpi
          : new ConditionalPermissionInfoImpl(
              cpi.getName(), cpi.getConditionInfos(),
              cpi.getPermissionInfos(), cpi.getAccessDecision()
            );

        ConditionalPermissionInfoImpl origCpi =
          (ConditionalPermissionInfoImpl)cpAdmin.cpiMap.get(cpiImpl.name);

        // Entries are matched to stored ones by name. The identity test below separates a moved
        // entry from a replaced one, so an equal but distinct object is deleted and added again.
        if (origCpi == null) {
          //this is new cpi - add it at this position in the master CPI list
          cpAdmin.addCPI(cpiImpl, index, true);
        } else if (origCpi == cpiImpl) {
          //this is a CPI that may already be there
          //so just move it to the new position
          cpiList.remove(origCpi);
          cpiList.add(index, cpiImpl);
        } else {
          //this is a cpi that already exists
          //but we have a new refference for it - replace it
          //in the CPI list and update the maps
          cpAdmin.deleteConditionalPermissionInfo(origCpi, true);
          cpAdmin.addCPI(cpiImpl, index, true);
        }

        updCpiMap.put(cpiImpl.name, cpiImpl);
      }

      //remove all ConditionalPermissionInfoImpl that are not in the update
      index = 0;
      // The size is read on every pass because a deletion shortens the list.
      while (index < cpiList.size()) {
        cpiImpl = (ConditionalPermissionInfoImpl)cpiList.get(index);
        if (updCpiMap.get(cpiImpl.name) == null) {

          cpAdmin.deleteConditionalPermissionInfo(cpiImpl, true);
        } else {
          //increase the index only if the cpi is
          //still in the list
          //in other words if not deleted
          index++;
        }
      }
    }

    // Posted only after a successful commit, and outside the monitor.
    Framework.events.addEventStorageProps(8);
    return true;
  }


  /**
   * Return the <code>List</code> of <code>ConditionalPermissionInfo</code>
   * in this <code>Conditional Permission Update</code>.
   * The objects in this <code>List</code> must only be <code>ConditionalPermissionInfo</code>
   * objects.
   * The returned <code>List</code> that may contains <code>null</code> entries.
   * However, these <code>null</code> values will cause the commit to fail
   * with an NullPointerException.
   *
   * @return the <code>List</code> of <code>ConditionalPermissionInfos</code>
   * in this <code>Conditional Permission Update</code>
   */
  public List getConditionalPermissionInfos() {
    // The live list is returned, not a copy; changes made through it are what commit applies.
    return list;
  }


  /**
   * Returns true when any entry from start to the end has the given name. A null entry throws with
   * its own index, and entries with null names never match.
   */
  boolean hasSameName(int start, String name) {
    String name2 = null;
    for (int i = start; i < list.size(); i++) {
      ConditionalPermissionInfo cpi = (ConditionalPermissionInfo)list.get(i);

      if (cpi == null) {
        throw new NullPointerException(NLS.fmt("Coonditional Permission Update contains null entry at index {0}", Integer.toString(i)));
      }

      if ( ((name2 = cpi.getName()) != null)
        && name.equals(name2)
        ) {

        if ((FWLog.LVL >= 4) && FWLog.securityFull) {
          FWLog.instance.debug(0L,
            NLS.fmt("Coonditional Permission Update contains duplicate entry \"{0}\"", name),
            null
          );
        }
        return true;
      }
    }

    return false;
  }

}
