/*
 * Exposes the system bundle through the OSGi launch Framework interface and drives its
 * initialization and start. The constructor turns the launch configuration map into framework
 * properties, then publishes itself and the system bundle in Framework's static fields, which
 * every other method reads. With a security manager installed, init and start demand
 * AdminPermission "execute" and go through doPrivileged and run, which pass the requested action
 * in the shared type field under the lock/unlock pair; without one they call init0 or start0
 * directly. Those two move the system bundle's rstate under its synch monitor, then call
 * Start.processFrameworkLaunch outside it, and start0 always runs init0 first.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Framework instance which exposes the system bundle through the OSGi launch API.
 *
 */
public final class FrameworkInstance implements org.osgi.framework.launch.Framework, PrivilegedExceptionAction {

  /**
   * Result of the last wait or launch: waitForStop resets it to WAIT_TIMEDOUT before waiting and
   * reports it afterwards, and init0 treats ERROR together with an INSTALLED system bundle as a
   * refused launch.
   */
  protected int         eventType   = FrameworkEvent.WAIT_TIMEDOUT;
  /**
   * Cause reported along with eventType; waitForStop puts it in its event and init0 rethrows it
   * with its message.
   */
  protected Throwable   throwable   = null;
  protected Object      lock        = new Object();
  /**
   * Number of callers blocked in waitForStop; an interrupted waiter takes itself off the count
   * before rethrowing.
   */
  protected int         waiting     = 0;
  /**
   * Set by configure when org.osgi.framework.security is given; if a security manager is already
   * present, init and start then refuse to run unless ownSecurityManagerSet is true.
   */
  protected boolean     secured     = false;
  protected boolean     ownSecurityManagerSet = false;
  /**
   * Passed unchanged to Start.processFrameworkLaunch; the no-argument constructor uses -1.
   */
  protected int         parent;
  //for security
  private static final int INIT_FW    = 1;
  /**
   * Action codes stored in type and dispatched by run; INIT_FW and START_FW are also passed to
   * Start.processFrameworkLaunch as the launch mode.
   */
  private static final int START_FW    = 2;

  /**
   * Security manager found by the latest init or start call; static, so all instances share it.
   */
  private static SecurityManager sm = null;

  /**
   * Checked against the security manager before a privileged init or start.
   */
  private final AdminPermission adminPermissionExecute;

  /**
   * Class loader of the framework, passed on when the framework is launched.
   */
  protected ClassLoader fwloader = getClass().getClassLoader();

  /**Creates new standalone FrameworkInstance instance, applies the given
   * configuration and registers it as the current framework instance.
   *
   * @param config the launch configuration, may be null
   * @param parent the parent indication passed on to the launch
   *
   */
  public FrameworkInstance(Map config, int parent) {
    Framework.launchedThrouhtFactory = true;
    this.parent = parent;
    // configure replaces Framework.sysprops and Framework.configProps before
    // BasicBundleImpl.getInstance is called, so the system bundle is fetched after the new
    // properties are in place.
    configure(config);
    Framework.systemBundle  = BasicBundleImpl.getInstance();
    Framework.instance  = this;
    // Built after Framework.systemBundle is assigned on the line above, since the permission
    // targets it.
    adminPermissionExecute = new AdminPermission(Framework.systemBundle, "execute");
  }

  public FrameworkInstance() {
    // No configuration map, so only the defaults from initialProperties apply.
    this(null, -1);
  }


  ////FW Functionality////

  public void start(int option) throws BundleException { start(); }
  /**
   * start(int) ignores its option and calls here. A BundleException from start0 becomes the cause
   * wrapped in a PrivilegedActionException on the privileged path, and is the direct cause
   * otherwise.
   */
  public void start() throws BundleException {

    // The SecurityException below and a failed permission check are thrown unwrapped, since both
    // happen outside the try blocks.
    if((sm = System.getSecurityManager()) != null)    {
      if(secured && !ownSecurityManagerSet)
        throw new SecurityException("There is a Security Manager already installed!");

      sm.checkPermission(adminPermissionExecute);

      // AccessController.doPrivileged checks the launch against this class's protection domain
      // rather than those of the callers.
      try{ doPrivileged(START_FW); }
      catch(Throwable t) {
        throw new BundleException("Error while trying to start Framework", BundleException.UNSPECIFIED, t);
      }
    }
    else {
      try{ start0(); }
      catch(Throwable t) {
        throw new BundleException("Error while trying to start Framework", BundleException.UNSPECIFIED, t);
      }
    }
  }

