/*
 * Acts as the class loader for one bundle, deciding for each class, resource or native library
 * name where it comes from. Names in java.* or in system packages go to a parent loader.
 * Everything else goes through the package manager: first imported packages, then dynamic
 * resolution, then buddy loading. Most public entry points mark the current thread with
 * PrivThManagerImpl and either run the real work (methods ending in 0 or _) directly or route it
 * through Framework.security.doPrivileged, always unmarking in a finally block. Per-instance and
 * static counters measure reads and class definitions; providers register for reporting only
 * between initLoaders and printLoaders(true).
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.hooks.weaving.WovenClass;

/**
 * Implements <code>ClassProvider</code>.
 */
public class  DefaultClassProvider extends ClassLoader implements ClassProvider {
	
	/**
	 * Providers registered for measurement reporting. addLoader appends only when this list
	 * already exists, and all access is under SYNCH.
	 */
	static Vector loaders;
	
	/**
	 * Per-instance measurement counters, zeroed by clear and logged by printLoader0 when nonzero;
	 * defineClass0 adds to readBytes/readTime and classNumber/defineTime while holding the
	 * instance lock.
	 */
	protected int readTime;
	protected int readBytes;
	protected int resourceReadBytes;
	protected int resourceReadTime;
	protected int jxeLoaded;
	protected int jxeBytesLoaded;
	protected int classNumber;
	protected int defineTime;
	
	/**
	 * Ticks spent on, and count of, classes obtained through the system path in loadClass_,
	 * updated under systemLock and reset by initLoaders.
	 */
	public static int systemTime;
	public static int systemCount;
	
	/**
	 * Framework load totals that printLoaders reports and initLoaders resets.
	 */
	public static int frameworkTime;
	public static int frameworkCount;
	
	/**
	 * Specification version that createPackage passes to definePackage.
	 */
	private static String specVer = null;
	
    /**
     * Set by the static initializer according to whether java.lang.Package can be loaded;
     * defineClass0 calls createPackage only when it is true.
     */
    protected static boolean CREATE_PACKAGE;
    
    static int bundleparent = -1;
	
	/**
	 * True between a successful clear() and a printLoader0(clear=true), so a provider is zeroed
	 * and registered at most once per measurement window.
	 */
	boolean monitored = false;
	
	/**
	 * Guards the static systemTime/systemCount updates made by concurrent loads.
	 */
	public static final Object systemLock = new Object();
	
	/**
	 * Thread that called initLoaders; addLoader registers providers only from this thread, and
	 * printLoaders(true) sets it back to null.
	 */
	private static Thread bundleStartThread = null;
	
	/**
	 * Assigned inside getBundleParent. This declaration must stay above parent: static
	 * initializers run in textual order, and a later "= null" would wipe the value getBundleParent
	 * stored.
	 */
	static IFrameworkLoader fwloader = null;
	/**
	 * Computed once at class initialization; every system-package class and resource lookup
	 * delegates to this loader.
	 */
	static ClassLoader parent = getBundleParent();

	/**
	 * Under factory launch, Framework.parent values 0 to 3 select the framework, boot, application
	 * or extension loader, and any other value falls back to the boot loader; only case 0 and the
	 * non-factory path set fwloader.
	 */
	private static ClassLoader getBundleParent() {
	    if (Framework.launchedThrouhtFactory) {
            switch (Framework.parent) {
            case 0:
                fwloader = PackagesManager.fwloader;
                return (ClassLoader) fwloader;
            case 1:
                return Framework.bootloader;
            case 2:
                return Framework.apploader;
            case 3:
                return Framework.extloader;
            default:
                return Framework.bootloader;
            }
        } else {
            fwloader = PackagesManager.fwloader;
            return PackagesManager.sysloader;
        }
    }
	
	/**
	 * Delegates to the static empty instance, which must be assigned before this is called.
	 */
	static Class loadSystemClass(String name) throws ClassNotFoundException {
        return empty.findSystemClass(name);
    }
	
