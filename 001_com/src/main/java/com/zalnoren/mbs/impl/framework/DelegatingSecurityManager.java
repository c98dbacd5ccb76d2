/*
 * Acts as a security manager that forwards each overridden check to a per-framework delegate.
 * Every public check method packs its arguments into runDelegated. runDelegated skips the check
 * for marked threads and guards against a thread re-entering the same check with equal arguments.
 * It then asks getDelegate for a target. getDelegate walks the call stack through findFramework to
 * find a framework class loader, looks that loader up in the weak managers map and falls back to
 * defaultSM. execMethod then unpacks the arguments onto the matching SecurityManager method. When
 * no delegate is found, the check returns without throwing.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.permissionadmin.PrivilegedThreadsManager;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Security manager that delegates each check to the security manager
 * registered for the framework found on the calling stack, or to the
 * default security manager if there is none.
 */
public class DelegatingSecurityManager extends SecurityManager {
  /**
   * Stores arguments for delegation to the actual SM
   * under which a thread was inside each of this SM's methods.
   * Used to prevent recursive invocation of this sm's actual methods.
   * <p>
   * First level map's keys are the integer ids for the method invoked,
   * second level map's keys - the threads, second level map's values -
   * the argument data (or a list of them) for invocation of each method by each thread.
   */
  private Map<Integer, Map<Thread, Object>> methodCallStackArgs = new HashMap<Integer, Map<Thread,Object>>(36);

  // method ids; trailing comments give the argument count
  private static final int CHECK_PERMISSION = 0;       // 2
  private static final int CHECK_ACCEPT = 1;           // 2
  private static final int CHECK_ACCESS_THREAD = 2;    // 1
  private static final int CHECK_ACCESS_TG = 3;        // 1
  private static final int CHECK_CONNECT_2ARG = 4;     // 1
  private static final int CHECK_CONNECT_3ARG = 5;     // 1
  private static final int CHECK_CREATE_CL = 6;        // 0
  private static final int CHECK_DEL = 7;              // 1
  private static final int CHECK_EXEC = 8;             // 1
  private static final int CHECK_EXIT = 9;             // 1
  private static final int CHECK_LINK = 10;            // 1
  private static final int CHECK_LISTEN = 11;          // 1
  private static final int CHECK_MULTI_1ARG = 13;      // 1
  private static final int CHECK_MULTI_2ARG = 14;      // 2
  private static final int CHECK_PACKAGE_ACCESS = 15;  // 1
  private static final int CHECK_PACKAGE_DEF = 16;     // 1
  private static final int CHECK_PRINT_JOB = 17;       // 0
  private static final int CHECK_PROPERTIES_ACCESS = 18;// 0
  private static final int CHECK_PROPERTY_ACCESS = 19; // 1
  private static final int CHECK_READ_FD = 20;         // 1
  private static final int CHECK_READ_STR = 21;        // 1
  private static final int CHECK_READ_2ARG = 22;       // 2
  private static final int CHECK_SECURITY_ACCESS = 23; // 1
  private static final int CHECK_SET_FACTORY = 24;     // 0
  private static final int CHECK_WRITE_FD = 25;        // 1
  private static final int CHECK_WRITE_STR = 26;       // 1
  private static final int GET_TG = 27;                // 0

  /**
   * Static helper instance used only to read the current call stack, because getClassContext is
   * protected in SecurityManager.
   */
  private static InternalSecurityManager internalSecurityManager = new InternalSecurityManager();
  private static final String CLASSPROVIDER = "com.zalnoren.mbs.framework.classloader.ClassProvider";
  private static final String FRAMEWORKLOADER = "com.zalnoren.mbs.impl.framework.FrameworkLoader";
  private static final String INTERNAL_PREF = "com.zalnoren.mbs.impl.";
  /**
   * findFramework skips frames whose class has one of these names, so the security manager classes
   * themselves never count as the caller.
   */
  private static final List<String> IGNORED_CLASSES = Arrays.asList(
      SecurityManager.class.getName(),
      DelegatingSecurityManager.class.getName(),
      PSecurityManager.class.getName());

  /**
   * Maps a framework key, which is the class loader returned by findFramework, to its delegate.
   * Weak keys let an entry drop out once its loader is no longer reachable, and the synchronized
   * wrapper lets registration run alongside checks on other threads.
   */
  private Map<Object,Object> managers = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

  /** Default security manager; used when no framework specific manager is registered. */
  private SecurityManager defaultSM;

  /**
   * Must be set through setPrivThManager before the first check runs, since getDelegate and
   * runDelegated call it without a null test.
   */
  private PrivilegedThreadsManager privThManager;

