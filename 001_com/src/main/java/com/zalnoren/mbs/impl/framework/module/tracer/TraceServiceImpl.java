/*
 * Encodes trace calls from one source into binary records and either sends each record straight to
 * the shared logger or buffers it for a background processor. On the asynchronous path, trace
 * appends the record under lock and wakes TraceFactory.processor. getLog drains the same queue
 * under that lock, and the queue is only created on the first asynchronous trace.
 */
package com.zalnoren.mbs.impl.framework.module.tracer;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.tracer.TraceService;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TraceServiceImpl implements TraceService {

  private Object lock = new Object();
  private Queue queue = null;
  private long source;

  TraceServiceImpl(long bndl) {
    this.source = bndl;
  }

  public void trace(int module, int msgID, String msg, boolean synch) {
    // The thread mark is undone in the finally block only when markCurrent0 returned a thread.
    Thread thread = PrivThManagerImpl.markCurrent0();
    try {
      if (TraceFactory.debug) System.out
          .println("[TraceServiceImpl]: Creating log for: module=" + module +
              " with msgID=" + msgID
      );
      byte[] rr = makeLog(source, module, msgID, msg);
      boolean notify = false;
      if (synch) {
        try {
          // Synchronous records skip the queue and the processor wake-up, and an IOException from
          // the send drops the record silently.
          TraceFactory.logger.sendLogSynch(rr);
        } catch (IOException e) {
        }
      } else {
        synchronized (lock) {
          if (queue == null) {
            queue = new Queue(TraceFactory.MESSAGES_IN_QUEUE);
          }

          // When the queue is full, one entry is taken out with get before the new record is put,
          // so the size stays at most MESSAGES_IN_QUEUE.
          if (queue.size() == TraceFactory.MESSAGES_IN_QUEUE) {
            if (TraceFactory.debug) System.out
                .println("[TraceServiceImpl]: Limit for size of message queue of bundle " +
                    source + " reached. Old messages will be lost."
                );
            queue.get();
          }

          queue.put(rr);
          notify = true;
        }
      }
  
      if (notify) {
        synchronized (TraceFactory.processor) {
          // reset the processor's idle state and wake it up if it is waiting
          TraceFactory.processor.iterations = 0;
          TraceFactory.processor.state &= 0xfb;
          if ((TraceFactory.processor.state & 8) != 0) {
            TraceFactory.processor.notifyAll();
          }
        }
      }
    } finally {
      if (thread != null) PrivThManagerImpl.unmark0(thread);
    }
  }

  private static byte[] makeLog(long source, int module, int msgID, String msg) {
    // Only the low 16 bits of module are used: the high byte is the module id and the low byte the
    // submodule id, so 0x0102 gives 1 and 2.
    module &= 0xffff;
    int moduleId = module >> 8;
    int subModuleId = module & 0xff;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(175);
    int TRACE_LOG_MASK = 0; // marks which fields are omitted from the log
    int mask=TRACE_LOG_MASK;
    // Each zero or null field sets its bit in mask and is left out of the body. For example,
    // module 0x0005 with a null msg gives mask 1|8 = 9 and writes only the submodule byte.
    if (moduleId == 0) {
      final int MODULE_MASK = 1;
      mask|=MODULE_MASK;
    }
    if (subModuleId == 0) {
      final int SUBMODULE_MASK = 2;
      mask|=SUBMODULE_MASK;
    }
    if (msgID == 0) {
      final int MSGID_MASK = 4;
      mask|=MSGID_MASK;
    }
    if (msg == null) {
      final int MSG_MASK = 8;
      mask|=MSG_MASK;
    }
    // The record layout is the mask byte, the source long, the optional module and submodule
    // bytes, the timestamp long, the optional msgID int and message, then the thread name and the
    // thread group name.
    bos.write((byte)(mask & 0xff));
    TraceFactory.writeLong(bos, source);
    if (moduleId != 0) bos.write((byte)(moduleId & 0xff));
    if (subModuleId != 0) bos.write((byte)(subModuleId & 0xff));
    long timeNow = System.currentTimeMillis();
    TraceFactory.writeLong(bos, timeNow);  
    if (msgID != 0) TraceFactory.writeInt(bos, msgID);
    if (msg != null) TraceFactory.writeString(bos, msg);
    Thread currentThread = Thread.currentThread();
    TraceFactory.writeString(bos, currentThread.getName());
    TraceFactory.writeString(bos, currentThread.getThreadGroup().getName());
    try {
      bos.flush();
    } catch(Exception ex){}
    return bos.toByteArray();
  }

  byte[] getLog() {
    synchronized (lock) {
      // Returns null when the queue is empty or was never created; otherwise it removes and
      // returns one record.
      if (queue == null || queue.size() == 0) return null;
      return (byte[]) queue.get();
    }
  }

}