	/**
	 * An offset of 10000 only changes the label printed by printLoader0, since that method tests
	 * offset == 0. With clear set, the list is emptied and bundleStartThread is dropped, so no
	 * provider registers again until the next initLoaders.
	 */
	static void printLoaders(boolean clear) {
		int offset = clear ? 10000 : 0;
		synchronized (SYNCH) {
			if (loaders != null) {
				for (int i = 0; i < loaders.size(); i++) {
					((ClassProvider) loaders.elementAt(i)).printLoader(clear, offset);
				}
				if (clear) {
					loaders.removeAllElements();
					bundleStartThread = null;
				}
			}
			// The static totals are printed whenever either value is positive, independent of
			// whether any provider is registered.
			if (systemTime > 0 || systemCount > 0) {
                FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} classes for {2}", offset == 0 ? "(+) Loaded system classes: " : "(Includes some loading, measured in [END - BundleActivator.start()]) Loaded system classes: ", Integer.toString(systemCount), Integer.toString(systemTime)), false);
			}
			if (frameworkTime > 0 || frameworkCount > 0) {
                FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} classes for {2}", offset == 0 ? "(+) Loaded framework classes: " : "(Includes some loading, measured in [END - BundleActivator.start()]) Loaded framework classes: ", Integer.toString(frameworkCount), Integer.toString(frameworkTime)), false);
			}
		}
	}
	
	/**
	 * Starts a measurement window. Each registered provider gets clear(), which zeroes it only if
	 * it is not currently monitored; the static totals are reset and the calling thread becomes
	 * the only one allowed to register.
	 */
	static void initLoaders() {
		synchronized (SYNCH) {
			if (loaders != null) {
				for (int i = 0; i < loaders.size(); i++) {
					((ClassProvider) loaders.elementAt(i)).clear();
				}
			}
			frameworkCount = 0;
			systemCount = 0;
			frameworkTime = 0;
			systemTime = 0;
			bundleStartThread = Thread.currentThread();
		}
	}
	
	/**
	 * Because of the && order, loader.clear() runs whenever the list exists, zeroing the counters
	 * and setting monitored, before the thread check decides whether to append. A provider already
	 * monitored returns false and is not added twice.
	 */
	public static void addLoader(ClassProvider loader) {
		synchronized (SYNCH) {
			if ((loaders != null) && loader.clear() && Thread.currentThread().equals(bundleStartThread)) {
				loaders.addElement(loader);
			}
		}
	}
	
	/**
	 * Does nothing for an unloaded provider. In privileged mode a failure is logged at warning
	 * level 2 or above instead of being thrown.
	 */
	public void printLoader(boolean clear, int offset) {
		BundleImpl bundle = this.bundle;
		if (bundle == null) {
			return;
		}
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					Framework.security.doPrivileged(274, new Boolean(clear), new Integer(offset), null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			} else {
				printLoader0(clear, offset);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Each counter pair is logged only when its byte or class count is nonzero; an offset of 0
	 * selects the "(+)" label, any other value the "Includes some loading" label.
	 */
	protected void printLoader0(boolean clear, int offset) {
		if (readBytes != 0) {
            FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} : {2} -> {3} bytes for {4}", new Object[]{offset == 0 ? "(+) Bytes loaded from jar: " : "(Includes some loading, measured in [END - BundleActivator.start()]) Bytes loaded from jar: ", bundle.getLocation0(), Integer.toString(hashCode()), Integer.toString(readBytes), Integer.toString(readTime)}), false);
		}
		if (jxeBytesLoaded != 0) {
            FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} : {2} -> {3} bytes for {4}", new Object[]{offset == 0 ? "(+) JXE loaded: " : "(Includes some loading, measured in [END - BundleActivator.start()]) JXE loaded: ", bundle.getLocation0(), Integer.toString(hashCode()), Integer.toString(jxeBytesLoaded), Integer.toString(jxeLoaded)}), false);
		}							  
		if (classNumber != 0) {
            FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} : {2} -> {3} classes for {4}", new Object[]{offset == 0 ? "(+) Classes defined in bundle loader of jar: " : "(Includes some loading, measured in [END - BundleActivator.start()]) Classes defined in bundle loader of jar: ", bundle.getLocation0(), Integer.toString(hashCode()), Integer.toString(classNumber), Integer.toString(defineTime)}), false);
		}
		if (resourceReadBytes != 0) {
            FWLog.instance.measure(NLS.fmt("[Class Provider] {0} {1} : {2} -> {3} bytes for {4}", new Object[]{offset == 0 ? "(+) Bytes loaded for resources: " : "(Includes some loading, measured in [END - BundleActivator.start()]) Bytes loaded for resources: ", bundle.getLocation0(), Integer.toString(hashCode()), Integer.toString(resourceReadBytes), Integer.toString(resourceReadTime)}), false);
		}
		// Clearing monitored lets a later clear()/addLoader zero and register this provider again.
		if (clear) {
			monitored = false;
		}
	}	
	
	/**
	 * Returns false and leaves the counters untouched while monitored; otherwise zeroes all eight
	 * counters and marks the provider monitored. For example, a second call in the same window
	 * returns false.
	 */
	public boolean clear() {
		if (monitored) {
			return false;
		}
		resourceReadBytes = 0;
		resourceReadTime = 0;
		readBytes = 0;
		readTime = 0;
		defineTime = 0;
		classNumber = 0;
		jxeBytesLoaded = 0;
		jxeLoaded = 0;
		monitored = true;
		return true;
	}
	
	/**
	 * loader, archive and bundle are set by init and set to null by unload; methods that read them
	 * into locals first get one consistent value for the whole call.
	 */
	protected BundleLoader loader;
	
	protected ArchiveParser archive;
	
	public BundleImpl bundle;
	
	/**
	 * Passing null makes the bootstrap loader the parent of record; loadClass is overridden, so
	 * all delegation is done explicitly.
	 */
	public DefaultClassProvider() {
		super(null);
	}
	
	public DefaultClassProvider(BundleLoader loader) {
		super(null);
		init(loader);
	}	
	
	/**
	 * Unlike the other constructors, this one uses the no-argument ClassLoader constructor, so the
	 * system class loader becomes the parent.
	 */
	DefaultClassProvider(boolean fake, BundleLoader loader) {
		init(loader);
	}
	
	/**
	 * Copies archive and bundle from the BundleLoader. The resource-management context is created
	 * at most once per BundleLoader, guarded by ctxCreated, and unload0 removes it and clears the
	 * flag.
	 */
	private void init(BundleLoader loader) {
		this.loader = loader;
		archive = loader.archive;
		bundle = loader.bundle;	
		// the class provider is the starting point of the bundle resource management context
		if (Framework.resmanEnabled && !loader.ctxCreated) {
		    Framework.resManAccess.createContext(bundle);
		    loader.ctxCreated = true;
		}
	}
	
	/**
	 * Exceptions from the privileged call other than ClassNotFoundException are rethrown as
	 * ClassNotFoundException with the text "name : message".
	 */
	public Class loadClass0(String name, boolean resolve) throws ClassNotFoundException {	
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
                    return (Class) Framework.security.doPrivileged(277, this, name, new Boolean(resolve), null);
                } catch (Exception e) {
                    if (e instanceof ClassNotFoundException) {
                        throw (ClassNotFoundException) e;
                    } else {
                        throw new ClassNotFoundException(new StringBuffer().append(name).append(" : ").append(e.getMessage()).toString());
                    }
                }
			} else {
			    return loadClass0_(name, resolve);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
    /**
     * Returns an already defined class, first letting the lazy activation policy queue the bundle
     * for starting. Otherwise it looks only in the bundle's own archive through loadOwnClass,
     * skipping system and imported packages.
     */
    protected Class loadClass0_(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c != null) {
            if (bundle.checkLazyPolicy(name)) {
                BundleLoader.addForStarting(bundle, true);
            }
            return c;
        }
        return loadOwnClass(name, resolve);
    }

	/**
	 * Same privileged wrapper as loadClass0, around ClassLoader.findSystemClass.
	 */
	public Class findSystemClassP(String name) throws ClassNotFoundException {	
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
                    return (Class) Framework.security.doPrivileged(273, this, name, null, null);
                } catch (Exception e) {
                    if (e instanceof ClassNotFoundException) {
                        throw (ClassNotFoundException) e;
                    } else {
                        throw new ClassNotFoundException(new StringBuffer().append(name).append(" : ").append(e.getMessage()).toString());
                    }
                }
			} else {
			    return findSystemClass(name);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	protected Class findSystemClassP0(String name) throws ClassNotFoundException {
		return findSystemClass(name);
	}
	
	public ClassLoader getClassLoader() {
		return this;
	}
	
	/**
	 * Array descriptors such as "[Ljava.lang.String;" go straight to Class.forName when
	 * checkArrayName is enabled. debug_location is built only when class-provider logging is on.
	 */
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {			
		BundleImpl bundle = this.bundle;
        String debug_location = null;
        if (checkArrayName && name.charAt(0) == '[') {
            return Class.forName(name, false, this);
        }
        if (FWLog.classProvider) {
            debug_location = new StringBuffer().append(name).append(" : ").append(bundle == null ? "[removed]" : bundle.location).toString();
        }
        // A provider whose loader or bundle has been cleared by unload falls through to the
        // ClassNotFoundException below.
        BundleLoader loader = this.loader;
		if (loader != null && bundle != null) {
			Thread current = PrivThManagerImpl.markCurrent0();
			Object oldSpace = null;
			try {
			    // The lookup runs in the system resource-management context. The previous context
			    // is restored in finally only when one was returned.
			    oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
				if (Framework.useDoPrivileged) {
					try {
						return (Class) Framework.security.doPrivileged(276, this, name, new Boolean(resolve), debug_location);
					} catch (Exception e) {
						if (e instanceof ClassNotFoundException) {
							throw (ClassNotFoundException) e;
						} else {
						    throw new ClassNotFoundException(new StringBuffer().append(name).append(" : ").append(e.getMessage()).toString());
						}
					}
				} else {				
					return loadClass_(name, resolve, debug_location);
				}
			} finally {
				if (oldSpace != null) {
				    Framework.resManAccess.switchToContext(oldSpace);
				}
				if (current != null) {
					PrivThManagerImpl.unmark0(current);
				}
			}
		}
		if (FWLog.LVL >= 4 && FWLog.classProvider) {
            FWLog.instance.debug(0, NLS.fmt("[Class Provider] The bundle has no reference to its BundleLoader class: {0}", debug_location), null);
        }
		throw new ClassNotFoundException(name);
	}

	/**
	 * Search order: classes already defined by this loader, then the system parent for java.* and
	 * system packages, then imported packages, then dynamic resolution, then buddy loading.
	 * ClassNotFoundException is thrown when all of these return null.
	 */
	protected Class loadClass_(String name, boolean resolve, String debug_location) throws ClassNotFoundException {		
	    String packageName = FwImplAccess.getPackageC(name);
		Class c = findLoadedClass(name);
		if (c != null) {
			if (bundle.checkLazyPolicy(name)) {
				BundleLoader.addForStarting(bundle, true);
			}
			return c;
		}			
		// java.* classes may only come from the parent, so their ClassNotFoundException is
		// rethrown. For other system packages a failure falls through to the import search.
		boolean system = packageName.startsWith("java.");
		if (system || PackagesManager.isSystemPackage(packageName)) {
			if (FWLog.LVL >= 4 && FWLog.classProvider) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading class through system class loader {0}", debug_location), null);
			}
			long time = 0L;
			if (FWLog.measurements || FWLog.classProvider) {
				time = Time.getTick();
			}
			try {
				// Chooses the delegate: the framework loader through loadDelegationClass when
				// parent is fwloader, otherwise parent.loadClass. With no parent it yields null
				// under factory launch and uses findSystemClass otherwise.
				c = parent != null ? parent == fwloader ? fwloader.loadDelegationClass(name, true) : parent.loadClass(name) : 
				    Framework.launchedThrouhtFactory ? null : findSystemClass(name);
			} catch (ClassNotFoundException cnfe) {
				if (FWLog.LVL >= 4 && FWLog.classProvider) {
					FWLog.instance.debug(0, NLS.fmt("[Class Provider] The class is not found in the system classpath: {0}", debug_location), null);
				}
				if (system) {
					throw cnfe;
				}
			} finally {
				// Elapsed time is added even when the load fails, but only successful loads
				// increase systemCount.
				if (FWLog.measurements || FWLog.classProvider) {
					synchronized (systemLock) {
						systemTime += Time.getTick() - time;
						if (c != null) {
							systemCount++;
						}
					}
				}
				if (c != null) {
					if (FWLog.LVL >= 4 && FWLog.classProvider) {
						FWLog.instance.debug(0, NLS.fmt("[Class Provider] END OF Loading class through system class loader{0}", debug_location), null);
					}
				}
			}
			// For java.* the result is returned even when null, which happens only under factory
			// launch with no parent.
			if (c != null || system) {
				if (FWLog.LVL >= 4 && FWLog.classProvider) {
					if (c == null) {
						FWLog.instance.debug(0, NLS.fmt("[Class Provider] The class is not found in the system classpath: {0}", debug_location), null);
					}
				}
				return c;
			}
		}					
		// the internal packages manager searches first				
		c = Framework.packages.loadImportedClass(loader, packageName, name, resolve, null, false);
		// Dynamic resolution: the removed check and the attempt to take the resolve lock happen
		// under PackagesManager.SYNCH. The provider lookup runs outside that lock, and the resolve
		// lock is released in finally so a failing lookup cannot leave it held.
		if (c == null) {				
			ExportedPackageInfo export = null;
			int eventid = -1;
			boolean canResolve = false;
			synchronized (PackagesManager.SYNCH) {				
				// Once the loader is marked removed, loading fails with a message naming the
				// bundle instead of resolving anything new.
				if (loader.removed) {
					throw new ClassNotFoundException(NLS.fmt("Can't Load {0}. ClassLoader was removed for bundle {1}", name, bundle));
				}
				if (canResolve = Framework.packages.lockResolve(false, false)) {
					eventid = Framework.packages.resolvedEventsID;
				}
			}
			if (canResolve) {
				try {
					export = Framework.packages.getProviderDyn(loader, packageName);							
				} finally {
					synchronized (PackagesManager.SYNCH) {
						Framework.packages.unlockReoslve();
					}
				}
				if (export != null) {
					// Sends the resolved events in the range from eventid to eventid + 1, as
					// captured when the resolve lock was taken, before loading from the newly
					// wired exporter.
					Framework.packages.sendResolvedEvents(eventid, eventid + 1);
					c = (Class) Framework.packages.loadImportedClass0(this, export, packageName, 
						name, resolve, null, null, false);					
				}
			}
		}			
		// Buddy loading is the last source tried, reached only when neither the imports nor
		// dynamic resolution produced a class.
		if (c == null) {
			c = Framework.packages.invokeBuddyClassLoading(loader, packageName, name, resolve);
		}
		if (c == null) {
			if (FWLog.LVL >= 4 && FWLog.classProvider) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] The class is not found anywhere: {0}", debug_location), null);
			}
			throw new ClassNotFoundException(NLS.fmt("{0}, from bundle {1}", name, bundle));
		}
		return c;
	}
	
	/**
	 * Returns null rather than throwing once the provider is unloaded. The archive is read in the
	 * bundle's own resource-management context, and the previous context is restored afterwards.
	 */
	public Class loadOwnClass(String name, boolean resolve) throws ClassNotFoundException {		
		BundleImpl bundle = this.bundle;
		if (bundle == null) {
			return null;
		}
		if (FWLog.LVL >= 4 && FWLog.classProvider) {
			FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading class from jar archive: {0} : {1}", name, bundle.location), null);
		}
		Object oldSpace = null;
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
		    oldSpace = Framework.resmanEnabled ?  Framework.resManAccess.switchToBundleContext(bundle) : null;
			if (Framework.useDoPrivileged) {
				try {
					return (Class) Framework.security.doPrivileged(278, this, name, new Boolean(resolve), null);
				} catch (Exception e) {
					if (e instanceof ClassNotFoundException) {
						throw (ClassNotFoundException) e;
					} else {
					    throw new ClassNotFoundException(new StringBuffer().append(name).append(" : ").append(e.getMessage()).toString());
					}
				}
			} else {
				return loadOwnClass0(name, resolve);		
			}
		} finally {
			if (oldSpace != null) {
			    Framework.resManAccess.switchToContext(oldSpace);
			}
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Appended to the slash-separated class name to form the entry path inside the archive.
	 */
	static char[] class_suffix = new char[] {'.', 'c', 'l', 'a', 's', 's'};
	
	/**
	 * Builds the archive path in one char array: dots after index 0 become slashes and ".class" is
	 * appended, so "com.a.B" becomes "com/a/B.class". It returns null without an archive, and an
	 * IOException from the archive becomes ClassNotFoundException.
	 */
	protected Class loadOwnClass0(String name, boolean resolve) throws ClassNotFoundException {	
		String debug_location = null;
		
		int namelen = name.length();
		char[] chars = new char[namelen + 6];
		name.getChars(0, namelen, chars, 0);
		for (int i = 1; i < namelen; i++) {
			if (chars[i] == '.') {
				chars[i] = '/';
			}
		}
		System.arraycopy(class_suffix, 0, chars, namelen, 6);
		String path = new String(chars);		
		
		if (FWLog.classProvider) {
            debug_location = new StringBuffer().append(path).append(" : ").append(bundle.location).toString();
        }
		Class c = null;
		long time1 = 0L;
		if (FWLog.measurements || FWLog.classProvider) {
			time1 = Time.getTick();
		}
		ArchiveParser archive = this.archive;
		if (archive == null) {
			return null;
		}
		try {
			c = archive.getBytes(this, loader, path, name, resolve, time1, debug_location);
		} catch (IOException ioExc) {						
			if (FWLog.LVL >= 4 && (FWLog.classProvider || FWLog.debugExceptions)) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0}", debug_location), ioExc);
			}
			throw new ClassNotFoundException(NLS.fmt("{0}, from bundle {1}", name, bundle));
		}	
		return c;
	}
	
	/**
	 * Defines a class from the given byte code.
	 * @param name the class name
	 * @param resolve need to explicitly call resolveClass(name) when true
	 * @param bytes the byte code
	 * @param off start of class code within bytes
	 * @param len count of bytes
	 */
	public Class defineClass(String name, boolean resolve, byte[] bytes, int off,
			int len, ProtectionDomain protectionDomain, long time1, String debug_location) throws ClassNotFoundException {				
		// Non-ClassNotFoundException failures from the privileged call are wrapped with the class
		// name, the bundle and the cause.
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
                    return (Class) Framework.security.doPrivileged(272, this, name, new Boolean(resolve), 
                            bytes, new Integer(off), new Integer(len), protectionDomain, new Long(time1), debug_location);
                } catch (Exception e) {
                    if (e instanceof ClassNotFoundException) {
                        throw (ClassNotFoundException) e;
                    } else {
                        throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1} : {2}", name, bundle, e));
                    }
                }
			} else {
				return defineClass0(name, resolve, bytes, off, len, protectionDomain, time1, debug_location);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Null bytes mean the read failed: only the read counters and the log are updated, and null is
	 * returned. With bytes present, the class goes through weaving and definition, optional
	 * resolution and lazy-start bookkeeping, and then the define counters and signers are updated.
	 */
	protected Class defineClass0(String name, boolean resolve, byte[] bytes, int off, int len, 
			ProtectionDomain protectionDomain, long time1, String debug_location) throws ClassNotFoundException {		
	    long time2 = 0;
		Class c = null;
		if (FWLog.measurements || FWLog.classProvider) {
			time2 = Time.getTick();
			synchronized (this) {
				addLoader(this);
				// Null bytes add 0 to readBytes but still add the read time measured since time1.
				readBytes += bytes == null ? 0 : len;
				readTime += time2 - time1;
			}
		}
		if (FWLog.LVL >= 4 && FWLog.classProvider) {
			if (bytes != null) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] END OF Loading class from jar archive: {0}", debug_location), null);
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] Defining and resolving class: {0} : {1} bytes", debug_location, Integer.toString(len)), null);
			}
			else {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0}", debug_location), null);
			}
			// The tick is taken again after logging, so logging time does not count toward
			// defineTime.
			time2 = Time.getTick();
		}								
		if (bytes != null) {					
			// When the lazy policy applies, the bundle is queued for starting before the
			// definition; defineFinished or removeFromStarting below closes that step.
			boolean lazyPolicyStart = bundle.checkLazyPolicy(name);					
			WovenClassImpl woven = null;
			try {
				if (lazyPolicyStart) {
					BundleLoader.addForStarting(bundle, false);
				}
				if (CREATE_PACKAGE) {
				    createPackage(name);
				}
				// Woven bytes replace the original ones, so off and len are reset to cover the
				// whole new array.
				woven = weave(name, bytes, off, len, loader);
				if (woven != null) {
					bytes = woven.getBytes(false);
					off = 0;
					len = bytes.length;
				}
				c = defineClass(name, bytes, off, len);								
				if (woven != null) {
					woven.setDefinedClass(c);
				}
			} catch (Throwable t) {
				// Marks the weaving record as failed so it reflects the failed definition. The
				// fallback below then handles the case where the same class has already been
				// defined.
				if (woven != null) {
					woven.setState(WovenClass.DEFINE_FAILED);
				}
				c = findLoadedClass(name);					
				if (c != null) {
					// Already defined by another thread
					return c;
				}
				if (FWLog.LVL >= 1 && FWLog.classProvider) {
				    FWLog.instance.error(0, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0} : {1} : {2}", 
							debug_location, FwImplAccess.getLocation(bundle), t), t);
				}						
				// Errors, including the ClassFormatError from a failed weave, propagate unchanged;
				// other throwables become ClassNotFoundException.
				if (t instanceof Error) {       
				    throw (Error)t;
				} else {				    	
				    throw t instanceof ClassNotFoundException ? (ClassNotFoundException) t : 
				        new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1} : {2}", name, bundle, t));
				}
			}
			// If resolving fails with an Error or RuntimeException, the bundle is taken off the
			// starting queue before rethrowing, so a failed class does not leave the bundle
			// queued.
			try {
				if (resolve) {
					resolveClass(c);
				}     
				if (lazyPolicyStart) {
					BundleLoader.defineFinished();
				}
			} catch (Error t) {
				if (lazyPolicyStart) {
					BundleLoader.removeFromStarting(bundle);
				}
				throw t;
			} catch (RuntimeException t) {
				if (lazyPolicyStart) {
					BundleLoader.removeFromStarting(bundle);
				}
				throw t;						
			}
			if (FWLog.measurements || FWLog.classProvider) {
				synchronized (this) {
					long time3 = Time.getTick();
					addLoader(this);
					classNumber++;
					defineTime += time3 - time2;
				}
			}
			
			// setsigners is static, so the first failure of setSigners turns it off for every
			// provider afterwards.
			if (setsigners) {
				try {
					setSigners(c, bundle.signers);
				} catch (Throwable t) {
					setsigners = false;
				}
			}
			
			if (FWLog.LVL >= 4 && FWLog.classProvider) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] END OF Defining and resolving class: {0}", debug_location), null);
			}
		}
		return c;
	}

	/**
	 * Passes the bytes of a class about to be defined through the weaving hooks, which may replace
	 * them; null when there are no weaving hooks. A failing hook denies the class.
	 */
	static WovenClassImpl weave(String name, byte[] bytes, int off, int len, BundleLoader loader) {
		if (!WeavingHooksSupport.anyWeavingHook()) {
			return null;
		}
		// Only the bytes from off to off + len are copied, so hooks see a zero-based array. A hook
		// failure becomes a ClassFormatError whose cause is that failure, which defineClass0
		// rethrows as an Error.
		WovenClassImpl woven = WeavingHooksSupport.getWovenClass(name, Arrays.copyOfRange(bytes, off, off + len), loader.getWiring());
		Throwable failed = WeavingHooksSupport.callWeavingHooks(woven);
		if (failed != null) {
			throw (ClassFormatError) new ClassFormatError(NLS.fmt("Weaving of {0} failed", name)).initCause(failed);
		}
		return woven;
	}

	protected static Object[] OBJ = new Object[0];
	
	/**
	 * Defines a class without explicitly defining its package and protection domain.
	 * @param name the class name
	 * @param resolve need to explicitly call resolveClass(name) when true
	 * @return the class
	 */
	public Class defineClass(String name, boolean resolve, BundleLoader forBundle) throws ClassNotFoundException {				
		if (FWLog.LVL >= 4 && FWLog.classProvider) {
			FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading class from jar archive: {0} : {1}", name, bundle.location), null);
		}
		Object oldSpace = null;
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
		    // Runs in the bundle's resource-management context like loadOwnClass, but forBundle is
		    // passed to the archive read instead of this provider's own loader.
		    oldSpace = Framework.resmanEnabled ?  Framework.resManAccess.switchToBundleContext(bundle) : null;
			if (Framework.useDoPrivileged) {
				try {
                    return (Class) Framework.security.doPrivileged(271, this, name, new Boolean(resolve), forBundle);
                } catch (Exception e) {
                    if (e instanceof ClassNotFoundException) {
                        throw (ClassNotFoundException) e;
                    } else {
                        throw new ClassNotFoundException(new StringBuffer().append(name).append(" : ").append(e.getMessage()).toString());
                    }
                }
			} else {
				return defineClass0(name, resolve, forBundle);
			}
		} finally {
			if (oldSpace != null) {
			    Framework.resManAccess.switchToContext(oldSpace);
			}
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Same path building as loadOwnClass0. Here the archive comes from this.loader, and a missing
	 * archive throws ClassNotFoundException instead of returning null.
	 */
	protected Class defineClass0(String name, boolean resolve, BundleLoader forBundle) throws ClassNotFoundException {
	    String debug_location = null;
		int namelen = name.length();
		char[] chars = new char[namelen + 6];
		name.getChars(0, namelen, chars, 0);
		for (int i = 1; i < namelen; i++) {
			if (chars[i] == '.') {
				chars[i] = '/';
			}
		}
		System.arraycopy(class_suffix, 0, chars, namelen, 6);
		String path = new String(chars);		
		
		if (FWLog.classProvider) {
            debug_location = new StringBuffer().append(path).append(" : ").append(bundle.location).toString();
        }
		Class c = null;
		long time1 = 0L;
		if (FWLog.measurements || FWLog.classProvider) {
			time1 = Time.getTick();
		}
		ArchiveParser archive = loader.archive;
		if (archive == null) {
			throw new ClassNotFoundException(NLS.fmt("{0}, from bundle {1}", name, bundle));
		}
		try {
			c = archive.getBytes(this, forBundle, path, name, resolve, time1, debug_location);
		} catch (IOException ioExc) {						
			if (FWLog.LVL >= 4 && (FWLog.classProvider || FWLog.debugExceptions)) {
				FWLog.instance.debug(0, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0}", debug_location), ioExc);
			}
			throw new ClassNotFoundException(NLS.fmt("{0}, from bundle {1}", name, bundle));
		}	
		
		return c;
	}

	/**
	 * Supplies no alternate bytes for a class; this implementation always returns null.
	 */
	public byte[] getBytesAlt(String name, BundleLoader loader) {
		return null;
	}

	/**
	 * Supplies no alternate stream for a class; this implementation always returns null.
	 */
	public InputStream getStreamAlt(String name, BundleLoader loader) {
		return null;
	}
	
	/**
	 * Defines the package once, carrying only specVer. Any Throwable, such as definePackage
	 * rejecting a package that already exists, is logged at debug level and ignored so the class
	 * definition can go on.
	 */
	protected void createPackage(String className) {
		try {
		    String packageName = FwImplAccess.getPackageC(className);
			Package p = getPackage(packageName);
            if (p == null) {
                definePackage(packageName, null, specVer, null, null, null, null, null);
			}
		} catch (Throwable e) {
			if (FWLog.LVL >= 4 && (FWLog.classProvider || FWLog.debugExceptions)) {
				FWLog.instance.debug(0, "Error creating package", e);
            }
		}
	}
	
	/**
	 * Instance whose findSystemClass is used by loadSystemClass.
	 */
	static DefaultClassProvider empty;

	public InputStream getResourceAsStream(String name) {
		return getResourceAsStream(loader, name);
	}
	
	/**
	 * Follows the same order as class loading. The NULL_RES sentinel from the package manager ends
	 * the search with null, and CYCLED_RES is treated as not found. Buddy loading is tried only
	 * when dynamic resolution found no wired exporter.
	 */
	public static InputStream getResourceAsStream(BundleLoader loader, String name) {
		if (name == null) {
			return null;
		}
        String packageName = FwImplAccess.getPackageR(name);
		boolean system = packageName.startsWith("java.");
		if (system || PackagesManager.isSystemPackage(packageName)) { 	
			// Same delegate choice as for classes: the framework loader, another parent, or the
			// system resources when not launched through the factory.
			InputStream is = parent != null ? parent == fwloader ? 
					fwloader.getDelegationResourceAsStream(name, true) : parent.getResourceAsStream(name) :
						Framework.launchedThrouhtFactory ? null : ClassLoader.getSystemResourceAsStream(name);
			// A java.* resource is never searched for in imports, even when the parent returns
			// null.
			if (is != null || system) {
				return is;
			}
		}
		if (loader == null) {
			return null;
		}
		Object is = Framework.packages.getImportedResourceAsStream(loader, packageName, name, null, false);
		if (is == PackagesManager.NULL_RES) {
			return null;
		}
		if (is == null) {
			ExportedPackageInfo wired = null;
			int eventid = -1;
			boolean canResolve = false;
			synchronized (PackagesManager.SYNCH) {
				if (canResolve = Framework.packages.lockResolve(false, false)) {
					eventid = Framework.packages.resolvedEventsID;
				}
			}		
			if (canResolve) {
				try {
					wired = Framework.packages.getProviderDyn(loader, packageName);
				} finally {
					synchronized (PackagesManager.SYNCH) {
						Framework.packages.unlockReoslve();
					}
				}
				if (wired != null) {
					Framework.packages.sendResolvedEvents(eventid, eventid + 1);
					is = Framework.packages.getImportedResourceAsStream0(loader, wired, packageName, name, null, false, null);
				}
			}
			if ((is == PackagesManager.CYCLED_RES || is == null) && wired == null) {
				is = Framework.packages.invokeBuddyResourceLoading(loader, packageName, name, false, true);				
			}
		}
		return is == PackagesManager.CYCLED_RES || is == null ? null : (InputStream) is;
	}
	
	/**
	 * Gets a URL for a resource in the whole bundle classpath.
	 * @param name the relative resource name
	 * @return URL
	 */
	public URL getResource(String name)	{									
		try {
			return (URL) getResources(loader, name, false, null);			
		} catch (IOException ex) {									
			if (FWLog.LVL >= 4 && (FWLog.classProvider || FWLog.debugExceptions)) {
				FWLog.instance.debug(0, NLS.fmt("Error loading resource {0} from bundle {1}", name, bundle), ex);
			}
			return null;
		}
	}
		
	/**
	 * Gets URLs for a resource in the whole bundle classpath.
	 * @param name the relative resource name
	 * @return Enumeration of URLs
	 */
	public Enumeration findResources(String name) {	
		try {
			return (Enumeration) getResources(loader, name, true, Framework.EMPTY_ENUM);
		} catch (IOException ex) {			
			if (FWLog.LVL >= 4 && (FWLog.classProvider || FWLog.debugExceptions)) {
				FWLog.instance.debug(0, NLS.fmt("Error loading resource {0} from bundle {1}", name, bundle), ex);
			}
			return Framework.EMPTY_ENUM;
		}
	}
	
	/**
	 * nullRes is returned for every not-found outcome, so the caller chooses between null and an
	 * empty enumeration. When isEnumeration is true, a single system URL is wrapped in a
	 * one-element enumeration.
	 */
	public static Object getResources(BundleLoader loader, String name, 
			boolean isEnumeration, Object nullRes)
		throws IOException {	
	    if (name == null) {
			return nullRes;
		}
        String packageName = FwImplAccess.getPackageR(name);
		boolean system = packageName.startsWith("java.");
		if (system || PackagesManager.isSystemPackage(packageName)) { 	
			URL url = parent != null ? parent == fwloader ? 
					fwloader.getDelegationResource(name, true) : parent.getResource(name) :
						Framework.launchedThrouhtFactory ? null : ClassLoader.getSystemResource(name);
			if (url != null) {
				if (isEnumeration) {
					Vector resources = new Vector(1);
					resources.addElement(url);
					return resources.elements();
				}
				return url;
			}
			// Only java.* stops here; a system package the parent lacks goes on to the import
			// search.
			if (system) {
				return nullRes;
			}
		}
		if (loader == null) {
			return nullRes;
		}
		Object url = Framework.packages.getImportedResource(loader, packageName, name, isEnumeration, null, false);
		// NULL_RES means the import search found the resource definitely absent, so dynamic and
		// buddy lookups are skipped.
		if (url == PackagesManager.NULL_RES) {
			return nullRes;
		}
		if (url == null) {
			ExportedPackageInfo wired = null;
			int eventid = -1;
			boolean canResolve = false;
			synchronized (PackagesManager.SYNCH) {
				if (canResolve = Framework.packages.lockResolve(false, false)) {
					eventid = Framework.packages.resolvedEventsID;
				}
			}	
			if (canResolve) {
				try {
					wired = Framework.packages.getProviderDyn(loader, packageName);
				} finally {
					synchronized (PackagesManager.SYNCH) {
						Framework.packages.unlockReoslve();
					}
				}
				if (wired != null) {
					Framework.packages.sendResolvedEvents(eventid, eventid + 1);
					url = Framework.packages.getImportedResource0(loader, wired, name, packageName,
							isEnumeration, null, false, null);
				}
			}
			// Buddy loading runs only when no exporter was wired dynamically and the result is
			// still null or CYCLED_RES.
			if ((url == PackagesManager.CYCLED_RES || url == null) && wired == null) {
					url = Framework.packages.invokeBuddyResourceLoading(loader, packageName,
							name, isEnumeration, false);			
			}
		}
		// Both sentinels and null collapse into nullRes.
		return url == PackagesManager.CYCLED_RES || url == null ? nullRes : url;
	}
	/**
	 * Maps the name to a platform file name and looks it up in the host archive's native
	 * libraries. If it is not found and loader.resolved == 2 with attached fragments, the
	 * fragments are searched in order under PackagesManager.SYNCH and the first match wins. Under
	 * factory launch, the exec-permission command runs before the path is returned.
	 */
	protected String findLibrary(String name) {
		if (archive != null) {
			String file = BundleLoader.getNativeLibName(name);
			String lib = archive.nativeLibs == null ? null : (String) archive.nativeLibs.get(file);
			synchronized (PackagesManager.SYNCH) {
				// look in fragments when not found in the host
				if (lib == null && loader.resolved == 2 && loader.attachedFragments != null) { 
					for (int i = 0; i < loader.attachedFragments.size(); i++) {
						ArchiveParser fragment = ((BundleLoader) loader.attachedFragments.elementAt(i)).archive;
						lib = fragment.nativeLibs == null ? null : (String) fragment.nativeLibs.get(file);
						if (lib != null) {
						    if (Framework.launchedThrouhtFactory) {
	    						doExecPermission(lib);
		    				}
							return lib;
						}
					}
				}
			}
			// no such library in any of the fragments
			if (Framework.launchedThrouhtFactory) {
				doExecPermission(lib);
			}
			return lib;
		}
		return null;
	}
	
	/**
	 * Library paths whose exec-permission command exited with 0; a later call for the same path
	 * returns at once.
	 */
	private Vector executed = null;
	
    /**
     * LENGTH is the length of ABSPATH, ten characters, used to skip the placeholder when splicing
     * in the library path.
     */
    private static final String ABSPATH = "${abspath}";
    private static final int LENGTH = 10;

	/**
	 * The property is a command template. The placeholder is replaced only when it appears after
	 * at least one character, so "chmod 755 ${abspath}" with lib "/x/libfoo.so" runs "chmod 755
	 * /x/libfoo.so". Without a placeholder at such a position, nothing runs.
	 */
	private void doExecPermission(String lib) {				
		if (executed != null && executed.contains(lib)) {
			return;
		}
		String execPermission = Framework.sysprops.getProperty("org.osgi.framework.command.execpermission"); 
		if (execPermission == null) {
			return;
		}
		int begin = execPermission.indexOf(ABSPATH);
		File bat = null;
		if (begin > 0) {
			try {								
				String command = execPermission.substring(0, begin) + lib + execPermission.substring(begin + LENGTH);
				// On Windows the command is written to command.bat in the first storage root and
				// that file is executed; finally deletes it afterwards.
				if (Framework.osname.toLowerCase().indexOf("windows") >= 0) {
					bat = new File(Framework.storage.getStorageRoots()[0], "command.bat");
					FileOutputStream fos = new FileOutputStream(bat);
					try {
						fos.write(command.getBytes());
					} finally {
						fos.close();
					}
					command = bat.getAbsolutePath();
				}
				Process process = Runtime.getRuntime().exec(command);					
				InputStream stderr = process.getErrorStream();
				InputStream stdout = process.getInputStream();
				// Standard output and then error output are read to the end and closed before
				// waitFor, so the child's output is consumed while it runs.
				BufferedReader cleaner = new BufferedReader(new InputStreamReader(stdout));
				try {
					while (cleaner.readLine() != null) {
						;
					}
				} finally {
					cleaner.close();
				}
				cleaner = new BufferedReader(new InputStreamReader(stderr));
				try {
					while (cleaner.readLine() != null) {
						;
					}
				} finally {
					cleaner.close();
				}
				int exit = process.waitFor();
				// A nonzero exit is logged and the library is not recorded, so the next
				// findLibrary call runs the command again.
				if (exit != 0) {				
					if (FWLog.LVL >= 1 && (FWLog.classProvider || FWLog.bundles)) {
						FWLog.instance.error(0, NLS.fmt("Error occurred while trying to process property org.osgi.framework.command.execpermission for bundle {0}", loader.bundle), null);
					}
					return;
				}			
		
				if (executed == null) {
				    executed = new Vector(2, 2); 
				}
				executed.addElement(lib);
			} catch (Throwable t) {						
				if (FWLog.LVL >= 1 && (FWLog.classProvider || FWLog.bundles)) {
					FWLog.instance.error(0, NLS.fmt("Process property org.osgi.framework.command.execpermission for bundle {0} was unsuccessfull", loader.bundle), t);
				}
			} finally {
				if (bat != null && bat.exists()) {
					bat.delete();
				}
			}
		}
		return;
	}
	
	
	/**
	 * Returns at once if already unloaded. The fields are set to null only after unload0, because
	 * unload0 still needs loader and bundle; afterwards loadClass throws ClassNotFoundException
	 * and loadOwnClass returns null.
	 */
	public void unload() {
	    BundleLoader loader = this.loader;
		if (loader == null) {
			return; // already unloaded
		}
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
                    Framework.security.doPrivileged(275, this, null, null, null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
                }
			} else {
			    unload0();
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
		this.loader = null;
		archive = null;
		bundle = null;		
	}
	
	/**
	 * Updates permissions for the bundle's protection domain, telling the security layer whether
	 * the bundle is uninstalled. Removes the resource context that init created, clearing
	 * ctxCreated so it is not removed twice.
	 */
	protected void unload0() {
		if (Framework.useSecurity) {
			Framework.security.updatePermissions(this, 
					loader.bundle.protectionDomain, loader.bundle.state == Bundle.UNINSTALLED);
		}
		if (Framework.resmanEnabled && loader.ctxCreated) {
		    Framework.resManAccess.removeContext(bundle);
		    loader.ctxCreated = false;
		}
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	public String toString() {
        return NLS.fmt("Class Provider for {0}", bundle);
	}
	
	/**
	 * When true, loadClass sends names beginning with '[' to Class.forName.
	 */
	static final boolean checkArrayName;
	
	static {
		// setsigners is declared after this block without an initializer, so the value set here is
		// kept. Signers are set unless the property is exactly "false".
		try {
			Class.forName("java.lang.Package");
			CREATE_PACKAGE = true;
		} catch (ClassNotFoundException cnfe) {
			CREATE_PACKAGE = false;
		}
		String signers = Framework.sysprops.getProperty("mbs.loader.setsigners");
		setsigners = !"false".equals(signers);
		checkArrayName = Framework.getBoolean("mbs.loader.checkForArrayName");
	}
	private static boolean setsigners;
	
}
