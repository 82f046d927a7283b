package brivedor.com.sschool;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Turns Firebase Cloud Messaging's automatic token handling on after login and off at logout.
 */
public class FCMHandler {

    public FCMHandler() {
    }

    public void enableFCM() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public void disableFCM() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }
}
