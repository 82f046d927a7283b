package brivedor.com.util;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Device name, user messages and the current user's id.
 */
public class AppUtil {

    /**
     * Manufacturer and model, sent to the service as deviceName.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void notifyMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The id the service calls send as the current user: the STUDENTID preference, "" when unset.
     */
    public static String getCurrentUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("STUDENTID", "");
    }
}