  /**
   * init0 returns at once when the bundle is already STARTING, STOPPING or ACTIVE. The state is
   * changed under synch but the launch runs after the monitor is released, so other threads can
   * see the 512 state while the launch is under way.
   */
  private void start0() throws BundleException {
    init0();

    synchronized(Framework.systemBundle.synch) {
      ///the system Bundle may be started already or may be stopping
      if(Framework.systemBundle.rstate == Bundle.ACTIVE)
        return;
      if(Framework.systemBundle.rstate == Bundle.STOPPING)
        throw new BundleException("Can't start Framework: state is STOPPING");

      Framework.systemBundle.rstate = 512; //starting
    }
    Start.processFrameworkLaunch(null, START_FW, fwloader, parent, null, null);
  }

  /**
   * Both stop variants ignore their options and pass the same fixed arguments to the system
   * bundle.
   */
  public void stop() throws BundleException {
    Framework.systemBundle.stopIt(0, true, true);
  }
  public void stop(int options) throws BundleException {
    Framework.systemBundle.stopIt(0, true, true);
  }

  public void update() throws BundleException {
    Framework.systemBundle.updateIt(true);
  }
  
  /**
   * The old Framework.sysprops is kept in sysprops before both static fields are pointed at the
   * one new object from initialProperties; initialProperties must run first, while
   * Framework.sysprops is still the old object, because it reads os.name there and writes missing
   * defaults into it.
   */
  private void configure(Map props) {
    boolean defaultKeystore = true;
    Properties sysprops = Framework.sysprops;
    Properties properties = initialProperties();
    Framework.configProps = properties;
    Framework.sysprops = properties;
    Properties configProps = properties;
    // Copies the keystore flag from the old system properties unless the new properties already
    // hold it.
    if(configProps.get("mbs.keystore.osgi.useDefault") == null) {
      String tmp = sysprops.getProperty("mbs.keystore.osgi.useDefault");
      if(tmp != null) {
        configProps.put("mbs.keystore.osgi.useDefault", tmp);
      }
    }
    // With no map only the defaults are set, and the last line is skipped, so
    // mbs.certificates.keystore.loadDefault is not written.
    if(props == null) {
      return;
    }
    Set keyset = props.keySet();
    Iterator keys = keyset.iterator();
    String key;
    String value;        
    nextKey:
    while(keys.hasNext()){
      // Keys and values are cast to String; a map holding anything else makes the cast throw
      // ClassCastException out of the constructor.
      key = (String) keys.next();
      value = (String) props.get(key);
      // The server jar goes only into the old system properties, and only if absent there; it is
      // never put into configProps.
      if(key.equals("mbs.server.jar")) {
        if(sysprops.get(key) == null) {
          sysprops.put(key, value);
        }        
        continue;
      } else if(key.equals("org.osgi.framework.trust.repositories")) {
        // Any trust repositories setting turns off the default keystore; the key itself is stored
        // unchanged below.
        defaultKeystore = false;
      } else if(key.equals("org.osgi.framework.storage")) {
        // Standard keys in these branches are stored under their own name first, then again under
        // the internal mbs name by the final put.
        configProps.put(key, value);
        key = "mbs.storage.root";
      } else if(key.equals("org.osgi.framework.storage.clean")) {
        configProps.put(key, value);
        key = "mbs.storage.delete";
        // Example: org.osgi.framework.storage.clean=onFirstInit stores "onFirstInit" under the
        // standard key and "true" under mbs.storage.delete, and sets
        // Framework.cleanStorageOnFirstInitOnly.
        if(value.equals("onFirstInit")) {
          Framework.cleanStorageOnFirstInitOnly = true;
          value = "true";
        }
      } else if(key.equals("org.osgi.framework.startlevel.beginning")) {
        configProps.put(key, value);
        key = "mbs.startlevel";
      } else if(key.equals("org.osgi.framework.security")) {
        configProps.put(key, value);
        secured = true;
        key = "mbs.security";
        // Example: org.osgi.framework.security=osgi gives mbs.security=jdk12 and mbs.sm=true; any
        // other value, even an empty one, gives mbs.security=none, and secured is set in both
        // cases.
        if(value.equals("osgi")) {
          value = "jdk12";        
          configProps.put("mbs.sm", "true");
        }
        else {            
          value = "none";
        }
      } else if("org.osgi.framework.library.extensions".equals(key)) {
        try {
          // Whitespace is dropped, then the list is split at commas. Example "so, dll":
          // readToken(…, 0) stops at the comma at 2, "so" is added and begin moves to 3; readToken
          // then reaches the end and returns -1, so "dll" is taken up to the end of the string.
          String extensions = removeWhiteSpaces(value);
          int begin = 0;
          int end;
          int length = extensions.length();
          Framework.libraryExtensions = new Vector(3, 2);
          String extension = null;
          while((end = readToken(extensions, begin)) < length) {
            if(end == -1) {
              extension = extensions.substring(begin, length);
              Framework.libraryExtensions.addElement(extension);                
              break;                
            }
            // A token that stops at anything but a comma, such as the dot in "a.b", discards the
            // whole list and skips the key, so nothing is put into configProps for it.
            if(extensions.charAt(end) != ',') {
              Framework.libraryExtensions = null; //syntax error                
              continue nextKey;
            }
            extension = extensions.substring(begin, end);
            Framework.libraryExtensions.addElement(extension);
            begin = end + 1;                
          }
        }
        catch(Throwable t) {
          // Any failure while splitting likewise leaves no extension list and skips storing the
          // key.
          Framework.libraryExtensions = null;                
          t.printStackTrace();
          continue;
        }
      } else if("org.osgi.framework.command.execpermission".equals(key)) {      
      }
      // Reached by every key not skipped above, with key and value possibly rewritten by its
      // branch.
      configProps.put(key, value);
    }
    // "false" only when org.osgi.framework.trust.repositories was among the keys.
    configProps.put("mbs.certificates.keystore.loadDefault", String.valueOf(defaultKeystore));
  }
  
