package com.zalnoren.mbs.impl.framework;

/**
 * Class loader with a null parent.
 */
final class ParentClassLoader extends ClassLoader {

  /**
   * The null parent means only the bootstrap loader is the parent, not the system class path.
   */
  protected ParentClassLoader() {
    super(null);
  }

}
