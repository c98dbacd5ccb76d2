/*
 * Keeps objects in a circular array: put adds at the tail, get removes from the head and unget
 * pushes an item back before the head, while get(int) and add address items by offset from the
 * head. A full array grows by a step, and get shrinks a grown array once enough slots are free.
 */
package com.zalnoren.mbs.framework.event;

/**
 * Simple Queue implementation. Note :
 * not thread safe !!!
 *
 */
public class Queue{
  protected Object[] queue;

  protected int first;

  /**
   * Starts at -1 so the first put, which pre-increments, writes index 0.
   */
  protected int last = -1;

  protected int initial;

  /**
   * Needed because the head and tail indexes alone look the same for a full and an empty buffer.
   */
  protected int count;

  protected int increment;

  protected int decrement;

  public Queue(int initialSize){
    this.initial = initialSize;
    this.queue = new Object[initialSize];
    // At least 1 so tiny sizes still grow; e.g. size 4 gives increment 2 and decrement 3, so a
    // fifth put grows the array to 6.
    this.increment = Math.max(1, initial / 2);
    this.decrement = increment + increment / 2;
  }

  public void put(Object obj){
    if (count == queue.length) {
      resize(true);
    }
    queue[++last == queue.length ? last = 0 : last] = obj;
    count++;
  }

  public void unget(Object obj){
    if (count == queue.length) {
      resize(true);
    }
    queue[--first == -1 ? first = queue.length - 1 : first] = obj;
    count++;
  }

  public Object get(){
    if (count == 0) return null;
    // The resize runs before the read because it moves the head to index 0.
    if (queue.length > initial && (queue.length - count) > decrement) resize(false);
    Object obj = queue[first];
    queue[first++] = null;
    if (first == queue.length) first = 0;
    count--;
    return obj;
  }

  /**
   * Returns the item at position index, counted from the head (0 is the next item get returns).
   */
  public Object get(int index){
    if (index < 0 || index >= count) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    return queue[(first + index) % queue.length];
  }

  /**
   * Inserts the item at position index, counted from the head; the items from there on move one
   * place back. index == size() appends.
   */
  public void add(int index, Object obj){
    if (index < 0 || index > count) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    if (count == queue.length) {
      resize(true);
    }
    int len = queue.length;
    for (int i = count; i > index; i--) {
      queue[(first + i) % len] = queue[(first + i - 1) % len];
    }
    queue[(first + index) % len] = obj;
    last = (first + count) % len;
    count++;
  }

  public void clear(){
    // A grown array is dropped for a new one of the initial size; otherwise the live slots are
    // nulled so the items are no longer referenced.
    if (queue.length > initial) {
      queue = new Object[initial];
      count = 0;
    } else {
      while (count > 0) {
        queue[first++] = null;
        if (first == queue.length) {
          first = 0;
        }
        count--;
      }
    }
    first = 0;
    last = -1;
  }

  public int size(){
    return count;
  }

  protected void resize(boolean increase){
    int change = increase ? increment : -increment;
    Object[] tmp = new Object[queue.length + change];
    if (first <= last) {
      System.arraycopy(queue, first, tmp, 0, count);
    } else {
      int count1 = queue.length - first;
      if (count1 > 0) {
        System.arraycopy(queue, first, tmp, 0, count1);
      }
      if (count > count1) {
        System.arraycopy(queue, 0, tmp, count1, count - count1);
      }
    }
    queue = tmp;
    first = 0;
    last = count - 1;
    increment = Math.max(1, queue.length / 2);
    decrement = increment + increment / 2;
  }
}
