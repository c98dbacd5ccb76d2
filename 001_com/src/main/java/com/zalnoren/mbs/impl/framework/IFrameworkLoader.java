package com.zalnoren.mbs.impl.framework;

/**
 * Interface with loading and closing functions for the framework.
 */
public interface IFrameworkLoader {
  /**
   * Adds a jar to the framework.
   * @param libPath - the path to the jar to be added.
   * @throws Exception - if the adding is unsuccessful.
   * @return a reference to the added jar, used for its removal.
   */
  public Object addJar(String libPath) throws Exception;
  /**
   * Removes the specified jar from the framework.
   * @param jar - a reference to an added jar.
   */
  public void removeJar(Object jar);

  /**
   * Closes the framework.
   * @param reason info text
   * @param error optional error leading to the close
   */
  public void close(String reason, Throwable error);
}
