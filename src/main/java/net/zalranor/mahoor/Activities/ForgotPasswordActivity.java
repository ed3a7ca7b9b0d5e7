/*
 * Collects an email or mobile number, asks the server to start password recovery, then opens
 * ResetPasswordActivity. A submit click logs an analytics event and runs validate; only valid
 * input reaches doForgotPasswordMobile, which disables the button and shows a progress dialog
 * until the POST finishes. Every completion path dismisses the dialog and re-enables the button,
 * and only a response containing a data object moves on to the next screen.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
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
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppActivity {
	Activity activity;
	EditText emailOrMobileEditText;
	AppCompatButton submitMobileAppCompatButton;
	MaterialDialog progressMaterialDialog;
	TextView pageTitleTextView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		AppController.currentActivity = this;

		activity = this;

		emailOrMobileEditText = findViewById(R.id.emailOrMobileEditText);

		pageTitleTextView = findViewById(R.id.pageTitleTextView);
		pageTitleTextView.setText(getResources().getString(R.string.recoveyPassword));

		submitMobileAppCompatButton = findViewById(R.id.submitMobileAppCompatButton);

		submitMobileAppCompatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same action is recorded twice, once directly through mTracker and once
				// through sendEvent.
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(CATEGORY_ACTION)
						.setAction(ACTION_FORGOT_PASSWORD_SUBMIT)
						.build());
				sendEvent(CATEGORY_ACTION, ACTION_FORGOT_PASSWORD_SUBMIT,"Button");

				if (validate())
					doForgotPasswordMobile();
			}
		});
	}

	/**
	 * Checks only that the field is non-empty, not its format. It sets or clears the field error,
	 * so a stale message disappears once text is entered.
	 */
	public boolean validate() {
		boolean valid = true;

		if (emailOrMobileEditText.getText().toString().isEmpty()) {
			emailOrMobileEditText.setError(getResources().getString(R.string.enterYourEmailOrMobile));
			valid = false;
		} else {
			emailOrMobileEditText.setError(null);

		}
		return valid;
	}

	private void doForgotPasswordMobile() {
		final String emailOrMobile = emailOrMobileEditText.getText().toString();

		HashMap<String, String> postData = new HashMap<String, String>();
		// Any input containing "@" is sent as email; everything else is converted by
		// Tools.toIranInternationalMobile and sent as mobile.
		if ( emailOrMobile.contains("@") ) {
			postData.put("email", emailOrMobile);
		} else {
			postData.put("mobile",Tools.toIranInternationalMobile(emailOrMobile));
		}

		// Disabling the button before the request prevents a second submission while one is in
		// flight.
		submitMobileAppCompatButton.setEnabled(false);
		progressMaterialDialog = new MaterialDialog.Builder(activity)
				.title(R.string.progress_dialog)
				.content(R.string.please_wait)
				.titleGravity(GravityEnum.END)
				.contentGravity(GravityEnum.END)
				.progress(true, 0)
				.show();

		WebService.Builder(activity)
				.setUrl(Config.PLATFORM_API_URL + "/auth/forgotPasswordMobile")
				.setMethod("POST")
				.setParams(postData)
				.enqueue(new CustomCallback(activity){
					@Override
					public void onCustomFailure(Call call, IOException e) {
							// Posted to the UI thread because the dialog and button may only be
							// touched there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d("POST FORGOT PASS MOB", "error");

									progressMaterialDialog.dismiss();
									submitMobileAppCompatButton.setEnabled(true);
								}
							});

					}
					@Override
					public void onCustomResponse(Call call, Response response) {
						try {
							final String responseStr = response.body().string();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Log.d("POST FORGOT PASS MOB", responseStr);
										JSONObject jsonObject = new JSONObject(responseStr);
										// Used only as a check: a response without data throws,
										// skips navigation and takes the catch path, which
										// re-enables the button.
										JSONObject data = jsonObject.getJSONObject("data");
										// Passes the identifier as it was sent, so the next screen names the same user.
										goToResetPasswordActivity( emailOrMobile.contains("@") ? emailOrMobile : Tools.toIranInternationalMobile(emailOrMobile));

										progressMaterialDialog.dismiss();
										submitMobileAppCompatButton.setEnabled(true);
									} catch (Exception e) {
										e.printStackTrace();

										progressMaterialDialog.dismiss();
										submitMobileAppCompatButton.setEnabled(true);
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressMaterialDialog.dismiss();
									submitMobileAppCompatButton.setEnabled(true);
								}
							});
						}
					}
				});
	}

	/**
	 * finish removes this screen, so pressing back in ResetPasswordActivity does not return here.
	 */
	private void goToResetPasswordActivity(String emailOrMobile){
		Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
		intent.putExtra("emailOrMobile", emailOrMobile);
		startActivity(intent);

		finish();
	}
}
