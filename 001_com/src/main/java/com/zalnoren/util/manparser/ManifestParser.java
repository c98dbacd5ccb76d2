package com.zalnoren.util.manparser;

import com.zalnoren.util.meta.TypedValue;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.namespace.BundleNamespace;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.namespace.IdentityNamespace;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * This class exposes several different types of methods for parsing the bundle manifest file or any other file with similar syntax. The classes that this
 * class returns are {@link ManifestHeader}, {@link ManifestClause} and {@link Resource}.
 * 
 * 
 */
public final class ManifestParser
{

  /**
   * The max allowed length of a line in the manifest file
   */
  private static final int MAX_LINE_SIZE = 72;

  /**
   * flag for strict parsing
   */
  private static final boolean STRICT_PARSING = true;

  /**
   * The name for the service to import
   */
  private static final String IMPORT_SERVICE = "Subsystem-ImportService";

  /**
   * The name for the service to export.
   */
  private static final String EXPORT_SERVICE = "Subsystem-ExportService";

  /**
   * The separator between the parts of a clause.
   */
  private static final String SEP1 = ";";

  private static final String SEP2 = "=";

  /**
   * The name for the custom requirement header.
   */
  private static final String CUSTOM_REQUIREMENT_HEADER = "X-Require-Capability";

  private static final String SERVICE_NAMESPACE = "osgi.service";

  /**
   * OSGi Framework processes those headers by default
   */
  private static final String[] OSGI_CLAUSE_SYNTAX_HEADERS =
                                                             { Constants.BUNDLE_SYMBOLICNAME, Constants.FRAGMENT_HOST, Constants.IMPORT_PACKAGE,
      Constants.REQUIRE_BUNDLE, Constants.REQUIRE_CAPABILITY, "Import-Service", "Subsystem-ImportService",
      Constants.BUNDLE_NATIVECODE, Constants.BUNDLE_REQUIREDEXECUTIONENVIRONMENT, Constants.PROVIDE_CAPABILITY, Constants.EXPORT_PACKAGE,
      "Export-Service", "Subsystem-ExportService", Constants.DYNAMICIMPORT_PACKAGE, CUSTOM_REQUIREMENT_HEADER };

  static final String NATIVE_NAMESPACE = "osgi.native";

  /**
   * Strips surrounding double quotes and whitespace from the given value.
   * 
   */
  private static String fixQuotes(final Object val)
  {
    // The cast assumes every value reaching here is a String; typed values never come through this
    // path. A value shorter than two characters cannot hold a pair of quotes, so it is only
    // trimmed.
    String v = (String) val;
    if (v.length() < 2)
    {
      return v.trim();
    }
    // Only one outer pair is removed: "\"a\"" becomes a, while a"b keeps its inner quote.
    if (v.startsWith("\"") && v.endsWith("\""))
    {
      v = v.substring(1, v.length() - 1);
    }
    return v.trim();
  }

  /**
   * Empty tokens are dropped, so "a==b" yields [a, b] and "=b" yields [b], which later makes b the
   * key. A separator between double quotes does not split.
   */
  private static List<String> splitString(final String toSplit, final String sep)
  {
    List<String> parts = new ArrayList<String>(2);
    boolean inQuotes = false;
    int start = 0;
    for (int i = 0; i <= toSplit.length(); i++)
    {
      if (i < toSplit.length() && toSplit.charAt(i) == '"')
      {
        inQuotes = !inQuotes;
      }
      else if (i == toSplit.length() || !inQuotes && sep.indexOf(toSplit.charAt(i)) >= 0)
      {
        if (i > start)
        {
          parts.add(toSplit.substring(start, i));
        }
        start = i + 1;
      }
    }
    return parts;
  }

