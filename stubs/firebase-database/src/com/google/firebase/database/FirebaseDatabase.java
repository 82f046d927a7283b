// Stand-in for firebase-database's FirebaseDatabase, written for this project; not the original library.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One in-memory tree for the process. Value listeners are called later on the main thread, as the
 * real library calls them, once when added and again whenever the value at their location changes. ".info/connected" is true until
 * goOffline(), which also makes the writes registered with onDisconnect(); goOnline() reconnects.
 */
public class FirebaseDatabase {

	private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

	private static class Listener {
		final DatabaseReference ref;
		final ValueEventListener listener;
		Object last;

		Listener(DatabaseReference ref, ValueEventListener listener) {
			this.ref = ref;
			this.listener = listener;
		}
	}

	private Object root;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<Object[]> disconnectWrites = new ArrayList<Object[]>();

	private FirebaseDatabase() {
		root = put(null, ".info/connected".split("/"), 0, Boolean.TRUE);
	}

	public static FirebaseDatabase getInstance() {
		return INSTANCE;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, "");
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, path);
	}

	/** Drops the connection: .info/connected turns false and the onDisconnect writes are made. */
	public void goOffline() {
		List<Object[]> writes;
		synchronized (this) {
			writes = new ArrayList<Object[]>(disconnectWrites);
			disconnectWrites.clear();
		}
		write(".info/connected", Boolean.FALSE);
		for (Object[] w : writes) {
			DatabaseReference ref = (DatabaseReference) w[0];
			write(ref.path, w[1]);
			if (w[2] != null)
				((DatabaseReference.CompletionListener) w[2]).onComplete(null, ref);
		}
	}

	public void goOnline() {
		write(".info/connected", Boolean.TRUE);
	}

	synchronized void onDisconnect(DatabaseReference ref, Object value, DatabaseReference.CompletionListener done) {
		disconnectWrites.add(new Object[] { ref, value, done });
	}

	void listen(DatabaseReference ref, ValueEventListener listener) {
		Listener l = new Listener(ref, listener);
		synchronized (this) {
			l.last = read(ref.path);
			listeners.add(l);
		}
		deliver(listener, new DataSnapshot(ref.getKey(), l.last));
	}

	synchronized void unlisten(DatabaseReference ref, ValueEventListener listener) {
		for (int i = listeners.size() - 1; i >= 0; i--)
			if (listeners.get(i).listener == listener && listeners.get(i).ref.path.equals(ref.path))
				listeners.remove(i);
	}

	private static void deliver(final ValueEventListener listener, final DataSnapshot snapshot) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDataChange(snapshot);
			}
		});
	}

	void write(String path, Object value) {
		List<Listener> changed = new ArrayList<Listener>();
		List<Object> values = new ArrayList<Object>();
		synchronized (this) {
			path = normalize(path);
			root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, convert(value));
			for (Listener l : listeners) {
				Object now = read(l.ref.path);
				if (!Objects.equals(now, l.last)) {
					l.last = now;
					changed.add(l);
					values.add(now);
				}
			}
		}
		for (int i = 0; i < changed.size(); i++)
			deliver(changed.get(i).listener, new DataSnapshot(changed.get(i).ref.getKey(), values.get(i)));
	}

	static String normalize(String path) {
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/"))
			if (!part.isEmpty())
				sb.append(sb.length() == 0 ? "" : "/").append(part);
		return sb.toString();
	}

	/** A copy of the value at path (null when absent). */
	private Object read(String path) {
		Object node = root;
		if (!path.isEmpty())
			for (String part : path.split("/"))
				node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
		return convert(node);
	}

	/** Sets the value at parts[i..]; returns the new node, null when it ends up empty. */
	@SuppressWarnings("unchecked")
	private static Object put(Object node, String[] parts, int i, Object value) {
		if (i == parts.length)
			return value;
		Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
		Object child = put(map.get(parts[i]), parts, i + 1, value);
		if (child == null)
			map.remove(parts[i]);
		else
			map.put(parts[i], child);
		return map.isEmpty() ? null : map;
	}

	/** A fresh copy in stored form: maps copied, whole numbers as Long, ServerValue.TIMESTAMP as the time. */
	private static Object convert(Object value) {
		if (ServerValue.TIMESTAMP.equals(value))
			return System.currentTimeMillis();
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		if (value instanceof Float)
			return ((Float) value).doubleValue();
		if (!(value instanceof Map))
			return value;
		Map<String, Object> copy = new HashMap<String, Object>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			Object child = convert(e.getValue());
			if (child != null)
				copy.put(String.valueOf(e.getKey()), child);
		}
		return copy.isEmpty() ? null : copy;
	}
}
