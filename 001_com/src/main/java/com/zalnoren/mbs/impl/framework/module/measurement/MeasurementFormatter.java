/*
 * Formats log records with the level name always MEASUREMENT, whatever level is given.
 */
package com.zalnoren.mbs.impl.framework.module.measurement;

import com.zalnoren.util.log.Formatter;

class MeasurementFormatter extends Formatter {
  private static final String LEVEL_NAME = "MEASUREMENT";

  @Override
  protected String getLevelName(int level) {
    return LEVEL_NAME;
  }
}
