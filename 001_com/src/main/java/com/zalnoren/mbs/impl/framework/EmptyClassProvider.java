/*
 * Stands in as a bundle's ClassProvider until a real one is needed: each loading call first
 * creates the real provider, then forwards to it. The real provider is chosen from
 * BundleLoader.type and the framework's security and multiple-framework flags, or is built from a
 * configured class. It is also stored as the BundleLoader's provider. Unload and clear calls do
 * nothing, because no class loader of its own sits behind this object.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.impl.framework.module.security.SecurityClassProvider;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;

import org.osgi.framework.Bundle;

final class EmptyClassProvider implements ClassProvider {
  /**
   * Null until the first call, then set together with loader.provider while holding the lock on
   * this.
   */
  ClassProvider provider;
  BundleLoader loader;
  
  public EmptyClassProvider(BundleLoader loader){
    this.loader = loader;
  }
  
  public Class loadClass0(String name,
                     boolean parent) throws ClassNotFoundException{
    // Called for its side effect of creating provider, which would otherwise be null on the next
    // line.
    getClassLoader();
    return provider.loadClass0(name, parent);
  }
  
  public Class loadOwnClass(String name,
                     boolean parent) throws ClassNotFoundException{
    getClassLoader();
    return provider.loadOwnClass(name, parent);
  }
  
  public Class defineClass(String name, 
                           boolean resolve, 
                           byte[] bytes, 
                           int offset, 
                           int len, 
                           ProtectionDomain domain, 
                           long jar_crc, 
                           String location) throws ClassNotFoundException{
    getClassLoader();
    return provider.defineClass(name, resolve, bytes, offset, len, domain, jar_crc, location);
  }
  
  
  public Class defineClass(String name, 
                            boolean resolve, 
                            BundleLoader other) throws ClassNotFoundException{
    getClassLoader();
    return provider.defineClass(name, resolve, other);
  }

  public byte[] getBytesAlt(String classBundlePath, BundleLoader other){
    getClassLoader();
    return provider.getBytesAlt(classBundlePath, other);
  }

  public InputStream getStreamAlt(String classBundlePath, BundleLoader other){
    getClassLoader();
    return provider.getStreamAlt(classBundlePath, other);
  }

  public Class findSystemClassP(String name) throws ClassNotFoundException{
    getClassLoader();
    return provider.findSystemClassP(name);
  }

  public ClassLoader getClassLoader() {
      return getClassLoaderReal();
  }

  /**
   * The cast requires every provider that getClassLoader0 can return to be a ClassLoader subclass.
   */
  ClassLoader getClassLoaderReal() {
      // the real provider is created lazily on first use
      synchronized(this) {
          if(provider == null) {
            loader.provider = provider = getClassLoader0(loader);
          }
          return (ClassLoader)provider;
      }
  }
  
  static Constructor constructor;
  static Class[] params;
  static Class bundleLoaderClass;
  
  /**
   * Type 0 gives DefaultClassProvider when neither security nor multiple frameworks is on, and
   * SecurityClassProvider otherwise. Type 3 always gives SecurityClassProvider. Any other type
   * builds the class named by the mbs.loader.class system property through its public constructor
   * taking a BundleLoader.
   */
  static ClassProvider getClassLoader0(BundleLoader loader) {
    // A start tick is taken only when measurements are on; the finally block logs the elapsed
    // ticks.
    long before = FWLog.measurements ? Time.getTick() : 0;
    ClassProvider provider = null;
    
    try{
     switch(BundleLoader.type) {
      case 0: {
        if(!Framework.useSecurity && !Framework.multipleFrameworks) {
          try{
            // When the one-argument constructor is missing at run time, the two-argument form with
            // false is used.
            provider = new DefaultClassProvider(loader);
          } catch(NoSuchMethodError err) {
            provider = new DefaultClassProvider(false, loader);
          }
        } else {
          provider = new SecurityClassProvider(loader);
        }
        break;
      }
      case 3: {
        provider = new SecurityClassProvider(loader);
        break;
      }
      default:
        try {
          // The constructor is cached in a static field, so the class lookup and reflection happen
          // only until the first success.
          if(constructor == null) {
            String className = Framework.sysprops.getProperty("mbs.loader.class");
            if(className == null) {
              if(FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "Class loader class name not defined properly! Using default ...", null);
              }
              // Resetting the type to 0 makes later calls take case 0 directly instead of retrying
              // the missing property.
              BundleLoader.type = 0;
              if(!Framework.useSecurity && !Framework.multipleFrameworks) {
                try{
                  provider = new DefaultClassProvider(loader);
                } catch(NoSuchMethodError err) {
                  provider = new DefaultClassProvider(false, loader);
                }
              } else {
                provider = new SecurityClassProvider(loader);
              }
              // This break leaves the switch, and the finally block still runs.
              break;
            }
            Class clazz = Class.forName(className);
            constructor = clazz.getConstructor(params = new Class[] {bundleLoaderClass == null ? bundleLoaderClass = classForName("com.zalnoren.mbs.impl.framework.BundleLoader") : bundleLoaderClass});
          }
          // Any Exception from loading the class, finding the constructor or creating the instance
          // falls back to the default choice with the type reset to 0. A class name that does not
          // resolve is one such case.
          provider = (ClassProvider)constructor.newInstance(new Object[]{loader});
        } catch(Exception exc) {
          if(FWLog.LVL >= 2) {
            FWLog.instance.warning(0, "Class loader class name not defined properly! Using default ...", exc);
          }
          BundleLoader.type = 0;
          if(!Framework.useSecurity && !Framework.multipleFrameworks) {
            try{
              provider = new DefaultClassProvider(loader);
            } catch(NoSuchMethodError err) {
              provider = new DefaultClassProvider(false, loader);
            }
          } else {
            provider = new SecurityClassProvider(loader);
          }
        }
    }
    } finally {
      if(FWLog.measurements || FWLog.classProvider) {
        FWLog.instance.measure(NLS.fmt("[Class Provider] (Included in [END - BundleActivator.start()]) Creating ClassProvider of {0}", String.valueOf(Time.getTick() - before)), false);
      }
    }
    return provider;
  }
  
  public void unload(){
    //EmptyClassProvider has no ClassLoader object above. So there is nothing to unload -> return.
  }
    
  protected void unload(boolean notify){
    //EmptyClassProvider has no ClassLoader object above. So there is nothing to unload -> return.
  }

  public void printLoader(boolean notify, int delta){
  }

  public boolean clear() {
    return false;
  }
  
  /**
   * Answers without creating the real provider.
   */
  public Bundle getBundle(){
    return loader.bundle;
  }
  
  static Class classForName(String className) {
    try{
      return Class.forName(className);
    } catch(ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
}
}
