/*
 * Stand-in for Firebase Cloud Messaging's service base class, whose served builds all need
 * AndroidX. There is no push server here: the service binds nothing, and onNewToken is called by
 * whoever hands the app a new device token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
