// Stand-in for the Parse SDK's ParseQuery (the hosted Parse backend can't be had): equality queries
// over the in-process store, answered on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
	private final String className;
	private final Map<String, Object> conditions = new HashMap<String, Object>();

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/** Conditions AND together; values are compared with equals. */
	public ParseQuery<T> whereEqualTo(String key, Object value) {
		conditions.put(key, value);
		return this;
	}

	/** Hands the callback the first stored match, or OBJECT_NOT_FOUND, posted on the main looper. */
	public void getFirstInBackground(final GetCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The store is searched on the main thread when the post runs, unlike Parse, which
				// runs the query off it.
				T found = first();
				callback.done(found, found == null
						? new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query") : null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private T first() {
		synchronized (ParseObject.STORE) {
			List<ParseObject> rows = ParseObject.STORE.get(className);
			if (rows != null)
				for (ParseObject row : rows)
					if (matches(row))
						return (T) row;
			return null;
		}
	}

	private boolean matches(ParseObject row) {
		for (Map.Entry<String, Object> condition : conditions.entrySet()) {
			Object value = row.values.get(condition.getKey());
			if (value == null ? condition.getValue() != null : !value.equals(condition.getValue()))
				return false;
		}
		return true;
	}
}
