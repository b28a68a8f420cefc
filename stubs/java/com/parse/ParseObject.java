// Stand-in for the Parse SDK's ParseObject (the hosted Parse backend can't be had): a row of a class,
// saved into an in-process store that ParseQuery searches.
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {
	/** Saved objects by class name, in the order they were first saved. */
	static final Map<String, List<ParseObject>> STORE = new HashMap<String, List<ParseObject>>();

	final String className;
	final Map<String, Object> values = new HashMap<String, Object>();

	public ParseObject(String className) {
		this.className = className;
	}

	public void put(String key, Object value) {
		synchronized (STORE) {
			values.put(key, value);
		}
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	Object get(String key) {
		synchronized (STORE) {
			return values.get(key);
		}
	}

	/** Stores the object at once; saving it again keeps the one stored entry. */
	public void saveInBackground() {
		synchronized (STORE) {
			List<ParseObject> rows = STORE.get(className);
			if (rows == null)
				STORE.put(className, rows = new ArrayList<ParseObject>());
			// Stored by reference, so later put() calls reach queries without another save, unlike
			// Parse, which queries saved values.
			if (!rows.contains(this))
				rows.add(this);
		}
	}
}
