package com.zalnoren.mbs.impl.framework;

/**
 * A special type ClassLoader used for the org.osgi.framework package
 */
final class SysLoader extends ClassLoader {

}
