/*
 * Builds chains of properties-file message catalogs read from an OSGi bundle, one node for each
 * locale variant from NLS.makeLocaleVariants, with each more specific catalog holding the more
 * general one as its parent so lookups fall back toward the default file. When the framework
 * property mbs.resourcebundle.cache is true, a static Hashtable keeps each variant's result under
 * a key of bundle id, locale and name joined by '^', and a shared empty bundle marks a missing
 * file. getLocales scans bundle entries for locale suffixes, and the removeFromCache methods evict
 * keys built the same way.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class ResourceBundle {
	/**
	 * Cache keys must start with the bundle id, because removeFromCache(Bundle) parses the text
	 * before the first '^' as that id.
	 */
	private static final char CACHE_KEY_DELIMITER = '^';
	private static boolean hasCache;
	private static Dictionary cache;
	/**
	 * Marker cached for a missing catalog; it stays null when caching is off, so the final test in
	 * getBundle then only maps null to null.
	 */
	private static ResourceBundle EMPTY_RESOURCE = null;
	private String locale;
	private ResourceBundle parent;
	private String name;
	protected Hashtable resources;

	static {
		hasCache = Framework.getBoolean("mbs.resourcebundle.cache");
		// init the cache
		if (hasCache) {
			cache = new Hashtable(10);
			// init a empty resource bundle
			EMPTY_RESOURCE = new ResourceBundle("", null);
		}
	}

	protected ResourceBundle(String name, Hashtable resources) {
		this.name = name;
		this.resources = resources;
		// getBundle overwrites this default with the variant the catalog was loaded for.
		locale = Locale.getDefault().toString();
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Searches this catalog, then recurses up the parent chain; an empty marker has null resources
	 * and is skipped, and a key absent from the whole chain throws MissingResourceException.
	 */
	public Object getObject(String key) throws MissingResourceException {
		Object obj = null;
		// check current bundle
		if (resources != null) {
			obj = resources.get(key);
		}
		// check parent bundle
		if (obj == null && parent != null) {
			obj = parent.getObject(key);
		}

		if (obj == null) {
			throw new MissingResourceException("No such key", name, key);
		}
		return obj;
	}

	protected void setLocale(String locale) {
		this.locale = locale;
	}

	protected void setParent(ResourceBundle parent) {
		this.parent = parent;
	}

	/**
	 * Walks the variants from the last (the default "") to the first, so for "de_AT" it tries
	 * name.properties, name_de.properties, then name_de_AT.properties; each file found becomes the
	 * new head with the previous head as parent, and the most specific one found is returned, or
	 * null if none.
	 */
	public static ResourceBundle getBundle(String name, String locale, Bundle loader) {
		ResourceBundle bundle = null;
		if (locale == null) {
			locale = Locale.getDefault().toString();
		}
		if (name.indexOf('.') != -1) {
			name = name.replace('.','/');
		}
		List locales = NLS.makeLocaleVariants(locale);
		int size = locales.size() - 1;
		String key = null;
		for (int i = size; i >= 0; i--) {
			String currentLocale = (String) locales.get(i);
			if (hasCache) {
				key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();
				ResourceBundle x = (ResourceBundle)cache.get(key);
				// if bundle for parent locale is found in cache we know that all children bundles are also found
				if (x != null && (bundle == null || bundle == EMPTY_RESOURCE)) {
					// A cached chain for a variant already includes its more general parents, so
					// it replaces the head only while nothing has been built in this call.
					bundle = x;
					continue;
				}
			}
			// Index size is the default "" variant, which takes no underscore.
			String currentName = name + (i != size ? "_" : "") + currentLocale + ".properties";
			try{
				InputStream is = FwImplAccess.getResourceFA((BundleImpl)loader, currentName);
				if (is == null) {
					// store to cache that bundle not found
					if (hasCache) {
						cache.put(key, EMPTY_RESOURCE);
					}
					continue;
				}
				Properties props = new Properties();
				props.load(is);

				ResourceBundle x = new ResourceBundle(currentName, props);
				x.setLocale(currentLocale);
				// The parent may be the empty marker taken from the cache; lookups pass through it
				// because it holds no resources and no parent.
				x.setParent(bundle);
				bundle = x;
				is.close();
			} catch (IOException e) {
				// bundle not found -> store to cache
				if(hasCache) {
					cache.put(key, EMPTY_RESOURCE);
				}
				continue;
			}
			// resource found -> store in cache
			if (hasCache) {
				// Caches the whole chain headed by this variant, so a later call can reuse it
				// through the cache branch above.
				cache.put(key, bundle);
			}
   		}
		// cast empty resource bundle to null
		return bundle == EMPTY_RESOURCE ? null : bundle;
	}

	/**
	 * Same layering as the other getBundle, but it reads bundle entries instead of class-loader
	 * resources: a fragment is replaced by its first host, and when the host lacks the file, each
	 * of the host's fragments is tried in order and the first match wins.
	 */
	public static ResourceBundle getBundle(String name, String locale, Bundle loader, PackageAdmin pkgAdmin) {
		ResourceBundle bundle = null;
		if (locale == null) {
			locale = Locale.getDefault().toString();
		}
		if (name.indexOf('.') != -1) {
			name = name.replace('.','/');
		}
		List locales = NLS.makeLocaleVariants(locale);
		int size = locales.size() - 1;
		String key = null;
		for (int i = size; i >= 0; i--) {
			String currentLocale = (String) locales.get(i);
			if (hasCache) {
				key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();
				ResourceBundle x = (ResourceBundle)cache.get(key);
				// if bundle for parent locale is found in cache we know that all children bundles are also found
				if (x != null && (bundle == null || bundle == EMPTY_RESOURCE)) {
					bundle = x;
					continue;
				}
			}
			String currentName = name + (i != size ? "_" : "") + currentLocale + ".properties";
			try{
				if (pkgAdmin.getBundleType(loader) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
					// fragments read the resources of their host
					Bundle[] host = pkgAdmin.getHosts(loader);
					if (host != null) {
						loader = host[0];
					}
				}
				InputStream is = FwImplAccess.getEntryFA((BundleImpl)loader, currentName);
				if (is == null) {
					Bundle[] fragments = pkgAdmin.getFragments(loader);
					if (fragments != null) {
						for (int f = 0; f < fragments.length; f++) {
							is = FwImplAccess.getEntryFA((BundleImpl)fragments[f], currentName);
							if (is != null) {
								break;
							}
						}
					}
				}
				if (is == null) {
					// store to cache that bundle not found
					if (hasCache) {
						cache.put(key, EMPTY_RESOURCE);
					}
					continue;
				}
				Properties props = new Properties();
				props.load(is);

				ResourceBundle x = new ResourceBundle(currentName, props);
				x.setLocale(currentLocale);
				x.setParent(bundle);
				bundle = x;
				is.close();
			} catch (IOException e) {
				// bundle not found -> store to cache
				if(hasCache) {
					cache.put(key, EMPTY_RESOURCE);
				}
				continue;
			}
			// resource found -> store in cache
			if (hasCache) {
				cache.put(key, bundle);
			}
   		}
		// cast empty resource bundle to null
		return bundle == EMPTY_RESOURCE ? null : bundle;
	}

	/**
	 * Lists the entries of the directory holding the base name; for "msg/bundle", an entry
	 * "msg/bundle_de_AT.properties" yields "de_AT". Returns null rather than an empty array when
	 * nothing matches.
	 */
	public static String[] getLocales(String name, Bundle loader) {
		if (name.indexOf('.') != -1) {
			name = name.replace('.','/');
		}
		int index = name.lastIndexOf('/');
		Enumeration enumEntryPaths = loader.getEntryPaths(index == -1 ? "" : name.substring(0, index));
		if (enumEntryPaths != null) {
			List locales = new ArrayList(4);
			while (enumEntryPaths.hasMoreElements()) {
				String file = (String) enumEntryPaths.nextElement();
				// check ending
				if (file.endsWith(".properties")) {
					int lastIndex = name.length();
					// The length check skips the default file itself and shorter names, which also
					// keeps charAt(lastIndex) below within range.
					if (file.length() - 11 <= lastIndex) { // 11 = ".properties".length
						continue;
					}

    				// match the base file name
					int i = index + 1;

					// Compares only the file-name part, starting after the last '/', since the
					// entries come from that directory.
					for (; i < lastIndex && file.charAt(i) == name.charAt(i); i++) {
					}
					if (i == lastIndex && file.charAt(i) == '_') {
						// add locale
						locales.add(file.substring(i + 1, file.length() - 11));
					}
				}
			}
			if (locales.size() > 0) {
				String[] result = new String[locales.size()];
				locales.toArray(result);
				return result;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the same keys getBundle uses for every variant of the locale and removes each one.
	 */
	public static void removeFromCache(String name, String locale, Bundle loader) {
		if (hasCache) {
			if (locale == null) {
				locale = Locale.getDefault().toString();
			}
			if (name.indexOf('.') != -1) {
				name = name.replace('.','/');
			}
			List locales = NLS.makeLocaleVariants(locale);
			int size = locales.size() - 1;
			for (int i = size; i >= 0; i--) {
				String currentLocale = (String) locales.get(i);
				String key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();
				cache.remove(key);
			}
		}
	}

	public static void removeFromCache(Bundle loader) {
		if (hasCache) {
			long bid = loader.getBundleId();
			// Any key whose prefix does not parse as a number is skipped by the catch below.
			for (Enumeration enumCache = cache.keys();enumCache.hasMoreElements();) {
				String key = (String)enumCache.nextElement();
				try {
					if (bid == Long.parseLong(key.substring(0, key.indexOf(CACHE_KEY_DELIMITER)))) {
						cache.remove(key);
					}
				} catch (Exception ex) {
					// skip
				}
			}
		}
	}
}
