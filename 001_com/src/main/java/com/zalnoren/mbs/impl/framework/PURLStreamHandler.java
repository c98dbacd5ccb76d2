package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;

import org.osgi.framework.Bundle;

/**
 * The PURLStreamHandler handles the "storage:" protocol, which is used to
 * specify physical location of the bundles contents.
 */
public final class PURLStreamHandler extends URLStreamHandler {

	/**
	 * This is stored as the URL ref by parseURL once the admin permission check has passed, so
	 * openConnection0 does not repeat the check.
	 */
	final static String SECURITY_CHECKED = "s";
	/**
	 * The host has the form id or id^version. For example, "12^3" means bundle 12, version 3.
	 */
	public final static String BUNDLE_VERSION_SEPARATOR = "^";

	final static Object getLoader(URL url) throws IOException {
		String host = url.getHost();
		if (host == null) {
			throw new IOException(NLS.fmt("Wrong URL format: {0}", url));
		}
		try {
			return getBundleLoader(host);
		} catch (NumberFormatException nfe) {
			// java.net.URL class doesn't allow any exceptions to be thrown from URLStreamHandler other than MalformedURLException and IOException
			throw new IOException(nfe.toString());
		}
	}

	/**
	 * Searches for exact version of a bundle or just a bundle with specified ID.
	 * @param host specifies bundle ID and version
	 * @return null if there is no such bundle, MARKER if it is the system bundle
	 *		 or correct BundleLoader object if there is such bundle
	 */
	private final static Object getBundleLoader(String host) {
		int versionSep = host.indexOf(BUNDLE_VERSION_SEPARATOR);
		// A host of "7" gives bid 7 and ver -1, meaning any version. A host of "7^2" gives bid 7
		// and ver 2. A non-numeric part throws NumberFormatException.
		long bid = Long.parseLong(versionSep == -1 ? host : host.substring(0, versionSep));
		short ver = versionSep == -1 ? (short)-1 : Short.parseShort(host.substring(versionSep + BUNDLE_VERSION_SEPARATOR.length()));

		return getBundleLoader(bid, ver);
	}

	/**
	 * Searches for exact version of a bundle or just a bundle with specified ID.
	 * @param bid identifier of the bundle
	 * @param ver version of the bundle
	 * @return null if there is no such bundle, MARKER if it is the system bundle
	 *		 or correct BundleLoader object if there is such bundle
	 */
	private final static Object getBundleLoader(long bid, short ver) {
			// Bundle id 0 stands for the system bundle; it has no BundleLoader, so the MARKER
			// object is returned instead.
			if (bid == 0) {
				return MARKER;
			}
			BundleImpl b = (BundleImpl) Framework.bundles.getBundle(bid);
			if (b != null) {
				synchronized (b.synch) {
					// The version is compared under the bundle's lock so that the loader and
					// archive are read as one consistent pair.
					if (ver == -1 || b.loader.archive.bundleVer == ver) {
						return b.loader;
					}
				}
			}
			
			// If the live bundle is missing or its version differs, the loader is looked up among
			// zombie loaders by the same id and version.
			BundleLoader loader = Framework.packages.getZombieLoader(bid, ver);
			if (loader != null) {
				return loader;
			}
		return null;
	}

	final static Object MARKER = new Object();

