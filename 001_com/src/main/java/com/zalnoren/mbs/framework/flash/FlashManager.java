package com.zalnoren.mbs.framework.flash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FlashManager service is intended to provide transparent access to files
 * based on the flash storage device. The manager itself offers methods for 
 * obtaining a <code>File</code> object, an <code>InputStream</code> or an 
 * <code>OutputStream</code> for a given file based on a flash, it is used when 
 * input/output stream cannot be obtained directly through the File object (e.g.
 * when the file is compressed).
 */
public interface FlashManager {

    /**
     * Obtain a File object from a FileObject. If there's no such 
     * file based on the flash storage device then this method would
     * return a file which exists only on the flash. Otherwise it would 
     * create a file copy on the flash.
     * 
     * @param jarFile a File object from which to obtain the handle
     * @return the flash file handle
     */
    public File getFile(File jarFile);

    /**
     * Obtain an InputStream for the file passed as an argument.
     * 
     * @param file the file object to obtain input stream for       
     * @return the input stream
     * @throws IOException
     */
    public InputStream getInputStream(File file) throws IOException;

    /**
     * Obtain an OutputStream for the file passed as an argument.
     * 
     * @param file the file object to obtain output stream for
     * @return the output stream
     * @throws IOException
     */
    public OutputStream getOutputStream(File file) throws IOException;

    /**
     * Flush the specified file to flash.
     * 
     * @param file the file to flush on flash      
     * @param l the file listener to notify when the file is flushed to flash
     */
    public void flushFile(File file, FileListener l);

}
