package com.zalnoren.util.manparser;

import java.util.Collections;
import java.util.List;

/**
 * A parsed manifest header: its name, its value and, for headers in clause syntax, its clauses.
 */
public final class ManifestHeader
{
  private final List<ManifestClause> clauses;
  private final String name;
  private final String value;

  /**
   * The list is stored as given, not copied, so getClauses returns this same list.
   */
  public ManifestHeader(List<ManifestClause> clauses, String name, String value)
  {
    this.clauses = clauses;
    this.name = name;
    this.value = value;
  }

  /**
   * For a header that is not in clause syntax; it has no clauses.
   */
  public ManifestHeader(String name, String value)
  {
    // Collections.emptyList() is immutable, so clauses cannot be added to a header made this way.
    this(Collections.<ManifestClause> emptyList(), name, value);
  }

  public List<ManifestClause> getClauses()
  {
    return clauses;
  }

  public String toString()
  {
    return name + ": " + value;
  }
}
