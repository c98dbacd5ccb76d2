/*
 * Keeps a list of package-name strings for one bundle and keeps that bundle in step with it. Each
 * mutating override first rejects the call once the immutable flag is set and, when framework
 * security is on, checks the bundle's admin "weave" permission. Names that go in get an
 * import-permission check, are granted to the bundle's permission collection and are passed to the
 * bundle's weaving-hook parser. Names that go out are passed to the bundle's removal method, and
 * read methods simply delegate to ArrayList.
 */
package com.zalnoren.mbs.impl.framework;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class DynamicImportList extends ArrayList {
  

  /**
   * Once true, every mutating override throws IllegalStateException until setImmutableFlag(false)
   * clears it.
   */
  private volatile boolean immutable = false;

  
  /**
   * Bundle whose permission collection and weaving-hook state follow this list; it is also the
   * target of the "weave" admin check.
   */
  private BundleImpl bundle;

  synchronized void setImmutableFlag(boolean flag) {
    immutable = flag;
  }

  
  private synchronized void checkImmutableFlag() {
    if (immutable)
      throw new IllegalStateException("Not allowed anymore, since the dynamic import list has already become immutable!");
    checkCaller();
  }

  private void checkCaller() {
    if (Framework.useSecurity)
      Framework.security.checkAdminPermission(bundle, "weave");
  }

  /**
   * Checks import permission for the package first, then grants the same import to the bundle's
   * own permission collection.
   */
  private void addImpliedPackagePermission(String packageName) {
    if (Framework.useSecurity) {
      Framework.security.checkPackagePermission(null, packageName, "import");

      
      PermissionCollection perms = FwImplAccess.getPerms(bundle);
      
      Framework.security.addImpliedPackagePermission(perms, packageName, "import");
    }
  }
 

  /**
   * The size is only the initial capacity; the list starts empty.
   */
  DynamicImportList(int size, BundleImpl b) {
    super(size);
    bundle = b;
  }

  public boolean add(Object e) {
    checkImmutableFlag();
   
    if (!(e instanceof String)) {
      throw new IllegalArgumentException("Adding an Object, which is not a String!");
    }
    // ArrayList.add always returns true, so a duplicate name is appended and processed again.
    boolean added = super.add(e);
    if (added) {
      String packageName = (String)e;
      addImpliedPackagePermission(packageName);
     
      bundle.parseDynPackagesWeavingHooks(packageName);
     
    }
    return added;
  }

  
  public void add(int index, Object element) {
    checkImmutableFlag();

    if (!(element instanceof String)) {
      throw new IllegalArgumentException("Adding an Object, which is not a String!");
    }
    // Records whether the name is new before inserting. With [a], add(0, "a") gives [a, a] but
    // grants no permission and makes no hook call.
    boolean added = !super.contains(element);
    super.add(index, element);

    if (added) {
      String packageName = (String)element;
      addImpliedPackagePermission(packageName);
     
      bundle.parseDynPackagesWeavingHooks(packageName);
     
    }
  }
  
  public boolean addAll(Collection c) {
    checkImmutableFlag();
    
    // Hooks run before the names are appended. Since contains checks only existing entries, a name
    // repeated inside c is processed once per repeat, and a non-String element fails with
    // ClassCastException.
    for (Iterator iterator = c.iterator(); iterator.hasNext();) {
      String element = (String)iterator.next();
      if (!super.contains(element)) {
        addImpliedPackagePermission(element);
       
        bundle.parseDynPackagesWeavingHooks(element);
       
      }
    }
    return super.addAll(c);
  }
 
  public boolean addAll(int index, Collection c) {
    checkImmutableFlag();
    
    for (Iterator iterator = c.iterator(); iterator.hasNext();) {
      String element = (String)iterator.next();
      if (!super.contains(element)) {
        addImpliedPackagePermission(element);
       
        bundle.parseDynPackagesWeavingHooks(element);
       
      }
    }
    return super.addAll(index, c);
  }
 
  public void clear() {
    checkImmutableFlag();
   
    // Every current entry, duplicates included, is reported as removed before the list empties,
    // while the names can still be read.
    for (Iterator iterator = super.iterator(); iterator.hasNext();) {
      String element = (String)iterator.next();
      bundle.removeDynPackagesWeavingHooks(element);
     
    }
    super.clear();
  }
 
  public boolean contains(Object o) {
    return super.contains(o);
  }
 
  public boolean containsAll(Collection c) {
    return super.containsAll(c);
  }
 
  public Object get(int index) {
    return super.get(index);
  }
  
  
  public int indexOf(Object o) {
    return super.indexOf(o);
  }
  
  public boolean isEmpty() {
    return super.isEmpty();
  }
  
  
  public Iterator iterator() {
    return super.iterator();
  }
 
  public int lastIndexOf(Object o) {
    return super.lastIndexOf(o);
  }
  
  
  public ListIterator listIterator() {
    return super.listIterator();
  }
  
  
  public ListIterator listIterator(int index) {
    return super.listIterator(index);
  }
 
  public boolean remove(Object o) {
    checkImmutableFlag();

    if (!(o instanceof String)) {
      throw new IllegalArgumentException("Removing an Object, which is not a String!");
    }
    boolean removed = super.remove(o);
    if (removed) {
     
      bundle.removeDynPackagesWeavingHooks((String)o);
     
    }
    return removed;
  }
 
  public Object remove(int index) {
    checkImmutableFlag();
   
    // ArrayList.remove(int) returns the stored element, so the hook is skipped only for a stored
    // null.
    Object removed = super.remove(index);
    if (removed != null) {
     
      bundle.removeDynPackagesWeavingHooks((String)removed);
     
    }
    return removed;
  }
 
  public boolean removeAll(Collection c) {
    checkImmutableFlag();
    // Only if something was removed, every element of c is reported, including names that were
    // never in the list.
    boolean removed = super.removeAll(c);
    if (removed) {
     
      for (Iterator iterator = c.iterator(); iterator.hasNext();) {
        String element = (String)iterator.next();
        bundle.removeDynPackagesWeavingHooks(element);
       
      }
    }
    return removed;
  }
 
  public boolean retainAll(Collection c) {
    checkImmutableFlag();
 
    // Removals are reported before retainAll runs, because afterwards the dropped names can no
    // longer be read.
    for (Iterator iterator = super.iterator(); iterator.hasNext();) {
      String element = (String)iterator.next();
      if (!c.contains(element)) {
        bundle.removeDynPackagesWeavingHooks(element);
       
      }
    }
    
    return super.retainAll(c);
  }
 
  public Object set(int index, Object element) {
    checkImmutableFlag();
    
    // A replacement counts as removing the old name and adding the new one: the new name gets its
    // permission first, then the old hook is removed and the new one parsed.
    Object old = super.set(index, element);
    if (old != null) {
     
      addImpliedPackagePermission((String)element);
      bundle.removeDynPackagesWeavingHooks((String)old);
      bundle.parseDynPackagesWeavingHooks((String)element);
     
    }
    return old;
  }
 
  
  public int size() {
    return super.size();
  }
 
  public List subList(int fromIndex, int toIndex) {
    return super.subList(fromIndex, toIndex);
  }
  
  
  public Object[] toArray() {
    return super.toArray();
  }
 
  public Object[] toArray(Object[] a) {
    return super.toArray(a);
  }
  

}
