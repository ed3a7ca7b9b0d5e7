/*
 * Signs a user in from a login screen. onCreate wires the back arrow, the register and
 * forgot-password links and the login button; each tap is logged to analytics before acting. A
 * login tap runs validate() and, only if both fields are filled, doLogin(). doLogin posts the
 * credentials to the auth endpoint, shows a progress dialog and disables the button until the
 * callback answers. On a usable response it stores the user, sets Config.token, sends each saved
 * FCM token, broadcasts LOGIN and opens MainActivity.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.zalranor.mahoor.Models.Setting;
import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppActivity
{
    /**
     * Holds this screen so the anonymous listeners and the network callback can build dialogs
     * against it.
     */
    Activity activity;

    LinearLayout registerLinearLayout;
    LinearLayout forgotPasswordLinearLayout;
    ImageView ic_back;

    Button loginButton;
    EditText emailOrMobileEditText;
    EditText passwordEditText;
    TextView pageTitleTextView;
    View signInLinearLayout;

    MaterialDialog progressMaterialDialog;

    /**
     * Action string of the broadcast sent after a successful login; it is public so other code can
     * match the same action.
     */
    public static final String LOGIN = "LOGIN";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ic_back = findViewById(R.id.ic_back);
        ic_back.setVisibility(View.VISIBLE);
        ic_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Records this screen in a static field of AppController that other screens also set in
        // their onCreate.
        AppController.currentActivity = this;
        activity = this;

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText("ورود");

        registerLinearLayout = findViewById(R.id.registerLinearLayout);
        registerLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap is logged twice: once through the Analytics tracker and once through
                // sendEvent with the label "Button".
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(CATEGORY_ACTION)
                    .setAction(ACTION_LOGIN_REGISTER)
                    .build());

                sendEvent(CATEGORY_ACTION, ACTION_LOGIN_REGISTER, "Button");

                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
            }
        });

        emailOrMobileEditText = findViewById(R.id.emailOrMobileEditText);
        passwordEditText = findViewById(R.id.passwordEditText);

        forgotPasswordLinearLayout = findViewById(R.id.forgotPasswordLinearLayout);
        forgotPasswordLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(CATEGORY_ACTION)
                    .setAction(ACTION_LOGIN_FORGOT_PASSWORD)
                    .build());

            sendEvent(CATEGORY_ACTION, ACTION_LOGIN_FORGOT_PASSWORD, "Button");

                Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(CATEGORY_ACTION)
                    .setAction(ACTION_LOGIN_SUBMIT)
                    .build());

                sendEvent(CATEGORY_ACTION, ACTION_LOGIN_SUBMIT, "Button");

                // The request goes out only after both fields pass validate(); on failure the
                // field errors are already shown and nothing else happens.
                if (validate())
                {
                    doLogin();
                }
            }
        });
    }

    /**
     * Checks both fields without stopping at the first failure, so every empty field gets its own
     * error. An error is cleared with setError(null) once its field has text. Example: an empty
     * identifier and a password of "x" marks only the first field and returns false. Only
     * emptiness is tested; whitespace counts as text.
     */
    public boolean validate()
    {
        boolean valid = true;
        String emailOrMobile = emailOrMobileEditText.getText().toString();
        String password = passwordEditText.getText().toString();


        if (emailOrMobile.isEmpty())
        {
            emailOrMobileEditText.setError(this.getResources().getString(R.string.enterYourEmailOrMobile));
            valid = false;
        }
        else
        {
            emailOrMobileEditText.setError(null);
        }

        if (password.isEmpty())
        {
            passwordEditText.setError(this.getResources().getString(R.string.yourPasswordCanNotBeEmpty));
            valid = false;
        } else
        {
            passwordEditText.setError(null);
        }

        return valid;
    }

    private void doLogin()
    {
        final String emailOrMobile = emailOrMobileEditText.getText().toString();

        HashMap<String, Object> data = new HashMap<String, Object>();

        if (emailOrMobile.contains("@"))
        {
            data.put("email", emailOrMobile);
        }
        else
        {
            data.put("mobile", Tools.toIranInternationalMobile(emailOrMobile));
        }

        data.put("password", passwordEditText.getText().toString());


        // The button stays disabled while the request is outstanding so repeated taps don't send
        // parallel logins. Every path below, failure, any status code and each catch, dismisses
        // the dialog and re-enables it.
        this.loginButton.setEnabled(false);

        // The dialog is kept in a field because the callback closes it from another Runnable.
        // Passing true with 0 to progress() makes it an indeterminate spinner.
        progressMaterialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .progress(true, 0)
                .show();

        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/auth/login")
                .setMethod("POST")
                .setParams(data)
                .enqueue(new CustomCallback(activity)
                {
                    @Override
                    public void onCustomFailure(Call call, IOException e)
                    {
                        // The callback code posts its UI changes with runOnUiThread rather than
                        // touching views directly.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressMaterialDialog.dismiss();
                                loginButton.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response)
                    {
                        try
                        {
                            // OkHttp lets the body be read only once, so it is read here and the
                            // string and code are captured as finals for the Runnable.
                            final String responseBody = response.body().string();
                            final Integer responseCode = response.code();

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // A 403 opens the activation screen, passing the
                                        // identifier under "emailOrMobile".
                                        if (responseCode == 403)
                                        {
                                            progressMaterialDialog.dismiss();
                                            loginButton.setEnabled(true);

                                            Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                                            intent.putExtra("emailOrMobile", Tools.toIranInternationalMobile(emailOrMobile));
                                            startActivity(intent);
                                        }

                                        // A 401 shows an access-error dialog saying the mobile or
                                        // password is wrong.
                                        if (responseCode == 401)
                                        {
                                            progressMaterialDialog.dismiss();
                                            loginButton.setEnabled(true);

                                            // tell the user mobile or password is not correct
                                            new MaterialDialog.Builder(activity).title(R.string.accessError)
                                                    .content(R.string.mobileOrPasswordIsNotCorrect)
                                                    .titleGravity(GravityEnum.CENTER)
                                                    .contentGravity(GravityEnum.CENTER)
                                                    .show();
                                        }

                                        // Reached for every status code, 403 and 401 included. A
                                        // body without a "data" object, or without "token" or
                                        // "user", throws JSONException and lands in the catch
                                        // below, which only resets the dialog and button.
                                        JSONObject body = new JSONObject(responseBody).getJSONObject("data");

                                        String token = body.getString("token");

                                        JSONObject jsonUser = body.getJSONObject("user");

                                        // Null email or mobile in the JSON become empty strings.
                                        // The password saved is the one typed in the field. The
                                        // token and follow-up steps are applied only when
                                        // addOrUpdateUser returns true; a false result just resets
                                        // the dialog and button.
                                        if (User.addOrUpdateUser(
                                                jsonUser.getString("_id"),
                                                jsonUser.getString("firstName"),
                                                jsonUser.getString("lastName"),
                                                jsonUser.getString("fullName"),
                                                (jsonUser.isNull("email") ? "" : jsonUser.getString("email")),
                                                (!jsonUser.isNull("mobile") ? jsonUser.getString("mobile") : ""),
                                                passwordEditText.getText().toString(),
                                                1,
                                                token,
                                                0.0,
                                                true))
                                        {
                                            // The session token goes into the static Config.token;
                                            // MainActivity.onResume also reloads it from the
                                            // stored user.
                                            Config.token = token;
                                            // Every FCM_TOKEN row is sent to the server; with no
                                            // row saved, nothing is sent and login still
                                            // continues.
                                            List<Setting> setting = Setting.findWithQuery(Setting.class, "SELECT * FROM SETTING WHERE name = ?", "FCM_TOKEN");

                                            for (Setting s : setting)
                                            {
                                                // send the token to server
                                                Tools.sendRegistrationToServer(getApplicationContext(), s.getValue());
                                            }

                                            // update ui
                                            Intent intent = new Intent();
                                            // The broadcast carries no extras; its action alone
                                            // signals that a user has signed in.
                                            intent.setAction(LOGIN);
                                            sendBroadcast(intent);

                                            progressMaterialDialog.dismiss();
                                            loginButton.setEnabled(true);

                                            // send the user to main page
                                            goToMainActivity();
                                        }
                                        else
                                        {
                                            progressMaterialDialog.dismiss();
                                            loginButton.setEnabled(true);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();

                                        progressMaterialDialog.dismiss();
                                        loginButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressMaterialDialog.dismiss();
                                    loginButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Starts MainActivity and calls finish(), so pressing Back on the main screen does not return
     * to the login form.
     */
    private void goToMainActivity()
    {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
