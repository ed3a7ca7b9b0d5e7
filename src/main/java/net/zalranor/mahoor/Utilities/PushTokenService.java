package net.zalranor.mahoor.Utilities;

import com.google.firebase.messaging.FirebaseMessagingService;

import net.zalranor.mahoor.Models.Setting;
import net.zalranor.mahoor.Models.User;

/**
 * Receives the device's push token: keeps it as the FCM_TOKEN setting, which login and activation
 * send, and sends it at once when a user is signed in.
 */
public class PushTokenService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Setting.deleteAll(Setting.class, "name = ?", "FCM_TOKEN");
        new Setting("FCM_TOKEN", token).save();

        if (User.count(User.class, "is_active = 1", null) > 0) {
            Tools.sendRegistrationToServer(this, token);
        }
    }
}
