/*
 * A List of package-name strings for a bundle's dynamic imports, with checks and side effects on
 * every change. Each mutator first runs checkImmutableFlag, which rejects changes once the list is
 * immutable and, when security is on, requires the "weave" admin permission for the bundle. Each
 * newly added package also needs an import PackagePermission, is granted as an implied import
 * permission and has its weaving hooks parsed. Removals unregister the hooks. Implied permissions
 * are buffered in impliedPerms until addAllImpliedPerms grants them, and are granted directly
 * after that. Sublists and iterators share the storage and the ModifyConditionWeaving, whose
 * checks route back into this class.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.protectedtypes.ModifyCondition;
import com.zalnoren.util.protectedtypes.ProtectedIterator;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.osgi.framework.PackagePermission;

/**
 * Implementation of the {@link List} interface for the dynamic imports of a bundle.
 * - allow adding and removing
 * - every added package is checked for import permission and
 * the import permission for it is implied to the bundle
 */
public class DynamicImportList<T> implements List<T> {
  /**
   * Once set, the list can no longer be modified.
   */
  private volatile boolean immutable = false;

  private BundleImpl  bundle;
  /**
   * Backing storage. For a sublist it is a subList view of the parent's storage.
   */
  private List<T>            list;
  /**
   * Non-null only for sublists. isImmutable follows it upward.
   */
  private DynamicImportList<T> origin;
  private List<String> impliedPerms = new ArrayList<String>(); // packages added while the implied permissions
                                                               // are not yet given to the bundle
  private ModifyCondition modifyCondition;

  /**
   * size is only the initial capacity.
   */
  public DynamicImportList(int size, BundleImpl bundle){
    this.list = new ArrayList<T>(size);
    this.bundle = bundle;
    this.modifyCondition = new ModifyConditionWeaving(this);
  }

  /**
   * Sub-list view over the parent's storage that shares its bundle and modify condition. It
   * becomes immutable when the parent does.
   */
  public DynamicImportList(DynamicImportList<T> origin, int fromIdx, int toIdx) {
    this.origin = origin;
    this.list = origin.list.subList(fromIdx, toIdx);
    this.bundle = origin.bundle;
    this.modifyCondition = origin.modifyCondition;
  }

  /**
   * Sets only this list's own flag. Sublists still see it through isImmutable.
   */
  public synchronized void setImmutableFlag(boolean immutable){
    this.immutable = immutable;
  }

  private boolean isImmutable(){
    // Walks the whole origin chain, so a sublist of a sublist is immutable once any ancestor is.
    return immutable || (origin != null && origin.isImmutable());
  }

  synchronized void checkImmutableFlag(){
    // Immutability is checked before the caller, so an immutable list throws IllegalStateException
    // even to a permitted caller.
    if (isImmutable())
      throw new IllegalStateException("Not allowed anymore, since the dynamic import list has already become immutable!");
    checkCaller();
  }

  private void checkCaller(){
    // With security off, no caller check is made.
    if (Framework.useSecurity)
      Framework.security.checkAdminPermission(bundle, "weave");
  }

  void addImpliedPackagePermission(String addedPackage){
    // With security off, nothing is buffered or granted.
    if (Framework.useSecurity) {
      PermissionCollection bundleCurrPermissions = FwImplAccess.getPerms(bundle);
      if (impliedPerms != null) { // implied permissions not given yet, collect until addAllImpliedPerms
        impliedPerms.add(addedPackage);
      } else {
        Framework.security.addImpliedPackagePermission(bundleCurrPermissions, addedPackage, "import");
      }
    }
  }

  /**
   * With security off the buffer was never filled, so the loop makes no security calls.
   */
  public void addAllImpliedPerms(){
    if (impliedPerms == null) // means perms are already added
      return;
    PermissionCollection bundleCurrPermissions = FwImplAccess.getPerms(bundle);
    for (String addedPackage : impliedPerms) {
      Framework.security.addImpliedPackagePermission(bundleCurrPermissions, addedPackage, "import");
    }
    // A null buffer makes addImpliedPackagePermission grant directly from now on, and makes later
    // calls here return at once.
    impliedPerms = null; // packages added from now on get their permission directly
  }

  void checkPackagePermission(String packageName){
    if (Framework.useSecurity)
      Framework.security.checkPermission(new PackagePermission(packageName, "import"), null);
  }

  public boolean add(T o){
    // Must run before anything else so that rejected callers cause no side effects.
    checkImmutableFlag();
    if (!(o instanceof String))
      throw new IllegalArgumentException("Adding an Object, which is not a String!");
    // Only a package not yet in the list is checked and hooked. A duplicate is still appended, so
    // adding "a.b" twice stores two entries but parses its hooks once.
    if (!list.contains(o)){
      String packageName = (String)o;
      checkPackagePermission(packageName);
      addImpliedPackagePermission(packageName);
      FwImplAccess.parseDynPackagesWeavingHooks(bundle, packageName);
    }
    return this.list.add(o);
  }

  /**
   * Follows the same rules as add(T) and inserts at the given index.
   */
  public void add(int arg0, T o) {
    checkImmutableFlag();
    if (!(o instanceof String))
      throw new IllegalArgumentException("Adding an Object, which is not a String!");
    if (!list.contains(o)){
      String packageName = (String)o;
      checkPackagePermission(packageName);
      addImpliedPackagePermission(packageName);
      FwImplAccess.parseDynPackagesWeavingHooks(bundle, packageName);
    }
    list.add(arg0, o);
  }

