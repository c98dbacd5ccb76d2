/*
 * Dispatches an operation chosen by an integer code to the matching callback or framework
 * internal, with up to nine positional arguments that each case casts as it needs. The codes cover
 * listener and hook callbacks, activator start and stop, service factory calls, reflective class
 * loading and invocation, and transaction resource steps. They also cover permission and
 * conditional-permission admin internals and a constructed-value comparison. Around every call the
 * current thread's mark is removed, then restored in a finally block, so the callback runs
 * unmarked and the mark returns even when it throws.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleContextImpl;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.BundleLoader;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.NonExpandableCollection;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.EventHook;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.hooks.weaving.WovenClassListener;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.permissionadmin.PermissionInfo;

final class BasicPEA extends AbstractPEA {
	private final static int AACC_GETACC = 0x32;
	private final static int AACC_ADDCPI = 0x34;
	private final static int APA_GETDEFAULTPERMS = 0x35;
	private final static int APA_GETLOCATIONS = 0x36;
	private final static int APA_GETDATAFILE = 0x37;
	private final static int APA_GETPERMISSIONS = 0x38;
	private final static int APA_SETDEFAULTPERMS = 0x39;
	private final static int APA_SETPERMISSIONS = 0x3a;
	
	private final static int PPERMS_INIT = 0x3b;
	private final static int PPERMS_INITCPA = 0x3c;
	
	private final static int FIA_CREATEURL = 0x3d;
	
	protected Object dispatch(int op, Object arg1, Object arg2, Object arg3,
			Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
			Object arg9) throws Exception {
		Thread ct = Thread.currentThread();
        // unmark0 returns the thread whose mark it removed, or null, and only a non-null result is
        // re-marked afterwards.
        ct = PrivThManagerImpl.unmark0(ct);
		try {
			switch (op) {
			case 0:
				((ServiceListener)arg1).serviceChanged((ServiceEvent)arg2);
				return null;
			case 1:
				((BundleListener)arg1).bundleChanged((BundleEvent)arg2);
				return null;
			case 2:
				((BundleActivator)arg1).start((BundleContext)arg2);
				return null;
			case 3:
				((BundleActivator)arg1).stop((BundleContext)arg2);
				return null;
			case 4:
				return ((ServiceFactory)arg1).getService((Bundle) arg2,
						(ServiceRegistration) arg3);
			case 5:
				((ServiceFactory)arg1).ungetService((Bundle) arg2,
						(ServiceRegistration) arg3, arg4);
				return null;
			case 6:
				return arg1.toString();
			// EventHook
			case 11:
				((EventHook)arg1).event((ServiceEvent)arg2, (NonExpandableCollection)arg3);
				return null;
				
			// FindHook
			case 10:
				((FindHook)arg1).find((BundleContextImpl)arg2, (String)arg3,
						(String)arg4, (Boolean)arg5, (NonExpandableCollection)arg6);
				return null;
			// WovenClassListener
			case 17:
				((WovenClassListener)arg1).modified((WovenClass)arg2);
				return null;
			// The class name comes in arg2, and arg1 is passed as the second argument of
			// loadClass.
			case 30:
				return FwImplAccess.loadClass((String) arg2, arg1);
			case 31:
				return Class.forName((String) arg1);
			case 32:
				return ((Constructor) arg1).newInstance((Object[]) arg2);
			case 33:
				// The method is invoked with a null target, so only static methods can be called
				// this way.
				return ((Method) arg1).invoke(null, (Object[]) arg2);
			case 34:
				return FwImplAccess.getClassLoader(arg1);
			case 35:
				return ((Class) arg1).getConstructor((Class[]) arg2);
			case 36:
				return ((Class) arg1).getMethod((String) arg2, (Class[]) arg3);
			
			// TransactionResource methods
			case 40: ((TransactionResource)arg1).prepare((TransactionContext) arg2); return null;
			case 41: ((TransactionResource)arg1).commit((TransactionContext) arg2); return null;
			case 42: ((TransactionResource)arg1).rollback((TransactionContext) arg2);; return null;
			// Hex codes 0x32 to 0x3d equal 50 to 61, so they do not clash with the decimal codes 0
			// to 42 above.
			case AACC_GETACC: return ((ConditionalPermissionAdminImpl)Framework.security.condPermsAdmin).getAccessControlContext0((String[]) arg1);
			// arg1 is the name, arg2 the conditions, arg3 the permissions, and arg4 the Integer
			// passed on to addCPI.
			case AACC_ADDCPI: return ((ConditionalPermissionAdminImpl)Framework.security.condPermsAdmin).addCPI(new ConditionalPermissionInfoImpl((String)arg1, true, (ConditionInfo[])arg2,
					null, null, (PermissionInfo[])arg3), (Integer)arg4, false);
			case APA_GETDEFAULTPERMS: return ((PermissionAdminImpl)Framework.security.permsAdmin).getDefaultPermissions0();
			case APA_GETLOCATIONS: return ((PermissionAdminImpl)Framework.security.permsAdmin).getLocations0();
			case APA_GETDATAFILE:
				// Resolves the data file from arg2's storage info and archive version and returns
				// its absolute path as a String.
				return Framework.storage.getDataFile((String)arg1, FwImplAccess.getStorageInfo((BundleImpl)arg2), FwImplAccess.getArchive((BundleImpl)arg2).bundleVer, false).getAbsolutePath();
			case APA_GETPERMISSIONS:
				return ((PermissionAdminImpl)Framework.security.permsAdmin).getPermissions0((String)arg1);
			case APA_SETDEFAULTPERMS: ((PermissionAdminImpl)Framework.security.permsAdmin).setDefaultPermissions0((PermissionInfo[])arg1); return null;
			case APA_SETPERMISSIONS: ((PermissionAdminImpl)Framework.security.permsAdmin).setPermissions0((String)arg1, (PermissionInfo[])arg2);
				return null;
			case PPERMS_INIT:
				((PPermissions)arg1).initialize0();
				return null;
			case PPERMS_INITCPA:
				((PPermissions)arg1).initializeCPA0();
				return null;
			case FIA_CREATEURL:
				return FwImplAccess.createURL((BundleLoader)arg1, (String)arg2, (Integer)arg3, (Boolean)arg4);
			// Any code without its own case lands here: op 7 tests a compareTo result >= 0, op 8
			// tests <= 0, and every other code tests == 0.
			default: { // 7, 8, 9
				boolean res = false;
				// Builds a new object from the constructor in arg1 with arg2 as its only argument,
				// then compares it with arg3. For example, op 7 with compareTo giving 1 yields
				// TRUE.
				Object newObj = ((Constructor) arg1).newInstance(new Object[] { arg2 });
				if (newObj instanceof Comparable) {
					int r = ((Comparable) newObj).compareTo(arg3);
					res = op == 7 ? r >= 0 : op == 8 ? r <= 0 : r == 0;
				} else {
					// Objects that are not Comparable are tested only by arg3.equals, whatever the
					// op.
					res = arg3.equals(newObj);
				}
				// Returns the shared Boolean constants instead of new instances.
				return res ? Boolean.TRUE : Boolean.FALSE;
			}
			} // switch
		} finally {
	       if (ct != null) PrivThManagerImpl.markCurrent0(ct);
		}
	}
}