  /**
   * Defaults go through processProperty, so values already in Framework.sysprops win over these
   * defaults.
   */
  private static Properties initialProperties() {
    Properties props = new Properties();
    //need to load certificates
    props.put("mbs.certificates", "true");
    //add the os aliases on Windows
    String os = null;
    if((os = Framework.sysprops.getProperty("os.name")) != null) {
      // Matches any os.name starting with "win" in any case.
      if(os.toLowerCase().startsWith("win")) {
        processProperty("os.aliases", "Win32,win*", props);
      }
    }
    //determine java security policy file and write it in props
    processProperty("java.security.policy", "../policy.all", props);
    // Read from the JVM system properties, not from Framework.sysprops.
    if("true".equals(System.getProperty("mbs.osgitc.hacks"))) {
        props.put("mbs.osgitc.hacks", "true");
    }

    return props;
  }
  
  /**
   * Example: if Framework.sysprops has no java.security.policy, "../policy.all" goes into both; if
   * it already holds "my.policy", props gets "my.policy" and Framework.sysprops is left unchanged.
   */
  private static void processProperty(String key, String value, Properties props) {
    String prevValue = null;
    if((prevValue = Framework.sysprops.getProperty(key)) == null) {
      Framework.sysprops.put(key, value);
      props.put(key, value);
    }
    else {
      props.put(key, prevValue);
    }    
  }

  /**Blocks until the framework stops or the timeout expires.
   *
   * @param timeout to wait
   * @return STOPPED event if the framework is not running, otherwise an event
   *         of the current event type (WAIT_TIMEDOUT unless changed meanwhile)
   */
  public FrameworkEvent waitForStop(long timeout)
  throws InterruptedException {

    // A timeout of 0 waits until notified, as Object.wait does.
    if(timeout < 0)
      throw new IllegalArgumentException(NLS.fmt("Illegal timeout : {0} ", String.valueOf(timeout)));

    // Mask 6 covers INSTALLED (2) and RESOLVED (4), so a framework that is not started, or has
    // stopped, reports STOPPED at once without waiting.
    if((Framework.systemBundle.rstate & 6) != 0)
      return new FrameworkEvent(FrameworkEvent.STOPPED, Framework.systemBundle, null);

    synchronized( lock ) {
      // Reset before waiting, so a wait that ends with nothing changed returns WAIT_TIMEDOUT; any
      // wake-up returns whatever eventType and throwable hold at that moment.
      eventType = FrameworkEvent.WAIT_TIMEDOUT;

      try {
        waiting++;
        lock.wait(timeout);
      } catch(InterruptedException ie) {
        waiting--;
        throw ie;
      }

      return new FrameworkEvent(eventType, Framework.systemBundle, throwable);
    }
  }

