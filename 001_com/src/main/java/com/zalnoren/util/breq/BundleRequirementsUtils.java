/*
 * Reads requirement documents that a bundle names in its manifest. getBundleRequirements parses
 * the Bundle-Requirements header with getLocation to pick the location for one requirement type,
 * then opens it from the bundle's resources or, failing that, as a URL. readNextOpenTag and
 * readTagContents act as a small pull reader over that stream, returning tag contents and text in
 * turn while skipping processing instructions, comments and closing tags. The methods keep no
 * state; they consume the stream they are given, so the caller must call them in document order.
 */
package com.zalnoren.util.breq;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;

public class BundleRequirementsUtils
{
    public static final String RESOURCES = "resources";
    public static final String PERMISSIONS = "permissions";
    public static final String PLATFORMS = "platforms";

    /**
     * Manifest header read by getBundleRequirements; entries are comma separated, each a location
     * optionally followed by ";requirement=type".
     */
    public static final String HEADER_NAME = "Bundle-Requirements";

    /**
     * Parameter key that getLocation finds by plain substring search, so any occurrence of this
     * text after the first ';' in an entry counts.
     */
    public static final String REQUIREMENT = "requirement";

    /**
     * Compared with the int from InputStream.read; all are ASCII, so the byte values are positive
     * and match directly.
     */
    private static final byte OPEN = '<';
    private static final byte CLOSE = '>';
    private static final byte SLASH = '/';
    private static final byte QUESTION = '?';
    private static final byte DASH = '-';
    private static final byte EXCL = '!';

    /**
     * Returns null if the header is absent or names no location for the type;
     * IllegalArgumentException comes from getLocation, and other IOExceptions from openStream
     * propagate. The caller must close the returned stream.
     */
    public static InputStream getBundleRequirements(Bundle bundle, String requirementType)
            throws IOException, IllegalArgumentException
    {
        if (!Framework.fwAccess.hasHeader(bundle, HEADER_NAME))
        {
            return null;
        }
        // An empty locale asks OSGi for raw, unlocalized header values, so the location is used as
        // written.
        String bundleRequirement = bundle.getHeaders("").get(HEADER_NAME);
        if (bundleRequirement == null)
        {
            return null;
        }

        bundleRequirement = getLocation(bundleRequirement, requirementType);

        if (bundleRequirement == null)
        {
            return null;
        }

        // The cast means a Bundle not implemented by BundleImpl throws ClassCastException here.
        InputStream is = FwImplAccess.getResourceFA((BundleImpl) bundle, bundleRequirement);
        if (is != null)
        {
            return is;
        }
        try // try remote location.
        {
            // Only reached when the bundle has no such resource; a string with no known protocol
            // gives MalformedURLException and so null.
            return new URL(bundleRequirement).openStream();
        }
        catch (MalformedURLException e1)
        {
            return null;
        }
    }

    /**
     * For "a.xml;requirement=resources, b.xml", type "resources" returns "a.xml", and any other
     * type skips the first entry and returns "b.xml" because the last entry is untyped. An entry
     * without ';' that is not last is skipped.
     */
    public static String getLocation(String bundleRequirement, String requirementType)
            throws IllegalArgumentException
    {

        int nextHeader = bundleRequirement.indexOf(',');
        String nextHeaderStr = null;
        int locEnd = -1;
        // A comma at index 0 is not taken as a separator here, so the first entry is then the
        // whole header.
        if (nextHeader > 0)
        {
            nextHeaderStr = bundleRequirement.substring(0, nextHeader);
        }
        else
        {
            nextHeaderStr = bundleRequirement;
        }

        while (true)
        {
            int pos = nextHeaderStr.indexOf(';');
            // The location is the text before the first ';'; -1 means the entry has no parameters.
            locEnd = pos >= 0 ? pos : -1;

            while (pos >= 0)
            {
                pos = nextHeaderStr.indexOf(REQUIREMENT, pos + 1);
                if (pos < 0)
                {
                    throw new IllegalArgumentException(
                            "No requirement specified in bundle header!");
                }
                pos = nextHeaderStr.indexOf('=', pos + 1);
                if (pos < 0)
                {
                    throw new IllegalArgumentException(
                            "No requirement specified in bundle header!");
                }

                int pos1 = nextHeaderStr.indexOf(';', pos + 1);
                String type = null;
                if (pos1 >= 0)
                {
                    // When another ';' follows, the type is the text between '=' and that ';'. On
                    // no match the loop searches again from there, and if no further "requirement"
                    // follows in the entry it throws.
                    pos++;
                    type = removeQuotes(nextHeaderStr.substring(pos, pos1).trim());
                    if (type.equals(requirementType))
                    {
                        String location = locEnd == -1 ? nextHeaderStr : nextHeaderStr.substring(0,
                                locEnd);
                        return removeQuotes(location.trim());
                    }
                }
                else
                {
                    type = removeQuotes(nextHeaderStr.substring(pos + 1).trim());
                    if (type.equals(requirementType))
                    {
                        String location = locEnd == -1 ? nextHeaderStr : nextHeaderStr.substring(0,
                                locEnd);
                        return removeQuotes(location.trim());
                    }
                    // No ';' after '=' means this was the entry's last parameter, so there is
                    // nothing more to check in it.
                    break;
                }
            }
            // When the last entry is reached without a match, its location is returned only if it
            // names no requirement; a last entry of another type gives no location.
            if (nextHeader < 0)
            {
                return locEnd == -1 ? removeQuotes(nextHeaderStr.trim()) : null;
            }

            else
            {
                // Steps past the comma to the next entry, which ends at the following comma or at
                // the end of the header.
                pos = nextHeader + 1;
                nextHeader = bundleRequirement.indexOf(',', nextHeader + 1);
                if (nextHeader >= 0)
                {
                    nextHeaderStr = bundleRequirement.substring(pos, nextHeader);
                }
                else
                {
                    nextHeaderStr = bundleRequirement.substring(pos);
                }
            }

        }

    }

