package com.zalnoren.util.manparser;

import java.util.Map;

/**
 * Represents section of the manifest file.
 * 
 * 
 */

public final class ManifestSection
{
  private final Map<String, ManifestHeader> headers;
  private final boolean isMainSection;

  ManifestSection(Map<String, ManifestHeader> headers, boolean isMainSection)
  {
    this.headers = headers;
    this.isMainSection = isMainSection;
  }

  /**
   * The returned value cannot be {@code null} and is guaranteed to be not empty.
   */
  public Map<String, ManifestHeader> getHeaders()
  {
    return headers;
  }

  public boolean isMainSection()
  {
    return isMainSection;
  }
}
