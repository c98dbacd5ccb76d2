package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * The container of the active PermissionAdmin permissions and 
 * defaultPermissions state with appropriately implemented access to them
 * via IO methods.
 * On set of PermissionInfo or default permissions they can be held in the
 * current transaction while the transaction has not been finished.
 */
final class PermissionAdminData {

  /**
   * Guards access to the transactions table.
   */
  private static final Object MONITOR = new Object();
  static final PermissionAdminData base = new PermissionAdminData(); 
   /**
  *	Permissions state of permissions data container.
  */
  Hashtable permissions = new Hashtable(30);
  PermissionInfo[] defaultPerms = PermissionAdminImpl.allPerms;
  boolean setDefaultPermissions = false;
  PermissionCollection defaultPermCollection;
  /**
  *  Base permissions data container.
  */
  private PermissionAdminData() {
  }

  /**	
   * Permission admin transactional flags and 
   * Transaction context which have set the permissions.
   */
  static Hashtable transactions = null;
  static volatile TransactionContext defaultPermsLocker = null;
  TransactionContext trCtx = null;
  boolean defaultPermissionsChanged = false;
  /**
   * Base counts as committed; transactional copies set this to false until commit.
   */
  boolean inCommit = true;

  
  /**
   *  Transactional permissions data container.
   */
  private PermissionAdminData(PermissionAdminData base) {  
    // Starts empty and acts as an overlay on base; getPermsSnapshot merges the two.
    permissions = new Hashtable();
    defaultPerms = base.defaultPerms;
    setDefaultPermissions = base.setDefaultPermissions;
    inCommit = false;
  }  
  
  /**
   * Returns the data container depending on the currently active
   * transaction. If the transaction is under commiting process 
   * the default data is returned.
   */
  static PermissionAdminData getData(){
    TransactionContext tr = Framework.itm != null ? Framework.itm.getTransaction() : null;
    PermissionAdminData res = null;
    if (tr != null){
    	synchronized(MONITOR) {
          if (transactions == null) {
            transactions = new Hashtable();
          }
        }
        res = (PermissionAdminData)transactions.get(tr);
    	if (res == null) {
    	  // status 0: transaction is active
    	  if (tr.getStatus() == 0) {
    	    synchronized(MONITOR) {
              res = new PermissionAdminData(PermissionAdminData.base);
              res.trCtx = tr;
              tr.join(((PermissionAdminImpl)Framework.security.permsAdmin).trResImpl);
    	    }
    	    transactions.put(tr, res);
    	  } else {
    	    res = base;
    	  }
    	} else if (res.inCommit && tr.getStatus() != 0) {
    	  // Once a container is marked committed and its transaction is no longer active, readers
    	  // see base again.
    	  res = base;
    	}
    } else {
    	res = base;
    }
    return res;
  }

  /**
   * Removes the permission data context associated with the given transaction.
   */
  static void removeData(TransactionContext tx) {
	if (tx == null) {
     return;
    }
    synchronized(MONITOR) {	
      // Releasing the transaction also releases its hold on the default permissions.
      if (tx == defaultPermsLocker) defaultPermsLocker = null;
	  if (transactions != null) transactions.remove(tx);
    }
  }

  static boolean hasTransaction(TransactionContext tx) {
    if (tx == null) {
      return false;
    }
    boolean res = false;
	if (transactions != null) {
      res = transactions.containsKey(tx);
    }
	return res;
  }

  /**
   * Allows the default permissions to be set in the current transaction. 
   */
  void requestDefaultPermsSet() {
	checkBase(trCtx);
    synchronized(MONITOR) {
      // Throws when a different transaction currently holds the default permissions.
      if (defaultPermsLocker != null && trCtx != defaultPermsLocker) {
        throw new RuntimeException(NLS.fmt("Default permissions are set in another transaction: {0}",defaultPermsLocker));
      }
      defaultPermsLocker = trCtx;
    }
  }

  /**
   * State good for transactions mark. 
   * If the bundle calls setPermissionInfos, setPermissionInfo,
   * delPermissionInfos all those calls will use the same
   * data context that is transactional and applied
   * only on commit.
   */
  void requestBundlePermSet(String loc) {
	checkBase(trCtx);
	TransactionContext res = getContext(loc);
    // A location may be changed by only one transaction; another transaction's container already
    // holding it causes a failure.
    if (res != null && trCtx != res) {
      throw new RuntimeException(NLS.fmt("Location {0} used in another transaction : {1}",loc,res));
    } 

    BundleImpl b;
    b = (BundleImpl)Framework.bundles.getBundle(loc);
	if (b != null) {
      TransactionContext trCtx2 = FwImplAccess.getTrCtx(b);
      synchronized(FwImplAccess.getSynch(b)) {
        // A bundle already bound to a different transaction is rejected before this one binds it.
        if (trCtx2 != null && trCtx != trCtx2) {
          throw new RuntimeException(NLS.fmt("Bundle {0} already used in transaction {1}",loc,trCtx2));
        }
        if (trCtx != null) {
          FwImplAccess.setTrCtx(b,trCtx);
          FwImplAccess.raiseTransactionFlag(b, 8);
        }
      }
    }
  }

  /**
   * Returns the transaction context of the transaction having permissions
   * data container with location record.
   */
  private TransactionContext getContext(String location){
    synchronized(MONITOR) {	
      if (transactions == null) return null;
      Enumeration keys = transactions.keys();
      Object res = null;
      Object key;
      Hashtable permsHt;
	  while (keys.hasMoreElements()) {
	    key = keys.nextElement();
        permsHt = ((PermissionAdminData)transactions.get(key)).permissions;
	    // When several transactions hold the location, the last one enumerated is returned.
	    if (permsHt.get(location) != null) res = key;
      }
      return (TransactionContext)res;
    }
  } 

  private void checkBase(TransactionContext tr) {
	// Base is shared by all non-transactional callers, so it must never be bound to a transaction.
	if (tr != null && this == PermissionAdminData.base){
	  throw new RuntimeException("Base data can not be used in transactions");
	}
  }
  
  /**
   * Returns clone of the transactional database of permission admin. 
   */
  Hashtable getPermsSnapshot() {
    Hashtable result = null;
    synchronized(this) {
      // Entries of this container override base. Example: base {A=x, B=y} and this {B=z} give
      // {A=x, B=z}.
      result = (Hashtable) base.permissions.clone();
      if (this.permissions.size() > 0) {
        Enumeration e = permissions.keys();
        while (e.hasMoreElements()) {
          Object key = e.nextElement();
          result.put(key, permissions.get(key));
        }
      }
    }
    return result;
  }
  
   /**
   * Marks this data container as being committed.
   */
  void commit() {
    inCommit = true;
  }     
  
}
