package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Hashtable;

/**
 * Security manager of the framework. Every check is delegated to the
 * underlying security manager, unless it is made from a thread created
 * by the framework.
 */
public final class PSecurityManager extends SecurityManager {

	/**
	 * Instance of the default security manager. Used to screen the non-OSGi
	 * specific activities of the framework.
	 */
	static SecurityManager sm = null;

	/**
	 * Here we keep all the threads, that have been created by the OSGi
	 * framework.
	 * Checks made from threads in this list are not passed to the
	 * underlying security manager.
	 */
	static ThreadList threads = null;

	/**
	 * Creates the security manager and the privileged thread manager.
	 */
	public PSecurityManager() {
		// The constructor only sets up the privileged thread manager; the delegate sm and the
		// threads list start out null and must be assigned elsewhere before any check is passed
		// on.
		PrivThManagerImpl.instance = new PrivThManagerImpl();
	}

	/**
	 * Delegates the socket accept check to the underlying security manager.
	 * @param host Host name, from which connection is accepted
	 * @param port Port number, on which a connection from host is accepted
	 */
	public void checkAccept(String host, int port) {
		// This pattern repeats in every check. With no underlying manager the check passes
		// silently. A thread listed in threads skips it. When threads is null, every caller is
		// checked.
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkAccept(host, port);
		}
	}

	/**
	 * The only thing, which slightly alters the behavior of the default
	 * security manager is thread access. We give permission to create and
	 * access the threads, created by the OSGi framework.
	 * @param thread The thread, the security check should definetly be made on
	 */
	public void checkAccess(Thread thread) {
		// Only the calling thread is tested against the list; the target thread argument is passed
		// through unchanged.
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkAccess(thread);
		}
	}

	/**
	 * Checks thread creation against the resource manager, then delegates
	 * to the underlying security manager unless the calling thread was
	 * created by the OSGi framework.
	 * @param group The group, the security check should definetly be made on
	 */
	public void checkAccess(ThreadGroup group) {
		// The resource manager check runs before, and independently of, the sm delegation, so
		// framework threads are still subject to it. It is skipped when vm is 2 or 3, and for
		// threads in marked, which getThreadGroup sets while it builds a group.
		if (Framework.resmanEnabled && (ResManAccess.vm != 2)
			 && (ResManAccess.vm != 3) && marked.get(Thread.currentThread()) == null) {
			Framework.resManAccess.checkThreadCreation(group);
		}
		// This delegation happens even after the resource manager check has passed; both must
		// allow the operation.
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkAccess(group);
		}
	}

	/*
	 * The methods below are not related to the OSGi security specific
	 * operations, therefore we let the framework to behave according the
	 * underlayed Security Manager to them.
	 */
	public void checkConnect(String host, int port) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkConnect(host, port);
		}
	}

	public void checkConnect(String host, int port, Object context) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkConnect(host, port, context);
		}
	}

	public void checkCreateClassLoader() {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkCreateClassLoader();
		}
	}

	public void checkDelete(String file) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkDelete(file);
		}
	}

	public void checkExec(String cmd) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkExec(cmd);
		}
	}

	public void checkExit(int status) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkExit(status);
		}
	}

	public void checkLink(String lib) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkLink(lib);
		}
	}

	public void checkListen(int port) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkListen(port);
		}
	}

	public void checkMulticast(InetAddress maddr) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkMulticast(maddr);
		}
	}

	public void checkMulticast(InetAddress maddr, byte ttl) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkMulticast(maddr, ttl);
		}
	}

	public void checkPackageAccess(String pkg) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPackageAccess(pkg);
		}
	}

	public void checkPackageDefinition(String pkg) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPackageDefinition(pkg);
		}
	}

	public void checkPermission(Permission permission) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPermission(permission);
		}
	}

	public void checkPermission(Permission permission, Object context) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPermission(permission, context);
		}
	}

	public void checkPrintJobAccess() {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPrintJobAccess();
		}
	}

	public void checkPropertiesAccess() {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPropertiesAccess();
		}
	}

	public void checkPropertyAccess(String key) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkPropertyAccess(key);
		}
	}

	public void checkRead(FileDescriptor fd) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkRead(fd);
		}
	}

	public void checkRead(String file) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkRead(file);
		}
	}

	public void checkRead(String file, Object context) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkRead(file, context);
		}
	}

	public void checkSecurityAccess(String target) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkSecurityAccess(target);
		}
	}

	public void checkSetFactory() {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkSetFactory();
		}
	}

	public void checkWrite(FileDescriptor fd) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkWrite(fd);
		}
	}

	public void checkWrite(String file) {
		if ((sm != null) && ((threads == null) || !threads.contains(Thread.currentThread()))) {
  			sm.checkWrite(file);
		}
	}

	static ThreadGroup rootThreadGroup = null;

	static Hashtable marked = null;

	/**
	 * This must be called on the thread whose group becomes the root for all per-context groups.
	 * It returns the fresh marked table with an initial capacity of 3.
	 */
	static Hashtable initGroups() {
		rootThreadGroup = Thread.currentThread().getThreadGroup();
		return marked = new Hashtable(3);
	}

	/**
	 * The group is the caller's own when the resource manager is off or vm is 2 or 3. Otherwise it
	 * is the root group for a missing or system context, or else one group per resource context,
	 * created lazily.
	 */
	public ThreadGroup getThreadGroup() throws IllegalStateException {
		if (!Framework.resmanEnabled || ResManAccess.vm == 2
		|| (ResManAccess.vm == 3)) {
			return Thread.currentThread().getThreadGroup();
		}

		ResourceContext resource = Framework.resManAccess.getCurrentContext();

		// A system context is pinned to the root group, so later calls find it already set.
		if ( (resource == null) || resource.isSystem() ) {
			if (resource != null) {
				resource.threadGroup = rootThreadGroup;
			}
			return rootThreadGroup;
		}

		// A non-system context that is empty has no group to give; a SecurityException is thrown
		// rather than falling back to the root.
		if (resource.isEmpty()) {
			throw new SecurityException("Illegal Context State");
		}

		ThreadGroup group = resource.threadGroup;

		// The group is read outside the lock and tested inside it. Two threads may both see null
		// and create separate groups under the same name, one after the other.
		synchronized (PackagesManager.SYNCH) {
			if (group != null) {
				return group;
			}
			Thread current = Thread.currentThread();
			try {
				// marked threads skip the resource manager check in checkAccess(ThreadGroup)
				marked.put(current, current);

				// new ThreadGroup triggers checkAccess(ThreadGroup) on this manager. The mark set
				// just before stops that call from going back to the resource manager while the
				// group is being created.
				resource.setThreadGroup(
					(group = new ThreadGroup(rootThreadGroup, resource.name)) );
			} finally {
				// The mark is removed even if group creation throws, so later checkAccess calls
				// from this thread are not exempted.
				marked.remove(current);
			}
		}

		return group;
	}

	protected boolean assessTrust(Object[] signers) {
		return true;
	}
}
