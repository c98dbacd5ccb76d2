package com.zalnoren.util.manparser;

/**
 * One attribute or directive of a manifest clause.
 */
public final class AttributePair
{
  final String key;
  /**
   * Null when the attribute or directive was given without a value; ManifestEntry skips such
   * pairs.
   */
  final Object value;

  public AttributePair(String key, Object value)
  {
    this.key = key;
    this.value = value;
  }
}
