package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Every storage call passes the pair storageInfo and bundleVer, so an instance stands for one
 * stored version of one archive. The searchEntry* helpers update the pathState of the parser they
 * are called on, even when the archive they search belongs to a fragment.
 */
final public class ArchiveParser {

	
	/**
	 * Storage record obtained from Framework.storage.getRec and shared with the owning BundleImpl.
	 * It is handed back on every storage call.
	 */
	protected Object storageInfo;

	
	/**
	 * Port values for URLs made by createURL. 1001 reads only this archive, 1002 searches only the
	 * host's class path, and 1003 tries the archive first and the class path second. Any other
	 * port is treated as a class path index.
	 */
	public static final int SEARCH_BUNDLE_JAR = 1001;
	
	public static final int SEARCH_BUNDLE_CLASSPATH = 1002;
	
	public static final int SEARCH_BUNDLE_FULL = 1003;

	
	/**
	 * States stored in pathState. A value of zero or more is instead the index, in the loader's
	 * attachedFragments, of the fragment that held the element. PATH_EXIST_IN_BUNDLE also serves
	 * as the exists_flag passed when this archive itself is searched.
	 */
	public static final int PATH_EXIST_IN_BUNDLE = -1;
	
	public static final int PATH_MISSING = -2;
	
	public static final int PATH_NOT_SEARCHED = -3;

	
	/**
	 * Bundle class path elements as strings. A trailing '/' marks a directory prefix ("/" is the
	 * archive root); anything else is a nested jar. When null, lookups go straight to the archive.
	 */
	public Vector path;

	
	/**
	 * Same length as path, caching the search outcome of each element (see the PATH_* constants).
	 */
	public int[] pathState;
	

	/**
	 * When set, removeArchive does nothing at all.
	 */
	boolean doNotDeleteJar;
	
	/**
	 * Version returned by storage.addJar or loadBundle; it is always passed together with
	 * storageInfo.
	 */
	public short bundleVer;
	
	/**
	 * Shared by reference in copy. A non-null value makes removeArchives run the garbage collector
	 * before deleting.
	 */
	public Hashtable nativeLibs;


	/**
	 * Cleared on the old parser by copy, so removing that old parser leaves the data files to the
	 * copy.
	 */
	boolean removeData = !Framework.keepDF;

	
	/**
	 * Takes over the storage record, version, class path and native libraries of old, but not its
	 * cached search results.
	 */
	public void copy(ArchiveParser old) {
		storageInfo = old.storageInfo;
		bundleVer = old.bundleVer;
		
		path = old.path;
		if(path != null) {
			// A fresh state array makes the copy search every element again. This assumes
			// old.pathState is set whenever old.path is.
			pathState = new int[old.pathState.length];
			for (int i = pathState.length - 1; i >= 0; --i) {
				pathState[i] = PATH_NOT_SEARCHED;
			}
		}
		
		nativeLibs = old.nativeLibs;
		

		// old now shares storageInfo with this parser, so removing old must not delete the data
		// files.
		old.removeData = false;
	}

	
	/**
	 * Stores a new archive. The record comes from b, is created on first use and written back to
	 * b, and storage.addJar returns the version kept in bundleVer. The stream, url and file
	 * arguments go to storage unchanged.
	 */
	public void initArchive(String url, String fileName, 
		  boolean fromFile, boolean inMainStorage, 
		  String storageRoot, boolean isSymbolicNameSet, 
		  InputStream is, BundleImpl b, boolean keepData) throws IOException {

		if(b.storageInfo == null) {
			b.storageInfo = Framework.storage.getRec(b);
		}
		storageInfo = b.storageInfo;		
		bundleVer = Framework.storage.addJar(url, is, 
								storageInfo, keepData, 
								fileName, fromFile, 
								inMainStorage, storageRoot, 
								isSymbolicNameSet);
	} 

	/**
	 * Reattaches an archive already present in storage through storage.loadBundle.
	 */
	public void initArchive(String url, String fileName, boolean fromFile, 
			boolean inMainStorage, String storageRoot, 
			boolean isSymbolicNameSet, BundleImpl b, 
			Key key, byte[] locationb, int verIndex, 
			long checksum) throws IOException {
			// For a fake bundle, this parser's current storageInfo is used, no key and version
			// index -1 are passed, and neither bundleVer nor b.storageInfo changes.
			if(b.isFakeBundle) {
				Framework.storage.loadBundle(storageInfo, url, 
							null, locationb, 
							-1, fileName, 
							fromFile, inMainStorage, 
							storageRoot, isSymbolicNameSet, 
							checksum);
			}
			else {
				// Otherwise a record is fetched from storage and stored in both b and this parser,
				// and loadBundle's result becomes bundleVer.
				storageInfo = b.storageInfo = Framework.storage.getRec(b);
				bundleVer = Framework.storage.loadBundle(storageInfo, url, 
						key, locationb, 
						verIndex, fileName, 
						fromFile, inMainStorage, 
						storageRoot, isSymbolicNameSet, 
						checksum);
			}
	} 

	/**
	 * Loads and defines class name from resource component. It searches the class path when one is
	 * set; otherwise it tries the archive root, then the owner's getBytesAlt, then the host
	 * provider's. Attached fragments of host are tried in order after that. host.provider defines
	 * each class with the protection domain of the bundle that supplied the bytes. Returns null
	 * when nothing is found.
	 */
	public Class getBytes(DefaultClassProvider owner, BundleLoader host, 
							String component, String name, 
							boolean resolve, long time1, 
							String debug_location) throws IOException, 
														  ClassNotFoundException {

		byte[] bytes = null;
		int len = -1;
		Class c = null;
		// Only one leading '/' is removed, so "/a/B.class" and "a/B.class" look up the same entry.
		component = ((component.length() > 0) && (component.charAt(0) == '/')) 
					? component.substring(1) 
					: component; 

		if(path != null) {	
			// Class path indices for the host start at 0; fragments continue the numbering below.
			c = getBytes(host, host, 0, component, 
								name, resolve, 
								time1, debug_location);
		}
		else {

			bytes = Framework.storage.getJarEntryBytes(null, 
										component, storageInfo, 
										bundleVer);
			if(bytes == null) {
				bytes = owner.getBytesAlt(name, owner.loader);
			}
			if(bytes == null) {
				bytes = host.provider.getBytesAlt(name, host);
			}

			if (bytes != null) {
				// len is never changed from -1, so the whole array is always defined.
				c = host.provider.defineClass(name, resolve, 
												bytes, 0, 
												(len == -1) ? bytes.length : len,
												host.bundle.protectionDomain, 
												time1, debug_location);
			}
		}

		// Fragments are consulted only when the host has attached ones, after the host's own
		// search failed.
		if(c == null && host.attachedFragments != null) {
			int pathIndex = 0;
			if(path != null) {
				// Fragment elements are numbered after the host's. With a host path of 2 elements,
				// the first fragment's elements get indices 2, 3 and so on, which is what
				// storage.getSubJar receives.
				pathIndex = path.size();
			}
			for(int f = 0; f < host.attachedFragments.size(); ++f) {
				BundleLoader fragment = (BundleLoader)host.attachedFragments.elementAt(f);
				if(fragment.archive.path != null) {
					c = fragment.archive.getBytes(host, fragment, 
												pathIndex, 
												component, name, 
												resolve, time1, 
												debug_location);
					pathIndex += fragment.archive.path.size();
				}
				else {
					bytes = Framework.storage.getJarEntryBytes(null, 
							component, fragment.archive.storageInfo, 
							fragment.archive.bundleVer);
				}
				// The alternate providers are asked again for each fragment; the host provider now
				// receives the fragment loader.
				if(bytes == null) {
					bytes = owner.getBytesAlt(name, owner.loader);
				}
				if(bytes == null) {
					bytes = host.provider.getBytesAlt(name, fragment);
				}
				if (bytes != null) {
					c = host.provider.defineClass(name, resolve, 
							bytes, 0, 
							(len == -1) ? bytes.length : len,
							fragment.bundle.protectionDomain, 
							time1, debug_location);
				}
				// The first fragment that yields a class ends the search.
				if(c != null) {
					return c;
				}
			}	
		}

		return c;
	} 

