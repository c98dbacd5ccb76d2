package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleContextImpl;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.io.InputStream;
import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * PEA to double check security in the different corners of the framework.
 *
 */

final class CorePEA extends AbstractPEA {

  //method is the numeric code of the framework call to perform
  protected Object dispatch(int method, Object p1, Object p2, Object p3,
    Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) throws Exception {

    // Each code selects one call. Parameters arrive in the order given in the comment above the
    // call and are cast to those types. A wrong type fails with ClassCastException, and a null
    // where a boolean, int or long is unwrapped fails with NullPointerException.
    switch (method) {

//********************** Bundle *********************

    case 101 :
      //java.net.URL getEntry(String path);
      return FwImplAccess.getEntry((String)p1, p2, p3);

    case 102 :
      //java.net.URL getResource(String name);
      return FwImplAccess.getResource((String)p1, p2, p3);

    case 103 :
      //java.util.Enumeration getResources(String name) throws java.io.IOException;
      return FwImplAccess.getResources((String)p1, p2, p3);

    case 104 :

      return FwImplAccess.getRegisteredServices(p1, p2);

    case 105 :

      return FwImplAccess.getServicesInUse(p1, p2);

    // releaseFlag is always passed as true here; callers cannot choose it.
    case 106 :
      //(Integer, Boolean, releaseFlag, Boolean, Object)
      FwImplAccess.stopSystemBundle((Integer)p1, (Boolean)p2, true, (Boolean)p3, p4);
      return null;

    case 107 :
      FwImplAccess.updateSystemBundle((Boolean)p1, p2);
      return null;

    case 108 :
      //(String name, Object, Object);
      return FwImplAccess.loadClass((String)p1, p2, p3);

    case 109 :
      //(BundleImpl, String path, String filePattern, Boolean recurse, Object side)
      return FwImplAccess.findEntries((BundleImpl)p1, (String)p2, (String)p3, (Boolean)p4, p5);

    case 110 :
      //(BundleImpl, String, Object)
      return FwImplAccess.getEntryPaths((BundleImpl)p1, (String)p2, p3);

    case 111 :
      //(BundleImpl, String, Boolean, Object)
      return FwImplAccess.getHeaders((BundleImpl)p1, (String)p2, (Boolean)p3, p4);

    // The int state is boxed because dispatch returns an Object.
    case 112 :
      //(BundleImpl, Boolean)
      return new Integer(FwImplAccess.getState((BundleImpl)p1, ((Boolean)p2).booleanValue()));

    case 113 :
      //()

      FwImplAccess.lazyRestore();
      return null;

    // Three booleans and an int are unwrapped here, so none of p2 to p5 may be null.
    case 114 :
      //(BundleImpl, boolean permit, boolean policy, boolean transien, int options)
      FwImplAccess.start((BundleImpl)p1, ((Boolean)p2).booleanValue(), ((Boolean)p3).booleanValue(), ((Boolean)p4).booleanValue(), ((Integer)p5).intValue());
      return null;

    case 115 :
      //(BundleImpl, boolean permit, boolean releaseFlag, boolean transien)
      return new Integer(FwImplAccess.stop((BundleImpl)p1, ((Boolean)p2).booleanValue(), ((Boolean)p3).booleanValue(), ((Boolean)p4).booleanValue()));

    case 116 :
      //(BundleImpl, Object)
      FwImplAccess.uninstall((BundleImpl)p1, p2);
      return null;

    case 117 :
      //(BundleImpl, InputStream, Object)
      FwImplAccess.update((BundleImpl)p1, (InputStream)p2, p3);
      return null;

    case 118 :
      //(Bundle, InputStream, String, Boolean, PrintStream, Object)
      FwImplAccess.updateBundle((Bundle)p1, (InputStream)p2, (String)p3, (Boolean)p4, (PrintStream)p5, p6);
      return null;

//***************************************************




// ******************** Framework ******************

    case 119 :
      //(String)
      return FwImplAccess.getBundlesInRoot((String)p1);

    case 120 :
      //(String location, Boolean added)
      FwImplAccess.storageDirStateChanged((String)p1, (Boolean)p2);
      return null;

    case 121 :
      //(BundleContextImpl, BundleListener, Object perm);
      FwImplAccess.addBundleListener((BundleContextImpl)p1, (BundleListener)p2, p3);
      return null;

    case 122 :
      //(BundleContextImpl, BundleListener newValue, Object perm);
      FwImplAccess.removeBundleListener((BundleContextImpl)p1, (BundleListener)p2, p3);
      return null;

    case 123 :
      //(BundleContextImpl, FrameworkListener newValue);
      FwImplAccess.addFrameworkListener((BundleContextImpl)p1, (FrameworkListener)p2);
      return null;

    case 124 :
      //(BundleContextImpl, FrameworkListener newValue);
      FwImplAccess.removeFrameworkListener((BundleContextImpl)p1, (FrameworkListener)p2);
      return null;

    case 125 :
      //(BundleContextImpl, ServiceListener newValue, String filter);
      FwImplAccess.addServiceListener((BundleContextImpl)p1, (ServiceListener)p2, (String)p3);
      return null;

    case 126 :
      //(BundleContextImpl, ServiceListener newValue);
      FwImplAccess.removeServiceListener((BundleContextImpl)p1, (ServiceListener)p2);
      return null;

    case 127 :
      //(String filterString);
      return FwImplAccess.createFilter((String)p1);

    case 128 :
      //(BundleContextImpl, long id)
      return FwImplAccess.getBundle((BundleContextImpl)p1, ((Long)p2).longValue());

    // Read straight from Framework.bundles, and no parameters are used.
    case 129 :
      //()
      return Framework.bundles.getBundles();

    case 130 :
      //(String key, String bundleLocation, Object)
      return FwImplAccess.getProperty((String)p1, (String)p2, p3);


    case 131 :
      //(Object, ServiceReference, Bundle owner, Object[, Boolean checkForSF])
      return FwImplAccess.getService(p1, (ServiceReference)p2, (Bundle)p3, p4, !Boolean.FALSE.equals(p5));

    case 132 :
      //(Object, Bundle, String, Object)
      return FwImplAccess.getServiceReference(p1, (Bundle)p2, (String)p3, p4);

    case 133 :
      //(BundleContextImpl, Object, String serviceName, String filterString, Object)
      return FwImplAccess.getServiceReferences((BundleContextImpl)p1, p2, (String)p3, (String)p4, p5);

    // Codes 134 and 135 reach two installBundle overloads; only 135 also passes an InputStream.
    case 134 :
      //(BundleContextImpl, String, Object)
      return FwImplAccess.installBundle((BundleContextImpl)p1, (String)p2, p3);

    case 135 :
      //(BundleContextImpl, String, InputStream, Object)
      return FwImplAccess.installBundle((BundleContextImpl)p1, (String)p2, (InputStream)p3, p4);

    // The boolean result is boxed for the Object return.
    case 136 :
      //(Object, ServiceReference)
      return new Boolean(FwImplAccess.ungetService(p1, (ServiceReference)p2));

    case 146 :
      //(ServiceObjectsImpl, Object service)
      FwImplAccess.ungetServiceObject(p1, p2);
      return null;

    // Codes 137 and 138 reach two installBundleFromFile overloads. The second parameter must be a
    // Boolean for 137 and a String for 138.
    case 137 :
      //(String, boolean, Object)
      return FwImplAccess.installBundleFromFile((String)p1, ((Boolean)p2).booleanValue(), p3);

    case 138 :
      //(String, String, Object)
      return FwImplAccess.installBundleFromFile((String)p1, (String)p2, p3);

    case 139 :
      //(String bundleLocation, String storageLabel, InputStream is, Boolean secCheckNeeded, Object perm)
      return FwImplAccess.installBundleInSpecificStorage((String)p1 , (String)p2, (InputStream)p3, (Boolean)p4, p5);

//***************************************************

    default:
      // Unknown codes return null, the same result as a call that returns nothing, so a wrong code
      // is not reported.
      return null;
    }
  }



}
