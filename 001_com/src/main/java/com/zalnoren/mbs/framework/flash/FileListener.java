package com.zalnoren.mbs.framework.flash;

import java.io.File;

/**
 * This interface should be implemented by the objects that
 * listen for completion of write operation on some file ({@link FlashManager}).
 * They will be notify as soon as their related file
 * is successfully flushed to flash.
 */
public interface FileListener {

    /**
     * Notify the listener that its pending file
     * has been successfully flushed to flash.
     *
     * @param file the flushed file
     */
    public void flushed(File file);

}
