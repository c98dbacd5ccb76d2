package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A helper class that measures the event time.
 */
class MicroBench {

    /**
     * Only the root instance uses events. The per-event child instances use event, count, total
     * and start.
     */
    private Hashtable events;
    private String event;
    private int count;
    private long total;
    private long start;

    /**
     * Creates a <code>MicroBench</code> instance.
     */
    public MicroBench() {
    }

    /**
     * @return the string representation of all measured timings.
     */
    public final String toString() {
        if (events == null)
            return "";
        StringBuffer sb = new StringBuffer();
        // This locks the local buffer, not events, so the loop can run while another thread
        // changes the table.
        synchronized(sb) {
            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                ((MicroBench)e.nextElement()).print(sb.append('\n'));
            }
        }
        return sb.toString();
    }

    /**
     * Starts the count for the specified event.
     *
     * @param event the event name
     * @return the current time in milliseconds
     */
    public final long begin(String event) {
        return __(event).start();
    }

    /**
     * Closes the count for the specified event.
     *
     * @param event the event name
     * @return the elapsed time in milliseconds
     */
    public final long end(String event) {
        return __(event).end();
    }

    /**
     * Resets the measure data.
     */
    public final void reset() {
        if (events != null) {
            synchronized(events) {
                Enumeration e = events.elements();
                while (e.hasMoreElements()) {
                    ((MicroBench)e.nextElement()).rst();
                }
            }
        }
    }

    /**
     * Prints the event measure data.
     */
    public void print() {
        if (events == null)
            return;
        synchronized(events) {
            Enumeration e = events.elements();
            while (e.hasMoreElements()) {
                MicroBench x = (MicroBench)e.nextElement();
                print(x.event, x.count, x.total, x.avg());
            }
        }
    }

    /**
     * Prints the specified measure data.
     */
    protected void print(String event, int count, long totalTime, double averageTime) {
        String msg = event + ": count = " + count + ", total = " + totalTime + " (ms), average = " + averageTime + " (ms)";
        FWLog.instance.measure(msg, false);
    }

    /**
     * Returns a <code>MicroBench</code> instance for the specified
     * event name.
     *
     * @param event the event name
     * @return a <code>MicroBench</code> instance for the specified
     * event name
     */
    private final MicroBench __(String event) {
        // Lazy creation is not synchronized. Two threads calling this first at the same time could
        // each create a table.
        if (events == null) {
            events = new Hashtable(5);
        }
        MicroBench e;
        synchronized(events) {
            e = (MicroBench)events.get(event);
            if (e == null) {
                events.put(event, e = new MicroBench(event));
            }
        }
        return e;
    }

    /**
     * Creates a <code>MicroBench</code> instance for the specified event name.
     *
     * @param event the event name
     */
    private MicroBench(String event) {
        this.event = event;
        rst();
    }

    /**
     * Starts counting time for this <code>MicroBench</code> instance.
     *
     * @return the current time in milliseconds
     */
    private final long start() {
        // A start of 0 means "not running". Calling begin twice without end, or end without begin,
        // throws.
        if (start != 0L)
            throw new IllegalStateException();
        return start = Time.getTick();
    }

    /**
     * Closes counting time for this <code>MicroBench</code> instance.
     *
     * @return the elapsed time in milliseconds
     */
    private final long end() {
        if (start == 0L)
            throw new IllegalStateException();
        long endTime = Time.getTick();
        long duration = endTime - start;
        start = 0L;
        count++;
        total += duration;
        return duration;
    }

    /**
     * Resets the measure data.
     */
    private final void rst() {
        count = 0;
        total = start = 0;
    }

    /**
     * @return the average time
     */
    private final double avg() {
        double time = 0;
        if (count > 0) {
            // The total is scaled by 1000 before the integer division, which keeps three decimals.
            // For a total of 10 over 3 calls: 10000/3 = 3333, giving 3.333.
            time = ((double)(total * 1000L / count)) / 1000;
        }
        return time;
    }

    /**
     * Prints the measure data to the specified buffer.
     *
     * @param sb the buffer to print the data to
     * @return the specified buffer
     */
    private final StringBuffer print(StringBuffer sb) {
        sb.append(event)
        .append(": ")
        .append("count = ")
        .append(count)
        .append(", total = ")
        .append(total)
        .append(" (ms)")
        .append(", average = ")
        .append(avg())
        .append(" (ms)");
        return sb;
    }
}
