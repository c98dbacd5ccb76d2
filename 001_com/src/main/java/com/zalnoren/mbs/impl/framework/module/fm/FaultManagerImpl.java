package com.zalnoren.mbs.impl.framework.module.fm;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.text.DateFormat;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * {@link FaultManager} default implementation.
 */
public final class FaultManagerImpl implements FaultManager {
  /** fault message length */
  private static final int MESSAGE_LENGTH = 80;
  /** full length */
  private static int RECORD_LENGTH = 20 + 10 + MESSAGE_LENGTH + 32;
  /** number of records in the fault file */
  private static int faultnumber;

  /** random access file of the fault file */
  private RandomAccessFile raf;
  /** fault file name */
  String filename;
  /** defines whether or not to add date to the faults */
  private boolean nodate;
  /** current record index */
  private int    currentRec;
  /** last date */
  private long   lastTime;
  /** formatted date */
  private String bdate;
  /** mark for cyclic mode */
  private boolean cyclic = false;
  /** the flag with the value of "mbs.faultmanager.qnxfix" */
  private boolean qnx_sync_fix = false;

  private final SecurityUtil securityUtil = new SecurityUtil();

  /**
   * Creates new fault manager.
   */
  public FaultManagerImpl() {
    // fault file name
    filename = Framework.sysprops.getProperty("mbs.faultmanager.file", "fasult.fm");
    // number of records
    faultnumber = Framework.getInt("mbs.faultmanager.records", 20);
    nodate = Framework.getBoolean("mbs.faultmanager.nodate");
    qnx_sync_fix = Framework.getBoolean("mbs.faultmanager.qnxfix");
    // RECORD_LENGTH and faultnumber are static, so every instance shares them; each instance built
    // with nodate set uses a record length 30 shorter.
    RECORD_LENGTH = nodate ? MESSAGE_LENGTH + 32 : 20 + 10 + MESSAGE_LENGTH + 32;
  }

  /**
   * Opens the fault file
   *
   * @param filename   the name of the fault file
   * @exception IOException  an I/O error occured.
   */
  private void openFaultFile(String filename) throws IOException {
    // A file longer than faultnumber records, or not a whole number of records, gets renamed to
    // ".bak" and a fresh file is started.
    File faultFile = new File(filename);

    // if the file is longer then it must be or it is longer but the
    // record length does not divide the length
    if (faultFile.length() > faultnumber*RECORD_LENGTH ||
        faultFile.length()%RECORD_LENGTH != 0) {
      if (FWLog.LVL >= 4 && (FWLog.faultman))
        FWLog.instance.debug(0L, "[Priviliged Threads Manager Service] [openFaultFile] Fault file is corrupted!", null);
      makeBackup(faultFile);
    }

    // open fault file
    raf = securityUtil.getRandomAccessFile(faultFile, "rw");

    // check the file length
    if (raf.length() < RECORD_LENGTH) {
      // if the file is not zero length -> is corrupted!
      if (raf.length() > 0) {
        if (FWLog.LVL >= 4 && (FWLog.faultman))
          FWLog.instance.debug(0L, NLS.fmt("[Priviliged Threads Manager Service] [openFaultFile] Fault file is corrupted! 0 < rafLength ({0}) < RECORD_LENGTH ({1})", Long.toString(raf.length()), Integer.toString(RECORD_LENGTH)), null);
        raf.close(); raf = null;
        makeBackup(faultFile);
      }
    }
    // seek to the last character position and if the character is not
    // /n then it is corruted fault file
    else {
      // Each record ends in '\n', so the last byte of the first record tells whether the file
      // still uses this record length.
      raf.seek(RECORD_LENGTH-1);
      if ((char) (raf.read()) != '\n') {
        if (FWLog.LVL >= 4 && (FWLog.faultman))
          FWLog.instance.debug(0L, "[Priviliged Threads Manager Service] [openFaultFile] Fault file is corrupted! (RECORD_LENGTH-1)-th char is not \\n", null);
        raf.close(); raf = null;
        makeBackup(faultFile);
      }
    }
    // raf is null only after a backup moved the old file away; reopening creates an empty file
    // under the same name.
    if (raf == null) {
      raf = securityUtil.getRandomAccessFile(new File(filename), "rw");
    }

    // check for fault file length
    if (raf.length() == faultnumber*RECORD_LENGTH) {
      // find first char which is ' '
      int i;
      // In cyclic mode '>' marks the next record to overwrite and every other record starts with '
      // ', so the first non-space start byte is the write position.
      for (i = 0; i < faultnumber; i++) {
        raf.seek(i*RECORD_LENGTH);
        if ((char) raf.read() != ' ')
          break;
      }
      // this is first space in the file
      if (i < faultnumber) {
        // A full file with a marker means writes wrap: each later write moves the '>' one record
        // ahead.
        cyclic = true;
        currentRec = i;
      }
      // clear file on error and make backup
      else {
        // A full file with no marker record cannot be positioned, so it is moved to backup and
        // writing starts over from record 0.
        if (FWLog.LVL >= 4 && (FWLog.faultman))
          FWLog.instance.debug(0L, "[Priviliged Threads Manager Service] [openFaultFile] Cannot find first file record!", null);
        raf.close(); raf = null;
        makeBackup(faultFile);
        raf = securityUtil.getRandomAccessFile(new File(filename), "rw");
      }
    }
    // get current record
    else
      currentRec = (int) raf.length()/RECORD_LENGTH;
  }

  /**
   * Any older ".bak" is deleted first, so only the latest corrupted file is kept.
   */
  private void makeBackup(File file) {
    if (!securityUtil.exists(file))
      return;
    File newfile = new File(file.getAbsolutePath()+".bak");
    if (securityUtil.exists(newfile))
      securityUtil.delete(newfile);
    securityUtil.renameTo(file, newfile);
  }

