/*
 * Checks that PrivilegedRunner hands a dispatcher's result and its checked exception back as they
 * are, and that SecurityUtil's file methods write, rename, read and delete like plain file calls
 * and still throw FileNotFoundException.
 */
package com.zalnoren.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class PrivilegedRunnerTest {

    @Test
    public void dispatcherResultAndExceptionsReachTheCallerUnchanged() throws Exception {
        // assertSame below needs this very instance to reach the caller, so any wrapping of it
        // fails the test.
        final InvocationTargetException ite = new InvocationTargetException(new IllegalStateException());
        PrivilegedDispatcher d = new PrivilegedDispatcher() {
            public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
                if (type == 0) {
                    return "" + arg1 + arg2 + arg3 + arg4;
                }
                throw ite;
            }
        };
        assertEquals("abcd", PrivilegedRunner.doPrivileged(null, d, 0, "a", "b", "c", "d"));
        try {
            PrivilegedRunner.doPrivileged(null, d, 1, null);
            fail();
        } catch (InvocationTargetException e) {
            assertSame(ite, e);
        }
    }

    @Test
    public void fileOperationsKeepTheirIOExceptions() throws Exception {
        SecurityUtil su = new SecurityUtil(true);
        // Relative path: files land under the working directory, and mkdirs creates the folder on
        // first run.
        File dir = new File("target/c1-security");
        dir.mkdirs();
        File f = new File(dir, "a");
        File g = new File(dir, "b");
        // Clears b left by an earlier run, since File.renameTo may fail when the target already
        // exists.
        g.delete();
        OutputStream out = su.getFileOutputStream(f, false);
        out.write(7);
        out.close();
        assertTrue(su.renameTo(f, g));
        assertFalse(su.exists(f));
        InputStream in = su.getFileInputStream(g);
        assertEquals(7, in.read());
        in.close();
        assertTrue(su.delete(g));
        // g is gone now, so opening it must fail with the plain FileNotFoundException.
        try {
            su.getFileInputStream(g);
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
    }
}
