// Stand-in for firebase-database's ServerValue, written for this project; not the original library.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

	/** Written as the current time in milliseconds when the write happens. */
	public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
