package com.zalnoren.mbs.framework.event;

import com.zalnoren.util.log.LogEntry;

/**
 * A priority queue that puts new objects (i.e. {@link LogEntry}) into the
 * correct position that depends on their timestamps.
 */
public class TimePriorityQueue extends Queue {


    /**
     * Creates empty time priority <i>queue</i> of given
     * initial <i>size</i>.
     *
     * @param size the initial size of the priority queue
     * @exception NegativeArraySizeException If <i>size</i>
     *            is negative
     */
    public TimePriorityQueue(int size) {
        // The size check runs only after the superclass constructor has been given the value.
        super(size);
        if (size < 0) {
            throw (new NegativeArraySizeException("Negative size - " + size));
        }
    }

    /**
     * Puts the {@link LogEntry} into the correct position (based on its
     * timestamp) in this queue. Objects that are not log entries are ignored.
     *
     * @param obj the object to be put in the queue
     */
    public void put(Object obj) {
        if (!(obj instanceof LogEntry)) {
            return;
        }
        LogEntry ob = (LogEntry) obj;
        int i;
        // Scans past every entry whose timestamp is less than or equal to the new one, so entries
        // with equal timestamps keep arrival order and the new one goes after them. Each put is
        // linear in the queue length.
        for (i = 0; i < size() && ob.tstamp >= ((LogEntry) get(i)).tstamp; i++) {
        }
        add(i, ob);
    }

}
//end of TimePriorityQueue class
