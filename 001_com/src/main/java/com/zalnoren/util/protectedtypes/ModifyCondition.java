package com.zalnoren.util.protectedtypes;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The objects that implement the <code>ModifyCondition</code> interface are
 * used as condition to modify the collections.
 */
@ConsumerType
public interface ModifyCondition {

  /**
   * Checks the conditions for modification. If they are not satisfied, then
   * an <code>UnsupportedOperationException</code> is thrown.
   * 
   * @throws UnsupportedOperationException if the conditions for modification
   *             are not satisfied.
   */
  public void checkModifiable() throws UnsupportedOperationException;

  /**
   * Checks the conditions for adding elements the the collection, i.e.
   * for Collection.add() and list.add(). If they are not satisfied, then
   * an <code>UnsupportedOperationException</code> is thrown.
   * 
   * @param item the item that is to be added
   * @throws UnsupportedOperationException if the conditions for modification
   *             are not satisfied.
   */
  public void checkAddAllowed(Object item) throws UnsupportedOperationException;

}