  private SecurityManager getDelegate() {
    // unmark is true only when markCurrent returned non-null, and only then does the finally below
    // remove the mark. While the thread is marked, any check triggered during the lookup returns
    // early in runDelegated.
    boolean unmark = privThManager.markCurrent() != null;
    // If the thread is still not marked, the lookup runs inside doPrivileged, so the stack walk
    // and class loader queries are judged by this class's own protection domain rather than the
    // caller's.
    if (!privThManager.isMarked()){
      return AccessController.doPrivileged(new PrivilegedAction<SecurityManager>() {
        public SecurityManager run() {
          return getDelegate0();
        }
      });
    } else {
      try {
        return getDelegate0();
      } finally {
        if (unmark){
          privThManager.unmark(Thread.currentThread());
        }
      }
    }
  }

  private SecurityManager getDelegate0() {
    // A null framework means no framework class was found on the stack. A framework with no
    // registered delegate also falls back to the default, which may itself be null.
    Object currentFramework = findFramework();
    if (currentFramework == null ) {
      return getDefaultSM();
    }
    SecurityManager result = (SecurityManager) managers.get(currentFramework);
    return result != null ? result : getDefaultSM();
  }

  private SecurityManager getDefaultSM(){
    // Null when no default is registered; runDelegated then skips the check.
    return defaultSM != null ? defaultSM : null;
  }

  public void setDefaultSM(SecurityManager defaultSM){
    this.defaultSM = defaultSM;
  }

  public void setPrivThManager(PrivilegedThreadsManager privThManager) {
    this.privThManager = privThManager;
  }

  /**
   * Registers a delegate for the given framework; a null framework sets the default delegate.
   */
  public void addSecurityManager(Object currentFramework, SecurityManager delegate) {
    // A null framework replaces defaultSM instead of adding a map entry. Registering the same
    // framework key again overwrites the earlier delegate.
    if (currentFramework == null) {
      defaultSM = delegate;
    } else {
      managers.put(currentFramework, delegate);
    }
  }

  public void removeSecurityManager(Object currentFramework) {
    // After removal, checks coming from that framework fall back to defaultSM.
    managers.remove(currentFramework);
  }

  /**
   * Exposes the classes on the call stack
   * to find the current framework class loaders.
   */
  private static class InternalSecurityManager extends SecurityManager {

    // Make visible as public
    public Class[] getClassContext() {
      return super.getClassContext();
    }
  }

  private boolean instanceofClassProvider(Class clazz) {
    // Matches by interface name rather than Class identity, so a ClassProvider loaded by another
    // class loader still counts. Only interfaces declared directly on each class in the superclass
    // chain are tested, not their superinterfaces.
    Class[] interfaces = clazz.getInterfaces();
    if (interfaces != null && interfaces.length > 0) {
      for (int i = 0; i < interfaces.length; i++) {
        if (interfaces[i].getName().equals(CLASSPROVIDER))
          return true;
      }
    }

    Class superClass = clazz.getSuperclass();
    // The recursion climbs one superclass per call and stops at Object.
    if (superClass == Object.class) {
      return false;
    }

    return instanceofClassProvider(superClass);
  }

  private Object findFramework() {
    // Each element is the class of one frame on the execution stack, innermost first.
    Class[] stack = internalSecurityManager.getClassContext();

    // skip the first two stack entries, which belong to the security manager classes
    int i = 2;
    Class clz = null;
    ClassLoader loader = null;
    // The first qualifying frame wins, so the innermost framework class on the stack decides the
    // delegate.
    for (; i < stack.length; i++) {
      clz = stack[i];
      if (!IGNORED_CLASSES.contains(clz.getName())) {
        loader = clz.getClassLoader();
        // Bootstrap classes have a null loader and are passed over.
        if (loader != null) {
          // The loader is recognised by its class name. A class from FrameworkLoader counts only
          // if its own name starts with INTERNAL_PREF; other classes from that loader are skipped
          // and the walk continues. For example, a frame of com.zalnoren.mbs.impl.framework.EEPair
          // returns its loader.
          if (loader.getClass().getName().equals(FRAMEWORKLOADER)) {
              if (clz.getName().regionMatches(0, INTERNAL_PREF, 0, INTERNAL_PREF
                  .length())) {
                return loader;
              }
          } else if(instanceofClassProvider(loader.getClass())){
            // For a loader implementing ClassProvider, the key is the loader that defined the
            // provider's own class, not the provider itself.
            return loader.getClass().getClassLoader();
          }

        }
      }
    }
    // No framework frame was found, and getDelegate0 uses the default.
    return null;
  }

