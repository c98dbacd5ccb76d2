package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle state is kept twice: `state` is the working value and `rstate` is the copy published to
 * threads waiting on `synch`. After changing `rstate`, waiters are woken only when `notified` is
 * false; a second wake-up is harmless.
 */
public final class BundleImpl implements Bundle {

	String location;
	BundleLoader loader;
	protected BundleContextImpl bundleCtx;

	/**
	 * Bundle Lifecycle state: uninstalled(1), installed(2), resolved(4), starting(8), active(16), stopping(32)
	 */
	int state;

	//state protected by synch object
	protected int rstate;
	int autostart = 0;
	/**
	 *	 <b>Lazy state values int</b>:<ul>
	 *	<li>0 - the bundle is not lazy.
	 *	<li>1 - the bundle is lazy.
	 *	</ul>
	 */
	int lazyState = 0;
	protected String lazyString = null;
	protected String lazyFilter = null;
	protected String lazyMfFilter = null;


	boolean resolvable = true;
	// protected by rstate synch
	protected int blocked = 0;

	int actual = 0;
	protected boolean notified = true;

	static Hashtable registeredBuddies;
	static final Object BUDDY_SYNCH;

	Vector buddyPolicies = null;

	Object synch = new Object();

	Object storageInfo;
	String symbolicName;
	int resolvedEventID;
	boolean isFakeBundle = false;
	boolean exExt = false;
	int count = 1;

	static ResManAccess resman;
	static Object sysContext;

	int trActions = 0;

	static boolean simple;

	static String BUDDY_POLICIES[];

	private static Vector removed;

	String location0 = null;

	boolean activationPolicyHeader = false;

