/*
 * Lets a user confirm their account by typing the code sent to their email or mobile, or ask for a
 * new code. onCreate reads the identifier and password from the launching Intent and wires two
 * clicks: submit posts the code to the activation endpoint, and the resend link posts to the
 * resend endpoint. Both calls get their result on WebService's callback thread, read the body
 * there, then move to the UI thread to dismiss the shared progress dialog and re-enable the submit
 * button. A successful activation saves the user with its token, broadcasts a login and closes the
 * screen.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class ActivationActivity extends AppActivity
{

    /**
     * Either an email or a mobile number; whether it contains "@" is the only thing that decides
     * which one the prompt text and the request keys refer to.
     */
    String emailOrMobile;
    /**
     * Password taken from the launching Intent, kept only to be saved with the user record once
     * activation succeeds.
     */
    String password;

    /**
     * Shared by both requests; each call replaces it with a newly shown dialog, so a callback
     * dismisses whichever dialog was shown last.
     */
    MaterialDialog progressMaterialDialog;

    AppCompatButton submitMobileActivationCodeAppCompatButton;
    TextView pageTitleTextView, mobileActivationCodeEditText, resendCodeTextView, activationTextView;

    /**
     * Kept so the anonymous listeners and callbacks can pass this Activity as a Context.
     */
    Activity activity;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_mobile);
        // Records this screen as the app-wide current activity so code elsewhere can reach it.
        AppController.currentActivity = this;

        activity = this;

        final Intent intent = getIntent();

        emailOrMobile = intent.getStringExtra("emailOrMobile");

        activationTextView = findViewById(R.id.activationTextView);

        // For example, an address like name@host shows the email prompt; any value without "@" is
        // treated as a mobile number.
        if (emailOrMobile.contains("@"))
            activationTextView.setText(getResources().getString(R.string.pleaseEnterEmailActivationCode));
        else
            activationTextView.setText(getResources().getString(R.string.pleaseEnterMobileActivationCode));

        password = intent.getStringExtra("password");

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(getResources().getString(R.string.mobileActivation));

        mobileActivationCodeEditText = findViewById(R.id.mobileActivationCodeEditText);

        submitMobileActivationCodeAppCompatButton = findViewById(R.id.submitMobileActivationCodeAppCompatButton);

        submitMobileActivationCodeAppCompatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                doSubmitMobileActivation();
            }
        });

        resendCodeTextView = findViewById(R.id.resendCodeTextView);
        resendCodeTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                doResendCode();
            }
        });
    }

    private void doResendCode()
    {
        progressMaterialDialog = new MaterialDialog.Builder(activity).title(R.string.progress_dialog).content(R.string.please_wait).
                                                                          titleGravity(GravityEnum.END).contentGravity(GravityEnum.END).progress(true, 0).
                                                                          show();

        Map<String, String> map = new HashMap<>();
        // Uses the same "@" rule as onCreate to pick the key, so the server receives exactly one
        // of email or mobile.
        map.put((emailOrMobile.contains("@") ? "email" : "mobile"), emailOrMobile);

        // Posts the identifier to the resend endpoint; the callback runs off the UI thread, so
        // every view change below is posted through runOnUiThread.
        WebService.Builder(activity).setUrl(Config.PLATFORM_API_URL + "/user/activation/resend").setMethod("POST")
                .setParams(map).enqueue(new CustomCallback(activity)
        {
            @Override public void onCustomFailure(Call call, IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        Log.d("POST RESEND CODE", "error");

                        progressMaterialDialog.dismiss();
                        submitMobileActivationCodeAppCompatButton.setEnabled(true);
                    }
                });
            }

            @Override public void onCustomResponse(Call call, Response response)
            {
                try
                {
                    // The body is read here on the callback thread because reading it blocks on
                    // network I/O; the text and status are captured as finals for the Runnable.
                    final String bodyString = response.body().string();
                    final Integer responseCode = response.code();

                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            Log.d("-=-=-=-==-", bodyString);

                            progressMaterialDialog.dismiss();
                            submitMobileActivationCodeAppCompatButton.setEnabled(true);

                            // A 200 means a new code was sent and a 403 is shown as the minimum
                            // wait between resends; any other status only closes the dialog.
                            if (responseCode == 200)
                            {
                                try
                                {
                                    AppController.Toast(getApplicationContext(), getResources().getString(R.string.activationCodeIsSent));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if (responseCode == 403)
                                AppController.Toast(getApplicationContext(), getResources().getString(R.string.durationBetweenResendCodeIsFiveMinutes));
                        }
                    });
                }
                catch (Exception e)
                {
                    // Reached if reading the body fails; the dialog and button are still reset, on
                    // the UI thread, so the screen does not stay locked.
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            progressMaterialDialog.dismiss();
                            submitMobileActivationCodeAppCompatButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    private void doSubmitMobileActivation()
    {
        // The request carries the identifier under email or mobile plus the typed code; the code
        // is sent exactly as typed, with no local check that it is empty.
        Map<String, String> map = new HashMap<>();
        if (emailOrMobile.contains("@"))
            map.put("email", emailOrMobile);
        else
            map.put("mobile", emailOrMobile);
        map.put("mobileActivationCode", mobileActivationCodeEditText.getText().toString());

        // Stays disabled until a response or failure arrives, so a second tap cannot start a
        // parallel activation request.
        submitMobileActivationCodeAppCompatButton.setEnabled(false);

        progressMaterialDialog = new MaterialDialog.Builder(activity).title(R.string.progress_dialog).content(R.string.please_wait).
                                                                          titleGravity(GravityEnum.END).contentGravity(GravityEnum.END).progress(true, 0).
                                                                          show();

        WebService.Builder(activity).setUrl(Config.PLATFORM_API_URL + "/user/mobileActivation").setMethod("POST")
                .setParams(map).enqueue(new CustomCallback(activity)
        {
            @Override public void onCustomFailure(Call call, IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        Log.d("GET LOGIN", "error");

                        progressMaterialDialog.dismiss();
                        submitMobileActivationCodeAppCompatButton.setEnabled(true);
                    }
                });
            }

            @Override public void onCustomResponse(Call call, Response response)
            {
                try
                {
                    final String bodyString = response.body().string();
                    final Integer responseCode = response.code();

                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            progressMaterialDialog.dismiss();
                            submitMobileActivationCodeAppCompatButton.setEnabled(true);

                            // Only a 200 body is parsed; its expected shape is shown in the block
                            // comment below.
                            if (responseCode == 200)
                            {
                                try
                                {
                                    JSONObject obj = new JSONObject(bodyString);
                                    obj = obj.getJSONObject("data");

                                    String token = obj.getString("token");

                                    final JSONObject userJSONObject = obj.getJSONObject("user");

                                    // addOrUpdateUser gets the password from the Intent and the
                                    // server token; a null email or mobile in the JSON is stored
                                    // as an empty string. Everything after this runs only when it
                                    // returns true, otherwise the screen stays open.
                                    if (User.addOrUpdateUser(userJSONObject.getString("_id"), userJSONObject.getString("firstName"), userJSONObject.getString("lastName"), userJSONObject.getString("fullName"), (userJSONObject.isNull("email") ? "" : userJSONObject.getString("email")), (!userJSONObject.isNull("mobile") ? userJSONObject.getString("mobile") : ""), password, 1, token, 0.0, true))
                                    {
                                        AdjustEvent event = new AdjustEvent(Config.ADJUST_EVENTS_MAHOOR_REGISTER);
                                        // The tracking event's order id uses the mobile number
                                        // first and falls back to the email when mobile is null, and to "unknown" without either.
                                        if(!userJSONObject.isNull("mobile")){
                                            event.setOrderId(userJSONObject.getString("mobile"));
                                        }else if(!userJSONObject.isNull("email")){
                                            event.setOrderId(userJSONObject.getString("email"));
                                        }else{
                                            event.setOrderId("unknown");
                                        }
                                        Adjust.trackEvent(event);

                                        // A broadcast with action "LOGIN" tells any registered
                                        // receivers that a user is now signed in.
                                        Intent in = new Intent();
                                        in.setAction(LoginActivity.LOGIN);
                                        sendBroadcast(in);

                                        // Stores the new token in the shared Config field so later
                                        // calls in the process can read it.
                                        Config.token = token;

                                        // Each stored Setting row named FCM_TOKEN is passed to
                                        // Tools.sendRegistrationToServer; when there is no such
                                        // row, nothing is sent.
                                        List<Setting> settingLists = Setting.findWithQuery(Setting.class, "SELECT * FROM SETTING WHERE name = ?", "FCM_TOKEN");
                                        for (Setting s : settingLists)
                                        {
                                            Tools.sendRegistrationToServer(getApplicationContext(), s.getValue());
                                        }

                                        // Closes the activation screen only after the user is
                                        // saved and every step above has run.
                                        finish();
                                    }

                                    /*
                                     * {
                                     * "data": {
                                     * "token": "...",
                                     * "user": {
                                     * "_id": "...",
                                     * "email": "...",
                                     * "mobile": "...",
                                     * "firstName": "...",
                                     * "lastName": "...",
                                     * "fullName": "..."
                                     *         }
                                     *     }
                                     * }
                                     * */
                                }
                                catch (Exception e)
                                {
                                    // A parse error in a 200 body is only logged; the dialog and
                                    // button were already reset above.
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                progressMaterialDialog.dismiss();
                                submitMobileActivationCodeAppCompatButton.setEnabled(true);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            progressMaterialDialog.dismiss();
                            submitMobileActivationCodeAppCompatButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }
}
