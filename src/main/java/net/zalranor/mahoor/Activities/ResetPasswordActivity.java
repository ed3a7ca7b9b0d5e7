/*
 * Resets a password for the account named by the emailOrMobile intent extra. The user enters a
 * recovery code and a new password twice. Submitting validates the fields and posts them to
 * /auth/forgotPassword, and the resend link posts the identifier alone to
 * /auth/forgotPasswordMobile. Both requests send the identifier under "email" when it contains "@"
 * and under "mobile" otherwise. Each request disables its own control and shows a progress dialog
 * stored in the shared progressMaterialDialog field. Success is judged by a "data" object in the
 * JSON reply rather than by HTTP status.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.HashMap;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppActivity  {

    /**
     * Refers to this screen so that anonymous listeners and callbacks can pass it to dialogs and
     * WebService.
     */
    Activity activity;
    MaterialDialog progressMaterialDialog;
    TextView pageTitleTextView;
    TextView resendSmsTextView;

    EditText mobileRecoveryCodeEditText;
    EditText passwordEditText;
    EditText confirmPasswordEditText;
    AppCompatButton submitForgotPasswordAppCompatButton;

    /**
     * Set once in onCreate from the starting intent, which must supply it, because both request
     * methods call contains on it.
     */
    String emailOrMobile;

    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        AppController.currentActivity = this;
        activity = this;

        emailOrMobile = getIntent().getStringExtra("emailOrMobile");

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(getResources().getString(R.string.recoveyPassword));

        mobileRecoveryCodeEditText = findViewById(R.id.mobileRecoveryCodeEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        submitForgotPasswordAppCompatButton = findViewById(R.id.submitForgotPasswordAppCompatButton);

        submitForgotPasswordAppCompatButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction(ACTION_RESET_PASSWORD_SUBMIT)
                        .build());
                sendEvent(CATEGORY_ACTION, ACTION_RESET_PASSWORD_SUBMIT, "Button");

                if(validate())
                {
                    // The field is passed explicitly, and the method's parameter of the same name
                    // shadows it inside doForgotPassword.
                    doForgotPassword(emailOrMobile);
                }
            }
        });

        resendSmsTextView = findViewById(R.id.resendSmsTextView);
        resendSmsTextView.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction(ACTION_RESET_PASSWORD_RESEND)
                        .build());
                sendEvent(CATEGORY_ACTION, ACTION_RESET_PASSWORD_RESEND, "Button");

                // The resend link calls doResendCode, which posts to forgotPasswordMobile.
                // Submitting calls doForgotPassword instead.
                doResendCode();

            }
        });
    }


    /**
     * Asks the server to send the recovery code again. Afterwards the user stays on this screen
     * either way.
     */
    private void doResendCode()
    {
        // The resend link stays disabled after a success and is re-enabled only on the failure
        // paths, which limits it to one successful resend per visit.
        resendSmsTextView.setEnabled(false);
        progressMaterialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .progress(true, 0)
                .show();

        HashMap<String, String> params = new HashMap<>();
        // Example: "name@host" is sent as "email", and an identifier without "@" is sent as
        // "mobile".
        if(emailOrMobile.contains("@")) {
            params.put("email", emailOrMobile);
        }
        else
        {
            params.put("mobile", emailOrMobile);
        }

        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/auth/forgotPasswordMobile")
                .setMethod("POST")
                .setParams(params)
                .enqueue(new CustomCallback(activity) {

                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        // Network failure shows no toast here. It only closes the dialog and
                        // re-enables the link.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("POST FORGOT PASS MOB", "error");
                                progressMaterialDialog.dismiss();
                                resendSmsTextView.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {
                        try {
                            // Read in the callback thread before switching to the UI thread,
                            // because the body can be consumed only once.
                            final String responseText = response.body().string();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        Log.d("POST FORGOT PASS MOB", responseText);
                                        // Invalid JSON or a missing "data" object throws into the
                                        // catch below, which reports the send as failed.
                                        JSONObject jObject = new JSONObject(responseText);
                                        // Throws when the response has no "data" object
                                        jObject.getJSONObject("data");

                                        // A reply counts as sent only when parsing reached this
                                        // point.
                                        AppController.Toast(getApplicationContext(), getResources().getString(R.string.smsIsSentSuccessfully));

                                        progressMaterialDialog.dismiss();
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                        progressMaterialDialog.dismiss();

                                        AppController.Toast(getApplicationContext(), getResources().getString(R.string.smsSendingFailed));
                                        resendSmsTextView.setEnabled(true);
                                    }
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            // Covers failures while reading the body, and reports them the same
                            // way as a bad reply.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressMaterialDialog.dismiss();
                                    AppController.Toast(getApplicationContext(), getResources().getString(R.string.smsSendingFailed));
                                    resendSmsTextView.setEnabled(true);
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Runs every check so that all field errors show together. The mismatch check runs after the
     * empty check on confirm password, so it overwrites that error; it clears it only for a
     * confirm password that is not empty.
     */
    public boolean validate()
    {
        boolean valid = true;

        // The code and both passwords are compared as typed, with no trimming, so a trailing space
        // makes the passwords differ.
        String mobileRecoveryCode = mobileRecoveryCodeEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        if(mobileRecoveryCode.isEmpty() )
        {
            mobileRecoveryCodeEditText.setError(getResources().getString(R.string.yourMobileRecoveryCodeCanNotBeEmpty));
            valid = false;
        }
        else
        {
            mobileRecoveryCodeEditText.setError(null);
        }

        if(password.isEmpty() )
        {
            passwordEditText.setError(getResources().getString(R.string.yourPasswordCanNotBeEmpty));
            valid = false;
        }
        else
        {
            passwordEditText.setError(null);
        }

        if(confirmPassword.isEmpty() )
        {
            confirmPasswordEditText.setError(getResources().getString(R.string.yourConfirmPasswordCanNotBeEmpty));
            valid = false;
        }
        else
        {
            confirmPasswordEditText.setError(null);
        }

        // Example: with both fields empty they are equal, and the else-if is skipped because
        // confirm is empty, so the empty-field error set above stays. With "abc" and "abd", the
        // mismatch error replaces the cleared empty check.
        if(!password.equals(confirmPassword) )
        {
            confirmPasswordEditText.setError(getResources().getString(R.string.passwordAndConfirmPasswordMustBeTheSame));
            valid = false;
        }
        else if(!confirmPassword.isEmpty())
        {
            confirmPasswordEditText.setError(null);
        }

        return valid;
    }

    /**
     * Submits the recovery code and new password for the given email or mobile. The key is chosen
     * the same way as in doResendCode.
     */
    private void doForgotPassword(String emailOrMobile)
    {
        // The same email-or-mobile split as in doResendCode, so both endpoints get the identifier
        // under the same key.
        HashMap<String, String> params = new HashMap<>();
        if(emailOrMobile.contains("@"))
        {
            params.put("email", emailOrMobile);
        }
        else
        {
            params.put("mobile", emailOrMobile);
        }

        // recoveryCode and password are read from the fields again here, after validate has
        // accepted them.
        params.put("recoveryCode", mobileRecoveryCodeEditText.getText().toString());
        params.put("password", passwordEditText.getText().toString());

        // Disabling the submit button stops duplicate reset requests while one is running.
        submitForgotPasswordAppCompatButton.setEnabled(false);
        progressMaterialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .progress(true, 0)
                .show();

        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/auth/forgotPassword")
                .setMethod("POST")
                .setParams(params)
                .enqueue(new CustomCallback(activity) {

                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        // A network failure closes the dialog and re-enables submit without
                        // telling the user.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("POST FORGOT PASS", "error");
                                progressMaterialDialog.dismiss();
                                submitForgotPasswordAppCompatButton.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {
                        try {
                            // Consumed once off the UI thread and captured as a final local for
                            // the Runnable.
                            final String responseText = response.body().string();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        Log.d("POST FORGOT PASS", responseText);
                                        JSONObject jObject = new JSONObject(responseText);
                                        // Success depends only on this object being present. A
                                        // reply without it throws, and the screen stays open with
                                        // submit re-enabled.
                                        JSONObject data = jObject.getJSONObject("data");
                                        Log.d("-=-=-=-=", data.toString());
                                        // finish is only requested here, so the dismiss and
                                        // re-enable below still run in the same Runnable.
                                        finish();

                                        progressMaterialDialog.dismiss();
                                        submitForgotPasswordAppCompatButton.setEnabled(true);
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                        progressMaterialDialog.dismiss();
                                        submitForgotPasswordAppCompatButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            // Reading the body failed, so the form is restored on the UI thread
                            // with no message.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressMaterialDialog.dismiss();
                                    submitForgotPasswordAppCompatButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });

    }

}
