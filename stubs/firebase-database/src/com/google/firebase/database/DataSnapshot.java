// Stand-in for firebase-database's DataSnapshot, written for this project; not the original library.
package com.google.firebase.database;

import com.google.gson.Gson;

/** A copy of the value at one location: null, String, Long, Double, Boolean or a Map of children. */
public class DataSnapshot {

	private final String key;
	private final Object value;

	DataSnapshot(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public <T> T getValue(Class<T> valueType) {
		if (value == null || valueType.isInstance(value))
			return valueType.cast(value);
		Gson gson = new Gson();
		return gson.fromJson(gson.toJsonTree(value), valueType);
	}
}
