/*
 * Base Activity for the app's screens: onCreate stores the application's analytics Tracker and the
 * Firebase Analytics instance in static fields, and the static sendEvent logs a select-content
 * event through that instance. The string constants are action labels for callers to pass to
 * sendEvent. Because sendEvent reads a static field that is set only in onCreate, some AppActivity
 * must have been created before it is called.
 */
package net.zalranor.mahoor.Activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.zalranor.mahoor.Utilities.AppController;

public class AppActivity extends AppCompatActivity
{
    public static final String ACTION_REGISTER_SUBMIT = "register-submit";
    public static final String ACTION_REGISTER_LOGIN = "register-login";
    public static final String ACTION_REGISTER_TNC = "register-tnc";

    public static final String ACTION_LOGIN_SKIP = "login-skip";
    public static final String ACTION_LOGIN_REGISTER = "login-register";
    public static final String ACTION_LOGIN_FORGOT_PASSWORD = "login-forgetpassword";
    public static final String ACTION_LOGIN_SUBMIT = "login-submit";

    public static final String ACTION_FORGOT_PASSWORD_SUBMIT = "forgetpassword-submit";

    public static final String ACTION_RESET_PASSWORD_SUBMIT = "resetpassword-submit";
    public static final String ACTION_RESET_PASSWORD_RESEND = "resetpassword-resend";

    public static final String ACTION_HOME_CATEGORY = "home-category";
    public static final String ACTION_HOME_COURSE = "home-course";
    public static final String ACTION_HOME_LOGIN = "home-login";

    public static final String ACTION_CATEGORY_PURCHASE = "category-purchase";

    public static final String ACTION_CATEGORY_LIST = "categorylist";
    public static final String ACTION_PURCHASE_LIST = "purchaselist";
    public static final String ACTION_COURSE = "course";
    public static final String ACTION_CURRICULUM = "curriculum";

    public static final String CATEGORY_ACTION = "Action";

    /**
     * Static so that sendEvent can run without an instance; each new AppActivity overwrites it in
     * onCreate.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static Tracker mTracker;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mTracker = ((AppController) getApplication()).getDefaultTracker();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Maps id, name and action onto Firebase's item id, item name and content type parameters of a
     * SELECT_CONTENT event; for example, passing ACTION_LOGIN_SUBMIT as action logs the content
     * type "login-submit".
     */
    public static void sendEvent(String id, String name, String action)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