	/**
	 * Resolves the bundle and, if requested by the flags, starts it.
	 *
	 * @return - resolved event id
	 */
	protected int initialResolve(Dictionary mf, int flags)
	throws BundleException
	{
	    // The value of `actual` before resolving is passed to start0, so it must be read before
	    // anything else changes.
	    int previous = this.actual, resEID = 0;
	    // Flag 0x02 skips marking the bundle as resolving (rstate 64). Flag 0x01 asks for a start
	    // after the resolve, and its absence makes this an initial resolve.
	    if ((flags & 0x02) == 0) {
	        synchronized(synch) {
	            this.rstate = 64;
	            if (!notified/* && Double notification is possible here but it is not a problem */) {
	                notified = true;
	                synch.notifyAll();
	            }
	        }//synch
	    }//if
	    // A SecurityException only gets logged. The finally block still starts the bundle or
	    // publishes its state, so waiters are never left on rstate 64.
	    try {
	        tryToResolve(mf, (flags & 0x01) == 0);
	    }
	    catch (SecurityException setActsSucks) {
	        if(FWLog.LVL >= 1) FWLog.instance.error(0, "Error occurred while trying to resolve bundle!", setActsSucks);
	    }
	    finally {
	        // start the bundle after resolve if the start flag is set
	        if ((flags & 0x01) != 0 && (this.state & 4) != 0) {
	            try {
	                // Mode 3 is used only when autostart is not 1, the bundle is lazy, and both
	                // lazy checks pass. Every other case uses mode 2.
	                start0(autostart == 1 || lazyState != 1 || !checkLazyMf() || !checkLazySerices() ? 2 : 3, false, false, false, autostart == 2, previous);
	            }
	            catch (BundleException setActsCanFail) {
	                Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR,
	                        this, setActsCanFail));
	            }
	        }//if
	        else {
	            resEID = resolvedEventID;
	            synchronized(this.synch) {
	                this.rstate = this.state;
	                if (!notified/* && Double notification is possible here but it is not a problem */) {
	                    this.notified = true;
	                    this.synch.notifyAll();
	                }
	            }//sync
	        }//else
	    }//finally
	    return resEID;
	}//initialResolve

	/**
	 * Try to resolve the bundle during initial resolve and before starting
	 * the bundle.
	 *
	 * @param mf
	 *            the manifest of the bundle
	 * @return null if the bundle is resolved
	 * @throws BundleException
	 *             if the framework is busy and this is not the initial resolve
	 */
	protected String tryToResolve(Dictionary mf, boolean initial)
	throws BundleException
	{
	    return tryToResolve(mf, initial, false);
	}//tryToResolve

	/**
	 * Try to resolve the bundle during initial resolve and before starting
	 * the bundle.
	 *
	 * @param mf
	 *            the manifest of the bundle
	 * @return null if the bundle is resolved
	 * @throws BundleException
	 *             if the framework is busy and this is not the initial resolve
	 */
	protected String tryToResolve(Dictionary mf, boolean initial, boolean ver)
	throws BundleException
	{
	    //because of double notify - set this always before res lock!
	    resolvedEventID = -2;
	    boolean pLock = false;
	    synchronized (PackagesManager.SYNCH) {
	        // Only results 1 and 2 are acted on. Any other result falls through and returns null
	        // without changing the state.
	        switch (doImportExport(mf, loader, true)) {
	            case 1:
	                boolean completeResolve = false;
	                // Fragment types 4 and 12 are resolved on the spot. They fail with a reason
	                // string if the framework loader or boot classpath support is missing.
	                if (loader.fragmentType == 4) {
	                    if ((completeResolve = PackagesManager.fwloader != null) == false) {
	                        return "No framework loader support!";
	                    }//if
	                }
	                else if (loader.fragmentType == 12) {
	                    if ((completeResolve = loader.existsInBCP) == false) {
	                        return "No boot classpath extensions support!";
	                    }//if
	                }
	                if (completeResolve) {
	                    //should be resolved before attach to system
	                    loader.resolved = 2;
	                    resolvedEventID = -1;
	                    state = 4;
	                    attachToSystem();
	                    return null;
	                }//if
	                else if (!initial) {
	                    // Outside the initial resolve, the global resolve lock must be taken
	                    // first. If it can't be taken, the LOCKED reason comes back and the state
	                    // does not change.
	                    if (!Framework.packages.lockResolve(false,false)) {
	                        //resolve fail reason and flag
	                        return PackagesManager.LOCKED;
	                    }//if
	                    resolvedEventID = Framework.packages.resolvedEventsID;
	                    pLock = true;
	                }//else
	                else return null;
	                break;
	            case 2:
	                // A busy result is an error only outside the initial resolve.
	                if (!initial) {
	                    throw new BundleException(NLS.fmt(
	                        "Can't resolve {0} at the moment. Framework is busy.", this),
	                        4);
	                }//if
	                break;
	        }//switch
	    }//sync
	    // The lock taken above is always released in the finally block, under
	    // PackagesManager.SYNCH again.
	    if (pLock) {
	        try {
	            String pck = Framework.packages.checkIfResolved(loader);
	            if (pck == null) {
	                state = 4;
	            }//if
	            else if (ver) {
	                boolean pckFound = false;
	                if (loader.importPackages != null) {
	                    for(int i = 0; i < loader.importPackages.size(); i++) {
	                        UnresolvedImportInfo uii = (UnresolvedImportInfo) loader.importPackages.get(i);
	                        if (pck == uii.name) {
	                            if (null != uii.version)
	                                pck = new StringBuffer().append(pck).append("; v").append(uii.version).toString();
	                            pckFound = true;
	                            break;
	                        }
	                    }
	                }//if
	                if (!pckFound && loader.requireBundles != null) {
	                    for(int i = 0; i < loader.requireBundles.size(); i++) {
	                        RequireBundleInfo rbi = (RequireBundleInfo) loader.requireBundles.get(i);
	                        if (pck == rbi.bundle_symbolic_name) {
	                            if (null != rbi.bundle_version)
	                                pck = new StringBuffer().append(pck).append("; v").append(rbi.bundle_version).toString();
	                            break;
	                        }
	                    }
	                }//if
	            }//if
	            return pck;
	        }//try
	        finally {
	            synchronized (PackagesManager.SYNCH) {
	                Framework.packages.unlockReoslve();
	            }//sync
	        }//finally
	    }//if
	    return null;
	}//tryToResolve

	private static boolean getSimpleProp() {
	    // If the property is absent, simple mode is used.
	    String val = System.getProperties().getProperty("mbs.bundles.getStateSimple", "true");
	    return "true".equalsIgnoreCase(val);//no I18N
	}//getSimpleProp


	public int getState() {
	    return getState(simple);
	}//getState

	int getState(boolean simple) {
	    // The call runs in the system resource-manager context. The caller's context is restored
	    // only if it was set and differs from the system one.
	    Object oldCtx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
	    try {
	        Thread mark = PrivThManagerImpl.markCurrent0();
	        try {
	            if (!Framework.useDoPrivileged) return getState0(simple);
	            try {
	                return ((Integer)Framework.security.doPrivileged(
	                        112, this,
	                        simple ? Boolean.TRUE : Boolean.FALSE, null, null)).intValue();
	            }//try
	            catch(Exception ex) {
	                // If the privileged call fails, -1 is returned in place of a state.
	                if (FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("Error while getting state for bundle {0}", location0), ex);
	                return -1;
	            }
	        }//try
	        finally {
	            /* Free the thread for other pool operations. */
	            if (mark != null) PrivThManagerImpl.unmark0(mark);
	        }//finally
	    }
	    finally {
	        if (oldCtx != null && oldCtx != sysContext) resman.switchToContext(oldCtx);
	    }
	}//getState

	/**
	 * Returns the bundle state; when not in simple mode, tries to resolve an
	 * installed bundle first and sends the resolve events.
	 */
	protected int getState0(boolean simple) {
	    if (simple) {
	        synchronized(this.synch) {
	            // In simple mode, no resolve is attempted. An installed, unblocked bundle whose
	            // loader is already resolved (2) is just promoted to resolved (4).
	            if (this.rstate == 2 && this.loader != null && this.blocked == 0 && this.loader.resolved == 2) this.rstate = this.state = 4;
	        }//sync
	        return state;
	    }//simple
	    // This is checked once without the lock and again under `synch`. Only the thread that
	    // finds bit 2 set in rstate moves it to 64 and does the resolve.
	    if (!this.isFakeBundle && this.resolvable && !this.exExt && (this.loader.fragmentType & 4) == 0) {
	        boolean tryResolve = false;
	        int resEID = 0;
	        synchronized(this.synch) {
	            if ((this.rstate & 2) != 0 && this.blocked == 0 && !this.isFakeBundle && this.resolvable && !this.exExt && (this.loader.fragmentType & 4) == 0) {
	                if ((this.trActions & BundleEvent.INSTALLED) == 0) {
	                    this.rstate = 64;
	                    tryResolve = true;
	                }//if
	            }//if
	        }//sync
	        if (tryResolve) {
	            // The non-null default means an exception from the resolve leaves the bundle
	            // installed (2).
	            String pckName = "";
	            try {
	                pckName = tryToResolve(getHeaders0(true), false);
	            }//try
	            catch (BundleException setActsSucksBecauseICantChoose) {
	            }//catch
	            resEID = resolvedEventID;
	            this.state = pckName == null ? 4 : 2;
	            synchronized(this.synch) {
	                this.rstate = this.state;
	                if (!notified/* && Double notification is possible here but it is not a problem */) {
	                    this.notified = true;
	                    this.synch.notifyAll();
	                }
	            }//sync
	            // -2 means no event. -1 means this bundle was resolved directly, so its own events
	            // are fired. Any other value is an ID range of one, [resEID, resEID + 1), sent by
	            // the packages manager.
	            switch (resEID) {
	                case -2:
	                    break;
	                case -1:
	                    Framework.events.bundleChanged(new BundleEvent(
	                            BundleEvent.RESOLVED, this), null);
	                    if (activationPolicyHeader) {
	                        Framework.events.bundleChanged(new BundleEvent(
	                                BundleEvent.LAZY_ACTIVATION, this), null);
	                    }
	                    PackagesManager.resolveInfoChanged(this, true);
	                    break;
	                default:
	                    Framework.packages.sendResolvedEvents(resEID, resEID + 1);
	                    break;
	            }
	        }//if try
	    }//if
	    return state;
	}//getState0

	public void start() throws BundleException {
	    start(0);
	}//start

	public void start(int options) throws BundleException {
	    Object oldCtx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
	    try {
	        if (Framework.useSecurity) {
	            Framework.security.checkAdminPermission(this, "execute");  // no I18N
	        }//if
	        // START_ACTIVATION_POLICY maps to start flag 1. A start is persistent unless
	        // START_TRANSIENT is set.
	        boolean lazy = (options & START_ACTIVATION_POLICY) != 0;
	        start(false, (options & START_TRANSIENT) == 0, false, lazy ? 1 : 0);
	    }
	    finally {
	        if (oldCtx != null && oldCtx != sysContext) resman.switchToContext(oldCtx);
	    }
	}//start

	/**
	 * Parses lazyString as comma-separated entries, each made of semicolon-separated key=value
	 * fields. Any key starting with "class" (case-sensitive) adds an object class. Other keys
	 * become service properties, with the key lowercased. For example, "class=a.B;x=1;X=2"
	 * registers a.B with x = {"1","2"}. An entry with no class is skipped. Each entry's errors are
	 * logged, and the loop moves on to the next entry.
	 */
	protected Vector processLazyServices() {
	    Vector regs = null;
	    if (this.lazyString == null) return regs;
	    Vector convert = null;
	    StringTokenizer tmp = new StringTokenizer(lazyString, ",");
	    int num = tmp.countTokens();
	    regs = new Vector(num);
	    String next = null;
	    for (int ik = 0; ik < num; ik++) {
	        next = tmp.nextToken().trim();
	        try {
	            StringTokenizer fields = new StringTokenizer(next, ";");
	            Vector names = new Vector(2, 4);
	            Hashtable services = null;
	            int ptr;
	            while (fields.hasMoreElements()) {
	                next = fields.nextToken().trim();
	                switch ((ptr = next.indexOf('='))) {
	                    case -1:
	                        if (FWLog.LVL >= 4 && (FWLog.services || FWLog.debugExceptions)) {
	                            FWLog.instance.debug(0, NLS.fmt("[Services] Invalid manifest header: Missing '=' in Provided-Services field in token -> {0}", next), null);
	                        }
	                        // A field without '=' is skipped.
	                        break;
	                    default:
	                        if (next.startsWith("class")) {
	                            names.addElement(next.substring(ptr + 1).trim());
	                            break;
	                        }
	                        if (services == null) services = new Hashtable(5);
	                        String field = next.substring(0, ptr).trim().toLowerCase();
	                        String nvalue = next.substring(ptr + 1).trim();
	                        Object o;
	                        if ((o = services.get(field)) != null) {
	                            if (o instanceof Vector) {
	                                ((Vector)o).addElement(nvalue);
	                                break;
	                            }//if
	                            // repeated key - collect the values, converted to an array later
	                            Vector mvalue = new Vector(3, 2);
	                            mvalue.addElement( o );
	                            mvalue.addElement( nvalue );
	                            services.put(field, mvalue);
	                            if (convert == null) convert = new Vector(3, 2);
	                            convert.addElement( field );
	                        }//if
	                        else services.put(field, nvalue);
	                        break;
	                }//switch
	            }//while
	            if (names.size() > 0) {
	                String[] oclasses = new String[names.size()];
	                names.copyInto(oclasses);
	                if (convert != null && convert.size() > 0) convertValues(services, convert);
	                ServiceRegistration reg = Framework.services.registerService(oclasses, null, true, services, this, this, this.bundleCtx);
	                regs.addElement(reg);
	            }//if
	        }//try
	        catch (Throwable t) {
	            if(FWLog.LVL >= 1) FWLog.instance.error(0, "Error while registering lazy services and filters!", t);
	        }//catch
	        finally {
	            // `convert` is reused across entries, so it is emptied after each one.
	            if (convert != null && convert.size() > 0) convert.clear();
	        }//finally
	    }//for
	    return regs;
	}//processLazyServices

	/**
	 * Every key in `convert` must map to a Vector in `services`.
	 */
	private void convertValues(Dictionary services, Vector convert) {
	    Vector mvalue = null;
	    String[] val = null;
	    for (int i = 0; i < convert.size(); i++) {
	        mvalue = (Vector)services.get(convert.elementAt(i));
	        val = new String[mvalue.size()];
	        mvalue.copyInto(val);
	        services.put(convert.elementAt(i), val);
	    }//for
	}//convertValues

	private void doLazy(Dictionary mf) {
	    this.lazyFilter = (String) mf.get("Lazy-Filter");
	    this.lazyString = (String) mf.get("Provided-Services");
	    this.lazyMfFilter = (String) mf.get("Lazy-ManifestFilter");

	    // The bundle is lazy if any of the three headers is present.
	    if (lazyString == null && lazyFilter == null && lazyMfFilter == null) {
	        this.lazyState = 0;
	        return;
	    }//
	    this.lazyState = 1;
	    if(FWLog.LVL >= 4 && FWLog.services) FWLog.instance.debug(0, NLS.fmt("[Services] Lazy services from manifest header: {0} are {1}", getLocation0(), lazyString), null);
	}//doLazy

	/**
	 * Registers this bundle as a buddy of each comma-separated name in Eclipse-RegisterBuddy. On a
	 * malformed name or separator, parsing stops. Names registered before that point stay
	 * registered.
	 */
	private void doBuddyPolicy(Dictionary mf) {
	    initBuddyPolicies(mf);

	    String heading = (String) mf.get("Eclipse-RegisterBuddy");
	    if (heading == null) return;
	    String vector = null;
	    int symbolStart = 0, symbolEnd = 0;
	    while ((symbolStart = removeSpaces(heading, symbolStart)) < heading.length() && symbolStart != -1) {
	        try {
	            symbolEnd = readToken(heading, symbolStart, true, '.', false);
	        }//try
	        // invalid symbolic name - stop parsing the header
	        catch (BundleException act) {
	            if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : invalid Eclipse-RegisterBuddy header. {1} will not be consulted during class loading.", location, location), null);
	            return;
	        }//catch
	        // -1 from readToken is taken to mean the name runs to the end of the header.
	        if (symbolEnd == -1) {
	            vector = heading.substring(symbolStart).intern();
	            symbolStart = -1;
	        }//if
	        else {
	            vector = heading.substring(symbolStart, symbolEnd).intern();
	            symbolStart = removeSpaces(heading, symbolEnd);
	            if (symbolStart != -1) {
	                if (heading.charAt(symbolStart) != ',' ) {
	                    // an error in the heading - throw it out
	                    if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : invalid Eclipse-RegisterBuddy header. {1} will not be consulted during class loading.", location, location), null);
	                    return;
	                }//if
	                symbolStart = symbolStart + 1;
	                // A trailing comma ends parsing after the current name.
	                if (symbolStart == heading.length()) symbolStart = -1;
	            }//if
	        }//else
	        insertBuddy(this, vector);
	        if (symbolStart == -1) break;
	    }//while
	}//doBuddyPolicy

	private void initBuddyPolicies(Dictionary mf) {
	    String buddyHeading = (String) mf.get("Eclipse-BuddyPolicy");
	    // An empty header counts as an absent one. Valid policies are stored interned, without
	    // duplicates.
	    if (buddyHeading == null || "".equals(buddyHeading)) return;
	    StringTokenizer tok = new StringTokenizer(buddyHeading, ",");
	    String next;
	    while (tok.hasMoreElements()) {
	        next = tok.nextToken().trim();
	        if (isValidPolicy(next)) {
	            if (buddyPolicies == null) buddyPolicies = new Vector(2, 2);
	            if (!buddyPolicies.contains(next)) buddyPolicies.add(next.intern());
	        }
	    }//while
	}//initBuddyPolicies

	private boolean isValidPolicy(String next) {
	    for (int i = 0; i < BUDDY_POLICIES.length; i++) {
	        if (BUDDY_POLICIES[i].equals(next)) {
	            // The policy at index 1 requires a symbolic name, or it is rejected.
	            if (i == 1 && symbolicName == null) {
	                if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : missing Bundle-SymbolicName header or invalid symbolic name defined. The declared registered buddy classloading policy will be ignored.", location), null);
	                return false;
	            }//if
	            return true;
	        }//if
	    }//for
	    return false;
	}//isValidPolicy

	/**
	 * Removes the bundle from every buddy list. Keys left with an empty list are collected first
	 * and removed after the enumeration. The table is dropped when empty, and insertBuddy
	 * recreates it.
	 */
	private void removeBuddy(BundleImpl impl) {
	    synchronized (BUDDY_SYNCH) {
	        if (registeredBuddies == null) return;
	        Vector buddies = null;
	        Enumeration enumer = registeredBuddies.keys();
	        Object name;
	        while (enumer.hasMoreElements()) {
	            name = enumer.nextElement();
	            if ((buddies = (Vector) registeredBuddies.get(name)) != null) {
	                for (int i = 0; i < buddies.size() ; i++) {
	                    if (buddies.get(i) == impl) {
	                        buddies.removeElementAt(i);
	                        // Step back so the element shifted into slot i is checked too.
	                        i--;
	                    }//if
	                }//for
	                if (buddies.size() == 0) {
	                    //create and initialize once
	                    if (removed == null) removed = new Vector(3);
	                    removed.addElement(name);
	                }//if
	            }//if
	        }//while
	        if (removed != null && removed.size() > 0) {
	            for (int i = 0; i < removed.size(); i++)  registeredBuddies.remove(removed.elementAt(i));
	            removed.clear();
	            if (registeredBuddies.size() == 0) registeredBuddies = null;
	        }//if
	    }//sync BUDDY_SYNCH
	}//removeBuddy

	/**
	 * Insert the bundle with this symbolicName in the hastable.
	 */
	private void insertBuddy(BundleImpl impl, String symbolicName) {
	    Vector buddies = null;
	    synchronized (BUDDY_SYNCH) {
	        if (registeredBuddies == null) registeredBuddies = new Hashtable(10);
	        if ((buddies = (Vector) registeredBuddies.get(symbolicName)) == null) buddies = new Vector(1, 1);
	        if (!buddies.contains(impl)) {
	            buddies.addElement(impl);
	            // A new list is put into the table only when the bundle is added. If the bundle is
	            // already listed, the table stays as it is.
	            registeredBuddies.put(symbolicName, buddies);
	        }//if
	    }//sync BUDDY_SYNCH
	}//insertBuddy

	void setPersistentState() {
	    // A storage event is added only when storage returns true.
	    if (Framework.storage.setPersistentState(this.storageInfo, this.autostart)) Framework.events.addEventStorageProps(1);
	}//setPersistentState

	void setUnresolvableState(boolean unresolvable) {
	    if (Framework.storage.setUnresolvableState(this.storageInfo, unresolvable)) Framework.events.addEventStorageProps(1);
	}//setUnresolvableState


	static int startMethodsInRow = 0;
	/**
	 * Counts the nested start method calls made on a measured thread.
	 */
	void enterStartMethod() {
	    if (doMeasurement()) {
	        startMethodsInRow++;
	    }
	}//enterStartMethod

	boolean leaveStartMethod() {
	    if (!doMeasurement()) return false;
	    // Returns true when the outermost start call on the measured thread returns.
	    return --startMethodsInRow == 0;
	}//leaveStartMethod

	/**
	 * Determines if the time measurement is needed: true only on the main thread
	 * while the framework is being created, or on the bundles manager thread after that.
	 */
	boolean doMeasurement() {
	    return (FrameworkLauncher.creating &&
	            Thread.currentThread().getName().equals("main"))
	            ||
	            (!FrameworkLauncher.creating &&
	            Thread.currentThread().getName().equals(BundlesManager.threadName));
	}//doMeasurement

	void start(boolean active,
	           boolean startPersistent,
	           boolean setStartup,
	           int startFlag)
	throws BundleException
	{
	    Thread mark = PrivThManagerImpl.markCurrent0();
	    try {
	        if (!Framework.useDoPrivileged) {
	            start0(active, startPersistent, setStartup, startFlag);
	            return;
	        }//if
	        try {
	            Framework.security.doPrivileged(
	                    114,
	            		this,
	                    active ? Boolean.TRUE : Boolean.FALSE,
	                    startPersistent ? Boolean.TRUE : Boolean.FALSE,
	                    setStartup ? Boolean.TRUE : Boolean.FALSE,
	                    new Integer(startFlag), null);
	        }//try
	        catch(Exception ex) {
	            // IllegalStateException and BundleException are rethrown unchanged. Any other
	            // failure is wrapped in a BundleException.
	            if(ex instanceof IllegalStateException) {
	                throw (IllegalStateException) ex;
	            }
	            if(ex instanceof BundleException) {
	                throw (BundleException) ex;
	            }//if
	            throw new BundleException(NLS.fmt("Error starting bundle {0}", location0), ex);
	        }//catch
	    }//try
	    finally {
	        //free the thread for other pool operations
	        if (mark != null) PrivThManagerImpl.unmark0(mark);
	    }//finally
	}//start

}//BundleImpl
