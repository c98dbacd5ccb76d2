/*
 * Checks that BootImpl.extractString skips an XML comment that mentions the tag and returns the
 * body of the real bundle element.
 */
package com.zalnoren.mbs.impl.framework.module.boot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootImplTest {

    @Test
    public void aTagRightAfterACommentThatNamesItIsFound() {
        String section = "<section>\n<!-- the base bundle -->\n<bundle>\n<name>a.jar</name>\n</bundle>\n</section>";
        assertEquals("<name>a.jar</name>", BootImpl.extractString(section, "bundle").trim());
    }
}
