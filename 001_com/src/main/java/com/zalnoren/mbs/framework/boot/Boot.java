package com.zalnoren.mbs.framework.boot;

import java.io.InputStream;

import org.osgi.framework.BundleContext;

/**
 * Framework Boot interface provide loading specified bundles, defined into boot.ini file.
 */
public interface Boot{
  /**
   * name of the file holding the boot bundles count
   */
  public static String BOOT_BUNDLES_COUNT_FILE = "binicnt";

  /**
   * Installs the boot bundles through the given context; the int result is left to the
   * implementation.
   */
  public int performInstall(BundleContext context);

  public InputStream getBootINI();
}
