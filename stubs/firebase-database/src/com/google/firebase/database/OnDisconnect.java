// Stand-in for firebase-database's OnDisconnect, written for this project; not the original library.
package com.google.firebase.database;

/** Writes kept by the database and made when the connection drops (FirebaseDatabase.goOffline()). */
public class OnDisconnect {

	private final DatabaseReference ref;

	OnDisconnect(DatabaseReference ref) {
		this.ref = ref;
	}

	public void setValue(Object value) {
		ref.database.onDisconnect(ref, value, null);
	}

	public void removeValue(DatabaseReference.CompletionListener listener) {
		ref.database.onDisconnect(ref, null, listener);
	}
}
