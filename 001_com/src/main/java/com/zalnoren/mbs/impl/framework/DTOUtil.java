package com.zalnoren.mbs.impl.framework;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.resource.dto.RequirementRefDTO;

/**
 * Helpers for the OSGi DTO views of bundles and wirings.
 */
final class DTOUtil {

  private static int lastId;

  /**
   * @return a new id for a resource, wiring node, capability or requirement DTO, unique in the VM
   */
  static synchronized int getNextId() {
    // The pre-increment makes the first id 1. Being synchronized, two callers never get the same
    // id.
    return ++lastId;
  }

  /**
   * Copies an attribute or directive map, turning every value into a type DTOs may hold: String,
   * Boolean, Character and Number values stay, collections become lists and arrays of objects
   * become arrays of converted values; anything else (e.g. a Version) becomes its string form.
   *
   * @return a new Map, or null for a null map
   */
  static Object convertToDTOType(Map<String, ?> map) {
    if (map == null) {
      return null;
    }
    // The capacity is twice the size, so the copy does not rehash at the default load factor of
    // 0.75.
    Map<String, Object> result = new HashMap<>(map.size() * 2);
    for (Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, ?> e = it.next();
      result.put(e.getKey(), convertValue(e.getValue()));
    }
    return result;
  }

  private static Object convertValue(Object value) {
    // A null value passes through as null.
    if (value == null || value instanceof String || value instanceof Boolean || value instanceof Character
        || value instanceof Number) {
      return value;
    }
    if (value instanceof Collection) {
      List<Object> list = new ArrayList<>(((Collection<?>) value).size());
      for (Object o : (Collection<?>) value) {
        list.add(convertValue(o));
      }
      return list;
    }
    if (value.getClass().isArray()) {
      // A primitive array is returned as the same instance, since its elements are numbers, chars
      // or booleans already.
      if (value.getClass().getComponentType().isPrimitive()) {
        return value;
      }
      // Object arrays are converted element by element, so nested arrays and collections are
      // converted too.
      int len = Array.getLength(value);
      Object[] array = new Object[len];
      for (int i = 0; i < len; i++) {
        array[i] = convertValue(Array.get(value, i));
      }
      return array;
    }
    // For example, a Version 1.2.0 becomes "1.2.0".
    return String.valueOf(value);
  }

  /**
   * @return the reference DTO of a requirement of this framework; it carries the same id as the
   *         requirement's own DTO
   */
  static RequirementRefDTO getRequirementRefDTO(BundleRequirement req) {
    if (req instanceof RequirementInfo) {
      return ((RequirementInfo) req).getRefDTO();
    }
    if (req instanceof RequireBundleInfo) {
      return ((RequireBundleInfo) req).getRefDTO();
    }
    // Only the framework's own requirement types have a reference DTO; any other type fails.
    throw new IllegalArgumentException("Not a requirement of this framework: " + req);
  }
}