  /**
   * Same checks and wrapping as start, but runs init0.
   */
  public void init() throws BundleException {

    if((sm = System.getSecurityManager()) != null)    {
      if(secured && !ownSecurityManagerSet)
        throw new SecurityException("There is a Security Manager already installed!");

      sm.checkPermission(adminPermissionExecute);

      try{ doPrivileged(INIT_FW); }
      catch(Throwable t) {
        throw new BundleException("Error while trying to initialize Framework", BundleException.UNSPECIFIED, t);
      }
    }
    else {
      try{ init0(); }
      catch(Throwable t) {
        throw new BundleException("Error while trying to initialize Framework", BundleException.UNSPECIFIED, t);
      }
    }
  }

  /**
   * As init(); a failure is also reported to the given listeners as an ERROR event.
   */
  public void init(FrameworkListener... listeners) throws BundleException {
    // Listeners are called only on failure, each with an ERROR event whose source is this object;
    // a null array is allowed, and the exception is rethrown after all listeners have been told.
    try {
      init();
    } catch (BundleException e) {
      FrameworkEvent event = new FrameworkEvent(FrameworkEvent.ERROR, this, e);
      for (int i = 0; listeners != null && i < listeners.length; i++) {
        listeners[i].frameworkEvent(event);
      }
      throw e;
    }
  }

  private void init0() throws BundleException {
    synchronized(Framework.systemBundle.synch) {
      if((Framework.systemBundle.rstate & 0x38) != 0) //STARTING, STOPPING or ACTIVE
        return;

      // Another thread is initializing: wait on synch for up to BundleImpl.general_timeout, where
      // an interrupt only ends the wait early. Only a state of STARTING afterwards counts as
      // success; any other state throws the timeout exception.
      if(Framework.systemBundle.rstate == 256) { //initializing
        try {
          Framework.systemBundle.waiting++;
          Framework.systemBundle.synch.wait(BundleImpl.general_timeout);
        } catch(InterruptedException ie) {
        }
        Framework.systemBundle.waiting--;

        if(Framework.systemBundle.rstate == Bundle.STARTING)
          return;

        throw new BundleException("Timed out while trying to initialize Framework");
      }

      // The 256 mark is set under synch so that a second caller takes the waiting branch instead
      // of launching again.
      Framework.systemBundle.rstate = 256;
    }
    Start.processFrameworkLaunch(null, INIT_FW, fwloader, parent, null, null);
    // A refused launch (the licence check) ends in Framework.exit with an error: the caller gets the reason.
    if (Framework.systemBundle.rstate == INSTALLED && eventType == FrameworkEvent.ERROR)
      throw new BundleException(throwable.getMessage(), BundleException.UNSPECIFIED, throwable);

  }

  public Version getVersion() {
    return BasicBundleImpl.mbsver;
  }


  ////Bundle Functionality////

  public Map getSignerCertificates(int type) { return null; }
  /**
   * The system bundle always has id 0; getSignerCertificates, findEntries and getEntryPaths always
   * return null here.
   */
  public long getBundleId() { return 0; }
 
  /**
   * Most Bundle methods below forward to Framework.systemBundle.
   */
  public String getLocation() { return Framework.systemBundle.getLocation(); }
  public String getSymbolicName() { return "com.zalnoren.mbs.system_bundle"; }

  public void uninstall() throws BundleException {
    throw new BundleException("Operation not supported!", BundleException.UNSUPPORTED_OPERATION);
  }

  ///the stream is only closed, the system bundle is updated as without a stream
  public void update(InputStream is) throws BundleException {
    // The stream's content is never read.
    try{ if(is != null) is.close(); }catch(IOException e) {
      throw new BundleException("Error while updating!", e);
    }
    Framework.systemBundle.updateIt(true);
  }

  public Enumeration findEntries(String path, String filePattern, boolean recurse) {
    return null;
  }

  public BundleContext getBundleContext() {
    return Framework.systemBundle.getBundleContext();
  }

  public URL getEntry(String name) {
    return Framework.systemBundle.getEntry(name);
  }

  public Enumeration getEntryPaths(String path) {
    return null;
  }

