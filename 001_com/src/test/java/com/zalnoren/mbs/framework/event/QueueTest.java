/*
 * Checks Queue as a growing ring: put appends, get takes from the front, and add(i, o) inserts at
 * position i counted from the front.
 */
package com.zalnoren.mbs.framework.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueueTest {

  @Test
  public void addInsertsByPositionAcrossTheRingEndAndWhenFull() {
    Queue q = new Queue(4);
    q.put("a");
    q.put("b");
    q.put("c");
    q.get();
    q.get();
    q.put("d");
    q.put("e"); // the ring now wraps: c d e from slot 2
    // Position 1 follows c, giving c x d e.
    q.add(1, "x");
    assertEquals(4, q.size());
    assertEquals("c", q.get(0));
    assertEquals("x", q.get(1));
    assertEquals("e", q.get(3));
    q.add(0, "y"); // full: grows first
    // Position 5 is the end of y c x d e, so z follows e.
    q.add(5, "z");
    q.put("w");
    StringBuilder sb = new StringBuilder();
    while (q.size() > 0) {
      sb.append(q.get());
    }
    assertEquals("ycxdezw", sb.toString());
  }

  @Test
  public void aQueueOfOneGrowsToKeepTheSecondItem() {
    Queue q = new Queue(1);
    q.put("a");
    q.put("b");
    assertEquals(2, q.size());
    assertEquals("a", q.get());
    assertEquals("b", q.get());
  }
}
