/*
 * Receives push messages and token refreshes. Data messages go to RemoteMsgHandler only while
 * Client holds a push token, and onNewToken stores and uploads a new token through
 * MyFirebaseInstanceIDService.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.elbedex.www.elbedex.user.Client;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elbedex::onMessageReceived");

        // The partial wake lock keeps the CPU awake and is released automatically after 500 ms.
        wakeLock.acquire(500);

        Client client = Client.getInstance(getApplicationContext());

        if (remoteMessage.getData().size() > 0 && client.getPushToken()!=null) {
            // Called only for its side effect; the returned instance is not used.
            MyNotification.getInstance(getApplication());
            RemoteMsgHandler.json(remoteMessage.getData().get("data"));
        }
    }

    //Возвращает токен в случае создания нового в системе
    @Override
    public void onNewToken(String token) {
        MyFirebaseInstanceIDService.updateServerToken(getApplication(), token, "google");
    }
}
