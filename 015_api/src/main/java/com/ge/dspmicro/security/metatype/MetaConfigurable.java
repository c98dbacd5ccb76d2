package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps configuration properties onto a metatype interface, like bnd's {@link Configurable}, with
 * the option to let the declared defaults stand in for missing required values.
 */
public class MetaConfigurable {

	private MetaConfigurable() {
	}

	/**
	 * @param type the interface whose methods carry {@link Meta.AD} annotations
	 * @param properties the configuration properties; null is read as empty
	 * @param defaultRequired true: a missing required value takes its declared default; false: it
	 *            throws on access, as in {@link Configurable}
	 * @return an instance of type reading the properties
	 */
	public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean defaultRequired) {
		// Works on a copy, so the caller's dictionary never receives the filled-in defaults.
		Map<Object, Object> map = new HashMap<>();
		if (properties != null) {
			for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				map.put(key, properties.get(key));
			}
		}
		if (defaultRequired) {
			for (Method method : type.getMethods()) {
				Meta.AD ad = method.getAnnotation(Meta.AD.class);
				// Only required attributes that declare a default are filled. Optional ones
				// already fall back to their default inside Configurable.
				if (ad == null || !ad.required() || Meta.NULL.equals(ad.deflt())) {
					continue;
				}
				// The key is the declared id, or else the name Configurable derives from the
				// method name.
				String id = Meta.NULL.equals(ad.id()) ? Configurable.mangleMethodName(method.getName()) : ad.id();
				// An absent key and a null value both take the default; any present value wins.
				if (map.get(id) == null) {
					map.put(id, ad.deflt());
				}
			}
		}
		return Configurable.createConfigurable(type, map);
	}
}
