package com.zalnoren.util.log;

import com.zalnoren.mbs.framework.event.Queue;

/**
 * Package private queue for log-entries.
 */
final class LogEntryQueue extends Queue {
  LogEntryQueue(int size) {
    super(size);
  }

  /**
   * Put new log entry in the queue.
   * Insert, then sort by time-stamp property
   */
  public final void put(Object element) {
    //ensure queue has enough capacity
    if(this.count == queue.length) {
      //resize queue
      resize(true);
    } //end of if ()
    
    //add the element
    queue[++last == queue.length ? last = 0 : last] = element;
    
    //increase the element count
    ++this.count;
    
    //"bubble sort" a little too .. but no array copy
    int index1 = last, index2 = 0;
    // Runs count-1 times from the newest slot backward, letting the new entry sink below any later
    // time-stamp. Earlier entries are already ordered, so a single pass is enough.
    for(int i = 0; this.count > i + 1; i++) {
        index2 = index1;
        // Wraps around from slot 0 to the end of the circular array.
        if(--index1 == -1) {
          index1 = queue.length - 1;
        } //end of if ()        
        // Equal time-stamps are not swapped, so insertion order is kept for ties.
        if(((LogEntry) this.queue[index2]).tstamp < ((LogEntry) this.queue[index1]).tstamp) {
          Object tmp = this.queue[index1];
          this.queue[index1] = this.queue[index2];
          this.queue[index2] = tmp;
        } //end of if ()
    } //end of for ()
  }
  
  private final static LogEntry [] EMPTY = new LogEntry[0];
  final LogEntry [] flushAndGet() {
    if(0 == this.count) {
      //nothing to flush
      return EMPTY;
    } //end of if ()
    // The returned array holds entries oldest first, in queue order.
    LogEntry [] ret = new LogEntry [count];
    // Copying from an all-null array clears the slots, so flushed entries are not kept reachable
    // by the queue.
    LogEntry [] nulls = new LogEntry [count];
    // Contiguous case. When first+count equals the length exactly, the else branch runs with a
    // zero-length second copy, which is still correct.
    if(this.first + this.count < this.queue.length) {
      System.arraycopy(this.queue, this.first, ret, 0, this.count);
      System.arraycopy(nulls, 0, this.queue, this.first, this.count);
    } else {
      int len = this.queue.length - this.first;
      System.arraycopy(this.queue, this.first, ret, 0, len);
      System.arraycopy(this.queue, 0, ret, len, count - len);
      System.arraycopy(nulls, 0, this.queue, this.first, len);
      System.arraycopy(nulls, len, this.queue, 0, this.count - len);
    } //end of if ()
    // The reset leaves the queue empty, and the next put lands at slot 0.
    this.count = 0;
    this.first = 0;
    this.last = -1;
    return ret;
  }


}
