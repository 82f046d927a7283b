// Stand-in for firebase-database's DatabaseReference, written for this project; not the original library.
package com.google.firebase.database;

import java.security.SecureRandom;

/** A location ("a/b/c") in the process's in-memory database. */
public class DatabaseReference {

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static long lastPushTime;
	private static long pushCounter;

	final FirebaseDatabase database;
	final String path;

	DatabaseReference(FirebaseDatabase database, String path) {
		this.database = database;
		this.path = FirebaseDatabase.normalize(path);
	}

	/**
	 * The library throws on a path holding characters it forbids, while this stub accepts any
	 * string.
	 */
	public DatabaseReference child(String pathString) {
		return new DatabaseReference(database, path + "/" + pathString);
	}

	/** A child with a new key: 8 characters of time then 12 of a counter, so keys sort by creation. */
	public DatabaseReference push() {
		long now = System.currentTimeMillis();
		long counter;
		synchronized (DatabaseReference.class) {
			if (now <= lastPushTime) {
				now = lastPushTime;
				pushCounter++;
			} else {
				lastPushTime = now;
				pushCounter = RANDOM.nextLong() >>> 4;
			}
			counter = pushCounter;
		}
		return child(encode(now, 8) + encode(counter, 12));
	}

	private static String encode(long value, int length) {
		char[] chars = new char[length];
		for (int i = length - 1; i >= 0; i--, value >>>= 6)
			chars[i] = CHARS.charAt((int) (value & 63));
		return new String(chars);
	}

	public String getKey() {
		return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public void setValue(Object value) {
		database.write(path, value);
	}

	public void removeValue() {
		database.write(path, null);
	}

	public OnDisconnect onDisconnect() {
		return new OnDisconnect(this);
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		database.listen(this, listener);
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		database.unlisten(this, listener);
	}

	@Override
	public String toString() {
		// Gives only the path, while the library's toString gives the full URL of the location.
		return "/" + path;
	}
}