  /**
   * Elements are cast to String, so a non-String throws ClassCastException rather than
   * IllegalArgumentException. contains is checked against the list as it was before any of c is
   * appended.
   */
  public boolean addAll(Collection<? extends T> c) {
    checkImmutableFlag();

    Iterator<? extends T> i = c.iterator();
    while(i.hasNext()){
    String packageName = (String)i.next();
    if (!list.contains(packageName)){
      checkPackagePermission(packageName);
      addImpliedPackagePermission(packageName);
      FwImplAccess.parseDynPackagesWeavingHooks(bundle, packageName);
    }
    }

    return list.addAll(c);
  }

  public boolean addAll(int arg0, Collection<? extends T> c) {
    checkImmutableFlag();

    Iterator<? extends T> i = c.iterator();
    while (i.hasNext()) {
      String packageName = (String) i.next();
      if (!list.contains(packageName)) {
        checkPackagePermission(packageName);
        addImpliedPackagePermission(packageName);
        FwImplAccess.parseDynPackagesWeavingHooks(bundle, packageName);
      }
    }

    return list.addAll(arg0, c);
  }

  public void clear() {
    checkImmutableFlag();
    // Hooks are removed for every stored entry, duplicates included, before the storage is
    // emptied.
    Iterator<T> i = list.iterator();
    while (i.hasNext()){
      String packageName = (String) i.next();
      FwImplAccess.removeDynPackagesWeavingHooks(bundle, packageName);
    }
    list.clear();
  }

  public boolean contains(Object o) {
    return list.contains(o);
  }

  public boolean containsAll(Collection<?> c) {
    return list.containsAll(c);
  }

  public T get(int arg0) {
    return list.get(arg0);
  }

  public int indexOf(Object o) {
    return list.indexOf(o);
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public Iterator<T> iterator() {
    // Wrapped with modifyCondition, whose checks call back into checkImmutableFlag and the package
    // permission methods.
    return new ProtectedIterator<T>(list.iterator(), true, modifyCondition);
  }

  public int lastIndexOf(Object o) {
    return list.lastIndexOf(o);
  }

  public ListIterator<T> listIterator() {
    // Same wrapping for list iterators, so changes made through them meet the same checks.
    return new PreventModifyListIterator<T>(list.listIterator(), modifyCondition);
  }

  public ListIterator<T> listIterator(int arg0) {
    return new PreventModifyListIterator<T>(list.listIterator(arg0), modifyCondition);
  }

  public boolean remove(Object o) {
    checkImmutableFlag();
    if (!(o instanceof String))
      throw new IllegalArgumentException("Removing an Object, which is not a String!");

    // Removes only the first occurrence. Hooks are removed only when something was removed.
    boolean b = list.remove(o);
    if (b)
      FwImplAccess.removeDynPackagesWeavingHooks(bundle, (String) o);
    return b;
  }

  public T remove(int arg0) {
    checkImmutableFlag();

    T o = list.remove(arg0);
    // A null element skips hook removal.
    if (o != null)
      FwImplAccess.removeDynPackagesWeavingHooks(bundle, (String) o);

    return o;
  }

  public boolean removeAll(Collection<?> c) {
    checkImmutableFlag();
    boolean b = list.removeAll(c);
    // Once anything has been removed, hooks are removed for every element of c, each cast to
    // String.
    if (b){
      Iterator<?> i = c.iterator();
      while (i.hasNext()) {
        String o = (String) i.next();
        FwImplAccess.removeDynPackagesWeavingHooks(bundle, o);
      }  
    }
    return b;
  }

  public boolean retainAll(Collection<?> c) {
    checkImmutableFlag();
    // Hooks are removed for entries not in c before the storage itself is trimmed.
    Iterator<?> i = list.iterator();
    while(i.hasNext()){
      String o = (String)i.next();
      if (!c.contains(o)){
        FwImplAccess.removeDynPackagesWeavingHooks(bundle, o);
      }
    }
    return list.retainAll(c);
  }

  /**
   * Hooks are swapped only when the replaced element was non-null; the implied permission is
   * added for the new package.
   */
  public T set(int arg0, T o) {
    checkImmutableFlag();
    // Checked before the replacement, so a denied package leaves the list unchanged.
    checkPackagePermission((String)o);
    T oldObject = list.set(arg0, o);    
    addImpliedPackagePermission((String)o);
    if (oldObject != null){
      FwImplAccess.removeDynPackagesWeavingHooks(bundle, (String)oldObject);
      FwImplAccess.parseDynPackagesWeavingHooks(bundle, (String)o);
    }
    return oldObject;
  }

  public int size() {
    return list.size();
  }

  public List<T> subList(int arg0, int arg1) {
    // Returns a view over this list's storage that keeps its checks and follows its immutability.
    return new DynamicImportList<T>(this, arg0, arg1);
  }

  public Object[] toArray() {
    return list.toArray();
  }

  public Object[] toArray(Object[] arg0) {
    return list.toArray(arg0);
  }

  @Override
  public String toString(){
    return list.toString();
  }
}