	/**
	 * Walks this parser's path from pathIndex, searching first this archive and then loader's
	 * attached fragments, and defines the first class found. The states cached in pathState decide
	 * which archives are still searched for each element.
	 */
	private Class getBytes(BundleLoader host, BundleLoader loader, 
				int pathIndex, String component, 
				String name, boolean resolve, 
				long time1, String debug_location) 
								throws IOException, 
									   ClassNotFoundException {

		byte[] bytes = null;
		int len = -1;
		int size = path.size();

		// i indexes path and pathState. pathIndex is the global index handed to storage and
		// advances in step with i.
		for (byte i = 0; i < size; ++i, ++pathIndex) {
			// Elements already known to be missing are skipped without any storage access.
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			// Any element that does not end in '/' is treated as a nested jar.
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			// A negative state here is either "not searched" or "in the bundle" (missing was
			// skipped above). Either way this archive is searched, with -1 as the state to record
			// on success.
			if(pathState[i] < 0 ) {
				bytes = searchEntry(isSubJar, pathIndex, i, element, 
									component, name, 
									this, -1, host, loader);
				if(bytes != null) {
					return host.provider.defineClass(name, resolve, 
							bytes, 0, 
							(len == -1) ? bytes.length : len, 
							loader.bundle.protectionDomain, 
							time1, 
							debug_location);
				}
			}
			// Fragments are searched unless the element is known to be in the bundle. A state of 0
			// or more starts the loop at the fragment that held the element before, skipping
			// earlier fragments.
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = (pathState[i] < 0 ? 0 : pathState[i]); f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					bytes = searchEntry(isSubJar, pathIndex, i, element, 
										component, name, 
										fragment.archive, f, loader, 
										fragment);
					if(bytes != null) {
						return host.provider.defineClass(name, resolve, 
								bytes, 0, 
								(len == -1) ? bytes.length : len,
								fragment.bundle.protectionDomain, 
								time1, debug_location);
					}
				}
			}
			// Missing elements are skipped at the top of the loop, so the event is sent only by
			// the search that first marks an element missing, until updateBundleClasspath clears
			// the states.
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		}
		return null;
	} 

	/**
	 * Looks up one class path element in archive and returns the entry bytes, or null. As a side
	 * effect pathState[i] becomes exists_flag when the element is found (-1 for this archive, the
	 * fragment index otherwise). It becomes PATH_MISSING when a nested jar is absent on its first
	 * search or a directory does not exist.
	 */
	byte[] searchEntry(boolean isSubJar, int pathIndex, int i, 
						String element, String component, String name, 
						ArchiveParser archive, int exists_flag, 
						BundleLoader host, BundleLoader loader) 
														throws IOException {
		byte[] bytes;
		// storage.getSubJar resolves the nested jar from its global pathIndex and element name in
		// archive's storage.
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, element, 
										archive.storageInfo, 
										archive.bundleVer);
			if (entry != null) {
				// A bundle hit is never overwritten by a later fragment hit.
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				bytes = Framework.storage.getJarEntryBytes(entry, 
									component, archive.storageInfo, 
									archive.bundleVer);
				if (bytes != null) {
				  return bytes;
				}
				// When component names the nested jar itself, for example element "lib/x.jar" with
				// component "lib/x.jar", the entry "" of that jar is read instead.
				if(component.length() == element.length() && 
				  element.regionMatches(0, component, 0, component.length())) { 
					bytes = Framework.storage.getJarEntryBytes(entry, "", 
											archive.storageInfo, 
											archive.bundleVer);
				  if(bytes != null) {
					return bytes;
				  }
				}
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				// Only a first search marks the jar missing; states already set by other archives
				// are kept.
				pathState[i] = PATH_MISSING;
			}
		} 
		else {
			// An element of length 1 that ends in '/' is "/", the archive root. The component is
			// looked up without a prefix, and the element always counts as present.
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
			  // Directory elements prefix the component: "classes/" and "a/B.class" give
			  // "classes/a/B.class".
			  component = element + component;
			}
			bytes = Framework.storage.getJarEntryBytes(null, 
						component, archive.storageInfo, 
						archive.bundleVer);
			// element equals "" only after the root case above, so the alternate provider is asked
			// only for the root element.
			if(bytes == null && element == "") {
				bytes = host.provider.getBytesAlt(name, loader);
			}
			if(bytes != null) {
				// The test <= PATH_MISSING covers both -2 and -3. A found entry replaces either of
				// them but keeps a bundle or fragment state.
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				return bytes;
			}
			// No entry was found here, so whether the directory itself exists decides whether the
			// element is recorded as present or as missing.
			if(pathState[i] <= PATH_MISSING) {
				pathState[i] = Framework.storage.hasDir(null, element, 
												archive.storageInfo, 
												archive.bundleVer) 
												? exists_flag 
												: PATH_MISSING;
			}
		} 
		return null;
	} 

	/**
	 * Opens component as a stream. With toUseBundleClasspath it searches like getBytes: class path
	 * first, then fragments with continued indices, but without alternate providers. Without it,
	 * only this archive's raw entry is read. Returns null when nothing matches.
	 */
	public InputStream getInputStream(BundleLoader host, 
									  String component, 
									  boolean toUseBundleClasspath) 
															throws IOException {
		InputStream is;
		component = ((component.length() > 0) && (component.charAt(0) == '/')) 
					 ? component.substring(1) 
					 : component;
		if(toUseBundleClasspath) {
			if(path != null) {
			  is = getInputStream(host, host, 0, component); 
			}
			else {
			  is = Framework.storage.getJarEntry(null, component, 
										storageInfo, bundleVer);
			}
			if(is != null) {
				return is;
			}
			// Fragments without a class path are read at their root.
			if(host.attachedFragments != null) {
				int pathIndex = 0;
				if(path != null) {
					pathIndex = path.size();
				}
				for(int f = 0; f < host.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader)host.attachedFragments.elementAt(f);
					if(fragment.archive.path != null) {
						is = fragment.archive.getInputStream(host, fragment, 
										pathIndex, component);
						pathIndex += fragment.archive.path.size();
					}
					else {
						is = Framework.storage.getJarEntry(null, 
								component, fragment.archive.storageInfo, 
								fragment.archive.bundleVer);
					}
					if(is != null) {
						return is;
					}
				}	
			}
			return null;
		}
		return Framework.storage.getJarEntry(null, component, 
											 storageInfo, bundleVer);
	} 

	/**
	 * Stream counterpart of the private getBytes, following the same pathState rules.
	 */
	private InputStream getInputStream(BundleLoader host, BundleLoader loader, 
									   int pathIndex, 
									   String component) throws IOException {
		InputStream is;
		int size = path.size();

		for (byte i = 0; i < size; ++i, ++pathIndex) {
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			if(pathState[i] < 0 ) {
				is = searchEntryIS(host, loader, isSubJar, pathIndex, 
										i, element, 
										component, this, -1);
				if(is != null) {
				  	return is;
				}
			}
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = pathState[i] < 0 ? 0 : pathState[i]; 
										f < loader.attachedFragments.size(); ++f) {
					BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					is = searchEntryIS(host, loader, isSubJar, pathIndex, 
											i, element, component, 
											fragment.archive, f);
					if(is != null) {
						return is;
					}
				}
			}
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		}
		return null;
	} 

	/**
	 * Performs the same element lookup and pathState updates as searchEntry, but returns an open
	 * stream instead of bytes and never asks an alternate provider.
	 */
	InputStream searchEntryIS(BundleLoader host, BundleLoader loader, 
				  	  boolean isSubJar, int pathIndex, 
					  int i, String element, 
					  String component, ArchiveParser archive, 
					  int exists_flag) throws IOException {
		InputStream is = null;
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, 
							element, archive.storageInfo, 
							archive.bundleVer);
			if (entry != null) {
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				is = Framework.storage.getJarEntry(entry, component, 
									archive.storageInfo, archive.bundleVer);
				if(is != null) {
					return is;
				}
				if(component.length() == element.length() && 
				  element.regionMatches(0, component, 0, component.length())) {
					is = Framework.storage.getJarEntry(entry, "", 
									archive.storageInfo, 
									archive.bundleVer);
				  if(is != null) {
					return is;
				  }
				}
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				pathState[i] = PATH_MISSING;
			}
		} 
		else {
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
			   component = element + component;
			}
			is = Framework.storage.getJarEntry(null, component, 
									archive.storageInfo, archive.bundleVer);
			if(is != null) {
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				return is;
			}
			if(pathState[i] <= PATH_MISSING) {
				pathState[i] = Framework.storage.hasDir(null, element, 
													archive.storageInfo, 
													archive.bundleVer) 
													? exists_flag 
													: PATH_MISSING;
			}
		} 
		return null;
	} 

	/**
	 * Opens a connection for a URL made by createURL, using its port to choose how component is
	 * resolved: the archive, the bundle class path, both, or one class path element by index.
	 * Fragment loaders are mapped to their first host. Once a class path search is needed, a host
	 * that itself has a fragmentHost yields null.
	 */
	public URLConnection getURLConnection(BundleLoader loader, 
										  String component, URL url, 
										  boolean dirConns) throws IOException {
		URLConnection cn;
		// Unlike getBytes, a lone "/" is kept because its length is 1; it denotes the root
		// directory.
		component = ((component.length() > 1) && (component.charAt(0) == '/')) 
										? component.substring(1) 
										: component;
		// A connection to the root is made only when dirConns is set.
		if(!dirConns && component.length() == 1 && component.charAt(0) == '/') {
			return null;
		}
		// the URL port holds either a search mode or a bundle class path index
		int index = url.getPort();
		// Archive entry first. An IOException here is logged at level 2 and above, and the class
		// path is then tried instead of failing.
		if (index == SEARCH_BUNDLE_FULL) {
			cn = null;
			try {
				cn = Framework.storage.getJarEntryURLConnection(null, 
							component, storageInfo, 
							bundleVer, url, dirConns);
			}
			catch(IOException ioe) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, 
									NLS.fmt("Error creating URL Connection, bundle = {0}, component = {1}, url = {2}", 
									loader.bundle, component, url), ioe);
				}
			}
			if(cn == null) {
				try {
					// A fragment loader resolves through the first element of its hostBundles.
					BundleLoader host = loader.hostBundles != null ? 
									   (BundleLoader) loader.hostBundles.firstElement() :
									   loader;
					// The class path search runs on this parser's path, with host supplying the
					// attached fragments.
					cn = (host.fragmentHost != null) ? null : 
							getURLConnection_SearchBundleClassPath(host, component, 
																   url, dirConns);
				}
				catch(IOException ioe) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, 
										NLS.fmt("Error creating URL Connection, bundle = {0}, component = {1}, url = {2}", 
										loader.bundle, component, url), ioe);
					}
				}
			}
			return cn;
		}
		// Class path only: there is no raw archive attempt, and errors propagate unlogged.
		if (index == SEARCH_BUNDLE_CLASSPATH) {
			BundleLoader host = loader.hostBundles != null ? 
								(BundleLoader) loader.hostBundles.firstElement() : loader;
			return (host.fragmentHost != null) ? null : 
						getURLConnection_SearchBundleClassPath(host, component,
														url, dirConns);
		}
		// The entry comes straight from this archive; errors propagate.
		if (index == SEARCH_BUNDLE_JAR) {
			return Framework.storage.getJarEntryURLConnection(null, component, 
									  storageInfo, bundleVer, url, dirConns);
		}
		// Any other port is a global class path index, and it is resolved only within loader's own
		// archive.
		BundleLoader host = loader.hostBundles != null ? 
							(BundleLoader) loader.hostBundles.firstElement() : loader;
		if(host.fragmentHost != null) {
			return null;
		}
		// Walks the host and then the fragments, subtracting each path size until index falls
		// inside one. Example: host path of 2, first fragment path of 3, port 3, loader is that
		// fragment. Since 3 is not below 2, index becomes 1, which lies in the fragment's path;
		// that archive is loader's, so element 1 is opened.
		ArchiveParser archive = host.archive;
		if(archive.path != null) {
			if(index < archive.path.size()) {
				if(archive == loader.archive) {
					return archive.getURLConnection_Index(index, component, url, dirConns);
				}
			}
			else {
				index -= archive.path.size();
			}
		}
		if(host.attachedFragments != null) {
			// The loop stops once loader's archive has been reached or index turns negative.
			for(int f = 0; f < host.attachedFragments.size() && 
						   index > -1 && (archive != loader.archive); ++f) {
				archive = ((BundleLoader) host.attachedFragments.elementAt(f)).archive;
				if(archive.path != null) {
					if(index < archive.path.size()) {
						if(archive == loader.archive) {
							return archive.getURLConnection_Index(index, component,
												   url, dirConns);
						}
					}
					else {
						index -= archive.path.size();
					}
				}
			}
		}
		return null;
	}	

	/**
	 * Opens component from the nested jar at position pathIndex of this path, or the nested jar
	 * itself when component equals the element. Directory elements and absent jars give null.
	 */
	private URLConnection getURLConnection_Index(int pathIndex, String component, 
												 URL url, boolean dirConns) 
															   throws IOException {
		URLConnection conn;
		String element = (String) path.elementAt(pathIndex);

		if (element.charAt(element.length() - 1) != '/') {
			Object entry = Framework.storage.getSubJar(pathIndex, element, 
											storageInfo, bundleVer);
			if (entry != null) {
				conn = Framework.storage.getJarEntryURLConnection(entry, component,
								 storageInfo, bundleVer, url, dirConns);
				if(conn != null) {
					return conn;
				}
				if(component.length() == element.length() && element.regionMatches(0, component, 0, component.length())) {
					return Framework.storage.getJarEntryURLConnection(entry, "", 
										storageInfo, bundleVer, url, dirConns);
				}
			} 
		} 
		return null;
	} 

	/**
	 * Class path search for connections. It covers this parser's path (or the archive root when
	 * there is no path), then each of host's attached fragments, whose indices are numbered after
	 * this path.
	 */
	private URLConnection getURLConnection_SearchBundleClassPath(BundleLoader host, 
														String component, URL url, 
														boolean dirConns) 
																    throws IOException {
	URLConnection conn;
		if(path != null) {
			conn = getURLConnection_SearchBundleClassPath(host, host, 0, component, url, dirConns);
		}
		else {
			conn = Framework.storage.getJarEntryURLConnection(null, 
								component, storageInfo, 
								bundleVer, url, dirConns);
			}
			if(conn != null) {
			return conn;
		}

		if(host.attachedFragments != null) {
			int pathIndex = 0;
			if(path != null) {
				pathIndex = path.size();
			}
			for(int f = 0; f < host.attachedFragments.size(); ++f) {
			  	BundleLoader fragment = (BundleLoader)host.attachedFragments.elementAt(f);
				if(fragment.archive.path != null) {
					conn = fragment.archive.getURLConnection_SearchBundleClassPath(host, fragment, 
												pathIndex, component, url, dirConns);
					pathIndex += fragment.archive.path.size();
				}
				else {
					conn = Framework.storage.getJarEntryURLConnection(null, 
										component, fragment.archive.storageInfo, 
										fragment.archive.bundleVer, url, dirConns);
				}
				if(conn != null) {
					return conn;
				}
			}	
		}
		return null;
	} 

	/**
	 * Connection counterpart of the private getBytes, following the same pathState rules and
	 * stopping at the first connection found.
	 */
	private URLConnection getURLConnection_SearchBundleClassPath(BundleLoader host, BundleLoader loader, 
												 int pathIndex, String component, 
												 URL url, boolean dirConns) 
															   throws IOException {
		URLConnection conn;
		int size = path.size();
		for (byte i = 0; i < size; ++i, ++pathIndex) {
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			if(pathState[i] < 0 ) {
				conn = searchEntryURLConn(host, host, isSubJar, pathIndex, 
										i, element, 
										component, this, url, -1, dirConns);
				if(conn != null) {
					return conn;
				}
			}
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = pathState[i] < 0 ? 0 : pathState[i]; f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					conn = searchEntryURLConn(host, fragment, isSubJar, pathIndex,
										i, element, component, fragment.archive, 
									  	url, f, dirConns);
					if(conn != null) {
						return conn;
					}
				}
			}
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		}
		return null;
	} 

	/**
	 * Element lookup as in searchEntry, returning a connection. dirConns is passed to storage on
	 * each attempt.
	 */
	URLConnection searchEntryURLConn(BundleLoader host, BundleLoader loader,
							boolean isSubJar, int pathIndex, 
							int i, String element,
							String component, ArchiveParser archive, 
							URL url, int exists_flag, 
							boolean dirConns) throws IOException {
		URLConnection urlConn = null;
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, element,
									 archive.storageInfo, archive.bundleVer);
			if (entry != null) {
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				urlConn = Framework.storage.getJarEntryURLConnection(entry, component, 
												archive.storageInfo, archive.bundleVer, 
												url, dirConns);
				if(urlConn != null) {
					return urlConn;
				}
				if(component.length() == element.length() && 
				  element.regionMatches(0, component, 0, component.length())) {
					urlConn = Framework.storage.getJarEntryURLConnection(entry, "", 
												archive.storageInfo, archive.bundleVer, 
												url, dirConns);
					if(urlConn != null) {
						return urlConn;
					}
				}
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				pathState[i] = PATH_MISSING;
			}
		} 
		else {
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
			  component = element + component;
			}
			urlConn = Framework.storage.getJarEntryURLConnection(null, component,
						 archive.storageInfo, archive.bundleVer, url, dirConns);
			if(urlConn != null) {
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				return urlConn;
			}
			if(pathState[i] <= PATH_MISSING) {
				pathState[i] = Framework.storage.hasDir(null, element, 
											archive.storageInfo, archive.bundleVer) 
																? exists_flag 
																: PATH_MISSING;
			}
		} 
		return null;
	} 

	/**
	 * Reports whether component exists anywhere the class path search would look, without opening
	 * it there: class path, or root plus the alternate stream source, then fragments.
	 */
	public boolean hasResource(BundleLoader host, String component) throws IOException {
		component = ((component.length() > 1) && (component.charAt(0) == '/')) 
										? component.substring(1) 
										: component;
		if(path != null) {
			if(hasResource(host, host, 0, component)) {
				return true;
			}
		}
		else {
			if(Framework.storage.hasJarEntry(null, component, storageInfo, bundleVer)) {
				return true;
			}
			// The alternate stream is opened only to test presence and is closed at once.
			InputStream is = host.provider.getStreamAlt(component, host);
			if(is != null) {
				closeIS(is);
				return true;
			}
		}
		if(host.attachedFragments != null) {
			int pathIndex = 0;
			if(path != null) {
				pathIndex = path.size();
			}
			for(int f = 0; f < host.attachedFragments.size(); ++f) {
			  	BundleLoader fragment = (BundleLoader)host.attachedFragments.elementAt(f);
				// Fragments with a class path are tested element by element; the others only at
				// their root.
				if(fragment.archive.path != null) {
					if(fragment.archive.hasResource(host, fragment, 
										pathIndex, component)) {
						return true;
					}
					pathIndex += fragment.archive.path.size(); 
				}
				else {
					if(Framework.storage.hasJarEntry(null, component, 
										  fragment.archive.storageInfo, 
										  fragment.archive.bundleVer)) {
						return true;
				  	}
				}
			}	
		}
		return false;
	} 

	/**
	 * Boolean counterpart of the private getBytes, sharing its pathState rules.
	 */
	private boolean hasResource(BundleLoader host, BundleLoader loader, 
								int pathIndex, 
								String component) throws IOException {
		int size = path.size();

		for (byte i = 0; i < size; ++i, ++pathIndex) {
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			if(pathState[i] < 0 ) {
				if(searchEntryBool(host, loader, isSubJar, pathIndex, 
									i, element, 
									component, this, -1)) {
					return true;
				}
			}
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = pathState[i] < 0 ? 0 : pathState[i]; 
										f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					if(searchEntryBool(host, fragment, isSubJar, pathIndex, 
										i, element, 
										component, fragment.archive, f)) {
						return true;
					}
				}
			}
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		}
		return false;
	} 

	/**
	 * Presence test for one element, with searchEntry's pathState updates; no alternate provider
	 * is asked.
	 */
	boolean searchEntryBool(BundleLoader host, BundleLoader loader, 
							boolean isSubJar, int pathIndex, 
							int i, String element,
							String component, ArchiveParser archive, 
							int exists_flag) throws IOException {
		boolean res;
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, element, 
										archive.storageInfo, archive.bundleVer);
			if (entry != null) {
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				res = Framework.storage.hasJarEntry(entry, 
								component, archive.storageInfo,
								archive.bundleVer);
				if(res) {
					return true;
				}
				if(component.length() == element.length() && 
				  element.regionMatches(0, component, 0, component.length())) {
					res = Framework.storage.hasJarEntry(entry, 
								"", archive.storageInfo,
								archive.bundleVer);
				  	if(res) {
						return true;
				  	}
				}
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				pathState[i] = PATH_MISSING;
			}
		} 
		else {
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
			   component = element + component;
			}
			res = Framework.storage.hasJarEntry(null, component, 
							archive.storageInfo, archive.bundleVer);
			if(res) {
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				return true;
			}
			if(pathState[i] <= PATH_MISSING) {
				pathState[i] = Framework.storage.hasDir(null, element, 
												archive.storageInfo, 
												archive.bundleVer) 
												? exists_flag 
												: PATH_MISSING;
			}
		} 
		return false;
	} 

	/**
	 * Finds component and returns a URL that encodes where it was found. The port is
	 * SEARCH_BUNDLE_JAR for entries of an archive root or directory element, and the class path
	 * index for entries inside nested jars and for directories found through the class path.
	 * Without toUseBundleClasspath only this archive is checked.
	 */
	public URL getResource(BundleLoader loader, String component, 
							boolean toUseBundleClasspath) throws IOException {
		String org_component = component;
		URL url;
		// The root always exists, so its URL is made without any lookup.
		if (component.length() == 1 && component.charAt(0) == '/') {
			return loader.createURL(org_component, 
					toUseBundleClasspath ? 
						SEARCH_BUNDLE_FULL :
						SEARCH_BUNDLE_JAR, false);
		}
		component = ((component.length() > 1) && (component.charAt(0) == '/')) ? 
						component.substring(1) : component;

		// A trailing '/' marks a directory request; only then is hasDir consulted for an entry
		// that is absent.
		boolean directoryRequest = (component.length() > 0) && 
						(component.charAt(component.length() - 1) == '/');
		if(toUseBundleClasspath) {
			url = null;
			if(path != null) {
				url = getResource(loader, loader, 0, component, 
									directoryRequest, org_component);
			}
			else {
				if(Framework.storage.hasJarEntry(null, component, 
										   storageInfo, bundleVer) || 
					directoryRequest &&	
					Framework.storage.hasDir(null, component, storageInfo, 
								 	   bundleVer)) {
					url = loader.createURL(org_component, SEARCH_BUNDLE_JAR);
				}
			}
			if(url != null) {
				return url;
			}
			// The fragments searched here are those of loader itself.
			if(loader.attachedFragments != null) {
				int pathIndex = 0;
				if(path != null) {
					pathIndex = path.size();
				}
				for(int f = 0; f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader)loader.attachedFragments.elementAt(f);
					if(fragment.archive.path != null) {
						url = fragment.archive.getResource(loader, fragment, 
										   pathIndex, component, 
										   directoryRequest, org_component);
						pathIndex += fragment.archive.path.size();
					}
					else {
					  if(Framework.storage.hasJarEntry(null, component, 
											fragment.archive.storageInfo, 
											fragment.archive.bundleVer) || 
						 directoryRequest &&	
						 Framework.storage.hasDir(null, component, 
								fragment.archive.storageInfo, 
								fragment.archive.bundleVer)) {
						url = fragment.createURL(org_component, SEARCH_BUNDLE_JAR);
					  }
					}
					if(url != null) {
						return url;
					}
				}
			}
			return null;
		}
		// Plain archive lookup: the entry, or for directory requests the directory.
		return !(Framework.storage.hasJarEntry(null, component, storageInfo, bundleVer) 
							|| directoryRequest &&
					Framework.storage.hasDir(null, component, storageInfo, bundleVer)) 
										?  null : 
										loader.createURL(org_component, SEARCH_BUNDLE_JAR);
	} 

	/**
	 * URL counterpart of the private getBytes; the first element that yields a URL wins.
	 */
	private URL getResource(BundleLoader host, BundleLoader loader, int pathIndex, 
					String component, boolean directoryRequest,
					String org_component) throws IOException {
		URL url;
		int size = path.size();

		for (int i = 0; i < size; ++i, ++pathIndex) {
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			if(pathState[i] < 0) {
				url = searchEntryURL(host, loader, isSubJar, 
								  pathIndex, i, element, 
								  component, org_component, 
								  directoryRequest, -1);
				if(url != null) {
					return url;
				}
			}
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = pathState[i] < 0 ? 0 : pathState[i]; 
							f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					url = searchEntryURL(host, fragment, isSubJar, pathIndex, 
									  i, element, component, org_component, 
									  directoryRequest, f);
					if(url != null) {
						return url;
					}
				}
			}
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		} 
		return null;
	} 
	
	/**
	 * Element lookup that builds URLs through loader and reads storage from loader.archive, with
	 * pathState updates as in searchEntry. Example: for element "classes/" and component
	 * "a/b.txt", finding "classes/a/b.txt" gives a SEARCH_BUNDLE_JAR URL naming that prefixed
	 * path, not the caller's spelling. A hit inside a nested jar gives a URL whose port is
	 * pathIndex.
	 */
	URL searchEntryURL(BundleLoader host, BundleLoader loader, 
							boolean isSubJar, int pathIndex, 
							int i, String element, 
							String component, String org_component,
							boolean directoryRequest, int exists_flag) 
										throws IOException {
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, element, 
										loader.archive.storageInfo, 
										loader.archive.bundleVer);
			if (entry != null) {
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				if(Framework.storage.hasJarEntry(entry, 
							component, loader.archive.storageInfo, 
							loader.archive.bundleVer)) {
					return loader.createURL(org_component, pathIndex);
				}
				if(component.length() == element.length() && 
				  element.regionMatches(0, component, 0, component.length())) {
					// A component naming the nested jar itself gets a URL to that jar as an
					// archive entry.
					return loader.createURL(org_component, SEARCH_BUNDLE_JAR);
				}
				// Directories inside nested jars are reported only for directory requests.
				if(directoryRequest && Framework.storage.hasDir(entry, 
															component, 
															loader.archive.storageInfo, 
															loader.archive.bundleVer)) {
					return loader.createURL(org_component, pathIndex);
				}
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				pathState[i] = PATH_MISSING;
			}
		}
		else {
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
				component = element + component;
			}
			if(Framework.storage.hasJarEntry(null, component, 
						  loader.archive.storageInfo, loader.archive.bundleVer)) {
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				return loader.createURL(component, SEARCH_BUNDLE_JAR);
			}
			if(directoryRequest && Framework.storage.hasDir(null, component, 
					loader.archive.storageInfo, loader.archive.bundleVer)) {
				// Unlike the entry case, a found directory also replaces a fragment index already
				// stored; only a bundle state is kept.
				if(pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				return loader.createURL(org_component, pathIndex);
			}

			if(pathState[i] <= PATH_MISSING) {
				pathState[i] = Framework.storage.hasDir(null, element, 
														loader.archive.storageInfo, 
														loader.archive.bundleVer) 
														? exists_flag 
														: PATH_MISSING;
			}
		} 
		return null;
	} 

	/**
	 * Collects every match of component rather than the first: host's class path elements (or its
	 * root), then each attached fragment in order. "/" yields only the root URL. Returns null
	 * rather than an empty enumeration when nothing matches.
	 */
	public Enumeration getResources(BundleLoader host, String component) 
														   throws IOException {
		String org_component = component;
		if (component.length() == 1 && component.charAt(0) == '/') {
			URL tmp = host.createURL(org_component, SEARCH_BUNDLE_FULL);
			Vector v = new Vector(1);
			v.addElement(tmp);
			return v.elements();
		}
		component = ((component.length() > 1) && 
					(component.charAt(0) == '/')) ? 
						component.substring(1) : component;

		boolean directoryRequest = (component.length() > 0) && 
									(component.charAt(component.length() - 1) == '/');

		Vector resources = new Vector(3);

		if(path != null) {	
			getResources(host, host, 0, component, directoryRequest, 
							org_component, resources); 
		}
		else {
			if(Framework.storage.hasJarEntry(null, component, 
					storageInfo, bundleVer) ||	
			   directoryRequest && 
			   Framework.storage.hasDir(null, component, storageInfo, 
					bundleVer)) {
				   resources.addElement(host.createURL(org_component, 
						   SEARCH_BUNDLE_JAR));
			}
		}
		if(host.attachedFragments != null) {
			int pathIndex = 0;
			if(path != null) {
				pathIndex = path.size();
			}
			for(int f = 0; f < host.attachedFragments.size(); ++f) {
			  	BundleLoader fragment = (BundleLoader)host.attachedFragments.elementAt(f);
				if(fragment.archive.path != null) {
					fragment.archive.getResources(host, fragment, pathIndex, 
									component, directoryRequest, 
									org_component, resources);
					pathIndex += fragment.archive.path.size();
				}
				else {
					if(Framework.storage.hasJarEntry(null, component, 
							fragment.archive.storageInfo, fragment.archive.bundleVer) || 	
							directoryRequest &&	
							Framework.storage.hasDir(null, component, 
										fragment.archive.storageInfo, 
										fragment.archive.bundleVer)) {
						resources.addElement(fragment.createURL(org_component, 
								SEARCH_BUNDLE_JAR));
					}
				}
			}	
		}
		return resources.size() == 0 ? null : resources.elements();
	} 

	/**
	 * Visits every element and adds matches from this archive and from the fragments that
	 * pathState still allows. Unlike the lookup methods, it never stops early.
	 */
	private void getResources(BundleLoader host, BundleLoader loader, 
							  int pathIndex, String component, 
							  boolean directoryRequest, 
							  String org_component, Vector resources) 
				   										throws IOException {
		int size = path.size();

		for (byte i = 0; i < size; ++i, ++pathIndex) {
			if(pathState[i] == PATH_MISSING) {
				continue;
			}
			String element = (String) path.elementAt(i);
			boolean isSubJar = element.charAt(element.length() - 1) != '/';
			if(pathState[i] < 0) {
				searchEntries(host, loader, isSubJar, pathIndex, i, element, 
						component, org_component, directoryRequest, resources, -1);
			}
			if(loader.attachedFragments != null && pathState[i] != PATH_EXIST_IN_BUNDLE) {
				for (int f = pathState[i] < 0 ? 0 : pathState[i]; 
								f < loader.attachedFragments.size(); ++f) {
				  	BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(f);
					searchEntries(host, fragment, isSubJar, pathIndex, i, 
					  element, component, org_component, directoryRequest, resources, f);
				}
			}
			if(pathState[i] == PATH_MISSING) {
				setPathMissing(element, loader.bundle);
			}
		} 
	} 
	
	/**
	 * Adds at most one URL per element and archive to resources, trying in order the entry, the
	 * nested jar itself, and then a directory for directory requests. pathState is updated as in
	 * searchEntryURL.
	 */
	void searchEntries(BundleLoader host, BundleLoader loader, boolean isSubJar, 
			  		   int pathIndex, int i, String element, String component, 
					   String org_component, boolean directoryRequest, 
					   Vector resources, int exists_flag) throws IOException {
		if (isSubJar) {
			Object entry = Framework.storage.getSubJar(pathIndex, element, 
										 loader.archive.storageInfo, 
										loader.archive.bundleVer);
			if (entry != null) {
				if (pathState[i] != PATH_EXIST_IN_BUNDLE) {
					pathState[i] = exists_flag;
				}
				if(Framework.storage.hasJarEntry(entry, 
							component, loader.archive.storageInfo, 
							loader.archive.bundleVer)) {
					resources.addElement(loader.createURL(org_component, pathIndex));
				}
				else {
					if(component.length() == element.length() && 
					   element.regionMatches(0, component, 0, component.length())) {
						resources.addElement(loader.createURL(org_component, 
								SEARCH_BUNDLE_JAR));
					}
					else {
						if(directoryRequest && Framework.storage.hasDir(entry, component, 
										 loader.archive.storageInfo, 
										 loader.archive.bundleVer)) {
							resources.addElement(loader.createURL(org_component, pathIndex));
						}
					}
				}				
			} 
			else if(pathState[i] == PATH_NOT_SEARCHED) {
				pathState[i] = PATH_MISSING;
			}
		}
		else {
			if (element.length() == 1) {
				element = ""; 
				pathState[i] = exists_flag;
			} 
			else {
				component = element + component;
			}
			InputStream is = null;
			if(Framework.storage.hasJarEntry(null, component, 
						loader.archive.storageInfo, loader.archive.bundleVer)) {
				if(pathState[i] <= PATH_MISSING) {
					pathState[i] = exists_flag;
				}
				resources.addElement(loader.createURL(component, 
													 SEARCH_BUNDLE_JAR));
			} 
			else {
				if(directoryRequest && Framework.storage.hasDir(null, component, 
						loader.archive.storageInfo, loader.archive.bundleVer)) {
					if(pathState[i] != PATH_EXIST_IN_BUNDLE) {
						pathState[i] = exists_flag;
					}
					resources.addElement(loader.createURL(org_component, pathIndex));
				}
				else {
					if(pathState[i] <= PATH_MISSING) {
						pathState[i] = Framework.storage.hasDir(null, element, 
													loader.archive.storageInfo, 
													loader.archive.bundleVer) 
													? exists_flag : PATH_MISSING;
					}
				}
			}
		}
	} 

	
	/**
	 * Reports a class path element that cannot be located as an INFO framework event carrying a
	 * BundleException; lookups continue without that element.
	 */
	private void setPathMissing(String path, Bundle bundle) {
		Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.INFO, 
											bundle, 
											new BundleException(NLS.fmt("A class path entry cannot be located - {0} in bundle {1}", path, bundle), 0)));
	}

	/**
	 * Lists entries of loader's archive below dir, optionally recursively and including fragments,
	 * as strings or URLs. The file pattern becomes a filter only for URL results, so string
	 * results are unfiltered. Returns null for a null dir, an invalid pattern or no results.
	 */
	public Enumeration getPaths(BundleLoader loader, String dir, 
								boolean recurce, String filePattern, 
								boolean isReturnString, 
								boolean toSearchFragments) throws IOException {
		if (dir == null) {
			return null;
		}
		// Normalising: " /a " becomes "a/", while "/" and "" both become "", the root. A leading
		// '/' is removed only when more characters follow it.
		dir = dir.trim();
		int dirLength = dir.length();
		if(dirLength != 0) {
			if (dir.charAt(0) == '/' && dirLength > 1) {
				dir = dir.substring(1);
			}
			if(dir.charAt(dir.length() - 1) != '/') {
				dir = dir + '/';
			}
			if(dir.length() == 1) {
				dir = "";
			}
		}
		LDAPSearch ldapSearch = null;
		try {
			// A pattern of "*" matches everything, so no filter is built for it.
			if(!isReturnString && filePattern != null && !"*".equals(filePattern)) {
				filePattern += ')';
				ldapSearch = LDAPSearch.getFilter();
				ldapSearch.op = 2;
				try {
					LDAPSearch.parseVal(ldapSearch, filePattern, 0);
				}
				catch (InvalidSyntaxException e) {
					return null;
				}
			}
			Vector result = new Vector(10);
			getPaths(result, loader, dir, recurce, isReturnString, ldapSearch);
			if (toSearchFragments && loader.attachedFragments != null) {
				for(int f = 0; f < loader.attachedFragments.size(); ++f) {
					getPaths(result, (BundleLoader)loader.attachedFragments.elementAt(f), 
							dir, recurce, isReturnString, ldapSearch);
				}	
			}
			return result.size() == 0 ? null : result.elements();
		}
		finally {
			// The filter is released on every exit, including the null return for a bad pattern.
			if (ldapSearch != null) {
				ldapSearch.free();
			}
		}		
	}

	/**
	 * The entries of the loader's archive under dir: the direct ones, or with recurse all below it,
	 * as names (isReturnString) or URLs, each added once to result (a new Vector when null). The
	 * file pattern, with '*' wildcards, is matched against the last path segment of names and URLs
	 * alike. Directories ("a/b/") are listed unless filesOnly is set; with toSearchFragments the
	 * attached fragments are searched too.
	 *
	 * @return the found entries, or null if there is none
	 */
	public static Enumeration getPaths(BundleLoader loader, String dir, boolean recurse, String filePattern,
			boolean isReturnString, boolean toSearchFragments, Vector result, boolean filesOnly) throws IOException {
		if (dir == null || loader.archive == null) {
			return null;
		}
		dir = dir.trim();
		// Here a lone "/" becomes "" at once.
		if (dir.startsWith("/")) {
			dir = dir.substring(1);
		}
		if (dir.length() != 0 && !dir.endsWith("/")) {
			dir = dir + '/';
		}
		LDAPSearch ldapSearch = null;
		try {
			if (filePattern != null && !"*".equals(filePattern)) {
				ldapSearch = LDAPSearch.getFilter();
				ldapSearch.op = 2;
				try {
					LDAPSearch.parseVal(ldapSearch, filePattern + ')', 0);
				} catch (InvalidSyntaxException e) {
					return null;
				}
			}
			if (result == null) {
				result = new Vector(10);
			}
			// result may already hold the caller's elements. Null is returned when this call adds
			// nothing, even if result is non-empty.
			int before = result.size();
			listPaths(result, loader, dir, recurse, isReturnString, ldapSearch, filesOnly);
			for (int f = 0; toSearchFragments && loader.attachedFragments != null && f < loader.attachedFragments.size(); ++f) {
				listPaths(result, (BundleLoader) loader.attachedFragments.elementAt(f), dir, recurse, isReturnString,
						ldapSearch, filesOnly);
			}
			return result.size() == before ? null : result.elements();
		} finally {
			if (ldapSearch != null) {
				ldapSearch.free();
			}
		}
	}

	/**
	 * For each archive entry below dir, adds its directory prefixes and the entry itself, as
	 * recurse and filesOnly allow. A loader without an archive, or with no entries, adds nothing.
	 */
	private static void listPaths(Vector result, BundleLoader loader, String dir, boolean recurse,
			boolean isReturnString, LDAPSearch ldapSearch, boolean filesOnly) throws IOException {
		ArchiveParser archive = loader.archive;
		String[] entries = archive == null ? null : Framework.storage.getEntries(null, archive.storageInfo, archive.bundleVer);
		for (int i = 0; entries != null && i < entries.length; i++) {
			String entry = entries[i];
			// dir's own entry, such as "a/" for dir "a/", is never listed.
			if (!entry.startsWith(dir) || entry.length() == dir.length()) {
				continue;
			}
			// Each directory on the way from dir to the entry ends at a '/'; without recurse only the
			// first one is looked at.
			int from = dir.length();
			for (int slash = entry.indexOf('/', from); slash != -1; slash = entry.indexOf('/', from)) {
				if (!filesOnly) {
					addPath(result, loader, ldapSearch, entry.substring(0, slash + 1), from, slash, isReturnString);
				}
				from = slash + 1;
				if (!recurse) {
					break;
				}
			}
			// Example with dir "": entry "a/b/c.txt" gives "a/" without recurse, and no file
			// because the file is not directly in dir. With recurse it gives "a/", "a/b/" and
			// "a/b/c.txt". An entry "a/" ends at its slash, so from equals its length and no file
			// is added.
			if ((recurse || entry.indexOf('/', dir.length()) == -1) && from < entry.length()) {
				addPath(result, loader, ldapSearch, entry, from, entry.length(), isReturnString);
			}
		}
	}

	/**
	 * Matches the filter against the segment path[begin, end), which excludes a directory's
	 * trailing '/'. Adds the path or its URL unless an equal element is already present.
	 */
	private static void addPath(Vector result, BundleLoader loader, LDAPSearch ldapSearch, String path, int begin,
			int end, boolean isReturnString) throws MalformedURLException {
		if (ldapSearch != null && !ldapSearch.compareEQ(path.substring(begin, end))) {
			return;
		}
		Object o = isReturnString ? (Object) path : loader.createURL(path, SEARCH_BUNDLE_JAR);
		if (!result.contains(o)) {
			result.addElement(o);
		}
	}

	/**
	 * Listing used by the instance getPaths. In string mode it adds directories and files
	 * unfiltered; in URL mode it goes through addURL and its filter. Example with dir "a/" and
	 * entry "a/b/c.txt": recursive mode gives "a/b/" and "a/b/c.txt", non-recursive mode gives
	 * "a/b/".
	 */
	private void getPaths(Vector result, BundleLoader loader, String dir, 
			boolean recurce, boolean isReturnString, 
			LDAPSearch ldapSearch) throws IOException {
		String[] entries = Framework.storage.getEntries(null, loader.archive.storageInfo, 
				loader.archive.bundleVer);
		if(entries == null || entries.length == 0) {
			return;
		}

		int dirLength = dir.length();
		for (int i = 0; i < entries.length; i++) {
			if(!entries[i].startsWith(dir)) {
				continue;
			}
			// pos is the first '/' after dir, or -1 when the entry lies directly in dir.
			int pos = entries[i].indexOf('/', dirLength);
			if(recurce) {
				int pos2 = pos;
				pos = dirLength;
				// Each further '/' ends one directory level; afterwards pos marks the start of the
				// remaining file name.
				while(pos2 != -1) {
					if(isReturnString) {
						String sub = entries[i].substring(0, pos2 + 1);
						if(!result.contains(sub)) {
							result.addElement(sub);
						}
					}
					else {
						addURL(loader, ldapSearch, entries[i], pos, pos2, result);
					}
					pos = pos2 + 1;
					pos2 = entries[i].indexOf('/', pos);
				}
				if(entries[i].length() > pos) {
					if(isReturnString) {
						if(!result.contains(entries[i])) {
							result.addElement(entries[i]);
						}
					}
					else {
						addURL(loader, ldapSearch, entries[i], pos, -1, result);
					}
				}
				continue;
			}
			// The entry lies directly in dir; the length check drops dir's own entry. String
			// results are not checked for duplicates on this branch.
			if(pos == -1) {
				if(entries[i].length() > dirLength) {
					if(isReturnString) {
						result.addElement(entries[i]);
					}
					else {
						addURL(loader, ldapSearch, entries[i], dirLength, -1, result);
					}
				}
				continue;
			}
			if(isReturnString) {
				// The entry is truncated to the first directory below dir, overwriting the slot in
				// entries.
				entries[i] = entries[i].substring(0, pos + 1);
				if(!result.contains(entries[i])) {
					result.addElement(entries[i]);
				}
				continue;
			}
			addURL(loader, ldapSearch, entries[i], dirLength, pos, result);
		}
	}

	/**
	 * Matches the filter against entry[pos, pos2), or from pos to the end when pos2 is -1. Adds,
	 * once, a SEARCH_BUNDLE_JAR URL for the whole entry or for the directory prefix up to and
	 * including pos2.
	 */
	private void addURL(BundleLoader bloader, LDAPSearch ldapSearch, String entry, 
			int pos, int pos2, Vector result) throws MalformedURLException {
		if (ldapSearch != null) {
			if(pos2 == -1) {
				if (!ldapSearch.compareEQ(entry.substring(pos))) {
					return;
				}
			}
			else {
				if (!ldapSearch.compareEQ(entry.substring(pos, pos2))) {
					return;
				}
			}
		}
		URL url = (pos2 == -1) ? 
					bloader.createURL(entry, SEARCH_BUNDLE_JAR) : 
					bloader.createURL(entry.substring(0, pos2 + 1), SEARCH_BUNDLE_JAR);
		if(!result.contains(url)) {
			result.addElement(url);
		}
	}

	/**
	 * Resets every cached element state so the next lookup searches again, and calls
	 * storage.delJars with flag true, ignoring an IOException. Both happen only when pathState
	 * exists. Then the same is done for each fragment attached to hostLoader.
	 */
	public void updateBundleClasspath(BundleLoader hostLoader) {
		if(pathState != null) {
			for (int i = pathState.length - 1; i>=0; --i) {
				pathState[i] = PATH_NOT_SEARCHED;
			}
			try {
				Framework.storage.delJars(storageInfo, bundleVer, true);
			}
			catch(IOException ignore) {
			}
		}
		if(hostLoader == null || hostLoader.attachedFragments == null) {
			return;
		}
		// Fragments receive a null loader, so the recursion stops after one level.
		for(int f = 0; f < hostLoader.attachedFragments.size(); ++f) {
			((BundleLoader) hostLoader.attachedFragments.elementAt(f)).archive.updateBundleClasspath(null);
		}
	}

	
	/**
	 * Null-tolerant close that swallows an IOException.
	 */
	public static void closeIS(InputStream is) {
		if (is != null) {
			try {

				is.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes this archive's stored data through storage: the data files only while removeData is
	 * still set, then storage.delJars with flag false.
	 */
	public void removeArchive() throws IOException {
		if (doNotDeleteJar) {
			return;
		}
		if(removeData) {
			Framework.storage.delDataFiles(storageInfo, bundleVer);
		}
		Framework.storage.delJars(storageInfo, bundleVer, false);
	}
	

	public String getArchiveName() {
		return Framework.storage.getArchiveName(storageInfo);
	}

	public int getArchiveLength() throws IOException {
		return Framework.storage.getArchiveLength(storageInfo);
	}
	

	public File getArchiveFile() throws IOException {
		return Framework.storage.getArchiveFile(storageInfo);
	}

	
	public void ungetArchiveFile() throws IOException {
		Framework.storage.ungetArchiveFile(storageInfo);
	}

	
	public File getArchiveFile(short ver) throws IOException {
		return Framework.storage.getArchiveFile(storageInfo, 
								   ver);
	}

	
	public void ungetArchiveFile(short ver) throws IOException {
		Framework.storage.ungetArchiveFile(storageInfo, ver);
	}

	/**
	 * Reads is to its end into a new array of exact length. Data goes into a chain of pooled
	 * Buffers, each filled completely before the next is taken. The chain is then copied into one
	 * array of the summed length, and every buffer is freed. Example: a 10 byte stream fills the
	 * first buffer to 10, the next read returns -1, the buffer is linked, all becomes 10, and a 10
	 * byte array results. An empty stream gives a zero-length array.
	 */
	public static byte[] readBytes(InputStream is, boolean close) throws IOException {		
		int n;
		byte[] b1, b;
		int all = 0;
		Buffer fbuff = null;
		Buffer lbuff = null;
		Buffer buff;
		while(true) {
			buff = Buffer.getBuffer();
			b = buff.buff;
			try {
				boolean breakit = false;
				// Reads repeat until the buffer is full, since one read may return fewer bytes
				// than requested.
				do {
					n = is.read(b, buff.len, b.length - buff.len);
					if (n == -1) {
						breakit = true;
						break;
					}
					buff.len += n;
				} while (buff.len < b.length);
				// An empty buffer, left by EOF at a buffer boundary or by an empty stream, goes
				// back to the pool instead of being linked.
				if(buff.len == 0) {
					buff.freeBuffer();
					break;
				}
				if(fbuff == null) {
					fbuff = buff;
				}
				else {
					lbuff.next = buff;
				}
				lbuff = buff;
				all += buff.len;
				// A full buffer means more data may follow, so another buffer is taken.
				if(!breakit) {
					continue;
				}
			}			
			catch(EOFException e) {
				if(buff.len == 0) {
					buff.freeBuffer();
				}
				else {
					if(fbuff == null) {
						fbuff = buff;
					}
					else {
						lbuff.next = buff;
					}
					lbuff = buff;
					all += buff.len;
				}
			}
			break;
		}
		// The stream is closed only on request, before the copy.
		if(close) {
			closeIS(is);
		}
		
		
		b1 = new byte[all];
		for(int i = 0; fbuff != null;) {
			System.arraycopy(fbuff.buff, 0, b1, i, fbuff.len);
			i += fbuff.len;
			Buffer tmp = fbuff;
			fbuff = fbuff.next;
			tmp.freeBuffer();
		}
		
		return b1;

	}


	/**
	 * Parsers waiting for removeArchives; read and replaced only under PackagesManager.SYNCH.
	 */
	static Vector toRemove;

	/**
	 * Deletes all queued archives, but only when PackagesManager.lock is 0; otherwise the queue
	 * stays for a later call. The queue is taken and cleared under the lock, and the deletions run
	 * outside it. A failing parser is logged at level 2 and above, and the rest continue.
	 */
	public static void removeArchives() {
		ArchiveParser[] parsers;
		boolean ngc;
		
		synchronized(PackagesManager.SYNCH) {

			if(toRemove == null || PackagesManager.lock != 0) {
				return;
			}
			parsers = new ArchiveParser[toRemove.size()];
			toRemove.copyInto(parsers);

			toRemove = null;
			ngc = true;
		}
		for(int i = 0; i < parsers.length; ++i) {
			try {					
				if(parsers[i] == null) {
					continue;
				}
				// System.gc runs twice before the first parser that has native libraries; ngc
				// limits this to once per call.
				if(ngc && parsers[i].nativeLibs != null) {

					System.gc();
					System.gc();
					
					ngc = false;
				}
				parsers[i].removeArchive();
			}
			catch(Throwable ioExc) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, "Error while removing archives", ioExc);
				}
			}
		}
	}
}
