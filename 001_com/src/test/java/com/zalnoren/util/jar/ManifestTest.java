/*
 * Tests Manifest parsing of the main section. Continuation lines are joined, a bare \n line break
 * is accepted, and headers of later sections are left out. The test also checks the copy that
 * parseStream writes and that parseFile can read back. It covers the exact copy made after
 * setUseSecurity, a last line without a line break, and malformed lines that must raise
 * IOException.
 */
package com.zalnoren.util.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ManifestTest {

  /**
   * Continuation lines start with one space. One line ends in \n only. After the blank line comes
   * a named section whose Bundle-Name must not replace the main one.
   */
  private static final String MF = "Manifest-Version: 1.0\r\n"
      + "Bundle-SymbolicName: com.example.long.na\r\n"
      + " me;singleton:=true\r\n"
      + "Import-Package: org.osgi.framework;version=\"[1.\r\n"
      + " 8,2)\",org.osgi.util.tracker\n"
      + "Bundle-Name: %bundle.name\r\n"
      + "\r\n"
      + "Name: com/example/A.class\r\n"
      + "SHA-256-Digest: abc=\r\n"
      + "Bundle-Name: not main\r\n";

  private static byte[] bytes(String s) {
    return s.getBytes();
  }

  @Test
  public void mainSectionIsParsedWithContinuationsAndCopiedForParseFile() throws IOException {
    Manifest m = new Manifest(10);
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    m.parseStream(new ByteArrayInputStream(bytes(MF)), MF.length(), copy, null);
    // Joining a continuation drops its leading space, so "na" + "me" gives name.
    assertEquals("com.example.long.name;singleton:=true", m.get("Bundle-SymbolicName"));
    assertEquals("org.osgi.framework;version=\"[1.8,2)\",org.osgi.util.tracker", m.get("Import-Package"));
    assertEquals("%bundle.name", m.get("Bundle-Name"));
    assertNull(m.get("SHA-256-Digest"));
    assertNull(m.get("Name"));
    // Four main headers: Manifest-Version, Bundle-SymbolicName, Import-Package and Bundle-Name.
    assertEquals(4, m.size());
    // localized is set here, where Bundle-Name starts with %, and stays clear for the plain
    // manifest below.
    assertTrue(m.localized);

    Manifest stored = new Manifest(10);
    stored.parseFile(new ByteArrayInputStream(copy.toByteArray()), -1);
    assertEquals(m, stored);

    Manifest plain = new Manifest(10);
    // A leading empty line before the first header is accepted.
    plain.parseFile(new ByteArrayInputStream(bytes("\nBundle-Name: x\n")), -1);
    assertEquals("x", plain.get("Bundle-Name"));
    assertFalse(plain.localized);

    // setUseSecurity is static, so it stays in force for later tests in the same JVM. After it,
    // the copy is the exact input bytes, the named section included.
    Manifest.setUseSecurity();
    copy.reset();
    new Manifest(10).parseStream(new ByteArrayInputStream(bytes(MF)), -1, copy, null);
    assertArrayEquals(bytes(MF), copy.toByteArray());
  }

  @Test
  public void lastHeaderWithoutLineBreakIsKept() throws IOException {
    Manifest m = new Manifest(10);
    // The final header ends at end of stream without a line break and must still be kept.
    m.parseFile(new ByteArrayInputStream(bytes("Manifest-Version: 1.0\r\nBundle-SymbolicName: a.b")), -1);
    assertEquals("a.b", m.get("Bundle-SymbolicName"));
  }

  @Test
  public void malformedLinesAreRejected() {
    // One input starts with a continuation that has no header to continue, the other has a line
    // without a colon.
    String[] bad = {" starts with a continuation\n", "Bundle-Name: a\nno colon here\n"};
    for (int i = 0; i < bad.length; i++) {
      try {
        new Manifest(10).parseFile(new ByteArrayInputStream(bytes(bad[i])), -1);
        fail(bad[i]);
      } catch (IOException expected) {
      }
    }
  }
}