	static URLConnection openConnection(URL url, boolean dirConn)
		throws IOException {

		// Marking the current thread makes parseURL skip its permission check while the connection
		// is being opened. It is unmarked in finally.
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) {
				return openConnection0(url, dirConn, null);
			}
			try {
				// Action code 250 runs the privileged open through Framework.security. IOException
				// and SecurityException are rethrown as they are; any other failure is logged and
				// gives a null connection.
				return (URLConnection) Framework.security.doPrivileged(250,
					url, new Boolean(dirConn),
					AccessController.getContext(), null);
			} catch (Exception e) {
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				if (e instanceof SecurityException) {
					throw (SecurityException) e;
				}
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0,
						NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}
				return null;
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}

	}

	/**
	* Creates and returns a new <tt>URLConnection</tt> to the resource of the
	* bundle (or the system bundle) named by the host of the given <tt>url</tt>.
	*/
	protected static URLConnection openConnection0(final URL url, boolean dirConn, Object secEx) throws IOException {
		long time = 0;
		if (FWLog.LVL >= 4 && FWLog.handlers) {
			time = Time.getTick();
			FWLog.instance.debug(0l, NLS.fmt("[Framework] [BEGIN] Open connection: {0}", url.toExternalForm()), null);
		}
		try {
			final Object objLoader = getLoader(url);
			if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0l, NLS.fmt("[Framework] Searching bundle version of {0} took: {1}", url, String.valueOf(Time.getTick() - time)), null);
			}
			if (objLoader == null) {
				throw new IOException(NLS.fmt("Wrong URL format: {0}", url));
			}
			final Bundle bundle;
			BundleLoader loader = null;
			if (objLoader == MARKER) {
				bundle = Framework.systemBundle;
			} else {
				loader = (BundleLoader)objLoader;
				bundle = loader.bundle;
			}

			// A URL built by parseURL carries this very SECURITY_CHECKED string as its ref and has
			// already passed the admin check, so it is not checked again here. The strings are
			// compared by identity: a ref "s" given through a URL constructor that skips parseURL
			// is another object and is checked.
			if (Framework.security_init && url.getRef() != SECURITY_CHECKED) {
				Framework.security.checkAdminPermission(bundle,
						"resource", secEx);
			}

			if (objLoader == MARKER) {
				return Framework.systemBundle.getResourceURLConnection(url.getFile(), secEx);
			} else if (objLoader instanceof BundleLoader) {
				return ((BundleLoader) objLoader).getURLConnection(
						url.getFile(), url, dirConn);
			}

            FWLog.instance.debug(0l, "The objLoader is different from MARKER and not instance of BundleLoader", null);
            throw new IOException(NLS.fmt("Wrong URL format: {0}", url));
		} finally {
			if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0l, NLS.fmt("[Framework] [END] Open connection: {0} took: {1}",
						url, String.valueOf(Time.getTick() - time)), null);
			}
		}
	}

	public URLConnection openConnection(URL u) throws IOException {
		return openConnection(u, false);
	}

	protected void parseURL(URL u, String spec, int start, int limit) {
		String host = u.getHost();
		int port = u.getPort();
		// When start is at least 8, the 8 characters before start are tested for the "storage:"
		// prefix, which decides whether a host part is parsed.
		if ( (host == null) || ((start - 8) >= 0)
			&& spec.substring(start - 8, start).equals("storage:")) {
			int slash = spec.indexOf('/', start);
			int indexPort = spec.indexOf(':', start);
			// A colon before the first slash splits host and port. "storage:5:9/a" gives host "5"
			// and port 9. Without a colon the port defaults to 1002.
			if ((indexPort != -1) && (indexPort <= slash)) {
				host = spec.substring(start, indexPort);
				port = Integer.parseInt(spec.substring(indexPort + 1, slash));
			} else {
				host = spec.substring(start, slash);
				port = 1002;
			}
			start = slash;
		}
		String path = u.getFile();
		if (start < limit) {
			if (spec.charAt(start) == '/') {
				// absolute reference
				path = spec.substring(start, limit);
			} else if ( (path == null) || (path.length() == 0) ) {
				// missing path part
				path = new StringBuffer().append('/')
					.append(spec.substring(start, limit)).toString();
			} else {
				// relative reference
				int lastSlash = path.lastIndexOf('/');
				// A relative spec replaces the last segment. The path "/a/b.txt" with the spec
				// "c.txt" gives "/a/c.txt".
				path = new StringBuffer().append((lastSlash <= 0) ?
					"/" : path.substring(0, lastSlash + 1))
					.append(spec.substring(start, limit)).toString();
			}
		}
		// The path is collapsed in place. "/a/./b" becomes "/a/b", "/a//b" becomes "/a/b", and
		// "/a/b/../c" becomes "/a/c". Here len tracks the logical length and symb tracks the last
		// kept slash.
		if (path.length() > 1) {
    		// normalize "/./", "/../" and "//" in the path
			char[] chars = path.toCharArray();
			int len = chars.length;
			int symb = -1;
			int i = 0;

      		while (i < len) {
				if (chars[i] != '/') {
					i++;
				} else if (((i + 2) < len) && (chars[i + 1] == '.') && (chars[i + 2] == '/')) {
					if ((i + 3) < len) {
						System.arraycopy(chars, i + 3, chars, i + 1, len - (i + 3));
					}
					len -= 2;
				} else if (((i + 2) < len)
				&& (chars[i + 1] == '.') && (chars[i + 2] == '.') && (chars[i + 3] == '/')) {
					if (symb == -1) {
						if (i > 0) {
							System.arraycopy(chars, i + 3, chars, 0, len - (i + 3));
						}
						len -= (i + 3);
					} else {
						System.arraycopy(chars, i + 4, chars, symb + 1, len - (i + 4));
						len -= (i + 3 - symb);
						i = symb;
						symb = String.valueOf(chars, 0, i).lastIndexOf('/');
					}
				} else if (((i + 1) < len) && (chars[i + 1] == '/')) {
					if ((i + 2) < len) {
						System.arraycopy(chars, i + 2, chars, i + 1, len - (i + 2));
					}
					len--;
				} else {
					symb = i;
					i++;
				}
			}
			if ( (len > 1) && (chars[len - 1] == '.') && (chars[i - 1] == '/')) {
				len -= 1;
      		} else if ((len > 2) && (chars[len - 1] == '.')
			&& (chars[len - 2] == '.') && (chars[len - 3] == '/')) {
				len = symb + 1;
			}
			if (len == 0) {
				path = "";
			} else if (len != chars.length) {
				char[] tmp = new char[len];
				System.arraycopy(chars, 0, tmp, 0, len);
    			path = new String(tmp);
			}
		}

		// Threads marked by openConnection bypass this check. Others need admin "resource"
		// permission on the addressed bundle at parse time.
		if (Framework.useSecurity && !PrivThManagerImpl.isMarked0()) {
			Bundle bundle = null;
			Object objloader = getBundleLoader(host);
			if ( objloader == MARKER) {
				bundle = Framework.systemBundle;
			} else if (objloader instanceof BundleLoader) {
				bundle = ((BundleLoader) objloader).bundle;
			}
			Framework.security.checkAdminPermission(bundle, "resource");
		}

		// The ref is forced to SECURITY_CHECKED and the query to null, so any ref in the spec is
		// dropped.
		setURL(u, u.getProtocol(), host, port, "", null, path, null, SECURITY_CHECKED);
    }

	protected String toExternalForm(URL u) {
		StringBuffer buffer = new StringBuffer("storage:");
		String temp = u.getHost();
		if (temp != null) {
			buffer.append(temp);
			// Port 1002 is the default set in parseURL and is left out, so parsing and printing
			// round-trip.
			if (u.getPort() != 1002) {
				buffer.append(':').append(u.getPort());
			}
		}
		temp = u.getFile();
		if ((temp != null) && (temp.length() > 0)) {
			if (temp.charAt(0) != '/') {
				buffer.append('/');
			}
			buffer.append(temp);
		}
		return buffer.toString();
	}

   	/**
   	 * The port and ref are not hashed. This stays consistent with sameFile, because URLs it treats
   	 * as equal share their protocol, host and path.
   	 */
   	protected int hashCode(URL u) {
    	int hash = u.getProtocol().hashCode();
		String host = u.getHost();
		if (host != null) {
			hash += host.hashCode();
		}
      	String path = u.getFile();
		if (path != null) {
			hash += path.hashCode();
		}
		return hash;
   	}

	protected boolean equals(URL u1, URL u2) {
		return sameFile(u1, u2);
	}

	/**
	 * No name lookup is done; storage hosts are bundle ids, not network hosts.
	 */
	protected synchronized InetAddress getHostAddress(URL u) {
		return null;
	}

	protected final boolean hostsEqual(URL u1, URL u2) {
		String host1 = u1.getHost();
		String host2 = u2.getHost();
		return (host1 == null) ? host2 == null
			: host1.equals(host2);
	}

	protected final boolean sameFile(URL u1, URL u2) {
		String p1 = u1.getProtocol();
		String p2 = u2.getProtocol();
		// Protocols are compared ignoring case, while hosts, refs and paths are compared exactly.
		if ((p1 != p2) && ((p1 == null) || !p1.equalsIgnoreCase(p2))) {
			return false;
		}
		if (!hostsEqual(u1, u2))
		    return false;
		if (u1.getPort() != u2.getPort()) {
			return false;
		}
		String ref1 = u1.getRef();
		String ref2 = u2.getRef();
		if ((ref1 != ref2) && ((ref1 == null) || !ref1.equals(ref2))) {
			return false;
		}
   		String path1 = u1.getFile();
		String path2 = u2.getFile();
		return (path1 == path2) || ((path1 != null) && path1.equals(path2));
	}
}
