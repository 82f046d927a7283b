/*
 * Callback contract for a screen that receives JSON messages and exposes its Activity.
 */
package brivedor.com.object;

import android.app.Activity;

import com.google.gson.JsonElement;

public interface ActivityInterface {
    public void onMessageReceived(JsonElement jsonElement);

    public Activity getActivity();
}
