/*
 * Reads the boot module layer through reflection on java.lang.ModuleLayer and wraps each of its
 * modules as a JavaModule.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class JavaModuleLayer {
  private Class<?> delegate = Class.forName(JavaProfile.LANG + "ModuleLayer");

  JavaModuleLayer() throws Exception {
    // do nothing at the moment
  }

  List<JavaModule> getModules() throws Exception {
    List<JavaModule> modules = new LinkedList<JavaModule>();
    Set<?> modulesObj = (Set<?>) delegate.getMethod("modules").invoke(getBooted());
    for (Object module : modulesObj) {
      modules.add(new JavaModule(module));
    }
    return modules;
  }

  private Object getBooted() throws Exception {
    // boot is a static method, so it is invoked with a null receiver.
    return delegate.getMethod("boot").invoke(null);
  }
}
