package com.zalnoren.util.pool;

/**
 * A pool of reusable objects. getObject() hands out a released object when there is one and
 * creates a new one otherwise (with the {@link ObjectCreator}, or with the public no-argument
 * constructor of the class). Released objects are kept for reuse; the store starts with room
 * for size objects and grows by increment.
 */
public class ObjectPool {

  private final ObjectCreator creator;
  private final Class clazz;
  /**
   * At least 1, so a full store always grows when an object is released.
   */
  private final int increment;
  private Object[] free;
  private int count;

  public ObjectPool(Class clazz, int size, int increment) {
    this(null, clazz, size, increment, 0);
  }

  public ObjectPool(ObjectCreator creator, int size, int increment) {
    this(creator, null, size, increment, 0);
  }

  /**
   * @param min the number of objects created at once, ready in the pool
   */
  public ObjectPool(ObjectCreator creator, int size, int increment, int min) {
    this(creator, null, size, increment, min);
  }

  private ObjectPool(ObjectCreator creator, Class clazz, int size, int increment, int min) {
    this.creator = creator;
    this.clazz = clazz;
    this.increment = increment > 0 ? increment : 1;
    // At least min slots, so the objects created up front fit.
    free = new Object[Math.max(size, min)];
    while (count < min) {
      free[count++] = create();
    }
  }

  private Object create() {
    try {
      // Checked exceptions from the creator or from reflection are wrapped; runtime exceptions
      // pass unchanged.
      return creator != null ? creator.getInstance() : clazz.getDeclaredConstructor().newInstance();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Cannot create a pooled object", e);
    }
  }

  public Object getObject() {
    synchronized (this) {
      if (count > 0) {
        Object o = free[--count];
        // Cleared so the pool keeps no reference to an object it has handed out.
        free[count] = null;
        return o;
      }
    }
    // Created outside the lock, so a slow creator does not block releases or other getObject
    // calls.
    return create();
  }

  /** Returns o to the pool; o must not be used by the caller after this. */
  public synchronized void releaseObject(Object o) {
    if (o == null) {
      return;
    }
    // Nothing checks for duplicates: an object released twice is stored twice. The store never
    // shrinks. Example: length 4 and increment 2 give length 6 when a fifth object is released.
    if (count == free.length) {
      Object[] tmp = new Object[count + increment];
      System.arraycopy(free, 0, tmp, 0, count);
      free = tmp;
    }
    free[count++] = o;
  }
}