    /**
     * Returns the trimmed contents of the next start tag, including attributes, or null at end of
     * stream. Each skipped construct costs one recursive call.
     */
    public static String readNextOpenTag(InputStream is) throws IOException,
            IllegalArgumentException
    {
        int next;
        while (true)
        {
            try
            {
                next = is.read();
            }
            catch (EOFException eof)
            {
                next = -1;
            }
            // Any text before the '<' is discarded.
            if (next == OPEN || next == -1)
            {
                break;
            }
        }
        if (next == -1)
        { // end of stream reached
            return null;
        }
        try
        {
            next = is.read();
        }
        catch (EOFException eof)
        {
            next = -1;
        }
        if (next == QUESTION)
        {
            skipTo(QUESTION, is);
            return readNextOpenTag(is);
        }
        // "<!--" starts a comment, skipped through "-->"; another "<!" construct such as a
        // DOCTYPE is passed over and the search goes on.
        if (next == EXCL)
        {
            if (is.read() == DASH)
            {
                skipTo(EXCL, is);
            }
            return readNextOpenTag(is);
        }
        // A closing tag is left unread; the recursive call passes its name while searching for the
        // next '<'.
        if (next == SLASH)
        {
            return readNextOpenTag(is);
        }
        if (next == -1)
        {
            throw new IllegalArgumentException("Unexpected EOF");
        }
        // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
        StringBuffer strBuff = new StringBuffer();
        strBuff.append((char) next);
        while (true)
        {
            try
            {
                next = is.read();
            }
            catch (EOFException eof)
            {
                next = -1;
            }
            if (next == CLOSE || next == -1)
            {
                break;
            }
            strBuff.append((char) next);
        }
        // Drops the '/' of a self-closing tag such as "<x/>"; the buffer is never empty because
        // the first char was already appended.
        if (strBuff.charAt(strBuff.length() - 1) == SLASH)
        {
            strBuff.setLength(strBuff.length() - 1);
        }
        if (next == -1)
        {
            throw new IllegalArgumentException("Unexpected EOF");
        }
        return strBuff.toString().trim();
    }

    /**
     * QUESTION skips through "?>", EXCL through "-->"; any other type returns at once.
     */
    private static void skipTo(byte type, InputStream is) throws IOException
    {
        int next;
        if (type == QUESTION)
        {
            while (true)
            {
                try
                {
                    next = is.read();
                }
                catch (EOFException eof)
                {
                    next = -1;
                }
                while (next != QUESTION && next != -1)
                {
                    try
                    {
                        next = is.read();
                    }
                    catch (EOFException eof)
                    {
                        next = -1;
                    }
                }
                if (next == -1)
                {
                    throw new IllegalArgumentException("Unexpected EOF");
                }
                try
                {
                    next = is.read();
                }
                catch (EOFException eof)
                {
                    next = -1;
                }
                // A '?' not followed by '>' is part of the instruction, so scanning resumes.
                if (next == CLOSE)
                {
                    return;
                }
            }
        }
        else if (type == EXCL)
        { // comment
            while (true)
            {
                try
                {
                    next = is.read();
                }
                catch (EOFException eof)
                {
                    next = -1;
                }
                while (next != DASH && next != -1)
                {
                    try
                    {
                        next = is.read();
                    }
                    catch (EOFException eof)
                    {
                        next = -1;
                    }
                }
                if (next == -1)
                {
                    throw new IllegalArgumentException("Unexpected EOF");
                }
                try
                {
                    next = is.read();
                }
                catch (EOFException eof)
                {
                    next = -1;
                }
                // A single '-' or "--" not followed by '>' stays inside the comment.
                if (next == DASH)
                {
                    try
                    {
                        next = is.read();
                    }
                    catch (EOFException eof)
                    {
                        next = -1;
                    }
                    if (next == CLOSE)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns raw text up to the next '<', untrimmed and not entity-decoded, and consumes that
     * '<'. For "<a>text</a><b>", readNextOpenTag gives "a", this gives "text", and the next
     * readNextOpenTag passes "/a>" and gives "b". End of stream throws.
     */
    public static String readTagContents(InputStream is) throws IOException,
            IllegalArgumentException
    {
        StringBuffer strBuff = new StringBuffer();
        int read;
        while (true)
        {
            try
            {
                read = is.read();
            }
            catch (EOFException eof)
            {
                read = -1;
            }
            if (read == -1 || read == OPEN)
            {
                break;
            }
            strBuff.append((char) read);
        }
        if (read == -1)
        {
            throw new IllegalArgumentException("EOF");
        }
        return strBuff.toString();
    }

    /**
     * Strips one pair of enclosing double quotes; an empty string makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    private static String removeQuotes(String str)
    {
        if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
        {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

}
