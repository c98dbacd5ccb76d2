package com.zalnoren.mbs.impl.framework;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * Exposes one bundle loader as a RequiredBundle. The no-arg constructor keeps the defaults, which
 * stand for the system bundle and the framework's own version.
 */
public final class RequiredBundleImpl implements RequiredBundle {
	BundleLoader loader = BundleLoader.SYS_BUNDLE_LOADER;	
	
	String symbolicName;
	
	Version version = BasicBundleImpl.mbsver;

	RequiredBundleImpl() {}

	RequiredBundleImpl(BundleImpl bundle, BundleLoader loader) {
		this.loader = loader;
		this.symbolicName = bundle.symbolicName;
		// A bundle without a declared version reports Version.emptyVersion, never null.
		this.version = bundle.bundleVersion == null ? Version.emptyVersion : bundle.bundleVersion;		
	}

	/**
	 * @see org.osgi.service.packageadmin.RequiredBundle#getSymbolicName()
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * @see org.osgi.service.packageadmin.RequiredBundle#getBundle()
	 */
	public Bundle getBundle() {	
		// A zombie loader yields null here, while its symbolic name and version stay readable.
		return loader.zombie ? null : loader == BundleLoader.SYS_BUNDLE_LOADER ? Framework.systemBundle : (Bundle) loader.bundle;
	}

	/**
	 * @see org.osgi.service.packageadmin.RequiredBundle#getRequiringBundles()
	 */
	public Bundle[] getRequiringBundles() {
		Thread isPriv = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) 
				return getRequiringBundles0();
			
			try {
				return (Bundle[]) Framework.security.doPrivileged(241, this, null, null, null);
			} catch (Exception e) {
				return null;
			} 
		} finally {
			if (isPriv != null) PrivThManagerImpl.unmark0(isPriv);
		}
	}
	
	/**
	 * Same as getRequiringBundles(), without the privileged block.
	 * Bundles requiring this one through re-exports are also included.
	 */
	protected Bundle[] getRequiringBundles0() {
		synchronized (PackagesManager.SYNCH) {
			// return null or resolved bundles only.
			Framework.packages.lockResolve(false, true);
			try {
				// A removed loader, or one whose resolved state is not 2, answers null rather than
				// an empty array.
				if (loader.removed ||loader.resolved != 2) 
					return null;			
			
				Vector requiringBundles = loader.requiredBy;
				boolean isShared = true;
				BundleLoader zombie = null;
				for (int i = 0; i < Framework.packages.zombies.size(); i++) {
					zombie = (BundleLoader) Framework.packages.zombies.elementAt(i);
					if (zombie.bundle == loader.bundle && zombie.requiredBy != null) {
						// The loader's requiredBy vector and each zombie's vector belong to those
						// loaders, so the list is copied before the first append. If the loader
						// has no requirers of its own, the first zombie's vector is borrowed
						// uncopied and stays shared.
						if (isShared) {
							if (requiringBundles == null) {
								requiringBundles = zombie.requiredBy;
								continue;
							}						
							Vector tmp = new Vector(requiringBundles.size());
							for (int j = 0; j < requiringBundles.size(); j++)
								tmp.addElement(requiringBundles.elementAt(j));						
							requiringBundles = tmp;
							isShared = false;
						}				
					
						for (int j = 0; j < zombie.requiredBy.size(); j++)
							requiringBundles.addElement(zombie.requiredBy.elementAt(j));						
					}
				}
				if (requiringBundles == null) 
					return new Bundle[0];				
				
				Bundle[] result = null;
				requiringBundles = getRequingBundles(isShared, requiringBundles, 0, requiringBundles.size());
			
				if (requiringBundles.size() == 0) 
					return new Bundle[0];				
				
				result = new Bundle[requiringBundles.size()];
				for (int i = 0; i < result.length; i++) {
					RequireBundleInfo info = (RequireBundleInfo) requiringBundles.elementAt(i);
					// The recursion marks each followed requirer as checked. Clearing the flag
					// here lets the next call walk the graph again.
					info.requiringBundle.checked = false;
					result[i] = info.requiringBundle.bundle;
				}
				return result;
			} finally {
				Framework.packages.unlockReoslve();
			}
		}
	}
	
	/**
	 * This is recursive function which iterates over the given RequiredBundleInfos
	 * and add all RequiredBundleInfos which are found from required bundles, if they are exported and resolved.
	 * Also the requiring bundles must be resolved.
	 * All the checked objects are marked as checked to avoids re-add the same bundles.
	 *
	 */
	private Vector getRequingBundles(boolean isShared, Vector requiringBundles, int begin, int end) {		
		RequireBundleInfo info = null;
		boolean isNewData = false;
		// Only [begin,end) is scanned. Requirers appended during the pass lie past end and are
		// scanned by the recursive call. For example, with 2 entries where the first is exported
		// and has 3 requirers, the size becomes 5 and the next call scans indices 2 to 4.
		for (int i = begin; i < end; i++) {
			info = (RequireBundleInfo) requiringBundles.elementAt(i);
			if (info.requiringBundle.resolved != 2) {
				if (isShared) {
					requiringBundles = (Vector) requiringBundles.clone();
					isShared = false;
				}
				
				// remove the unresolved bundle and stay at the same index
				requiringBundles.removeElementAt(i);
				end--;
				i--;
			} else {
				// if the required bundle is exported and the requiring one is not checked yet
				if (!info.requiringBundle.checked && info.exported) {
					info.requiringBundle.checked = true;
					Vector requiringBundles0 = info.requiringBundle.requiredBy;
					if (requiringBundles0 != null) {
						if (isShared) {
							requiringBundles = (Vector) requiringBundles.clone();
							isShared = false;
						}
					
						for (int j = 0; j < requiringBundles0.size(); j++)
							requiringBundles.addElement(requiringBundles0.elementAt(j));					
						isNewData = true;
					}
				}
			}
		}
		return isNewData ? getRequingBundles(isShared, requiringBundles, end, requiringBundles.size()) : requiringBundles;
	}
	/**
	 * @see org.osgi.service.packageadmin.RequiredBundle#getVersion()
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Check if the BundleLoader wrapped by RequiredBundleImpl is already
	 * marked for removal. 
	 * 
	 * @see org.osgi.service.packageadmin.RequiredBundle#isRemovalPending()
	 */
	public boolean isRemovalPending() {
		return loader.zombie;
	}

}
