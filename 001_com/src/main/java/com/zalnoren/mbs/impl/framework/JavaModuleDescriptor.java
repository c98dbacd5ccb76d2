/*
 * Wraps a java.lang.module.ModuleDescriptor by reflection and turns each element of its exports
 * set into an Exports wrapper.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class JavaModuleDescriptor {
  private Class<?> delegate = Class.forName(JavaProfile.LANG + "module.ModuleDescriptor");
  private Object moduleDescriptor;

  /**
   * Declares Exception because the delegate field initializer calls Class.forName, which runs as
   * part of construction.
   */
  JavaModuleDescriptor(Object moduleDescriptor) throws Exception {
    this.moduleDescriptor = moduleDescriptor;
  }

  List<Exports> getExports() throws Exception {
    List<Exports> result = new LinkedList<Exports>();
    Set<?> exportsObj = (Set<?>) delegate.getMethod("exports").invoke(moduleDescriptor);
    for (Object element : exportsObj) {
      result.add(new Exports(element));
    }
    return result;
  }
}
