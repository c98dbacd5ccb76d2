/*
 * Installs one shared object as the JVM-wide URLStreamHandlerFactory and ContentHandlerFactory,
 * and lets each framework register its own factory behind it. init sets both JVM factories. When a
 * factory is already set, init falls back on reflection and keeps that factory as the parent. For
 * each request, the calling framework is found by walking the call stack to a class loader. That
 * loader is the key into the factories table, and the parent is asked when the framework's factory
 * gives nothing. When the last framework unregisters, the parents are put back and the next init
 * installs again.
 */
package com.zalnoren.mbs.impl.framework;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

public final class DelegatingHandlersManager implements URLStreamHandlerFactory, 
                                                        ContentHandlerFactory,
                                                        PrivilegedExceptionAction {

  /**
   * Set only by the reflective install, when a factory was already present, and put back by
   * setDefaultHandlersFactories; it stays null when the plain JDK setter succeeded.
   */
  private static URLStreamHandlerFactory streamParent = null;
  private static ContentHandlerFactory contentParent = null;
  /**
   * Maps a framework key to a manager that must implement both factory interfaces, because
   * findFactory's result is cast to either one. The key is the object findFramework returns. The
   * table is null while empty and is guarded by SYNCH.
   */
  private static Hashtable factories;
  private static DelegatingHandlersManager instance = null;
  private static InternalSecurityManager internalSecurityManager = new InternalSecurityManager();
  public static String[] build_in_stream;
  public static String[] build_in_content;
  public static boolean installed = false;
  private static Object SYNCH = new Object();
  /**
   * Stack frames of these classes are skipped when looking for the calling framework. The Class
   * fields declared below have no initializer, so the values assigned here during static
   * initialization stay in place.
   */
  private static final Class[] ignoredClasses = {
                                                 DelegatingHandlersManager.urlConnectionClass == null ? urlConnectionClass = classForName("java.net.URLConnection") : DelegatingHandlersManager.urlConnectionClass, 
                                                 DelegatingHandlersManager.urlClass == null ? urlClass = classForName("java.net.URL") : DelegatingHandlersManager.urlClass, 
                                                 DelegatingHandlersManager.handlersManagerClass == null ? handlersManagerClass = classForName("com.zalnoren.mbs.impl.framework.DelegatingHandlersManager") : DelegatingHandlersManager.handlersManagerClass, 
                                                 DelegatingHandlersManager.urlStreamHandlerClass == null ? urlStreamHandlerClass = classForName("com.zalnoren.mbs.impl.framework.DelegatingURLStreamHandler") : DelegatingHandlersManager.urlStreamHandlerClass,
                                                 DelegatingHandlersManager.contentHandlerClass == null ? contentHandlerClass = classForName("com.zalnoren.mbs.impl.framework.DelegatingContentHandler") : DelegatingHandlersManager.contentHandlerClass,
                                                 DelegatingHandlersManager.internalSecurityManagerClass == null ? internalSecurityManagerClass = classForName("com.zalnoren.mbs.impl.framework.DelegatingHandlersManager$InternalSecurityManager") : DelegatingHandlersManager.internalSecurityManagerClass 
                                               };
  
  static Class urlClass;
  static Class urlStreamHandlerFactoryClass;
  static Class hashtableClass;
  static Class urlConnectionClass;
  static Class contentHandlerFactoryClass;
  static Class handlersManagerClass;
  static Class urlStreamHandlerClass;
  static Class contentHandlerClass;
  static Class internalSecurityManagerClass;
  
  static Class objectClass;
  
  private DelegatingHandlersManager() {
    
  }
  
  /**
   * After a successful install, the installed flag makes later calls do nothing until the last
   * uninstall clears it.
   */
  public static void init() {
    synchronized(SYNCH) {
      if(instance == null) {
        instance = new DelegatingHandlersManager();
      }
    
      if(!installed) {
        try {
          // The JDK accepts this setter only once per JVM and throws an Error after that. Forcing
          // then replaces the present factory and remembers it as streamParent.
          URL.setURLStreamHandlerFactory(instance);
        } catch(Error error) {
          try {
            forceURLStreamHandlerFactory(instance, true);
          } catch (Exception exc) {
            System.out.println("Error occurred while trying to set URLStreamHandlerFactory");
            // The original Error is rethrown, not the reflective exception.
            throw error;
          }
        }
        
        try {
          URLConnection.setContentHandlerFactory(instance);
        } catch(Error error) {
          try {
            forceContentHandlerFactory(instance, true);
          } catch (Exception exc) {
            System.out.println("Error occurred while trying to set ContentHandlerFactory");
            throw error;
          }
        }

        installed = true;
      }
    }
  }

  /* Called by java.net.URL */
  public URLStreamHandler createURLStreamHandler(String protocol) {
    // The handler found only decides whether anything is returned. The caller gets a new
    // DelegatingURLStreamHandler for the protocol, or null when neither the framework's factory
    // nor the parent supports it. The parent is asked when no factory is registered or the factory
    // returned null.
    URLStreamHandler handler = null;
    
    URLStreamHandlerFactory delegant = (URLStreamHandlerFactory)findFactory();
    if (delegant != null) {
      handler = delegant.createURLStreamHandler(protocol);
    }
      
    if(handler == null && streamParent != null) {
      handler = streamParent.createURLStreamHandler(protocol);
    }

    return handler != null ? new DelegatingURLStreamHandler(protocol) : null; 
  }  
  
  /* Called by java.net.URLConnection */
  public ContentHandler createContentHandler(String mimetype) {
    ContentHandler handler = null;
    
    ContentHandlerFactory delegant = (ContentHandlerFactory)findFactory();  
    if (delegant != null) {
      handler = delegant.createContentHandler(mimetype);
    }
    
    if(handler == null && contentParent != null) {
      handler = contentParent.createContentHandler(mimetype);
    }
    
    return handler != null ? new DelegatingContentHandler(mimetype) : null;
  }  
  
  /**
   * A second call with the same key replaces the earlier manager. The key must equal what
   * findFramework returns for that framework, or lookups will not reach this manager.
   */
  public static void installHandlersManager(Object instance, Object handlersManager) {
    synchronized(SYNCH) {
      if(factories == null) {
        factories = new Hashtable(3, 2);
      }
      factories.put(instance, handlersManager);
    }
  }
  
  public static void uninstallHandlersManager(Object instance) {
    synchronized(SYNCH) {
      // Nothing was installed when the framework exits before init has made its handlers.
      if(factories == null) {
        return;
      }
      factories.remove(instance);
      // Removing the last manager restores the parent factories and clears installed, so a later
      // init installs the singleton again.
      if(factories.size() == 0) {
        factories = null;
        setDefaultHandlersFactories();
        installed = false;
      }
    }
  }

  private static void setDefaultHandlersFactories() {
    // restore the previously set URLStreamHandlerFactory of java.net.URL
    // and ContentHandlerFactory of java.net.URLConnection
    try {
      // With forFramework false, the factory now set (this singleton) is swapped for streamParent,
      // which may be null. streamParent itself is left unchanged.
      forceURLStreamHandlerFactory(streamParent, false);
    } catch(Exception exc) {
      System.out.println("Error occurred while trying to restore the previously set URLStreamHandlerFactory");
      exc.printStackTrace();
    }
    
    try {
      forceContentHandlerFactory(contentParent, false);
    } catch(Exception exc) {
      System.out.println("Error occurred while trying to restore the previously set ContentHandlerFactory");
      exc.printStackTrace();
    }    
  }
  
  /*
   * Replaces the factory of java.net.URL through reflection: the static factory field
   * is cleared, the cached handlers are dropped and setURLStreamHandlerFactory is called again.
   */
  private static void forceURLStreamHandlerFactory(URLStreamHandlerFactory newFactory, boolean forFramework) throws Exception {
    // URL's factory field is found by its type, not by its name.
    Field field = getStaticField(urlClass == null ? urlClass = classForName("java.net.URL") : urlClass, 
                               urlStreamHandlerFactoryClass == null ? urlStreamHandlerFactoryClass = classForName("java.net.URLStreamHandlerFactory") : urlStreamHandlerFactoryClass);
    if (field != null) {
      // The swap holds URL's streamHandlerLock, or the URL class itself, so it is serialized with
      // URL's own code that uses that lock.
      synchronized(obtainURLHandlersLock()) {
        URLStreamHandlerFactory curr = (URLStreamHandlerFactory)field.get(null);
        
        // A present factory is replaced by newFactory; with forFramework true it first becomes
        // streamParent. Example: a container set factory F, init's setter throws, forcing stores F
        // as streamParent and installs the singleton.
        if(curr != null) {
          // remember the currently installed factory as parent
          if(forFramework) {
            streamParent = curr;
          }

          curr = newFactory;
        }
        //unset first the URLStreamHandlerFactory
        field.set(null, null);
        // URL caches one handler per protocol from the old factory; clearing the cache makes the
        // next URL ask the new factory.
        resetURLStreamHandlers();
        //now invoke setURLStreamHandlerFactory
        URL.setURLStreamHandlerFactory(curr);
      }
    } else {
      throw new Exception("Could not find URLStreamHandlerFactory field");
    }
  }
  
  /**
   * Clears the first static Hashtable declared on URL, its handler cache. A missing field or null
   * table needs nothing, and an access failure is only printed.
   */
  private static void resetURLStreamHandlers() {
      Field handlersField = getStaticField(urlClass == null ? urlClass = classForName("java.net.URL") : urlClass, 
                                         hashtableClass == null ? hashtableClass = classForName("java.util.Hashtable") : hashtableClass);
      if(handlersField != null) {
          try {
            Hashtable handlers = (Hashtable)handlersField.get(null);
            if(handlers != null) {
            handlers.clear();
          }
        } catch(IllegalAccessException exc) {
          System.out.println("Error occurred while trying to reset URLStreamHandlers cache");
          exc.printStackTrace();
        }
      }
    }

    
  
  /**
   * Unlike createURLStreamHandler, this method falls back on the parent only when no factory is
   * registered for the calling framework. A registered factory's null result is returned as is.
   */
  static URLStreamHandler findURLStreamHandler(String protocol) {
    URLStreamHandlerFactory factory = (URLStreamHandlerFactory)findFactory();      
    if(factory != null) {
      return factory.createURLStreamHandler(protocol);    
    } else if (streamParent != null) {
      return streamParent.createURLStreamHandler(protocol);    
    }
    return null;
  }  
  
  
  /*
   * Replaces the factory of java.net.URLConnection through reflection: the static factory field
   * is cleared, the cached handlers are dropped and setContentHandlerFactory is called again.
   */
  private static void forceContentHandlerFactory(ContentHandlerFactory newFactory, boolean forFramework) throws Exception {
    Field field = getStaticField(urlConnectionClass == null ? urlConnectionClass = classForName("java.net.URLConnection") : urlConnectionClass, 
                               contentHandlerFactoryClass == null ? contentHandlerFactoryClass = classForName("java.net.ContentHandlerFactory") : contentHandlerFactoryClass);
    if (field != null) {
      // Locks the URLConnection class during the swap; the steps otherwise mirror
      // forceURLStreamHandlerFactory.
      synchronized(urlConnectionClass == null ? urlConnectionClass = classForName("java.net.URLConnection") : urlConnectionClass) {
        ContentHandlerFactory curr = (ContentHandlerFactory)field.get(null);
        
        if(curr != null) {
          // remember the currently installed factory as parent
          if(forFramework) {
            contentParent = curr;
          }
          curr = newFactory;
        }
        //unset first the ContentHandlerFactory
        field.set(null, null);
        resetContentHandlers();
        //now invoke setContentHandlerFactory
        URLConnection.setContentHandlerFactory(curr);
      }
    } else {
      throw new Exception("Could not find ContentHandlerFactory field");
    }
  }
  
  private static void resetContentHandlers() {
    Field handlersField = getStaticField(urlConnectionClass == null ? urlConnectionClass = classForName("java.net.URLConnection") : urlConnectionClass, 
                                       hashtableClass == null ? hashtableClass = classForName("java.util.Hashtable") : hashtableClass);
    if(handlersField != null) {
      try {
        Hashtable handlers = (Hashtable)handlersField.get(null);
        if(handlers != null) {
          handlers.clear();
        }
      } catch(IllegalAccessException exc) {
        System.out.println("Error occurred while trying to reset ContentHandlers cache");
        exc.printStackTrace();
      }
    }
  }
    
  
  /**
   * Same fallback rule as findURLStreamHandler, for MIME types.
   */
  static ContentHandler findContentHandler(String mimetype) {
    ContentHandlerFactory factory = (ContentHandlerFactory)findFactory();      
    if(factory != null) {
      return factory.createContentHandler(mimetype);    
    } else if (contentParent != null) {
      return contentParent.createContentHandler(mimetype);    
    }
    return null;
  }  

  

  /**
   * Returns null when the caller belongs to no framework or nothing is registered. SYNCH is held
   * over the whole stack walk.
   */
  private static Object findFactory() {
    synchronized(SYNCH) {
      Object instanceLoader = findFramework();
      if(instanceLoader != null && factories != null) {
        return factories.get(instanceLoader);
      }
    }
    
    return null;
  }
  
  private static boolean ignored(Class in) {
    for(int i= 0; i < ignoredClasses.length; i++) {
      if(in == ignoredClasses[i]) {
        return true;
      }
    }
    return false;
  }

  /*
   * Returns the lock java.net.URL uses for its handlers (field streamHandlerLock),
   * or the URL class itself when that field is not available.
   */
  private static Object obtainURLHandlersLock() {
    // A missing or inaccessible streamHandlerLock field leaves the URL class as the lock.
    Object result = urlClass == null ? urlClass = classForName("java.net.URL") : urlClass;
    try {
      Field streamHandlerLockField = (urlClass == null ? urlClass = classForName("java.net.URL") : urlClass).getDeclaredField("streamHandlerLock");
      streamHandlerLockField.setAccessible(true);
      result = streamHandlerLockField.get(null);
    } catch(NoSuchFieldException e) {
    } catch(IllegalAccessException e) {
    }
    return result;
  }

  /**
   * Matches the declared type exactly, so a field declared as a subtype does not match. The field
   * is made accessible before it is returned, and null means none was found.
   */
  private static Field getStaticField(Class clazz, Class type) {
    Field[] fields = clazz.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType().equals(type)) {
            
        fields[i].setAccessible(true);
        return fields[i];    
      }
    }
    return null;
  }
  
  
  /**
   * Walks the class context from its third entry outward, skipping ignoredClasses and classes with
   * a null loader. The first match decides the result. A class loaded by FrameworkLoader inside
   * com.zalnoren.mbs.impl. gives that loader; other FrameworkLoader classes are passed over. A
   * class whose loader implements ClassProvider gives the loader that loaded the loader's class.
   * Returns null when nothing matches.
   */
  static Object findFramework0() {
    Class[] stack = internalSecurityManager.getClassContext();
    ClassLoader framework = null;
    ClassLoader loader;
    
    for(int i = 2; i < stack.length; i++) {
      Class clz = stack[i];
      if(!ignored(clz)) {
        loader = clz.getClassLoader();
        if(loader != null) {
          if(loader.getClass().getName().equals(FRAMEWORKLOADER)) {
            if(clz.getName().startsWith("com.zalnoren.mbs.impl.")) {
              framework = loader;
              break;
            }
          } else if(instanceofClassProvider(loader.getClass())) {
            framework = loader.getClass().getClassLoader();
            break;
          }
        }
      }
    }
    return framework;
  }

  /**
   * Checks only the interfaces each class declares directly, by name, then recurses up the
   * superclass chain and answers false at Object. An interface inherited through another interface
   * is not seen.
   */
  private static boolean instanceofClassProvider(Class in) {
    Class[] interfaces = in.getInterfaces();
    if(interfaces != null && interfaces.length > 0) {
      for(int i = 0; i < interfaces.length; i++) {
        if(interfaces[i].getName().equals(CLASSPROVIDER)) {
          return true;
        }
      }
    }
    Class out = in.getSuperclass();
    if (out == (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass)) { 
      return false;
    }
    return instanceofClassProvider(out);
  }
  
  private static final String CLASSPROVIDER = "com.zalnoren.mbs.framework.classloader.ClassProvider";
  private static final String FRAMEWORKLOADER = "com.zalnoren.mbs.impl.framework.FrameworkLoader";

  /**
   * Under a security manager the walk runs privileged through run(), with the singleton from init
   * as the action. A PrivilegedActionException yields null, the same as no calling framework.
   */
  static Object findFramework() {
    if(System.getSecurityManager() != null) {
      try {
        return AccessController.doPrivileged(instance);
      } catch(PrivilegedActionException exc) {
        return null;
      }
    }
    return findFramework0();
  }

  public Object run() {
    return findFramework0();
  }
  
  /**
   * Exposes SecurityManager's protected getClassContext; the instance here is used only to read
   * the stack.
   */
  static class InternalSecurityManager extends SecurityManager {
    public Class[] getClassContext() {
      return super.getClassContext();
    }
  } 
  
  /**
   * Turns a missing class into NoClassDefFoundError, so the cached Class fields can be filled
   * inside expressions and static initializers.
   */
  static Class classForName(String className) {
    try{
      return Class.forName(className);
    } catch(ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }

}
