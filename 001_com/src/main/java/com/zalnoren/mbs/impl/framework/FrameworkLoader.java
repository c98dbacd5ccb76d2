package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class loader of one framework instance (launch API, or -Dmbs.customFrameworkLoader=true).
 * It defines the framework classes itself, child-first, from the jar or folder that holds the
 * framework classes, then the extra jar, then the jars of extension bundles (addJar), so every
 * instance has its own static state. Other classes come from the parent. The classes shared
 * with the code that creates the loader are always taken from the loader of this class: this
 * class and IFrameworkLoader (the framework tests its loader with instanceof), Start and
 * FrameworkMeasurement (FrameworkLauncher reads the launch settings from Start's fields).
 */
public class FrameworkLoader extends ClassLoader implements IFrameworkLoader {

  static {
    // This must run in the static initializer. It makes getClassLoadingLock give one lock per
    // class name, so loadClass locks per name rather than the whole loader.
    registerAsParallelCapable();
  }

  private static final String LOADER = FrameworkLoader.class.getName();

  /**
   * These names resolve to the same Class objects as the creator's, so instanceof checks and
   * static fields are shared across the boundary.
   */
  private static final String[] SHARED = {LOADER, IFrameworkLoader.class.getName(), Start.class.getName(),
      FrameworkMeasurement.class.getName()};

  /**
   * RETAIN_CLASS_REFERENCE is required for getCallerClass(), which otherwise throws
   * UnsupportedOperationException.
   */
  private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private static final ClassLoader bootloader = new BootClassLoader();

  /**
   * System permissions of a framework whose classes no FrameworkLoader defined.
   */
  private static PermissionCollection systemPermissions;

  /**
   * System permissions of the framework this loader defined.
   */
  private volatile PermissionCollection sysPerms;

  /** Parent for bundles: -1 not set, 0 framework, 1 boot, 2 app, 3 ext. */
  private final int fwmode;

  private final boolean customPD;

  private final PermissionCollection pdPerms = new SystemPermissions();

  private final HashMap<CodeSource, ProtectionDomain> domains = new HashMap<>();

  private final String bootDelegation;

  private boolean delegateAll;

  private String[] bootDelegate, bootDelegateW;

  /** The framework location and extra jar first, then the added jars. */
  private volatile Source[] sources;

  private final int baseCount;

  /**
   * @param parent loader of the classes that are not the framework's; null gives the loader of
   *          this class
   * @param fwmode parent of the bundles (org.osgi.framework.bundle.parent): -1 not set, 0
   *          framework, 1 boot, 2 app, 3 ext
   * @param bootDelegation the org.osgi.framework.bootdelegation values, comma separated
   * @param customPD define the framework classes in a protection domain that holds the system
   *          permissions (initSystemPermissions) instead of those of the policy
   * @param extraJar a jar searched after the framework classes; ignored if it does not exist
   */
  public FrameworkLoader(ClassLoader parent, int fwmode, String bootDelegation, boolean customPD, String extraJar) throws IOException {
    super(parent != null ? parent : FrameworkLoader.class.getClassLoader());
    this.fwmode = fwmode;
    this.customPD = customPD;

    // The framework location is wherever this class itself was loaded from.
    CodeSource cs = FrameworkLoader.class.getProtectionDomain().getCodeSource();
    if (cs == null || cs.getLocation() == null) {
      throw new IllegalStateException("Cannot find the location of the framework classes");
    }
    File fw;
    try {
      fw = new File(cs.getLocation().toURI());
    } catch (Exception e) {
      throw new IOException("Bad framework location " + cs.getLocation(), e);
    }
    ArrayList<Source> list = new ArrayList<>(2);
    list.add(new Source(fw));
    if (extraJar != null && extraJar.length() > 0) {
      File extra = new File(extraJar);
      // The extra jar is skipped when it is the framework location under another path, so no
      // source is searched twice.
      if (extra.exists() && !extra.getCanonicalFile().equals(fw.getCanonicalFile())) {
        list.add(new Source(extra));
      }
    }
    sources = list.toArray(new Source[list.size()]);
    // The first baseCount sources are never removed by removeJar and are kept by close.
    baseCount = sources.length;

    // A blank value counts as no boot delegation.
    this.bootDelegation = bootDelegation == null || bootDelegation.trim().length() == 0 ? null : bootDelegation;
    parseBootDelegation();
  }

  /**
   * Splits the value as PackagesManager does: "*" delegates everything, "p.*" is kept as the
   * wildcard prefix "p", other names as exact names; all interned.
   */
  private void parseBootDelegation() {
    if (bootDelegation == null) {
      return;
    }
    ArrayList<String> exact = new ArrayList<>();
    ArrayList<String> wild = new ArrayList<>();
    String[] tokens = bootDelegation.split(",");
    for (int i = 0; i < tokens.length; i++) {
      String t = tokens[i].trim();
      // A "*" anywhere stops the parsing. With "java.*, *", delegateAll is set and both arrays
      // stay null.
      if (t.equals("*")) {
        delegateAll = true;
        return;
      }
      int star = t.indexOf('*');
      if (star == -1) {
        if (t.length() > 0) {
          exact.add(t.intern());
        }
      } else if (star == t.length() - 1 && t.endsWith(".*") && t.length() > 2) {
        wild.add(t.substring(0, t.length() - 2).intern());
      }
      // any other use of '*' is not valid and the entry is left out
    }
    bootDelegate = exact.isEmpty() ? null : exact.toArray(new String[exact.size()]);
    bootDelegateW = wild.isEmpty() ? null : wild.toArray(new String[wild.size()]);
  }

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        if (isShared(name)) {
          // Loaded without initializing, from this class's loader, never defined here.
          c = Class.forName(name, false, FrameworkLoader.class.getClassLoader());
        } else {
          // Only the platform may define java.* classes; defineClass would throw a
          // SecurityException, so they go to the parent.
          if (!name.startsWith("java.")) {
            c = defineOwn(name);
          }
          if (c == null) {
            // Only when no source holds the class does the parent-first default apply. Resolving
            // is done once below for every path.
            c = super.loadClass(name, false);
          }
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private static boolean isShared(String name) {
    for (int i = 0; i < SHARED.length; i++) {
      if (name.equals(SHARED[i])) {
        return true;
      }
    }
    // Nested classes of this loader, such as FrameworkLoader$Source, are shared as well.
    return name.startsWith(LOADER + '$');
  }

  private Class<?> defineOwn(String name) throws ClassNotFoundException {
    String path = name.replace('.', '/').concat(".class");
    // The array is read once. addJar, removeJar and close replace it rather than change it, so the
    // loop sees one consistent list.
    Source[] srcs = sources;
    // This one-element holder lets read() return the signers beside the bytes.
    CodeSigner[][] signers = new CodeSigner[1][];
    for (int i = 0; i < srcs.length; i++) {
      byte[] bytes;
      try {
        bytes = srcs[i].read(path, signers);
      } catch (IOException e) {
        // An I/O error ends the search; later sources are not tried.
        throw new ClassNotFoundException(name, e);
      }
      if (bytes != null) {
        return defineClass(name, bytes, 0, bytes.length, getDomain(srcs[i], signers[0]));
      }
    }
    // Null sends loadClass on to the parent.
    return null;
  }

  private ProtectionDomain getDomain(Source source, CodeSigner[] signers) {
    // CodeSource equality compares the URL and the signers, so classes from one source with the
    // same signers share a domain.
    CodeSource cs = new CodeSource(source.url, signers);
    synchronized (domains) {
      ProtectionDomain pd = domains.get(cs);
      if (pd == null) {
        // With customPD the domain's permissions are fixed to pdPerms. Otherwise no static
        // permissions are given and the policy decides at each check.
        pd = customPD ? new ProtectionDomain(cs, pdPerms) : new ProtectionDomain(cs, null, this, null);
        domains.put(cs, pd);
      }
      return pd;
    }
  }

  /**
   * Framework resources are found here first, then in the parent.
   */
  public URL getResource(String name) {
    // This reverses ClassLoader's parent-first order for resources.
    URL url = findResource(name);
    return url != null ? url : super.getResource(name);
  }

  protected URL findResource(String name) {
    Source[] srcs = sources;
    for (int i = 0; i < srcs.length; i++) {
      URL url = srcs[i].find(name);
      if (url != null) {
        return url;
      }
    }
    return null;
  }

  protected Enumeration<URL> findResources(String name) {
    Vector<URL> urls = new Vector<>(2);
    Source[] srcs = sources;
    for (int i = 0; i < srcs.length; i++) {
      URL url = srcs[i].find(name);
      if (url != null) {
        urls.addElement(url);
      }
    }
    // Only this loader's sources are listed; ClassLoader.getResources puts the parent's URLs
    // before these.
    return urls.elements();
  }

  /**
   * @return the loader that delegation goes to: for sys the parent of the bundles (fwmode),
   *         otherwise, and for the framework parent, this loader
   */
  private ClassLoader delegationLoader(boolean sys) {
    if (sys) {
      // fwmode -1 and 0, like any unknown value, fall through to this loader.
      switch (fwmode) {
        case 1:
          return bootloader;
        case 2:
          return ClassLoader.getSystemClassLoader();
        case 3:
          return ClassLoader.getPlatformClassLoader();
      }
    }
    return this;
  }

  public Class loadDelegationClass(String name, boolean sys) throws ClassNotFoundException {
    ClassLoader loader = delegationLoader(sys);
    // This loader goes through loadClass, so framework classes come from it. Other loaders load
    // without initializing.
    return loader == this ? loadClass(name) : Class.forName(name, false, loader);
  }

  public InputStream getDelegationResourceAsStream(String name, boolean sys) {
    return delegationLoader(sys).getResourceAsStream(name);
  }

  public URL getDelegationResource(String name, boolean sys) {
    return delegationLoader(sys).getResource(name);
  }

  /**
   * @return {Boolean delegate all, String[] exact names, String[] wildcard prefixes, String the
   *         value given to the constructor}, or null if there is no boot delegation
   */
  public synchronized Object[] getBootDelegation() {
    // Null is returned only when neither the constructor nor setBootDelegation gave any value.
    if (bootDelegation == null && !delegateAll && bootDelegate == null && bootDelegateW == null) {
      return null;
    }
    // The arrays are returned as held, so changing them changes this loader's delegation.
    return new Object[] {Boolean.valueOf(delegateAll), bootDelegate, bootDelegateW, bootDelegation};
  }

  public synchronized void setBootDelegation(boolean boot, String[] packages, String[] p) {
    delegateAll = boot;
    // All three values are replaced; the string given to the constructor is kept.
    bootDelegate = packages;
    bootDelegateW = p;
  }

  /**
   * Adds the jar of an extension bundle to the framework classes.
   *
   * @return the handle for removeJar
   */
  public synchronized Object addJar(String name) throws Exception {
    File file = new File(name);
    if (!file.exists()) {
      throw new FileNotFoundException(name);
    }
    Source source = new Source(file);
    if (!source.dir) {
      source.jar(); // a bad archive fails here, not at the first class
    }
    Source[] srcs = sources;
    // A new array is built, so lookups still holding the old array are not disturbed.
    Source[] tmp = new Source[srcs.length + 1];
    System.arraycopy(srcs, 0, tmp, 0, srcs.length);
    tmp[srcs.length] = source;
    sources = tmp;
    return source;
  }

  public synchronized void removeJar(Object jarinfo) {
    Source[] srcs = sources;
    // The search starts at baseCount, so the framework location and the extra jar are never
    // removed. An unknown handle does nothing.
    for (int i = baseCount; i < srcs.length; i++) {
      if (srcs[i] == jarinfo) {
        Source[] tmp = new Source[srcs.length - 1];
        System.arraycopy(srcs, 0, tmp, 0, i);
        System.arraycopy(srcs, i + 1, tmp, i, srcs.length - i - 1);
        // The new array is published before the jar closes, so new lookups no longer reach it.
        sources = tmp;
        srcs[i].close();
        return;
      }
    }
  }

  /**
   * Called when the framework exits; the framework has already logged the reason and error.
   * The jars of extension bundles are dropped and every open jar is closed. The loader stays
   * usable: a framework launched again reopens the framework jar and adds its extensions again.
   */
  public synchronized void close(String reason, Throwable e) {
    Source[] srcs = sources;
    Source[] base = new Source[baseCount];
    // The base sources are kept but closed with the rest. jar() reopens them on next use.
    System.arraycopy(srcs, 0, base, 0, baseCount);
    sources = base;
    for (int i = 0; i < srcs.length; i++) {
      srcs[i].close();
    }
  }

  /**
   * @return the system permissions of the framework the caller belongs to
   */
  public static PermissionCollection getSystemPermissions() {
    // The caller's loader picks the framework: one defined by a FrameworkLoader reads that
    // loader's sysPerms.
    ClassLoader loader = walker.getCallerClass().getClassLoader();
    return loader instanceof FrameworkLoader ? ((FrameworkLoader) loader).sysPerms : systemPermissions;
  }

  /**
   * Sets the system permissions of the framework the caller belongs to. With customPD they are
   * the permissions of the framework classes.
   */
  public static void initSystemPermissions(PermissionCollection pc) {
    ClassLoader loader = walker.getCallerClass().getClassLoader();
    if (loader instanceof FrameworkLoader) {
      ((FrameworkLoader) loader).sysPerms = pc;
    } else {
      systemPermissions = pc;
    }
  }

  /**
   * The permissions of the framework classes when customPD is set: whatever system permissions
   * are set at the time of the check (none before initSystemPermissions).
   */
  private final class SystemPermissions extends PermissionCollection {

    public void add(Permission permission) {
      // Permissions are only ever set through initSystemPermissions.
      throw new SecurityException("The system permissions are set with initSystemPermissions");
    }

    public boolean implies(Permission permission) {
      PermissionCollection pc = sysPerms;
      // sysPerms is read at each check, so a later initSystemPermissions applies to domains made
      // earlier.
      return pc != null && pc.implies(permission);
    }

    public Enumeration<Permission> elements() {
      PermissionCollection pc = sysPerms;
      return pc != null ? pc.elements() : Collections.<Permission>emptyEnumeration();
    }
  }

  /**
   * A folder or jar of framework classes. A jar is opened on first use and may be closed and
   * opened again.
   */
  private static final class Source {
    final File file;
    final boolean dir;
    final URL url;
    private final String canonicalDir;
    private JarFile jar;

    Source(File file) throws IOException {
      this.file = file;
      this.dir = file.isDirectory();
      this.url = file.toURI().toURL();
      // The trailing separator keeps "/fw" from matching "/fwother/x".
      this.canonicalDir = dir ? file.getCanonicalPath() + File.separator : null;
    }

    /**
     * Synchronized, so two threads never both open the jar.
     */
    synchronized JarFile jar() throws IOException {
      if (jar == null) {
        jar = new JarFile(file);
      }
      return jar;
    }

    synchronized void close() {
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException ignore) {
        }
        jar = null;
      }
    }

    /**
     * @return the file of a folder entry, or null if it is missing or outside the folder
     */
    private File dirEntry(String path) throws IOException {
      File f = new File(file, path.replace('/', File.separatorChar));
      // The canonical check rejects paths that leave the folder, e.g. through "..".
      return f.exists() && f.getCanonicalPath().startsWith(canonicalDir) ? f : null;
    }

    /**
     * @return the bytes of the entry, or null if there is none; signers[0] gets its signers
     */
    synchronized byte[] read(String path, CodeSigner[][] signers) throws IOException {
      // Cleared first, so a miss never leaves the signers of an earlier read.
      signers[0] = null;
      if (dir) {
        File f = dirEntry(path);
        return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
      }
      JarFile jf = jar();
      JarEntry entry = jf.getJarEntry(path);
      if (entry == null) {
        return null;
      }
      try (InputStream is = jf.getInputStream(entry)) {
        byte[] bytes = is.readAllBytes();
        signers[0] = entry.getCodeSigners(); // known once the entry is read
        return bytes;
      }
    }

    synchronized URL find(String name) {
      try {
        if (dir) {
          File f = dirEntry(name);
          return f != null ? f.toURI().toURL() : null;
        }
        if (jar().getEntry(name) == null) {
          return null;
        }
        // The path is encoded, so "a b.txt" in /fw.jar gives jar:file:/fw.jar!/a%20b.txt.
        return new URL("jar:" + url + "!" + new URI(null, null, "/" + name, null).getRawPath());
      } catch (Exception e) {
        return null;
      }
    }
  }
}
