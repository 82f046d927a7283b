/*
 * Receives Firebase push messages and turns each one into system notifications that open
 * RootActivity. onMessageReceived takes the text from the notification part, or else from the
 * data's body, and reads messageId and type from the data. It then calls sendNotification2 unless
 * RootActivity is alive and already showing that conversation. sendNotification2 puts the type and
 * message id into the launch intent and posts two notifications titled with the stored school
 * name: one through NotificationHelper under a random id, and one through NotificationCompat under
 * the fixed NOTIFICATION_ID.
 */
package brivedor.com.sschool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import brivedor.com.RootActivity;
import brivedor.com.util.NotificationHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Fixed id for sendNotification2's NotificationCompat notification, so each new one replaces
     * the previous one in that slot.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // a data-only message has no notification part; its text is then the data's body
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Log.d(TAG, "Notification Message Body: " + (notification != null ? notification.getBody() : null));
        Map<String, String> data = remoteMessage.getData()  ;
        // The value named title holds body text: the notification's body if there is one,
        // otherwise the data's "body", which may be null.
        String title = notification != null ? notification.getBody() : data.get("body");
        String messageId = "";
        try{
            // A missing messageId makes get return null and toString throw; the catch leaves
            // messageId empty.
            messageId = data.get("messageId").toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // skip the notification when the conversation is already open
        if(!isActivityRunning() || !messageId.equals(RootActivity.conversationId)) {
            // For example, with RootActivity alive and conversationId "42", a message whose
            // messageId is "42" posts nothing; any other id, or a closed activity, posts a
            // notification.
            sendNotification2(title, data.get("type"), messageId);
        }

    }
    /**
     * Reads only the static flag RootActivity keeps; the system is not queried.
     */
    private boolean isActivityRunning() {
        if(RootActivity.isAlive ){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        // Only the base behaviour runs; the new token is not stored or sent anywhere here.
        super.onNewToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Posts a notification with a fixed title and fixed text under id 0, opening RootActivity
        // with CLEAR_TOP; FLAG_ONE_SHOT lets the pending intent fire only once.
        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic8_absence)
                .setContentTitle("FCM Message")
                .setContentText("Hello client")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendNotification2(String title, String type, String messageId){
        mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The uppercased type becomes the intent action and the message id is stored in the
        // intent's type field, which carries both to RootActivity; with no type, the intent
        // carries neither.
        Intent mainIntent = new Intent(this, RootActivity.class);
        if (type != null) {
            mainIntent.setAction(type.toUpperCase());
            mainIntent.setType(messageId);
        }
        // Builds the task with RootActivity's manifest parent stack placed before it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(RootActivity.class);
        stackBuilder.addNextIntent(mainIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent matching an earlier one
        // is reused, with its extras updated.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String schoolName = sharedPreferences.getString("SCHOOLNAME", "");
        // Falls back to a fixed default name when no school name is stored.
        if(schoolName.equals("") || schoolName == null)
            schoolName = "S-School";
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(schoolName)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(title))
                .setContentText(title);

        NotificationHelper notificationHelper = new NotificationHelper(this);
        Notification.Builder nb = notificationHelper.getEDMTChannelNotification(schoolName, title);
        nb.setContentIntent(resultPendingIntent);
        NotificationManager m = notificationHelper.getManager();
        Notification n = nb.build();
        // random id so several notifications can be shown at once
        m.notify(new Random().nextInt(), n);


        // This NotificationCompat notification goes out under NOTIFICATION_ID. It cancels itself
        // on tap, plays the default sound and vibrates with the pattern wait 0, buzz 100, pause
        // 200, buzz 300 ms.
        nBuilder.setContentIntent(resultPendingIntent);
        nBuilder.setAutoCancel(true);
        nBuilder.setDefaults(Notification.DEFAULT_SOUND);
        nBuilder.setVibrate(new long[] {0, 100, 200, 300});
        mNotificationManager.notify(NOTIFICATION_ID, nBuilder.build());


    }
    // Gets an image from a URL
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Any failure, from a malformed URL to a failed connection, is printed and returns null;
        // decodeStream itself also returns null for data it cannot decode.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
