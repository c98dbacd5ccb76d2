/*
 * Drives EventThread through a recording subclass. Events queued before and after start are
 * handled in order on the event thread. A thread stuck in an event is replaced by ping with a new
 * thread that takes over the same queue, while the old one finishes its event and exits. Both
 * tests stop their threads by setting bit 1 of state and waking the queue's waiters.
 */
package com.zalnoren.mbs.framework.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventThreadTest {

  /** Records the events it handles; the event "hang" blocks until released. */
  static class Recorder extends EventThread {
    final List<Object> seen;
    final CountDownLatch release;
    Recorder replacement;

    Recorder(Queue q, List<Object> seen, CountDownLatch release) {
      super(null, "Test Events #", q);
      this.seen = seen;
      this.release = release;
    }

    Recorder(Recorder old) {
      super(old);
      this.seen = old.seen;
      this.release = old.release;
    }

    public void processEvent() {
      // Setting bad and time while the event runs is what checkTime reads as an event in progress.
      bad = element;
      time = 1;
      if ("hang".equals(element)) {
        try {
          // With the latch at zero this returns at once; the ten seconds bound the wait if a test
          // never releases the latch.
          release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
      }
      seen.add(element + "@" + Thread.currentThread().getName());
      bad = null;
      time = 0;
    }

    public boolean checkTime() {
      return !thread.isAlive() || bad != null && time > 0;
    }

    public int getThreadPriority() {
      return Thread.NORM_PRIORITY;
    }

    /**
     * Marks this thread retired in bit 1 of state before starting the copy, which shares the
     * record list and the latch.
     */
    public void newEventDispatcher() {
      state |= 1;
      replacement = new Recorder(this);
      replacement.start();
    }

    public void print(Throwable t) {
    }
  }

  private static void waitForSize(List<Object> list, int size) throws InterruptedException {
    // Polls for up to five seconds (500 rounds of 10 ms) and returns without failing; the
    // assertion that follows reports any shortfall.
    for (int i = 0; i < 500 && list.size() < size; i++) {
      Thread.sleep(10);
    }
  }

  @Test
  public void queuedEventsAreDeliveredInOrderOnTheEventThread() throws Exception {
    List<Object> seen = new CopyOnWriteArrayList<>();
    Recorder t = new Recorder(new Queue(2), seen, new CountDownLatch(0));
    for (int i = 0; i < 5; i++) {
      t.addEvent("e" + i, true);
    }
    t.start();
    t.addEvent("e5", true);
    waitForSize(seen, 6);
    assertEquals("[e0@Test Events #1, e1@Test Events #1, e2@Test Events #1, e3@Test Events #1, "
        + "e4@Test Events #1, e5@Test Events #1]", seen.toString());
    synchronized (t.queue) {
      t.state |= 1;
      t.queue.notifyAll();
    }
    t.getThread().join(5000);
    assertTrue(!t.getThread().isAlive());
  }

  @Test
  public void pingReplacesAHungThreadWhichTakesOverTheQueue() throws Exception {
    List<Object> seen = new CopyOnWriteArrayList<>();
    CountDownLatch release = new CountDownLatch(1);
    Recorder t = new Recorder(new Queue(4), seen, release);
    t.start();
    t.addEvent("hang", true);
    // Waits until the thread is inside the hanging event, so that next is queued behind an event
    // that blocks.
    for (int i = 0; i < 500 && !"hang".equals(t.bad); i++) {
      Thread.sleep(10);
    }
    t.addEvent("next", true);
    t.ping();
    Recorder r = t.replacement;
    assertNotSame(t.getThread(), r.getThread());
    waitForSize(seen, 1);
    assertEquals("[next@Test Events #2]", seen.toString());

    // the retired thread finishes its event, then exits instead of taking more
    release.countDown();
    t.getThread().join(5000);
    assertTrue(!t.getThread().isAlive());
    r.addEvent("last", true);
    waitForSize(seen, 3);
    assertEquals("[next@Test Events #2, hang@Test Events #1, last@Test Events #2]", seen.toString());
    t.ping(); // dead, but retired: it is not replaced again
    assertTrue(t.replacement == r);
    synchronized (r.queue) {
      r.state |= 1;
      r.queue.notifyAll();
    }
  }
}
