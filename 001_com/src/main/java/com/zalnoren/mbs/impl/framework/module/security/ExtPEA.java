/*
 * Runs numbered extension calls through one dispatch method. The caller passes an integer code and
 * up to nine untyped arguments. The switch casts those arguments to the types the matching
 * FwImplAccess method takes, calls it, and wraps int and boolean results in Integer and Boolean so
 * that each path returns an Object. Calls that have no result return null, and so does any code
 * the switch does not list, so a null return cannot tell an unknown code from a void call. The
 * class keeps no state of its own.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleContextImpl;
import com.zalnoren.mbs.impl.framework.BundleLoader;
import com.zalnoren.mbs.impl.framework.DefaultClassProvider;
import com.zalnoren.mbs.impl.framework.EventEntry;
import com.zalnoren.mbs.impl.framework.ExportedPackageInfo;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.LDAPSearch;
import com.zalnoren.mbs.impl.framework.RequiredBundleImpl;
import com.zalnoren.mbs.impl.framework.ServiceReferenceImpl;
import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * PEA to double check security in the different corners of extensions.
 *
 */

final class ExtPEA extends AbstractPEA {

  //method is the numeric code of the extension call to perform
  protected Object dispatch(int method, Object p1, Object p2, Object p3,
    Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) throws Exception {


    // Argument order is fixed by each case: p1 is always the first parameter of the target call. A
    // value of the wrong type raises ClassCastException at the cast, before anything is called.
    // Exceptions thrown by the target method pass straight through, because dispatch declares
    // throws Exception.
    switch (method) {

//******** Framework Extentions *****************
  case 240 :
    return FwImplAccess.getImportingBundles((ExportedPackageInfo)p1);

  case 241 :
    return FwImplAccess.getRequiringBundles((RequiredBundleImpl)p1);

  case 242 :
    return FwImplAccess.getdataFile((BundleContextImpl)p1, (String)p2);

//****** Framework Impl Extensions ******************
//      StorageManager
  case 243 :
    FwImplAccess.clearStorageGarbage((PrintStream)p1);
    return null;

//  LogExtension
  case 244 :
    // The primitive boolean from debug is boxed into a Boolean so that it fits the Object return
    // type; codes 252, 261, 281 and 282 work the same way.
    return new Boolean(FwImplAccess.debug((String[])p1, (PrintStream)p2));

//  LogExtension
  case 245 :
    FwImplAccess.flushDumps();
    return null;

//  NBundles
  case 246 :
    return FwImplAccess.getBundle((String)p1);

  case 247 :
    return FwImplAccess.getBundleFilePath((Bundle)p1);

  case 248 :
    // p1 goes through uncast, so its type is checked only by getBundles itself.
    return FwImplAccess.getBundles(p1, (String)p2, (String)p3);

//    FileBasedBundleLoader

  case 249 :
    return FwImplAccess.getEntry((Bundle)p1, (String)p2, p3);



//  WebBasedBundleLoader
  case 250 :
    // p2 stays a Boolean object rather than being unboxed, so a null value reaches openConnection
    // instead of failing here; codes 253, 254, 263 and 267 pass their Boolean and Integer
    // arguments the same way.
    return FwImplAccess.openConnection((URL)p1, (Boolean)p2, p3);

//  BundleClassLoader
  case 251 :
    return FwImplAccess.getResource((Bundle)p1, (String)p2, p3);

  case 252 :
    return new Boolean(FwImplAccess.hasHeader(p1, (String)p2));

  case 253 :
    FwImplAccess.postFrameworkEvent((Integer)p1, (Bundle)p2, (Throwable)p3);
    return null;

  case 254 :
    FwImplAccess.setResolvable((Boolean)p1, (Bundle)p2, p3);
    return null;

  case 255 :
    FwImplAccess.ungetServices((Vector)p1, (Bundle)p2);
    return null;

  case 256 :
    FwImplAccess.getPackage((String)p1, (OutputStream)p2);
    return null;

  case 257 :
    FwImplAccess.refreshPackages((Bundle[])p1);
    return null;

//    ResourcesBasedClassLoader
  case 258 :
    return FwImplAccess.getBundle((Class)p1);

  case 259 :
    return FwImplAccess.getFileUrl((URL)p1, p2);

// ServiceReference
  case 260 :
    return FwImplAccess.getUsingBundles((ServiceReferenceImpl)p1);

  case 261 :
    return new Boolean(FwImplAccess.isAssignableTo((ServiceReferenceImpl)p1, (Bundle)p2, (String)p3));

// ServiceRegistration
  case 262 :
    FwImplAccess.setProperties((ServiceRegistrationImpl)p1, (Dictionary)p2);
    return null;

  case 263 :
    FwImplAccess.unregister((ServiceRegistrationImpl)p1, (Boolean)p2, (BundleContextImpl)p3);
    return null;


// action by reflection on a Class object
  case 264 :
    // Unlike the other cases, this one acts directly on the Class in p1 and does not go through
    // FwImplAccess. For classes loaded by the bootstrap loader the result can be null.
    return ((Class)p1).getClassLoader();


// StartLevel start
  case 265 :
    return new Integer(FwImplAccess.getBundleStartLevel((Bundle)p1));

  case 266 :
    return new Integer(FwImplAccess.getInitialBundleStartLevel());

  case 267 :
    //(Bundle bundle, Integer level, Boolean lazyRestore, Long bundleId)
    FwImplAccess.setBundleStartLevel((Bundle)p1, (Integer)p2, (Boolean)p3, (Long)p4);
    return null;

  case 268 :
    FwImplAccess.setInitialBundleStartLevel((Integer)p1);
    return null;

  case 269 :
    // p1 is unboxed with intValue, so a null p1 throws NullPointerException here, whereas code 268
    // hands its Integer over unchanged.
    FwImplAccess.setStartLevel(((Integer)p1).intValue());
    return null;

// StartLevel end

  case 270 :
    FwImplAccess.processEvent((EventEntry)p1);
    return null;

  // The Boolean in p3 is unboxed, so null fails before defineClass is called.
  case 271 :
    //(DefaultClassProvider, String name, boolean, BundleLoader)
    return FwImplAccess.defineClass((DefaultClassProvider)p1, (String)p2, ((Boolean)p3).booleanValue(), (BundleLoader)p4);

  // Only this case reads p6 to p9. Offset, length and id are unboxed, so any of them being null
  // throws NullPointerException; for example p5=0 and p6=128 define the class from the first 128
  // bytes of p4.
  case 272 :
    //(DefaultClassProvider, String name, boolean, byte[] classData, int off, int len, ProtectionDomain, long id, String version)
    return FwImplAccess.defineClass((DefaultClassProvider)p1, (String)p2, ((Boolean)p3).booleanValue(), (byte[])p4, ((Integer)p5).intValue(), ((Integer)p6).intValue(), (ProtectionDomain)p7, ((Long)p8).longValue(), (String)p9);

  case 273 :
    return FwImplAccess.findSystemClassP((DefaultClassProvider)p1, (String)p2);

  case 274 :
    //(DefaultClassProvider, Boolean resolved, Integer level)
    FwImplAccess.printLoader((DefaultClassProvider)p1, (Boolean)p2, (Integer)p3);
    return null;

  case 275 :
    FwImplAccess.unload((DefaultClassProvider)p1);
    return null;

  case 276 :
    //(DefaultClassProvider, String name, boolean, String)
    return FwImplAccess.loadClass((DefaultClassProvider)p1, (String)p2, ((Boolean)p3).booleanValue(), (String)p4);

  case 277 :
    //(DefaultClassProvider, String name, Boolean)
    return FwImplAccess.loadClass0((DefaultClassProvider)p1, (String)p2, (Boolean)p3);

  case 278 :
    //(DefaultClassProvider, String name, Boolean)
    return FwImplAccess.loadOwnClass((DefaultClassProvider)p1, (String)p2, (Boolean)p3);

// LDAP
  case 280 :
    // A new LDAPSearch object is returned directly; codes 281 and 282 expect this kind of object
    // back as p1.
    return new LDAPSearch();

  case 281 :
    //(LDAPSearch, Dictionary, Boolean)
    return new Boolean(FwImplAccess.match0((LDAPSearch)p1, (Dictionary)p2, ((Boolean)p3).booleanValue()));

  // The Byte in p3 is unboxed to a primitive byte before compare is called.
  case 282 :
    //(LDAPSearch, Object object, Byte)
    return new Boolean(FwImplAccess.compare((LDAPSearch)p1, p2, ((Byte)p3).byteValue()));

// storage
  case 283 :
    //(String action, String location, String destLocation)
    FwImplAccess.persist((String)p1, (String)p2, (String)p3);
    return null;

  default:
    // Any code not listed above, including numbers that fall inside the listed range, ends here
    // and returns null.
    return null;
  }
}



}
