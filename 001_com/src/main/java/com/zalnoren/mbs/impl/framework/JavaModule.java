/*
 * Wraps a java.lang.Module object and returns its descriptor as a JavaModuleDescriptor through a
 * reflective getDescriptor call.
 */
package com.zalnoren.mbs.impl.framework;

class JavaModule {
  private Class<?> delegate = Class.forName(JavaProfile.LANG + "Module");
  private Object module;

  JavaModule(Object module) throws Exception {
    this.module = module;
  }

  JavaModuleDescriptor getDescriptor() throws Exception {
    return new JavaModuleDescriptor(delegate.getMethod("getDescriptor").invoke(module));
  }
}
