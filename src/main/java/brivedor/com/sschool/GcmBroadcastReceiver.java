/*
 * Wakeful broadcast receiver whose onReceive override is empty, so received intents start no work
 * here.
 */
package brivedor.com.sschool;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
