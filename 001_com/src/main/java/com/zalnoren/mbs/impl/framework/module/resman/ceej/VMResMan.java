/*
 * Receives the VM's resource callbacks for files, file streams, random access files, sockets,
 * threads and out-of-memory events, and forwards each to the shared CeejResourceManager, printing
 * a trace line first when the matching debug flag is on. Write sizes go to traceFileWrite as
 * positive deltas on append and as a negative delta on delete. The resource manager's allOpen list
 * of file names is filled when a FileOutputStream opens by name and emptied when the File is
 * deleted. Output streams are tracked by their FileDescriptor where one can be obtained.
 */
package com.zalnoren.mbs.impl.framework.module.resman.ceej;

import ceej.lang.rm.ObjectHeap;
import ceej.lang.rm.ResourceException;
import ceej.lang.rm.ResourceManager;

import com.zalnoren.mbs.impl.framework.FWLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

class VMResMan extends ResourceManager {
  private CeejResourceManager resman;
  private boolean debug;
  /**
   * Gates the file-related trace lines separately from debug, which covers sockets, threads and
   * out-of-memory.
   */
  private boolean debugFile = false;
  
  VMResMan(CeejResourceManager resman, boolean debug) {
    this.resman = resman;
    this.debug = debug;
  }

  public void appendFile(File file, long bytes) throws IOException {
    if(debugFile) {
      System.out.println("[CEEJ] append file " + bytes);
    }
    resman.traceFileWrite(bytes); // report to the resource manager
  }

  public void appendFileOutputStream(FileOutputStream fos, long bytes) throws IOException {
    if(debugFile) {
      System.out.println("[CEEJ] append file " + bytes);
    }
    resman.traceFileWrite(bytes); // report to the resource manager
  }

  public void appendRandomAccessFile(RandomAccessFile file, long bytes) throws IOException {
    if(debugFile) {
      System.out.println("[CEEJ] append file " + bytes);
    }
    resman.traceFileWrite(bytes); // report to the resource manager
  }

  public void deleteFile(File file) {
    if(debugFile) {
      System.out.println("[CEEJ] delete file " + file);
    }
    // allOpen holds path strings, so the File is matched by its toString form and only the first
    // match is removed.
    int ind = resman.allOpen.indexOf(file.toString());
    if(ind != -1) {
      resman.allOpen.remove(ind);
    }
    resman.fileClosed(file); 
    // The file's length is reported as a negative write so tracked usage shrinks, e.g. deleting a
    // 4096-byte file reports -4096.
    resman.traceFileWrite(-file.length()); // report to the resource manager
  }

  public void deleteFileOutputStream(FileOutputStream fos) {
    if(debugFile) {
      System.out.println("[CEEJ] close file");
    }
    // The close is reported under the descriptor, the same key used on open when getFD succeeded;
    // if no descriptor is found, no close is reported.
    FileDescriptor fd = getFD(fos);
    if(fd != null) {
      resman.fileClosed(fd); 
    }
  }

  public void deleteRandomAccessFile(RandomAccessFile file) {
    if(debugFile) {
      System.out.println("[CEEJ] close file");
    }
    resman.fileClosed(file); 
  }

  public void deleteSocket(Socket socket) {
    if(debug) {
      System.out.println("[CEEJ] close socket");
    }
    resman.socketDeleted(socket); 
  }

  public void deleteThread(Thread thread) {
    if(debug) {
      System.out.println("[CEEJ] delete thread " + thread);
    }
    resman.removeThread(thread, null);
  }

  public void newFile(File file) throws ResourceException {
    if(debugFile) {
      System.out.println("[CEEJ] create file object for " + file);
    }
  }

  public void newFileOutputStream(FileOutputStream fos, String fileName) throws ResourceException {
    if(debugFile) {
      System.out.println("[CEEJ] open file " + fileName);
    }
    // The contains check keeps each name in the list once, so the single remove in deleteFile
    // clears it.
    if(!resman.allOpen.contains(fileName)) {
      resman.allOpen.add(fileName);
    }
    FileDescriptor fd = getFD(fos); 
    // If getFD fails, the stream object itself is registered as the open file.
    resman.fileOpened(fd != null ? fd : (Object)fos); 
  }

  public void newFileOutputStream(FileOutputStream fos, FileDescriptor fd) throws ResourceException {
    if(debugFile) {
      System.out.println("[CEEJ] open file");
    }
    resman.fileOpened(fd);
  }

  public void newRandomAccessFile(File file, String mode) throws ResourceException {
    if(debugFile) {
      System.out.println("[CEEJ] open RA file(file, string) " + file + " " + mode);
    }
    resman.fileOpened(file);
  }

  public void newRandomAccessFile(String name, String mode) throws ResourceException {
    if(debugFile) {
      System.out.println("[CEEJ] open RA file(string, string) " + name + " " + mode);
    }
    resman.fileOpened(name);
  }

  public void newSocket(Socket socket) throws ResourceException {
    if(debug) {
      System.out.println("[CEEJ] create socket");
    }
    resman.socketCreated(socket);
  }

  public void newThread(Thread thread, ThreadGroup group) throws ResourceException {
    if(debug) {
      System.out.println("[CEEJ] create thread " + thread);
    }
    resman.checkThreadCreation(thread);
  }

  public void outOfMemory(ObjectHeap inHeap, long inBytes) {
    if(debug) {
      System.out.println("[CEEJ] OOM " + inHeap.getName() + " with " + inBytes);
    }
    resman.incOOM(inHeap);
  }


  /**
   * Returns null on IOException, logging the error only when logErrors is set and the log level is
   * at least 2.
   */
  private FileDescriptor getFD(FileOutputStream fos) {
    try {
      return fos.getFD();
    } catch(IOException ioe) {
      if(CeejResourceManager.logErrors && FWLog.LVL >= 2) {
        FWLog.instance.error(0L, "[Resman] Unable to get a file descriptor for a file output stream!", ioe);
      }
    }
    return null;
  }
  
}