  public Dictionary getHeaders() {
    return Framework.systemBundle.getHeaders();
  }

  public Dictionary getHeaders(String locale) {
    return Framework.systemBundle.getHeaders(locale);
  }

  public long getLastModified() { return Framework.systemBundle.lastModified; }

  public ServiceReference[] getRegisteredServices() {
    return Framework.systemBundle.getRegisteredServices();
  }

  public URL getResource(String name) {
    return Framework.systemBundle.getResource(name);
  }

  public Enumeration getResources(String name) throws IOException {
    return Framework.systemBundle.getResources(name);
  }

  public ServiceReference[] getServicesInUse() {
    return Framework.systemBundle.getServicesInUse();
  }

  /**
   * Reports the system bundle's state field, while the lifecycle methods above test and set
   * rstate.
   */
  public int getState() { return Framework.systemBundle.state; }

  public boolean hasPermission(Object permission) {
    return Framework.systemBundle.hasPermission(permission);
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    return Framework.systemBundle.loadClass(name);
  }

  public <A> A adapt(Class<A> type) {
    return Framework.systemBundle.adapt(type);
  }

  public File getDataFile(String filename) {
    return Framework.systemBundle.getDataFile(filename);
  }

  public int compareTo(Bundle other) {
    return Framework.systemBundle.compareTo(other);
  }

  /**
   * Hash and equality are tied to fwloader: equals also accepts the loader itself when its class
   * is named FrameworkLoader, and both sides of that pair have the loader's hash.
   */
  public int hashCode() {
    return fwloader.hashCode();
  }

  public boolean equals(Object object) {    
    return (this == object) || (object.getClass().getName().equals("com.zalnoren.mbs.impl.framework.FrameworkLoader") && object == this.fwloader); 
  }
  
  /**
   * Returns the index of the first character at or after begin that is not an ASCII letter or
   * digit, or -1 when begin is at or past the end or only letters and digits remain; example:
   * readToken("so,dll", 0) is 2 and readToken("so,dll", 3) is -1.
   */
  private static int readToken(String header, int begin) {
    char c = '\0';
    int len = header.length();
    if(begin >= len) {
      return -1;
    }

    while(((c = header.charAt(begin)) >= 'a') && (c <= 'z')
      || ((c >= 'A') && (c <= 'Z'))
      || ((c >= '0') && (c <= '9'))) {
      if(++begin == len) {
        return -1;
      }
    }
    return begin;
  }  
  
  private static String removeWhiteSpaces(String s) {
    StringBuffer sb = new StringBuffer();
    char curr;
    for(int i = 0; i < s.length(); i++) {
      if(!Character.isWhitespace(curr = s.charAt(i))) {
        sb.append(curr);
      }
    }
    return sb.toString();
  }
  
  //////////////////    SECURITY RELATED CODE ////////////////////////
  
  private int pwaiting = 0; 
  /**
   * locked marks that a doPrivileged call owns the type field; pwaiting counts threads waiting for
   * it in lock.
   */
  private boolean locked = false;
  private Object plock = new Object();

  /**
   * The lock is taken before type is written, so concurrent privileged calls cannot overwrite each
   * other's action before run reads it.
   */
  private Object doPrivileged(int type) throws PrivilegedActionException { 
    lock(); 
    this.type = type;
    return AccessController.doPrivileged(this); 
  }
  
  private int type;
  /* (non-Javadoc)
   * @see java.security.PrivilegedExceptionAction#run()
   */
  public Object run() throws Exception {
    int type = this.type; //read before unlock lets another caller overwrite it
    unlock();
    
    // Any type other than INIT_FW or START_FW does nothing; the result is always null.
    switch(type) {      
      case INIT_FW:
        init0(); break;
      case START_FW:
        start0(); break;        
    }
    
    return null;
  }

  /**
   * Blocks until no other caller holds the lock; anything thrown by wait is swallowed and the loop
   * checks locked again.
   */
  void lock() {
    synchronized (plock) {
      while (locked == true) {
        try {
          pwaiting++;
          plock.wait();
        } catch (Throwable t) {}
        pwaiting--;
      }
      locked = true;
    }
  }

  /**
   * Waiters are woken only when some are counted; each checks locked again, so only one of them
   * takes it.
   */
  void unlock() {
    synchronized (plock) {
      locked = false;
      if(pwaiting > 0)
        plock.notifyAll();      
    }    
  }
}
