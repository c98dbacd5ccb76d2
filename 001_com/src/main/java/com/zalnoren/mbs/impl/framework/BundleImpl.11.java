package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

public final class BundleImpl implements Bundle {
	protected long bid;

	String location;

	BundleLoader loader;

	ArchiveParser archive;

	int state;

	protected int rstate;

	/**
	 * Milliseconds, used as the wait limit in checkLazyPolicy. Each bundle copies it when
	 * constructed, so later changes only affect new bundles.
	 */
	protected static long general_timeout = 30000;

	protected long timeout = general_timeout;

	static boolean keepmf = true;

	private static boolean ignoreSpaces = true;

	static boolean uselazy = true;

	private static boolean enableLazyRestore = false;

	int lazyState = 0;

	static boolean disableContextClassLoader;

	static byte defaultFragAttach = 3;

	int certState = 1;

	protected int blocked = 0;

	static final Object BUDDY_SYNCH = new Object();

	Object synch = new Object();

	ProtectionDomain protectionDomain;

	PermissionCollection perms;

	protected Dictionary manifest;

	String symbolicName;

	boolean isFakeBundle = false;

	static ResManAccess resman;

	static Object sysContext;

	static {
		try {
			disableContextClassLoader = Framework.getBoolean("mbs.disableContextClassLoader");
			String timeoutS = Framework.sysprops.getProperty("mbs.core.timeout");
			if (timeoutS != null) {
				general_timeout = Long.parseLong(timeoutS);
			}
			String keepmfS = Framework.sysprops.getProperty("mbs.keepmf");
			// Only the exact value "false" turns this off.
			if (keepmfS != null && keepmfS.equals("false")) {
				keepmf = false;
			}
			ignoreSpaces = !Framework.sysprops.getProperty("mbs.manifest.osname.ignoreSpaces", "true").equals("false");

			uselazy = Framework.getBooleanRev("mbs.bundles.lazy");
			enableLazyRestore = Framework.sysprops.getProperty("mbs.bundles.lazyRestore", "false").equals("true");
			String prop = Framework.sysprops.getProperty("mbs.bundles.defaultFragAttach");
			// Any value other than resolve-time or never keeps the default of 3.
			if (prop != null) {
				prop = prop.trim();
				if (prop.equalsIgnoreCase("resolve-time")) {
					defaultFragAttach = 1;
				} else if (prop.equalsIgnoreCase("never")) {
					defaultFragAttach = 2;
				}
			}
		} catch (Throwable th) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error while getting properties!", th);
			}
		}
	}

	/**
	 * True unless the property is exactly "false", which includes when it is absent.
	 */
	static final boolean no_strctR4 = !"false".equals(Framework.sysprops.getProperty("mbs.bundles.noStrictR4"));

	static boolean simple = getSimpleProp();

	static String[] BUDDY_POLICIES = new String[] {
		"dependent",
		"registered",
		"global",
		"app",
		"ext",
		"boot"
	};

	boolean activationPolicyHeader = false;

	Thread starter = null;

	Vector lazyIncludePackage = new Vector(2);

	Vector lazyExcludePackage = new Vector(2);

	private static Vector removed = null;

	static int startMethodsInRow = 0;

	private static boolean checkSigners = Framework.getBoolean("mbs.security.sysbundles.checkSigners");

	private final static AllPermission allPermission = new AllPermission();

	/**
	 * A failed permission check gives null, not an exception. Uninstall is tested on rstate.
	 */
	protected Enumeration getEntryPaths0(String path, Object context) {
		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		if (rstate == UNINSTALLED) {
			throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
		}

		if (isFakeBundle) {
			return null;
		}
		try {
			return archive.getPaths(loader, path, false, null, true, false);
		} catch (IOException ex) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting path!", ex);
			}
			return null;
		}
	}

	public URL getEntry(final String name) {
		if (name == null) {
			throw new NullPointerException("Entry path cannot be null!");
		}

		Object ctx = null;
		// Switch to the system context for the lookup. The previous context is restored only if it
		// differs from sysContext.
		if (Framework.resmanEnabled) {
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread thread = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return getEntry0(name, null);
				}
				try {
					return (URL) Framework.security.doPrivileged(101, name, this,
							AccessController.getContext(), null);
				} catch (Exception e) {
					
					// An uninstalled bundle must reach the caller as IllegalStateException. Every
					// other failure becomes a null result.
					if(e instanceof IllegalStateException){
						throw (IllegalStateException) e;
					}
					
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while loading own resource!", e);
					}
					return null;
				}
			} finally {
				// Unmark in finally so the thread mark is removed on every exit path.
				if (thread != null) {
					PrivThManagerImpl.unmark0(thread);
				}
			}
		} finally {
			if ((ctx != null) && (ctx != sysContext)) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected URL getEntry0(String name, Object context) {
		if (name == null) {
			return null;
		}

		long time = FWLog.bundles ? com.zalnoren.util.time.Time.getTick() : 0;

		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		if (isFakeBundle) {
			return null;
		}

		try {
			if (state == UNINSTALLED) {
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			}
			try {
				return (URL) loader.getOwnResource(name, false, false);
			} catch (Exception ex) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while loading own resource!", ex);
				}
				return null;
			}
		} finally {
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = com.zalnoren.util.time.Time.getTick() - time;
				FWLog.instance.debug(
					0,
					NLS.fmt("[Bundles] Getting entry from archive: {0} from {1} for {2}",
						name,
						getLocation0(),
						Long.toString(time)),
					null);
			}
		}
	}

	/**
	 * security lets callers skip the AdminPermission check.
	 */
	InputStream getEntryFA(String name, boolean security, Object context) {
		if (name == null) {
			return null;
		}

		long time = FWLog.bundles ? com.zalnoren.util.time.Time.getTick() : 0;

		if (security && Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		if (isFakeBundle) {
			return null;
		}

		try {
			if (state == UNINSTALLED) {
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			}
			try {
				return loader.getOwnResourceAsStream(name, false);
			} catch (Exception ex) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while loading own resource!", ex);
				}
				return null;
			}
		} finally {
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = com.zalnoren.util.time.Time.getTick() - time;
				FWLog.instance.debug(
					0,
					NLS.fmt("[Bundles] Getting entry from archive: {0} from {1} for {2}",
						name,
						getLocation0(),
						Long.toString(time)),
					null);
			}
		}
	}

	public Enumeration findEntries(final String path, final String filePattern, final boolean recurse) {
		if (path == null) {
			throw new NullPointerException("Path cannot be null!");
		}
		Object ctx = null;
		if (Framework.resmanEnabled) {
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread thread = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return findEntries0(path, filePattern, recurse, null);
				}

				try {
					return (Enumeration) Framework.security.doPrivileged(
						109,
						this,
						path,
						filePattern,
						recurse ? Boolean.TRUE : Boolean.FALSE, AccessController.getContext(),
						null);
				} catch (Exception e) {
					if(e instanceof IllegalStateException){
						throw (IllegalStateException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting path!", e);
					}
					return null;
				}
			} finally {
				if (thread != null) {
					PrivThManagerImpl.unmark0(thread);
				}
			}
		} finally {
			if ((ctx != null) && (ctx != sysContext)) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected Enumeration findEntries0(String path, String filePattern, boolean recurse, Object context) {
		// Fake bundles return null before any permission or state check.
		if (isFakeBundle) {
			return null;
		}
		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				return null;
			}
		}
		if (getState(false) == UNINSTALLED) {
			throw new IllegalStateException(NLS.fmt("findEntries: The bundle {0} is already uninstalled.", location));
		}

		try {
			return archive.getPaths(loader, path, recurse, filePattern, false, true);
		} catch (IOException ex) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting path!", ex);
			}
			return null;
		}
	}

	/**
	 * With exc false, only missing boot classpath extension support gives false, and the manifest
	 * headers are not checked. Exceptions from the permission check propagate in both modes.
	 */
	protected boolean validateExtension(byte fragmentType, boolean toCheckSecurity, boolean exc, Object context)
			throws BundleException {
		// 12 marks a boot classpath extension fragment
		if (fragmentType == 12) {
			if (!Framework.isBootCPExtSupported || Framework.mmfs) {
				if (exc) {
					throw new BundleException("Boot classpath extensions are not supported.",
						BundleException.UNSUPPORTED_OPERATION, new UnsupportedOperationException());
				}
				return false;
			}
		}
		if (toCheckSecurity && Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "extensionLifecycle", context);
		}
		if (exc) {
			if (manifest.get("Import-Package") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify an Import-Package header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Require-Bundle") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Require-Bundle header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Bundle-NativeCode") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Bundle-NativeCode header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("DynamicImport-Package") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a DynamicImport-Package header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Bundle-Activator") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Bundle-Activator header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
		}
		return true;
	}
	
	private static boolean addSeparator = false;

	private static File scriptFile = new File("bootcp.set");

	private static String oldClasspath;

	private static StringBuffer newClaspath;

	/**
	 * Must run before addToBCP, removeFromBCP or updateBCP. It loads newClaspath and addSeparator
	 * from the file, and those methods work on that static state. Entries are ';'-separated and
	 * must match exactly.
	 */
	private boolean existsInBCP(String fileName) throws BundleException {
		synchronized (Framework.bundles) {
			try {
				oldClasspath = readBCP();
				if (oldClasspath != null && oldClasspath.length() > 0) {
					addSeparator = true;
					newClaspath = new StringBuffer(oldClasspath);

					StringTokenizer st = new StringTokenizer(oldClasspath, ";");
					while (st.hasMoreTokens()) {
						String path = st.nextToken();
						if (path.equals(fileName)) { return true; }
					}
				} else {
					newClaspath = new StringBuffer(fileName.length() + 1);
				}
			} catch (IOException e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error processing boot classpath file", e);
                }
                throw new BundleException("Error processing boot classpath file", BundleException.UNSPECIFIED, e);
			}
		}
		return false;
	}

	private static void addToBCP(String newLocation) throws IOException {

		synchronized (Framework.bundles) {
			if (addSeparator) {
				newClaspath.append(';');
			} else {
				addSeparator = true;
			}
			newClaspath.append(newLocation);
			writeBCP();
		}
	}

	/**
	 * Drops only the first entry equal to fileName, then rewrites the file. addSeparator ends up
	 * true only if some entry is left.
	 */
	private static void removeFromBCP(String fileName) throws IOException {

		synchronized (Framework.bundles) {
			addSeparator = false;
			StringTokenizer st = new StringTokenizer(newClaspath.toString(), ";");
			newClaspath = new StringBuffer(newClaspath.length());
			boolean appendSep = false, check = true;
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				if (check && path.equals(fileName)) {
					check = false;
					continue;
				}
				if (appendSep) {
					newClaspath.append(";");
				} else {
					appendSep = true;
				}
				newClaspath.append(path);
				addSeparator = true;
			}
			writeBCP();
		}
	}

	/**
	 * The file is rewritten only when oldLocation was present. The new location goes to the end,
	 * not to the old position. For example, "a;b;c" with b->x becomes "a;c;x".
	 */
	static void updateBCP(String oldLocation, String newLocation) throws IOException {
		synchronized (Framework.bundles) {
			addSeparator = false;
			StringTokenizer st = new StringTokenizer(newClaspath.toString(), ";");
			newClaspath = new StringBuffer(newClaspath.length());
			boolean appendSep = false, check = true;
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				if (check && path.equals(oldLocation)) {
					check = false;
					continue;
				}
				if (appendSep) {
					newClaspath.append(";");
				} else {
					appendSep = true;
				}
				newClaspath.append(path);
				addSeparator = true;
			}
			if (!check) {
				if (addSeparator) {
					newClaspath.append(';');
				} else {
					addSeparator = true;
				}
				newClaspath.append(newLocation);
				writeBCP();
			}
		}
	}

	/**
	 * Returns null when the file does not exist. The file is relative to the working directory,
	 * and its bytes are decoded with the platform default charset.
	 */
	private static String readBCP() throws IOException {

		if (!scriptFile.isFile()) { return null; }

		FileInputStream in = new FileInputStream(scriptFile);
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();
		return new String(buf);
	}

	private static void writeBCP() throws IOException {

		FileOutputStream out = new FileOutputStream(scriptFile);
		out.write(newClaspath.toString().getBytes());
		out.close();
	}

	/**
	 * Falls back to the bundle id when there is no symbolic name.
	 */
	public String toString() {
		return symbolicName == null ? "bundle " + bid : symbolicName;
	}

	String getCertStateAsString() {
		// certState starts at 1, so a new bundle reports "untrusted".
		switch (certState) {
		case 0:
			return "trusted";
		case 1:
			return "untrusted";
		case 2:
			return "expired";
		case 3:
			return "revoked";
		case 4:
			return "unsigned";
		default:
			return "unknown";
		}
	}

	private static ProtectionDomain allPD = null;

	private static Permissions allperms = null;

	private static Permission all = new AllPermission();

	/**
	 * Every bundle given all permissions shares one ProtectionDomain and one Permissions set,
	 * built on first use.
	 */
	private void grantAllPermission() {
		if (allPD == null) {
			allperms = new Permissions();
			allperms.add(all);
			allPD = new ProtectionDomain(null, allperms);
		}

		perms = allperms;
		protectionDomain = allPD;
	}

	/**
	 * A header that cannot be parsed is logged, and the current timeout is kept.
	 */
	private void doTimeOut(Dictionary manifest) {
		String stimeout = null;
		stimeout = (String) manifest.get("Bundle-OperationsTimeout");
		if (stimeout != null) {
			try {
				timeout = Long.parseLong(stimeout);
			} catch (NumberFormatException nfe) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while parsing!", nfe);
				}
			}
		}
	}

	/**
	 * Only the first header found is parsed, in this order: Bundle-ActivationPolicy (value
	 * "lazy"), Eclipse-AutoStart, then Eclipse-LazyStart (value "true").
	 */
	private void doEclipseLazyStart(Dictionary manifest) throws BundleException {
		String header = null;
		if (null != (header = (String) manifest.get("Bundle-ActivationPolicy"))) {
			activationPolicyHeader = parseLazyHeader(header, "lazy", lazyIncludePackage, lazyExcludePackage);
		}
		if ((null == header) && (null != (header = (String) manifest.get("Eclipse-AutoStart")))) {
			activationPolicyHeader = parseLazyHeader(header, "true", lazyIncludePackage, lazyExcludePackage);

		}
		if ((null == header) && (null != (header = (String) manifest.get("Eclipse-LazyStart")))) {
			activationPolicyHeader = parseLazyHeader(header, "true", lazyIncludePackage, lazyExcludePackage);

		}
	}

	/**
	 * Returns false when the policy value is not trueValue; the attributes are then not read.
	 * Packages are added to include or exclude. For example, lazy;exclude:="a.b,c.d" adds a.b and
	 * c.d to exclude. The colon is optional, so both "=" and ":=" are accepted. "exceptions" is
	 * another name for exclude.
	 */
	private final static boolean parseLazyHeader(String header, String trueValue, Vector include, Vector exclude)

	throws BundleException {

		header = header.trim();

		int begin, end;

		final int length = header.length();

		Vector target = null;

		begin = removeSpaces(header, 0);

		end = readToken(header, begin, true, '.', false);

		if (end == -1) {
			String lazyValue = header.substring(0, length);

			if (!lazyValue.equals(trueValue)) {
				return false;
			}

		} else {
			String lazyValue = header.substring(0, end);

			if (!lazyValue.equals(trueValue)) {
				return false;
			}

			if (header.charAt(end) != ';') { // error: need ';'
				throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
						.toString());
			}

			while (end > 0 && (begin = removeSpaces(header, end + 1)) >= 0) {
				end = readToken(header, begin, false, '@', false);

				if (end <= 0) {
					continue;
				}

				final String attributeName = header.substring(begin, end);
				if (header.charAt(end) == ':') {
					end++;
				}
				if (header.charAt(end) != '=') {
					throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
							.toString(), BundleException.MANIFEST_ERROR);
				}

				if ("include".equals(attributeName)) {
					target = include;
				} else if ("exclude".equals(attributeName) || "exceptions".equals(attributeName)) {
					target = exclude;
				} else {
					throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
							.toString(), BundleException.MANIFEST_ERROR);
				}
				final boolean quote = header.charAt(end + 1) == '"';
				if (quote) {
					end++;
				}
				while (end > 0 && end < (length - 1)) {
					begin = removeSpaces(header, end + 1);
					end = readToken(header, begin, true, '.', false);
					// The last value runs to the end of the header. A closing quote is dropped so
					// it does not become part of the package name.
					if (end < 0) {
						end = length;
						if (header.charAt(length - 1) == '"') {
							end--;
						}
						target.addElement(header.substring(begin, end));
						break;
					}
					target.addElement(header.substring(begin, end));

					final char ch = header.charAt(end);
					// A value list ends at ';' or, when quoted, at the closing quote. Parsing then
					// goes on with the next attribute.
					if (ch == ';' || (ch == '"' && quote)) {
						break;
					}
				}
			}

		}

		return true;
	}

	/**
	 * The package filter only matters when a policy header was parsed and both lists may apply.
	 * When both lists are non-empty, the exclude test runs last and alone decides the result. For
	 * example, with include [a.b] and exclude [c.d], class a.b.X gives true because a.b is not in
	 * the exclude list.
	 */
	final boolean checkLazyPolicy(String clazzName) {
		boolean startBundle = false;
		// check to fire bundle activation
		synchronized (synch) {
			if (activationPolicyHeader
					&& (rstate == 128 || rstate == Bundle.ACTIVE && lazyState == 3 || ((rstate == Bundle.STARTING || rstate == 64) && Thread
							.currentThread() != starter))) {
				startBundle = true;

				Vector include = loader.bundle.lazyIncludePackage;
				Vector exclude = loader.bundle.lazyExcludePackage;
				if (include.size() > 0 || exclude.size() > 0) {
					// Turn a class path into its package. For example, "com/foo/Bar" or
					// "com.foo.Bar" becomes "com.foo". A name with no dot after index 0 is
					// compared unchanged.
					clazzName = clazzName.replace('/', '.');
					int idx = clazzName.lastIndexOf('.');
					if (idx > 0) {
						clazzName = clazzName.substring(0, idx);
					}
					if (!include.isEmpty()) {
						startBundle = include.contains(clazzName);
					}
					if (!exclude.isEmpty()) {
						startBundle = !exclude.contains(clazzName);
					}
				}
			}
			if (startBundle) {
				// While another thread is starting the bundle, wait up to timeout ms on synch,
				// then check again. If the bundle still cannot be started, an ERROR FrameworkEvent
				// is posted and false is returned.
				if ((rstate == Bundle.STARTING || rstate == 64 || blocked > 0)) {
					try {
						synch.wait(timeout);
					} catch (Exception e) {}
				}
				startBundle = activationPolicyHeader && (rstate == 128 || (rstate == Bundle.ACTIVE && lazyState == 3));
				if (!startBundle) {
					Framework.events.addEvent(new FrameworkEvent(
						FrameworkEvent.ERROR,
						(Bundle) this,
						new BundleException("Timeout!", BundleException.UNSPECIFIED)));
					if (FWLog.LVL >= 4 && FWLog.bundles) {
						FWLog.instance.debug(0, NLS.fmt(
							"Timedout while waiting to start due to classloading request {0}",
							this), null);
					}
				}
			}
		}
		return startBundle;
	}

	/**
	 * Without a symbolic name, the last path segment is used. For example, "file:/d/b.jar" becomes
	 * "osgi-dp:b.jar".
	 */
	private void setDpBundleLocation() {
		if (symbolicName == null) {
			int lastSepIndex = location.lastIndexOf('/');
			location = new StringBuffer().append("osgi-dp:").append(location.substring(lastSepIndex + 1)).toString();
		} else {
			location = new StringBuffer().append("osgi-dp:").append(symbolicName).toString();
		}
	}

	static String formatBundleState(BundleImpl b) {
		boolean flag = false;

		// When rstate is 64, the stored state is shown instead. Unknown values fall through to
		// "UNINSTALLED".
		int state = b.rstate == 64 ? b.state : b.rstate;
		int lazystate = flag ? b.lazyState : 0;

		switch (state) {
		case UNINSTALLED:
			return "UNINSTALLED";
		case INSTALLED:
			return "INSTALLED";
		case RESOLVED:
			if (BundleImpl.uselazy && lazystate == 1) {
				return "RESOLVED[lazy]";
			}
			return "RESOLVED";
		case STARTING:
			return "STARTING";
		case STOPPING:
			return "STOPPING";
		case ACTIVE:
			if (BundleImpl.uselazy && lazystate == 3) {
				return "ACTIVE[lazy]";
			}
			return "ACTIVE";
		}
		return "UNINSTALLED";
	}
}
