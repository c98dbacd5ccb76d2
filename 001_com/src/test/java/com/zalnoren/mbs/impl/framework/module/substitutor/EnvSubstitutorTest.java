/*
 * Checks that EnvSubstitutor replaces ${NAME} with environment values. Unknown names are left as
 * written, and a doubled escape char gives the literal text. The escape char can be changed on the
 * shared instance.
 */
package com.zalnoren.mbs.impl.framework.module.substitutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeNotNull;

import org.junit.Test;

import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;

public class EnvSubstitutorTest {

    @Test
    public void environmentVariablesAreSubstitutedUnlessEscaped() {
        String path = System.getenv("PATH");
        // If PATH is not set the test is skipped, not failed.
        assumeNotNull(path);
        VariableSubstitutor s = EnvSubstitutor.INSTANCE;
        assertEquals("p=" + path + " u=${NO_SUCH_VARIABLE_C1}", s.substitute("p=${PATH} u=${NO_SUCH_VARIABLE_C1}"));
        // With the default escape char, $$ before a reference keeps ${PATH} literal.
        assertEquals("${PATH}", s.substitute("$${PATH}"));
        // INSTANCE is shared, so the escape char is put back in the finally block to keep other
        // users unaffected.
        assertSame(s, s.setEscapeChar('!'));
        try {
            // With ! as escape, !${PATH} stays literal, while $${PATH} is an ordinary $ followed
            // by a substituted reference.
            assertEquals("${PATH} $" + path, s.substitute("!${PATH} $${PATH}"));
        } finally {
            s.setEscapeChar('$');
        }
    }
}
