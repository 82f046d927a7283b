// Stand-in for firebase-database's DatabaseError, written for this project; not the original library.
package com.google.firebase.database;

/** Never raised: the in-memory database neither cancels listeners nor fails writes. */
public class DatabaseError {

	private DatabaseError() {
	}
}
