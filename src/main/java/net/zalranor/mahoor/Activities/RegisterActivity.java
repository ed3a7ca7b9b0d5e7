/*
 * Runs the sign-up screen: it collects a full name, a country, a mobile number or an email, a
 * password and agreement to the terms, checks them locally and posts them to /auth/register. The
 * chosen country decides which contact field is required and sent. Iran, at spinner position 1,
 * uses mobile, and every other real entry uses email. While the request runs, the register button
 * is disabled and a progress dialog is shown. Every failure path dismisses the dialog and
 * re-enables the button, while a success opens ActivationActivity and finishes this screen.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

public class RegisterActivity extends AppActivity  {

    /**
     * Refers to this screen so that anonymous listeners and callbacks, where `this` is the
     * listener object, can still pass the activity to dialogs and WebService.
     */
    Activity activity;
    /**
     * A new dialog is built on each doRegister call, and the callbacks dismiss whichever one this
     * field holds at that moment.
     */
    MaterialDialog  progressMaterialDialog;
    ImageView ic_back;
    TextView pageTitleTextView;
    EditText fullNameEditText;
    EditText mobileEditText;
    EditText emailEditText;
    EditText passwordEditText;
    Spinner  countrySpinner;
    CheckBox agreeWithTermsAndConditionsCheckBox;
    TextView agreeWithTermsAndConditionsTextView;
    AppCompatButton registerAppcompatButton;
    LinearLayout loginLinearLayout;

    /**
     * Parallel to countryCodeList but offset by one because of the placeholder entry, so spinner
     * position p matches code index p - 1.
     */
    List<String> countryNameList;
    List<String> countryCodeList;

    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        // Stores this screen in a static field of AppController each time it is created.
        AppController.currentActivity = this;
        activity = this;

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText("ثبت نام");

        ic_back = findViewById(R.id.ic_back);
        ic_back.setVisibility(View.VISIBLE);
        ic_back.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fullNameEditText = findViewById(R.id.fullNameEditText);
        mobileEditText = findViewById(R.id.emailOrMobileEditText);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        agreeWithTermsAndConditionsCheckBox = findViewById(R.id.agreeWithTermsAndConditionsCheckBox);

        agreeWithTermsAndConditionsTextView = findViewById(R.id.agreeWithTermsAndConditionsTextView);
        agreeWithTermsAndConditionsTextView.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {

                // Each click is reported twice with the same category and action: once as a
                // tracker hit and once through sendEvent.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction(ACTION_REGISTER_TNC)
                        .build());
                sendEvent(CATEGORY_ACTION, ACTION_REGISTER_TNC, "Button");

                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(intent);
            }
        });

        registerAppcompatButton = findViewById(R.id.registerAppcompatButton);
        registerAppcompatButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction(ACTION_REGISTER_SUBMIT)
                        .build());
                sendEvent(CATEGORY_ACTION, ACTION_REGISTER_SUBMIT, "Button");

                // validate runs every check and shows all problems at once. The request is sent
                // only when everything passes.
                if(validate())
                {
                    doRegister();
                }
            }
        });

        loginLinearLayout = findViewById(R.id.loginLinearLayout);
        loginLinearLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction(ACTION_REGISTER_LOGIN)
                        .build());
                sendEvent(CATEGORY_ACTION, ACTION_REGISTER_LOGIN, "Button");

                // Finishing here means Back from the login screen does not return to registration.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        countrySpinner = findViewById(R.id.countrySpinner);
        // The spinner options are filled in below, and the adapter is attached once both lists are
        // complete.
        countrySpinner.setEnabled(true);

        countryNameList = new ArrayList<>();
        countryCodeList = new ArrayList<>();

        // The first name is a placeholder entry with no matching country code
        countryNameList.add("کشور");
        // Iran must stay at spinner position 1 and code index 0, because validate and doRegister
        // test that position directly to choose mobile instead of email. Reordering the entries
        // means changing those checks.
        countryNameList.add("ایران");
        countryCodeList.add("ir");

        countryNameList.add("آذربایجان");
        countryCodeList.add("az");

        countryNameList.add("ارمنستان");
        countryCodeList.add("am");

        countryNameList.add("قبرس");
        countryCodeList.add("cy");

        countryNameList.add("گرجستان");
        countryCodeList.add("ge");

        countryNameList.add("قطر");
        countryCodeList.add("qa");

        countryNameList.add("ترکیه");
        countryCodeList.add("tr");

        countryNameList.add("امارات");
        countryCodeList.add("ae");

        countryNameList.add("امریکا");
        countryCodeList.add("us");

        countryNameList.add("آلمان");
        countryCodeList.add("de");

        countryNameList.add("کانادا");
        countryCodeList.add("ca");

        countryNameList.add("انگلیس");
        countryCodeList.add("gb");

        // The catch-all entry is sent to the server with the literal code "-".
        countryNameList.add("سایر کشورها");
        countryCodeList.add("-");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNameList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(spinnerArrayAdapter);
        // Starting on the placeholder makes validate reject the form until the user picks a real
        // country.
        countrySpinner.setSelection(0);
    }

    /**
     * Returns true only if no check failed. The country and terms checks report through a toast
     * because their widgets show no error text. Example: placeholder country with an empty
     * password sets valid to false twice, shows the country toast and marks the password field.
     */
    public boolean validate()
    {
        boolean valid = true;

        String fullName = fullNameEditText.getText().toString();
        String mobile = mobileEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if(fullName.isEmpty() )
        {
            fullNameEditText.setError(getResources().getString(R.string.yourFullNameCanNotBeEmpty));
            valid = false;
        }
        else
        {
            fullNameEditText.setError(null);
        }

        // The placeholder stops here, so neither the mobile field nor the email field is checked
        // for it.
        if(countrySpinner.getSelectedItemPosition() == 0) {
            AppController.Toast(getApplicationContext(), getResources().getString(R.string.youDoNotSelectCountry));
            valid = false;
        }
        else if(countrySpinner.getSelectedItemPosition() == 1)
        {
            if(mobile.isEmpty())
            {
                mobileEditText.setError(getResources().getString(R.string.yourMobileCanNotBeEmpty));
                valid = false;
            }
            else
            {
                mobileEditText.setError(null);
            }
        }
        else
        {
            if(email.isEmpty() )
            {
                emailEditText.setError(getResources().getString(R.string.yourEmailCanNotBeEmpty));
                valid = false;
            }
            else
            {
                emailEditText.setError(null);
            }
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

        if(!agreeWithTermsAndConditionsCheckBox.isChecked())
        {
            AppController.Toast(getApplicationContext(), getResources().getString(R.string.youDoNotAgreeWithTermsAndConditions));
            valid = false;
        }

        return valid;
    }

    /**
     * Assumes validate has passed, so the selected position is at least 1 and the index position -
     * 1 used below stays inside countryCodeList.
     */
    private void doRegister()
    {
        Log.d("REGISTER URL", Config.PLATFORM_API_URL + "/auth/register");

        // The mobile text is converted even when an email will be sent. The final copies are
        // captured by the callback for the activation extra.
        final String mobile = Tools.toIranInternationalMobile(mobileEditText.getText().toString());
        final String email = emailEditText.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        params.put("fullName", fullNameEditText.getText().toString());
        // Maps position to code by subtracting one. Example: position 3 (Armenia) gives index 2,
        // which is "am", and position 13 (other countries) gives index 12, which is "-".
        params.put("country", countryCodeList.get(countrySpinner.getSelectedItemPosition() - 1 ));
        // Exactly one contact key goes into params: "mobile" for Iran and "email" for every other
        // country.
        if(countrySpinner.getSelectedItemPosition() == 1)
        {
            params.put("mobile", mobile);
        }
        else {
            params.put("email", email);
        }
        params.put("password", passwordEditText.getText().toString());

        // Disabling the button before the request starts stops a second tap from sending a
        // duplicate registration while one is in flight.
        registerAppcompatButton.setEnabled(false);
        progressMaterialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .progress(true, 0)
                .show();

        // enqueue is asynchronous, and its callbacks can run off the main thread. That is why
        // every view change below is wrapped in runOnUiThread.
        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/auth/register")
                .setMethod("POST")
                .setParams(params)
                .enqueue(new CustomCallback(activity) {

                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        // A network failure only restores the form. No message is shown to the
                        // user.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("GET REGISTER", "error");
                                progressMaterialDialog.dismiss();
                                registerAppcompatButton.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {
                        try {
                            // The body is read in the callback thread before switching to the UI
                            // thread. An OkHttp body can be read only once, so the text is kept in
                            // a final local.
                            final String responseText = response.body().string();
                            final Integer responseCode = response.code();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Status 400 is handled as "user already exists"; any
                                        // other error keeps this screen open, and only a success
                                        // goes on to the activation screen.
                                        if(responseCode == 400)
                                        {
                                            progressMaterialDialog.dismiss();
                                            registerAppcompatButton.setEnabled(true);

                                            new MaterialDialog.Builder(activity)
                                                    .title(R.string.error_dialog)
                                                    .content(R.string.userByThisInformationIsExistYouCanUseForgotPasswordToLogin)
                                                    .titleGravity(GravityEnum.START)
                                                    .contentGravity(GravityEnum.START)
                                                    .buttonsGravity(GravityEnum.END)
                                                    .negativeText(getResources().getString(R.string.cancel))
                                                    .negativeColor(ContextCompat.getColor(getApplicationContext(), R.color.DarkGray))
                                                    .positiveText(getResources().getString(R.string.forgotPassword))
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    })
                                                    .show();

                                            return;
                                        }
                                        // Any other status outside 200 to 299 quietly restores the
                                        // form without a message.
                                        if(responseCode < 200 || responseCode >= 300)
                                        {
                                            progressMaterialDialog.dismiss();
                                            registerAppcompatButton.setEnabled(true);
                                            return;
                                        }

                                        // On success the body is only logged and is not parsed.
                                        Log.d("GET REGISTER", responseText);

                                        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                                        // The extra is the contact field that was sent, even if
                                        // the country has changed in the meantime.
                                        if(params.containsKey("mobile"))
                                        {
                                            intent.putExtra("emailOrMobile", mobile);
                                        } else {
                                            intent.putExtra("emailOrMobile", email);
                                        }

                                        // The password is read from the field at this moment, not
                                        // from the params that were sent.
                                        intent.putExtra("password", passwordEditText.getText().toString());
                                        progressMaterialDialog.dismiss();
                                        startActivity(intent);
                                        // Finishing removes registration from the back stack, so
                                        // Back from activation does not return here.
                                        finish();
                                    }
                                    catch(Exception ex)
                                    {
                                        // An exception while building the dialog or starting the
                                        // next screen still leaves the form usable again.
                                        ex.printStackTrace();
                                        progressMaterialDialog.dismiss();
                                        registerAppcompatButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            // Reached when reading the body fails. The restore still has to be
                            // posted to the UI thread.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressMaterialDialog.dismiss();
                                    registerAppcompatButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });

    }




}
