package com.zalnoren.util.zipio;

import java.util.Enumeration;
import java.util.Objects;

/**
 * A wrapper class of {@link Enumeration} which protects from zip bombs with a
 * very large number of entries by limiting the number of returned elements.
 *
 * @param <T> ZipEntry type.
 */
public class ProtectedEnumeration<T> implements Enumeration<T> {

	/**
	 * The enumeration to check.
	 */
	private Enumeration<T> enumeration;

	/**
	 * The maximum number of entries in the ZIP file.
	 */
	private int limit;

	/**
	 * The number of entries checked.
	 */
	private int count;

	/**
	 * Creates a new ProtectedEnumeration object. There are two arguments. The first
	 * one is the underlying enumeration and the second is the maximum number of
	 * entries in the zip file.
	 * 
	 * @param enumeration - the enumeration to check.
	 * @param limit       - the maximum number of entries in the ZIP file.
	 * @throws NullPointerException     if the enumeration is null.
	 * @throws IllegalArgumentException if the limit is not a positive number.
	 */
	public ProtectedEnumeration(Enumeration<T> enumeration, int limit) {
		// A limit of zero would fail on the first call, so only positive limits are accepted.
		Objects.requireNonNull(enumeration, "Null enumeration.");
		if (limit <= 0) {
			throw new IllegalArgumentException("Limit must be a positive number.");
		}
		this.enumeration = enumeration;
		this.limit = limit;
	}

	/**
	 * Check whether there are more entries in the enumeration. If the number of
	 * entries counted is equal to the maximum number of entries allowed, a
	 * {@link RuntimeException} will be thrown. Otherwise the underlying
	 * enumeration is asked. This method is synchronized.
	 *
	 * @return true if the underlying enumeration has more entries.
	 * @throws RuntimeException if limit is reached.
	 **/
	@Override
	synchronized public boolean hasMoreElements() {
		// Throws once limit elements have been returned, even if the underlying enumeration is
		// exhausted, so exactly limit entries still fail the next hasMoreElements call.
		if (count == limit) {
			throw new RuntimeException(String.format("Possible zip bomb detected. Number of entries exceeds limit - %d",
					limit));
		}
		return enumeration.hasMoreElements();
	}

	/**
	 * Returns the next entry of the underlying enumeration. If the number of
	 * entries counted is equal to the maximum number of entries allowed, a
	 * {@link RuntimeException} will be thrown. This method is synchronized.
	 * 
	 * @return the element.
	 * @throws RuntimeException    if limit is reached.
	 * @throws java.util.NoSuchElementException if the iteration has no more elements.
	 */
	@Override
	synchronized public T nextElement() {
		if (count == limit) {
			throw new RuntimeException(String.format("Possible zip bomb detected. Number of entries exceeds limit - %d",
					limit));
		}
		// Counted before delegating, so a NoSuchElementException still uses up one slot.
		count++;
		return enumeration.nextElement();
	}
}