  /**
   * Object arguments come from args in the order the public method passed them, and the single int
   * argument, if any, travels as sentinel. Only GET_TG yields a value. An id with no case returns
   * null without calling the delegate.
   */
  private Object execMethod(SecurityManager delegate, int method, int sentinel, Object... args){
    switch (method){
      case CHECK_ACCEPT:
        delegate.checkAccept((String)args[0], sentinel);
        break;
      case CHECK_ACCESS_THREAD:
        delegate.checkAccess((Thread)args[0]);
        break;
      case CHECK_ACCESS_TG:
        delegate.checkAccess((ThreadGroup)args[0]);
        break;
      case CHECK_CONNECT_2ARG:
        delegate.checkConnect((String)args[0], sentinel);
        break;
      case CHECK_CONNECT_3ARG:
        delegate.checkConnect((String)args[0], sentinel, args[1]);
        break;
      case CHECK_CREATE_CL:
        delegate.checkCreateClassLoader();
        break;
      case CHECK_DEL:
        delegate.checkDelete((String)args[0]);
        break;
      case CHECK_EXEC:
        delegate.checkExec((String)args[0]);
        break;
      case CHECK_EXIT:
        delegate.checkExit(sentinel);
        break;
      case CHECK_LINK:
        delegate.checkLink((String)args[0]);
        break;
      case CHECK_LISTEN:
        delegate.checkListen(sentinel);
        break;
      case CHECK_MULTI_1ARG:
        delegate.checkMulticast((InetAddress)args[0]);
        break;
      case CHECK_MULTI_2ARG:
        // checkMulticast widened the byte to int, so casting back restores it; for example, -1
        // stays -1.
        delegate.checkMulticast((InetAddress)args[0], (byte)sentinel);
        break;
      case CHECK_PACKAGE_ACCESS:
        delegate.checkPackageAccess((String)args[0]);
        break;
      case CHECK_PACKAGE_DEF:
        delegate.checkPackageDefinition((String)args[0]);
        break;
      case CHECK_PERMISSION:
        // args[1] is either the context captured by the one-argument checkPermission or the one
        // the caller supplied.
        delegate.checkPermission((Permission)args[0], args[1]);
        break;
      case CHECK_PRINT_JOB:
        delegate.checkPrintJobAccess();
        break;
      case CHECK_PROPERTIES_ACCESS:
        delegate.checkPropertiesAccess();
        break;
      case CHECK_PROPERTY_ACCESS:
        delegate.checkPropertyAccess((String)args[0]);
        break;
      case CHECK_READ_FD:
        delegate.checkRead((FileDescriptor)args[0]);
        break;
      case CHECK_READ_STR:
        delegate.checkRead((String)args[0]);
        break;
      case CHECK_READ_2ARG:
        delegate.checkRead((String)args[0], args[1]);
        break;
      case CHECK_SECURITY_ACCESS:
        delegate.checkSecurityAccess((String)args[0]);
        break;
      case CHECK_SET_FACTORY:
        delegate.checkSetFactory();
        break;
      case CHECK_WRITE_FD:
        delegate.checkWrite((FileDescriptor)args[0]);
        break;
      case CHECK_WRITE_STR:
        delegate.checkWrite((String)args[0]);
        break;
      case GET_TG:
         return delegate.getThreadGroup();
    }
    return null;
  }

  private Object runDelegated(int method, int sentinel, Object... args) {
    // skip checks made while the current thread is marked as privileged
    if (privThManager.isMarked()) {
      return null;
    }

    // prevent recursive invocations of the same method with the same args
    // by the same thread
    Thread currentThread = Thread.currentThread();
    // The per-method map is created under the lock, and the per-thread map below is synchronized
    // on its own; each thread only reads and writes its own entry.
    Integer key = new Integer(method);
    Map<Thread, Object> callStackArgs = null;
    synchronized (this){
      callStackArgs = methodCallStackArgs.get(key);
      if (callStackArgs == null){
        methodCallStackArgs.put(key, callStackArgs = Collections.synchronizedMap(new HashMap<Thread, Object>(3)));
      }
    }

    // The per-thread value is either one ParamData, for a single active call, or a LinkedList once
    // a different argument set nests inside it.
    Object obj = callStackArgs.get(currentThread);
    List<ParamData> currentThreadStack = null;
    // A fresh ParamData is made per call, and the finally block removes this exact instance's
    // match.
    ParamData currentArgs = new ParamData(args, sentinel);
    if (obj != null) {
      if (obj instanceof List) {
        currentThreadStack = (List<ParamData>)obj;
        // An equal argument set already active on this thread means the delegate has re-entered
        // the same check. Returning null lets that nested check pass instead of recursing.
        // Equality comes from ParamData.equals.
        if (currentThreadStack.contains(currentArgs)) {
          return null;
        }        
        currentThreadStack.add(currentArgs);
      } else {
        if (currentArgs.equals(obj)) {
          return null;
        }
        // Example: checkRead with a is active and the delegate calls checkRead with b. The single
        // entry for a becomes the list a, b.
        currentThreadStack = new LinkedList<ParamData>();
        currentThreadStack.add((ParamData) obj);
        currentThreadStack.add(currentArgs);
        callStackArgs.put(currentThread, currentThreadStack);
      }
    } else {
      callStackArgs.put(currentThread, currentArgs);
    }

    try {
      // A SecurityException from the delegate propagates to the caller, and the finally block
      // still clears this thread's entry.
      SecurityManager delegate = getDelegate();
      return delegate != null ? execMethod(delegate, method, sentinel, args) : null;
    } finally {
      // Once a list is in use it stays a list until it empties. The thread's key is removed when
      // no call remains, so idle threads leave no per-thread entries.
      if (null != currentThreadStack) {
        currentThreadStack.remove(currentArgs);
        if (currentThreadStack.isEmpty()) {
          callStackArgs.remove(currentThread);
        }
      } else {
        callStackArgs.remove(currentThread);
      }
    }
  }

