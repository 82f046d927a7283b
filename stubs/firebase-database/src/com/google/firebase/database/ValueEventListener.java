// Stand-in for firebase-database's ValueEventListener, written for this project; not the original library.
package com.google.firebase.database;

public interface ValueEventListener {

	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