  private static boolean isOSGiSyntaxHeader(final String headerName)
  {
    for (String s : OSGI_CLAUSE_SYNTAX_HEADERS)
    {
      if (s.equals(headerName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * This method parses the values of the OSGi headers, that are in the syntax of clauses. For example:
   * {@code Import-Package: org.osgi.framework; version=1.15.0, org.osgi.service.packageadmin;version=1.15.0, org.osgi.framework.wiring} will be parsed to three
   * {@link ManifestClause}s. 
   * 
   * @param value
   *          the value of the header to parse. Cannot be {@code null}.
   * @param headerName
   *          the name of the header. Used only for further processing. Cannot be {@code null}.
   * @param strict
   *          if {@code true} values will be parsed strictly and exceptions will be thrown in such cases.
   * @return the result from the parsing as {@link ManifestHeader}.
   * @throws InvalidManifestException
   *           if the input is invalid and the header is one of those that the OSGi Framework processes by default. Other headers that cannot be parsed are
   *           returned with their raw value.
   *           In case of some <i>deeper</i> exception it will be wrapped as {@code InvalidManifestException}.
   */
  public static ManifestHeader parseValue(final String value, final String headerName, final boolean strict) throws InvalidManifestException
  {
    try
    {
      // The split is done by TypedValue and is expected to respect escaping and quoting, so a
      // comma inside a quoted value does not start a new clause.
      final List<String> toAppend = TypedValue.escapeSplit(value, true);
      List<ManifestClause> clauses = new ArrayList<ManifestClause>(2);
      List<String> paramKeys = new ArrayList<String>(2);
      List<Object> paramValues = new ArrayList<Object>(2);

      List<String> dirKeys = new ArrayList<String>(2);
      List<String> dirValues = new ArrayList<String>(2);
      for (int i = 0; i < toAppend.size(); i++)
      {
        // The lists are reused for every clause, so they must be cleared first; each clause
        // receives the same list objects, so its constructor has to take what it needs before the
        // next clause clears them.
        paramKeys.clear();
        paramValues.clear();
        dirKeys.clear();
        dirValues.clear();
        String clauseName = null;
        Iterator<String> inner = splitString(toAppend.get(i), SEP1).iterator();
        int partIndex = 0;
        while (inner.hasNext())
        {
          boolean isDirective = false;
          boolean isTyped = false;
          final String param = inner.next();
          final List<String> parts = splitString(param, SEP2);
          // clause name first
          if (partIndex == 0)
          {
            // A first part holding '=' is an attribute, not a name. In lenient mode the name
            // becomes empty and the part is handled as an attribute by the code below.
            if (parts.size() > 1)
            {
              // ==> it is not a clause name as it contains = and no ;
              if (strict)
              {
                throw new InvalidManifestException("Clause must start with a name", value);
              }
              clauseName = "";
            }
            else
            {
              clauseName = param.trim();
              partIndex++;
              continue;
            }
          }
          String key = parts.get(0);
          Object val = null;
          // A key ending in ':' is a directive, as in resolution:=optional, which splits into
          // "resolution:" and "optional".
          if (key.endsWith(":"))
          {
            // ==> directive
            isDirective = true;
            key = key.substring(0, key.length() - 1);
          }
          else
          {
            int pos;
            // A colon inside the key marks a typed attribute, as in version:Version=1.0; the text
            // after the colon names the type passed to TypedValue.
            if ((pos = key.indexOf(':')) >= 0)
            {
              // ==> has type
              isTyped = true;
              final String className = key.substring(pos + 1);
              key = key.substring(0, pos);
              if (parts.size() > 1)
              {
                val = TypedValue.getObject(className, parts.get(1).trim());
              }
            }
          }
          if (!isTyped)
          {
            if (parts.size() > 1)
            {
              // The value assigned for exactly two parts is overwritten by the rebuild below,
              // which gives the same result. For more parts the '=' separators are put back, so
              // a=b=c keeps the value b=c. Empty tokens dropped by splitString are lost here, so
              // a==b gives b.
              if (parts.size() == 2)
              {
                val = parts.get(1);
              }
              final StringBuilder builder = new StringBuilder();
              for (int k = 1; k < parts.size() - 1; k++)
              {
                builder.append(parts.get(k) + SEP2);
              }
              builder.append(parts.get(parts.size() - 1)); // last
              val = builder.toString();
            }
          }

          if (isDirective)
          {
            dirKeys.add(key.trim());
            dirValues.add(val != null ? fixQuotes(val) : null);
          }
          else if (isTyped)
          {
            // Typed values are already objects built by TypedValue, so quote stripping is skipped
            // for them.
            paramKeys.add(key.trim());
            paramValues.add(val);
          }
          else
          {
            paramKeys.add(key.trim());
            paramValues.add(val != null ? fixQuotes(val) : null);
          }

          partIndex++;
        } // eof inner
        ManifestClause clause = null;
        // Bundle-NativeCode clauses get their own clause type, which reads native attributes such
        // as osname and processor.
        if (Constants.BUNDLE_NATIVECODE.equals(headerName))
        {
          clause = new NativeClause(clauseName, paramKeys, paramValues, dirKeys, dirValues, toAppend.get(i).trim());
        }
        else
        {
          clause = new ManifestClause(clauseName, paramKeys, paramValues, dirKeys, dirValues, toAppend.get(i).trim());
        }
        clauses.add(clause);
      }
      // The raw header value kept in the result has every double quote removed, not only the outer
      // ones.
      return new ManifestHeader(clauses, headerName, remQuotes(value.trim()));
    }
    catch (Exception exc)
    {
      // headers that the Framework does not parse are not required to be in clause syntax
      if (!isOSGiSyntaxHeader(headerName))
      {
        // treat as any other header and return it as-is
        return new ManifestHeader(headerName, value);
      }
      // Runtime and manifest exceptions are rethrown unchanged; only checked exceptions of other
      // kinds are wrapped.
      if (exc instanceof RuntimeException)
      {
        throw (RuntimeException) exc;
      }
      if (exc instanceof InvalidManifestException)
      {
        throw (InvalidManifestException) exc;
      }
      throw new InvalidManifestException(exc.getMessage());
    }
  }

  /**
   * Remove double quotes from the given parameter.
   * 
   */
  private static String remQuotes(final String target)
  {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < target.length(); i++)
    {
      if (target.charAt(i) != '"')
      {
        result.append(target.charAt(i));
      }
    }
    return result.toString();
  }

  private static boolean isAlphanum(final char ch)
  {
    return ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
  }

  private static boolean isHeaderchar(final char ch)
  {
    return isAlphanum(ch) || ch == '_' || ch == '-';
  }

  /**
   * This method checks given {@code key} for validity according to the rules for manifest header names: it must start with an alphanumeric character
   * followed by alphanumeric characters, {@code '_'} or {@code '-'}.
   * 
   * @param key
   *          the key to be checked.
   * @return {@code true} if the key is valid and {@code false} otherwise.
   */
  public static boolean isValidKey(final String key)
  {
    if (key == null || key.length() == 0)
    {
      return false;
    }
    if (!isAlphanum(key.charAt(0)))
    {
      return false;
    }
    for (int i = 1; i < key.length(); i++)
    {
      if (!isHeaderchar(key.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * This method is the same as {@link #parseManifestFile(String, boolean)} with the difference that {@code strict} parsing is set to {@code true}.
   * 
   * @param pathLoc
   *          the path location of the needed file.
   * @return Map the parsed manifest file.
   * @throws IOException
   *           if an I/O error occurs while reading from the file.
   * @throws InvalidManifestException
   *           if the file parse is unsuccessful.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final String pathLoc) throws IOException, InvalidManifestException
  {
    return parseManifestFile(new File(pathLoc), STRICT_PARSING);
  }
  
  /**
   * This method parses the whole content of the given manifest file.
   * 
   * @param pathLoc
   *          the path location of the needed file.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return Map the parsed manifest file.
   * @throws IOException
   *           if an I/O error occurs while reading from the file.
   * @throws InvalidManifestException
   *           if the file parse is unsuccessful.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final String pathLoc, final boolean strict) throws IOException, InvalidManifestException
  {
    return parseManifestFile(new File(pathLoc), strict);
  }

  /**
   * This method is the same as {@link #parseManifestFile(File, boolean)} with the difference that {@code strict} parsing is set to {@code true}.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final File manifest) throws IOException, InvalidManifestException
  {
    return parseManifestFile(manifest, STRICT_PARSING);
  }

  /**
   * This method parses the whole content of the given manifest file.
   * 
   * @param manifest
   *          a {@link File} object, containing the manifest file.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return Map the parsed manifest file.
   * @throws IOException
   *           if an I/O error occurs while reading from the file.
   * @throws InvalidManifestException
   *           if the file parse is unsuccessful and strict parsing is enabled.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final File manifest, final boolean strict) throws IOException, InvalidManifestException
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(manifest);
      return parseManifestFile(fis, strict);
    }
    finally
    {
      try
      {
        if (fis != null)
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        // ignored
      }
    }
  }

  /**
   * This method is the same as {@link #parseManifestFile(InputStream, boolean)} with the difference that {@code strict} parsing is set to {@code true}.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final InputStream in) throws IOException, InvalidManifestException
  {
    return parseManifestFile(in, STRICT_PARSING);
  }

  /**
   * This method parses the whole content of the given input stream.
   * 
   * @param in
   *          the input stream.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return Map the parsed manifest file.
   * @throws IOException
   *           if an I/O error occurs while reading from the input stream.
   * @throws InvalidManifestException
   *           if the parsing is unsuccessful and strict parsing is enabled.
   */
  public static Map<String, ManifestHeader> parseManifestFile(final InputStream in, final boolean strict) throws IOException, InvalidManifestException
  {
    return parseManifestFile0(new BufferedReader(new InputStreamReader(in)), strict, null);
  }

  /**
   * Reads one section: headers up to the first blank line that follows at least one header.
   * Leading blank lines are skipped. When endReached is given, its single element is set once the
   * reader hits end of input, which lets a caller loop over sections.
   */
  private static Map<String, ManifestHeader> parseManifestFile0(final BufferedReader reader, final boolean strict, final boolean[] endReached)
                                                                                                                                             throws IOException,
                                                                                                                                             InvalidManifestException
  {
    Map<String, ManifestHeader> headers = new HashMap<String, ManifestHeader>(8);
    String key = null;
    StringBuilder value = new StringBuilder();
    String line;
    boolean newData = false;
    while (true)
    {
      if ((line = reader.readLine()) == null)
      {
        // EOF
        if (endReached != null)
        {
          endReached[0] = true;
        }
        // The header still pending at end of input must be stored here, or the last header of a
        // file with no trailing blank line would be lost.
        if (key != null && newData)
        {
          newData = false;
          if (headers.containsKey(key))
          {
            throw new InvalidManifestException(NLS.fmt("Duplicate key: {}", key));
          }
          headers.put(key, parseValue(value.toString(), key, strict));
        }
        break;
      }
      if (line.length() != 0)
      {
        // The limit counts bytes in the platform default encoding, not characters, so a line with
        // multibyte characters can fail at under 72 characters. The message reports the character
        // count.
        if (line.getBytes().length > MAX_LINE_SIZE && strict)
        {
          throw new InvalidManifestException(NLS.fmt("Too long line in the manifest - {} bytes", String.valueOf(line.length())), line);
        }
        // Lines starting with a space continue the previous header; every other line must start a
        // new one.
        if (line.charAt(0) != ' ')
        {
          // line is start of new header
          if (key != null && newData)
          {
            newData = false;
            if (headers.containsKey(key))
            {
              throw new InvalidManifestException(NLS.fmt("Duplicate key: {}", key), line);
            }
            headers.put(key, parseValue(value.toString(), key, strict));
          }
          final int posSep = line.indexOf(':');
          if (posSep == -1)
          {
            throw new InvalidManifestException(NLS.fmt("Too long header - {} symbols", String.valueOf(line.length())), line);
          }
          // The colon must be followed by exactly one space, which is not part of the value;
          // "Name:value" is rejected.
          if (line.length() >= posSep + 2 && line.charAt(posSep + 1) == ' ')
          {
            key = line.substring(0, posSep);
            if (!isValidKey(key))
            {
              throw new InvalidManifestException(NLS.fmt("Header name {} contains invalid characters", key), line);
            }
            value = new StringBuilder(line.substring(posSep + 2));
            newData = true;
          }
          else
          {
            throw new InvalidManifestException(NLS.fmt("There must be space separator between header and value - {}", line));
          }
        }
        else
        {
          // Only the leading space is removed from a continuation line, and the rest is joined
          // with no separator, so values split in the middle of a word join back correctly.
          if (newData)
          {
            // line is a continuation of previous header
            value.append(line.substring(1));
          }
          else
          {
            // line continues nothing
            throw new InvalidManifestException("A Section should start with a header name", line);
          }
        }
      }
      else
      {
        // end of section
        if (key != null && newData)
        {
          newData = false;
          if (headers.containsKey(key))
          {
            throw new InvalidManifestException(NLS.fmt("Duplicate key: {}", key));
          }
          headers.put(key, parseValue(value.toString(), key, strict));
        }
        // A blank line ends the section only if it produced headers; otherwise it is skipped.
        if (!headers.isEmpty())
        {
          break;
        }
      }
    }
    // an empty manifest is OK meaning the manifest will be empty map
    return headers;
  }

  /**
   * This method is similar to {@link #getManifestInfo(Map)}, but calls it with {@code processCustomReqHeader} set to {@code false}.
   * 
   * @param in
   *          the input stream to read the whole manifest file for further parsing.
   * @return the {@link Resource} object, which holds the needed data from the file. Cannot be {@code null}.
   * @throws InvalidManifestException
   *           if the entire manifest parsing is not successful.
   * @throws IOException
   *           if an error occurs while reading the stream.
   */
  public static Resource getManifestInfo(InputStream in) throws IOException, InvalidManifestException
  {
    return getManifestInfo(parseManifestFile(in, STRICT_PARSING), false);
  }

  /**
   * This method is similar to {@link #getManifestInfo(Map)}, but calls it with {@code processCustomReqHeader} set to {@code false}.
   * 
   * @param in
   *          the input stream to read the whole manifest file for further parsing.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return the {@link Resource} object, which holds the needed data from the file. Cannot be {@code null}.
   * @throws InvalidManifestException
   *           if the entire manifest parsing is not successful and the {@code strict} parser is enabled.
   * @throws IOException
   *           if an error occurs while reading the stream.
   */
  public static Resource getManifestInfo(InputStream in, boolean strict) throws IOException, InvalidManifestException
  {
    return getManifestInfo(parseManifestFile(in, strict), false);
  }

  /**
   * This method is similar to {@link #getManifestInfo(Map, boolean)}.
   * 
   * @param in
   *          the input stream to read the whole manifest file for further parsing.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @param processCustomReqHeader
   *          if set to {@code true} the manifest will be parsed as having the custom headers. If sets to {@code false}, the manifest will be parsed as
   *          without the custom headers.
   * @return the {@link Resource} object, which holds the needed data from the file. Cannot be {@code null}.
   * @throws InvalidManifestException
   *           if the entire manifest parsing is not successful and the {@code strict} parser is enabled.
   * @throws IOException
   *           if an error occurs while reading the stream.
   */
  public static Resource getManifestInfo(InputStream in, boolean strict, boolean processCustomReqHeader) throws IOException, InvalidManifestException
  {
    return getManifestInfo(parseManifestFile(in, strict), processCustomReqHeader);
  }

  /**
   * This method is similar to {@link #getManifestInfo(Map, boolean)}, but calls it with {@code processCustomReqHeader} equal to {@code false}.
   * 
   * @param headers
   *          the Map, containing only the needed headers as keys and {@link ManifestHeader}s as values.
   * @return the {@link Resource} object, which holds the needed data from the headers.
   */
  public static Resource getManifestInfo(Map<String, ManifestHeader> headers)
  {
    return getManifestInfo(headers, false);
  }

  /**
   * This method converts the given headers map to {@link Resource} object.
   * 
   * @param headers
   *          the needed headers as keys and {@link ManifestHeader}s as values, which have to be converted.
   * @param processCustomReqHeader
   *          if set to {@code true} the manifest will be parsed as having the custom headers. If sets to {@code false}, the manifest will be parsed as
   *          without the custom headers.
   * @return the {@link Resource} object, which holds the needed data from the headers.
   */
  public static Resource getManifestInfo(Map<String, ManifestHeader> headers, boolean processCustomReqHeader)
  {
    List<Requirement> reqs = new ArrayList<Requirement>(4);
    List<Capability> caps = new ArrayList<Capability>(3);
    // Every entry created below points back to this object; the lists are assigned only at the
    // end.
    ResourceInfo rinfo = new ResourceInfo();
    // resource is identity & bundle & host
    // caps
    ManifestHeader header = headers.get(Constants.BUNDLE_SYMBOLICNAME);
    if (header != null && !header.getClauses().isEmpty())
    {
      // Only the first clause of Bundle-SymbolicName is used. It supplies three capabilities:
      // identity, bundle and host.
      caps.add(new ManifestEntry(header.getClauses().get(0), rinfo, IdentityNamespace.IDENTITY_NAMESPACE));
      caps.add(new ManifestEntry(header.getClauses().get(0), rinfo, BundleNamespace.BUNDLE_NAMESPACE));
      caps.add(new ManifestEntry(header.getClauses().get(0), rinfo, HostNamespace.HOST_NAMESPACE));
    }
    header = headers.get(Constants.EXPORT_PACKAGE);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        caps.add(new ManifestEntry(cl, rinfo, PackageNamespace.PACKAGE_NAMESPACE));
      }
    }
    header = headers.get(Constants.PROVIDE_CAPABILITY);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        caps.add(new ManifestEntry(cl, rinfo));
      }
    }
    header = headers.get(EXPORT_SERVICE);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        caps.add(new ManifestEntry(cl, rinfo, ManifestParser.SERVICE_NAMESPACE));
      }
    }

    // reqs
    // fragment-host
    header = headers.get(Constants.FRAGMENT_HOST);
    if (header != null && !header.getClauses().isEmpty())
    {
      // Like the symbolic name, only the first Fragment-Host clause is used.
      reqs.add(new ManifestEntry(header.getClauses().get(0), rinfo, HostNamespace.HOST_NAMESPACE));
    }

    // require bundles
    header = headers.get(Constants.REQUIRE_BUNDLE);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        reqs.add(new ManifestEntry(cl, rinfo, BundleNamespace.BUNDLE_NAMESPACE));
      }
    }
    // import packages
    header = headers.get(Constants.IMPORT_PACKAGE);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        reqs.add(new ManifestEntry(cl, rinfo, PackageNamespace.PACKAGE_NAMESPACE));
      }
    }
    // require capabilities
    header = headers.get(Constants.REQUIRE_CAPABILITY);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        reqs.add(new ManifestEntry(cl, rinfo));
      }
    }
    // import service
    header = headers.get(IMPORT_SERVICE);
    if (header != null)
    {
      for (ManifestClause cl : header.getClauses())
      {
        reqs.add(new ManifestEntry(cl, rinfo, ManifestParser.SERVICE_NAMESPACE));
      }
    }
    header = headers.get(Constants.BUNDLE_NATIVECODE);
    if (header != null)
    {
      // Native code and execution environment headers each produce a single requirement built from
      // the whole header, not one per clause.
      reqs.add(new ManifestEntry(header, rinfo, NATIVE_NAMESPACE));
    }
    header = headers.get(Constants.BUNDLE_REQUIREDEXECUTIONENVIRONMENT);
    if (header != null)
    {
      reqs.add(new ManifestEntry(header, rinfo, "osgi.ee"));
    }

    // X-Require-Capability is read only when the caller asks for it; it is handled like
    // Require-Capability.
    if (processCustomReqHeader)
    {
      header = headers.get(ManifestParser.CUSTOM_REQUIREMENT_HEADER);
      if (header != null)
      {
        for (ManifestClause cl : header.getClauses())
        {
          reqs.add(new ManifestEntry(cl, rinfo));
        }
      }
    }
    rinfo.reqs = reqs;
    rinfo.caps = caps;
    return rinfo;
  }

  /**
   * This method returns the whole information from the manifest file. Splits the file into different sections each section had its own keys and values. No
   * {@link Resource} is produced from this information.
   * 
   * @param file
   *          the reference on the file to parse.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return {@link List} of {@link ManifestSection}s.
   * @throws IOException
   *           if an I/O error occurs while reading from the given file.
   * @throws InvalidManifestException
   *           if the file parse is unsuccessful and the {@code strict} parser is enabled.
   * @throws NullPointerException
   *           if the given {@code file} is {@code null}.
   */
  public static List<ManifestSection> parseManifestFileFull(File file, boolean strict) throws IOException, InvalidManifestException
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);
      return parseManifestFileFull(fis, strict);
    }
    finally
    {
      try
      {
        if (fis != null)
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        // ignored
      }
    }
  }

  /**
   * This method returns the whole information from the manifest file. Splits the file into different sections each section had its own keys and values. No
   * {@link Resource} is produced from this information.
   * 
   * @param stream
   *          the input stream to read from.
   * @param strict
   *          if set to {@code true} the parsing will be strict, meaning if there are errors during the parsing, an exception will be thrown.
   * @return {@link List} of {@link ManifestSection}s.
   * @throws IOException
   *           if an I/O error occurs while reading from the given file.
   * @throws InvalidManifestException
   *           if the file parse is unsuccessful and the {@code strict} parser is enabled.
   * @throws NullPointerException
   *           if the {@code stream} is {@code null}.
   */
  public static List<ManifestSection> parseManifestFileFull(final InputStream stream, boolean strict) throws IOException, InvalidManifestException
  {
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    List<ManifestSection> sections = new ArrayList<ManifestSection>();
    Map<String, ManifestHeader> currentHeaders = null;
    boolean[] endReached = { false };
    // Sections are read until end of input; empty results from runs of blank lines are skipped.
    // Only the first stored section is marked as the main section.
    while (!endReached[0])
    {
      currentHeaders = parseManifestFile0(reader, strict, endReached);
      if (!currentHeaders.isEmpty())
      {
        // The map passed in is never empty because empty ones are skipped above.
        sections.add(new ManifestSection(currentHeaders, sections.isEmpty()));
      }
    }
    return sections;
  }

  private ManifestParser()
  {

  }
}
