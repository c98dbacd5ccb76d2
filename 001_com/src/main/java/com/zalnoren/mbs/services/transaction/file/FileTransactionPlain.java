/*
 * Makes file changes undoable. mark copies a file to a temp snapshot before it is modified or
 * removed, and records create and remove operations as bit flags per File. commit deletes the
 * snapshots and any files flagged as temp creations. rollback copies each snapshot back over its
 * original path, then deletes files flagged with either create flag. Both finish in cleanup, which
 * empties the flag log and snapshot table so the same object can run another transaction.
 */
package com.zalnoren.mbs.services.transaction.file;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Basic implementation of filesystem transaction support.
 */
public class FileTransactionPlain
  implements FileTransaction {

  public void init(TransactionContext transactionContext) {
      // Subclasses may override this method and use the
      // transaction context.
  }
  
  //used to keep the log of the operations 
  private HashObjIntNS fileOps;
  //maps the absolute path of an original file to its temporary snapshot copy
  private Hashtable    snapshots;
  
  public void mark(int operation, File file) throws IOException {
    switch (operation) {
    case FileTransactionResource.FILE_REMOVE:
      // A missing file is ignored. Otherwise it is snapshotted before deletion so rollback can
      // recreate it.
      if (file.exists()) {
        takeSnapshot(file);
        setFlag(operation, file);
        file.delete();
      }
      break;
      
    case FileTransactionResource.FILE_CREATE:
    case FileTransactionResource.FILE_CREATE_TEMP:
      // A new file gets only a flag and no snapshot, so cleanup can delete it later.
      if (!file.exists()) {
        setFlag(operation, file);
        break;
      }
      
    // A create on a file that already exists falls through to here and is treated as a modify, so
    // rollback restores its old content instead of deleting it.
    case FileTransactionResource.FILE_MODIFY: 
      takeSnapshot(file);
    }
  }
  
  /**
   * cleanup(true) deletes only files flagged as temp creations and keeps ordinary created files.
   */
  public final void commit() {
    if (snapshots != null) {
      for (Enumeration e = snapshots.elements(); e.hasMoreElements();) {
        File snapshotFile = (File)e.nextElement();
        snapshotFile.delete();
      }
    }
    cleanup(true);
  }
  
  /**
   * A failed restore is printed and skipped, which leaves that snapshot on disk while the loop
   * goes on. cleanup(false) then deletes every created file.
   */
  public final void rollback() {
    if (snapshots != null) {
      for (Enumeration e = snapshots.keys(); e.hasMoreElements();) 
      {
        String origFilePath = (String)e.nextElement();
        File snapshotFile = (File)snapshots.get(origFilePath);
        File origFile = new File(origFilePath);
        
        try {
          copy(snapshotFile, origFile);
          snapshotFile.delete();
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    } 
    cleanup(false);
  }

  /**
   * Snapshots are keyed by absolute path, so different File objects for one path share a snapshot.
   * Only the first call copies, so the snapshot keeps the content from before the first change.
   */
  private final void takeSnapshot(File file) throws IOException {
    String abs = file.getAbsolutePath();
    if (snapshots == null) {
      snapshots = new Hashtable(2);
    }
    
    File to = (File)snapshots.get(abs);
    if (to == null) {
      to = File.createTempFile("fileTransactionResource", ".tmp");
      copy(file, to);   
      snapshots.put(abs, to);
    }
  }

  /**
   * Null keys are skipped. With tempOnly the mask is FILE_CREATE_TEMP; otherwise it is
   * FILE_CREATE_TEMP | FILE_CREATE.
   */
  private final void cleanup(boolean tempOnly) {
    if (fileOps != null && fileOps.size() > 0) {
      Object[] keys = fileOps.keys;
      int[]    values = fileOps.values;
      
      for (int i = 0; i < keys.length; i++) {
        // created temp files are always deleted
        int mask = FileTransactionResource.FILE_CREATE_TEMP;
        if (!tempOnly) { // created files are deleted as well
          mask |= FileTransactionResource.FILE_CREATE;
        }
          
        if (keys[i] != null && (values[i] & mask) != 0) {
          File file = (File)keys[i];
          if (file.exists()) {
            file.delete();
          }
        }
      }
      fileOps.removeAll();
    }  
    if (snapshots != null) {
      snapshots.clear();
    }
  }
  
  /**
   * ORs the flag into any earlier flag for the same File, so repeated marks accumulate bits.
   */
  private final int setFlag(int flag, File file) {
    if (fileOps == null) {
      fileOps = new HashObjIntNS(2);
    }
    
    int _flag = getFlag(file) | flag;
    fileOps.put(file, _flag);
    return _flag;
  }
    
  /**
   * Returns 0 when the log does not exist yet or has no entry for the file.
   */
  private final int getFlag(File file) {
    try {
      return fileOps != null ? fileOps.get(file) : 0;
    }
    catch (NoSuchElementException e) {
      return 0;
    }
  }
  
  private static final int    COPY_BUFFER_SIZE = 4096;
  
  /**
   * Copies in 4096-byte chunks until read returns -1. The target is truncated, not appended to.
   */
  private static final void copy(File from, File to) throws IOException {
    InputStream  in  = new FileInputStream(from);
    OutputStream out = new FileOutputStream(to);
    byte[] buffer = new byte[COPY_BUFFER_SIZE];
    
    int len = 0;
    while (len != -1) {
      len = in.read(buffer, 0, COPY_BUFFER_SIZE);
      if (len != -1) {
        out.write(buffer, 0, len);
      }
    }
    
    in.close();
    out.close();
  }
}
