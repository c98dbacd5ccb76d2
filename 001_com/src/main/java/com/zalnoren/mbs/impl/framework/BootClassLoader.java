/*
 * A final class loader built with a null parent, so parent delegation goes straight to the
 * bootstrap loader.
 */
package com.zalnoren.mbs.impl.framework;

final class BootClassLoader extends ClassLoader {
    protected BootClassLoader() {
        super(null);
    }

}