  /*******************************************************************
   *                            FaultManager interface definition
   *******************************************************************/
  public void fault(int action, String msg) {
    // The start tick is read only when fault-manager measuring is enabled.
    long before = FWLog.faultman ? Time.getTick() : 0;

    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      // The file is opened lazily on the first lock, so a bad file is only checked when the first
      // fault is written.
      lock();

      // write the current fault
      raf.seek(currentRec*RECORD_LENGTH);
      // does this record is first and the file is not cyclic
      if (cyclic == false && currentRec == 0) {
        // In a file that has never wrapped, the first record starts with '>' and later records
        // with ' '.
        raf.writeByte('>');
      }
      // otherwise write a space
      else {
        raf.writeByte(' ');
      }

      // get current date
      if (nodate == false) {
        // A new date string is built only when the clock has moved more than one second, or
        // backwards by that much, since the last one.
        long time = System.currentTimeMillis();
        // if time differrence is not greater than 1000 msec
        // then skipt long date computation process
        if (Math.abs(lastTime-time) > 1000 || bdate == null) {
          // write date into the record
          bdate = DateFormat.format(time);
          lastTime = time;
        }
        // write the date into the file
        raf.writeBytes(bdate);
        // write space after date
        raf.write(' ');
      }

      // write the action
      String actionMsg = null;
      // Every action label is 30 characters. An action outside 0..4 leaves actionMsg null, and
      // writeBytes then throws a NullPointerException, which the IOException handler does not
      // catch.
      switch (action) {
        case 0:
        	actionMsg = "LOG:                          ";
            break;
        case 1:
        	actionMsg = "FW_RESTART:                   ";
            break;
        case 2:
        	actionMsg = "FW_CLEAN_RESTART:             ";
            break;
        case 3:
        	actionMsg = "OS_RESTART:                   ";
            break;
        case 4:
        	actionMsg = "OS_CLEAN_RESTART:             ";
            break;
      }
      raf.writeBytes(actionMsg);

      // write the message and shape it to MESSAGE_LENGTH chars
      raf.writeBytes(new String(shape(msg, MESSAGE_LENGTH))+"\n");

      // get next record
      currentRec++;

      // Once the last slot is filled, writing wraps to record 0 and stays cyclic.
      if (currentRec == faultnumber) {
        currentRec = 0;
        raf.seek(0);
        cyclic = true;
      }

      // if this is cyclic then write end mark
      if (cyclic) {
        // This overwrites the first byte of the next record with '>', so a reopen finds the same
        // position. Before a wrap the file ends at the current record, so this byte only marks
        // position 0.
        raf.writeByte('>');
      }
    }
    catch (IOException e) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L, "[Priviliged Threads Manager Service] [fault] Cannot write fault to file!", null);
      }
    } finally {

      // With the qnxfix property set, the file is closed and reopened after every fault,
      // presumably so the data reaches the file.
      if (qnx_sync_fix && raf != null) {
        try {
          raf.close();
          raf = securityUtil.getRandomAccessFile(new File(filename), "rw");
        } catch (IOException e) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0L, "Error occurred while closing RandomAccessFile!", e);
          }
        }
      }

      // Unlocking happens in finally, so a failed write never leaves other callers waiting.
      unlock();
      if (FWLog.faultman) {
        FWLog.instance.measure(NLS.fmt("[Priviliged Threads Manager Service] Logging fault took: {0}", String.valueOf((Time.getTick() - before))), false);
      }

      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  /**
   * Closes the fault file if it was opened; a later fault opens it again.
   */
  void close() {
    if (first) {
      return;
    }
    try {
      lock();
      if (raf != null) {
        raf.close();
      }
    } catch (IOException e) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L, "Error occurred while closing RandomAccessFile!", e);
      }
    } finally {
      raf = null;
      first = true;
      unlock();
    }
  }

  /**
   * Shapes the given input string to the given length. If the string is
   * less then <code>length</code> then spaces are added, on the other hand
   * if the string is longer then the substring of the string is returned with
   * size <code>length</code>.
   *
   * @param msg   string to be shaped
   * @param length   length of the returned string
   *
   * @return the shaped string
   */
  private char[] shape(String msg, int length) {
    char[] toReturn = new char[length];
    char[] chars = msg.toCharArray();

    // A message longer than length is cut off. A shorter one is padded with spaces (32), e.g. a
    // 5-char message gets 75 spaces at MESSAGE_LENGTH 80.
    System.arraycopy(chars, 0, toReturn, 0, chars.length < length ? chars.length : length);
    if (chars.length < length)
      for (int i = chars.length; i < length; i++)
        toReturn[i] = 32;

    return toReturn;
  }



  /*******************************************************************
   *                                    synchronization mechanism
   *******************************************************************/
    Object synch = new Object();
    int waiting = 0;
    boolean first = true;
    boolean locked = false;

    /**
     * This is a hand-made mutex held across the whole file write. Interrupts while waiting are
     * swallowed and the wait repeats.
     */
    void lock() throws IOException {
      synchronized (synch) {
        while (locked) {
          try {
            waiting++;
            synch.wait();
          }
          catch (Exception e) {}
          waiting--;
        }
        locked = true;
      }
      // first is checked outside synch but only while locked is held, so openFaultFile runs once.
      if (first) {
        openFaultFile(filename);
        first = false;
      }
    }

    void unlock() {
      synchronized (synch) {
        locked = false;
        // Waiters are woken only when the waiting count shows there are any.
        if (waiting>0)
          synch.notifyAll();
      }
    }
}
