/*
 * Shows a full-screen splash, then after one second restores the saved login token, if there is
 * one, and moves on to the main screen. The no-title feature and fullscreen flag are set before
 * setContentView, which requestWindowFeature requires.
 */
package net.zalranor.mahoor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;

public class SplashActivity extends AppActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppController.currentActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // LIMIT 1 reads at most one active user, so the loop sets Config.token at most
                // once; when there is none, the token keeps its previous value.
                List<User> users = User.findWithQuery(User.class, "SELECT * FROM USER WHERE is_active = 1 LIMIT 1");
                if (users.size() != 0) {
                    for (User user : users) {
                        Config.token = user.getToken();
                    }
                }
                // The main screen opens whether or not a token was found, and finish removes the
                // splash from the back stack.
                goToMainActivity();
            }
        }, 1000);
    }

    private void goToLoginActivity() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_ACTION).setAction(ACTION_HOME_LOGIN).build());
        sendEvent(CATEGORY_ACTION, ACTION_HOME_LOGIN,"Button");
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }
    private void goToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
