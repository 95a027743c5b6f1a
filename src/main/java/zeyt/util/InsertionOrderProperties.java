package zeyt.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose store() writes the entries in the order the keys were first added.
 * Properties.store iterates entrySet() (keys() before Java 9), so those two return the keys in
 * insertion order. The entry set is a read-only snapshot.
 */
public class InsertionOrderProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Set<Object> keyOrder = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		keyOrder.add(key);
		return old;
	}

	// Properties.putAll writes to its inner map directly, past put()
	@Override
	public synchronized void putAll(Map<?, ?> m) {
		for (Map.Entry<?, ?> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public synchronized Object remove(Object key) {
		keyOrder.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		keyOrder.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(new LinkedHashSet<Object>(keyOrder));
	}

	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : keyOrder)
			entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(key, get(key)));
		return Collections.unmodifiableSet(entries);
	}
}
