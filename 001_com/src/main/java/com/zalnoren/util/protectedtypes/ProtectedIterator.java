package com.zalnoren.util.protectedtypes;

import java.util.Iterator;

/**
 * This class is protected wrapper of java.util.Iterator and its subclasses. <br>
 * <code>ProtectedIterator.remove()</code> will throw
 * <code>UnsupportedOperationException</code> if <code>allowRemove</code>
 * is <code>false</code> This is implemented by overriden
 * <code>remove()</code> method. The rest of methods has no difference with
 * those in java.util.Iterator. <br>
 * 
 */
public class ProtectedIterator<T> implements Iterator<T> {

  private Iterator<T>   iterator;

  /**
   * When this is false, remove is refused before the condition is consulted.
   */
  private boolean       allowRemove;

  private ModifyCondition condition;
  
  /**
   * Constructs an instance of the <code>ProtectedIterator</code> for a concrete
   * <code>Iterator</code>.
   * 
   * @param iterator the <code>Iterator</code> for which this
   *          <code>ProtectedIterator</code> means.
   * @param allowRemove <code>true</code> determines that method
   *          <code>remove()</code> will not throw
   *          <code>UnsupportedOperationException<code> and opposite is for
   *          <code>false</code>.
   */
  public ProtectedIterator(Iterator<T> iterator, boolean allowRemove) {
    // A null condition means only allowRemove governs remove.
    this(iterator, allowRemove, null);
  }
  
  /**
   * Constructs an instance of the <code>ProtectedIterator</code> for a concrete
   * <code>Iterator</code>.
   * 
   * @param iterator the <code>Iterator</code> for which this
   *          <code>ProtectedIterator</code> means.
   * @param allowRemove <code>true</code> determines that method
   *          <code>remove()</code> will not throw
   *          <code>UnsupportedOperationException<code> and opposite is for
   *          <code>false</code>.
   * @param condition the condition used to check for modification of the collection
   */
  public ProtectedIterator(Iterator<T> iterator, boolean allowRemove, ModifyCondition condition) {
    this.iterator = iterator;
    this.allowRemove = allowRemove;
    this.condition = condition;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public T next() {
    return iterator.next();
  }

  /**
   * Removes the last element obtained via method <code>next()</code>; <br>
   * It works like its overridden method
   * <code>java.util.Iterator.remove()</code> if parameter <code>allowRemove</code> 
   * is <code>true</code>; otherwise it throws a <code>UnsupportedOperationException</code>.
   * 
   * @throws UnsupportedOperationException if the <code>remove</code> operation
   *         is prohibited by <code>allowRemove==false</code>.
   */
  public void remove() {
    // The order of checks matters: allowRemove vetoes first, then the condition may throw
    // UnsupportedOperationException, and only after both does the wrapped iterator remove
    // anything.
    if (!allowRemove) {
      throw new UnsupportedOperationException("Operation not supported");
    } else if (condition != null) {
      condition.checkModifiable();
    }
    iterator.remove();
  }
}