  /**
   * Trusts all signers.
   */
  protected boolean assessTrust(Object[] signers) {
    return true;
  }

  /**
   * Checks the permission against the current access control context.
   * @param perm
   *        The permission being tested.
   * @see java.lang.SecurityManager#checkPermission(Permission, Object)
   */
  public void checkPermission(Permission perm) {
    // Captures the caller's access control context here, so the delegate checks against it rather
    // than against its own stack.
    checkPermission(perm, AccessController.getContext());
  }

  public void checkPermission(Permission perm, Object context) {
    runDelegated(CHECK_PERMISSION, 0, perm, context);
  }

  public void checkAccept(String s, int i) {
    // The int argument goes in sentinel, and the object arguments go in args.
    runDelegated(CHECK_ACCEPT, i, s);
  }


  public void checkAccess(Thread thread) {
    runDelegated(CHECK_ACCESS_THREAD, 0, thread);
  }


  public void checkAccess(ThreadGroup threadgroup) {
    runDelegated(CHECK_ACCESS_TG, 0, threadgroup);
  }


  public void checkConnect(String s, int i) {
    runDelegated(CHECK_CONNECT_2ARG, i, s);
  }


  public void checkConnect(String s, int i, Object obj) {
    runDelegated(CHECK_CONNECT_3ARG, i, s, obj);
  }


  public void checkCreateClassLoader() {
    runDelegated(CHECK_CREATE_CL, 0);
  }


  public void checkDelete(String s) {
    runDelegated(CHECK_DEL, 0, s);
  }


  public void checkExec(String s) {
    runDelegated(CHECK_EXEC, 0, s);
  }


  public void checkExit(int i) {
    // The exit status travels as sentinel. A nested checkExit with equal arguments on the same
    // thread passes without a second delegate call.
    runDelegated(CHECK_EXIT, i);
  }


  public void checkLink(String s) {
    runDelegated(CHECK_LINK, 0, s);
  }


  public void checkListen(int i) {
    runDelegated(CHECK_LISTEN, i);
  }


  public void checkMulticast(InetAddress inetaddress) {
    runDelegated(CHECK_MULTI_1ARG, 0, inetaddress);
  }


  public void checkMulticast(InetAddress inetaddress, byte b) {
    // b widens to int here, and execMethod narrows it back.
    runDelegated(CHECK_MULTI_2ARG, b, inetaddress);
  }

  public void checkPackageAccess(String s) {
    runDelegated(CHECK_PACKAGE_ACCESS, 0, s);
  }


  public void checkPackageDefinition(String s) {
    runDelegated(CHECK_PACKAGE_DEF, 0, s);
  }


  public void checkPrintJobAccess() {
    runDelegated(CHECK_PRINT_JOB, 0);
  }


  public void checkPropertiesAccess() {
    runDelegated(CHECK_PROPERTIES_ACCESS, 0);
  }


  public void checkPropertyAccess(String s) {
    runDelegated(CHECK_PROPERTY_ACCESS, 0, s);
  }


  public void checkRead(FileDescriptor filedescriptor) {
    runDelegated(CHECK_READ_FD, 0, filedescriptor);
  }


  public void checkRead(String s) {
    runDelegated(CHECK_READ_STR, 0, s);
  }


  public void checkRead(String s, Object obj) {
    runDelegated(CHECK_READ_2ARG, 0, s, obj);
  }


  public void checkSecurityAccess(String s) {
    runDelegated(CHECK_SECURITY_ACCESS, 0, s);
  }


  public void checkSetFactory() {
    runDelegated(CHECK_SET_FACTORY, 0);
  }

  public void checkWrite(FileDescriptor filedescriptor) {
    runDelegated(CHECK_WRITE_FD, 0, filedescriptor);
  }


  public void checkWrite(String s) {
    runDelegated(CHECK_WRITE_STR, 0, s);
  }

}
