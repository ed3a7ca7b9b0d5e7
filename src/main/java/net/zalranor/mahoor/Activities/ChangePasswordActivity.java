/*
 * Changes the user's password from the current one and a new one typed twice. The button first
 * runs validate, which marks every failing field at once, and only when it passes does
 * doChangePassword post all three values to the change-password endpoint. The network callback
 * reads the body off the UI thread, then on the UI thread parses data.success, resets the progress
 * dialog and button, and either shows a success dialog and closes or shows an error dialog.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppActivity
{
    /**
     * Created anew for each request and dismissed on every outcome path of its callback.
     */
    MaterialDialog progressMaterialDialog;

    private AppCompatButton changePasswordAppCompatButton;
    TextView pageTitleTextView;
    EditText newPasswordConfirmEditText, newPasswordEditText, currentPasswordEditText;

    Activity activity;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        AppController.currentActivity = this;

        activity = this;

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(getResources().getString(R.string.resetPassword));

        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        newPasswordConfirmEditText = findViewById(R.id.newPasswordConfirmEditText);

        changePasswordAppCompatButton = findViewById(R.id.changePasswordAppCompatButton);
        changePasswordAppCompatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (validate())
                    doChangePassword();
            }
        });
    }

    /**
     * Checks every field rather than stopping at the first failure, so each field gets its own
     * error or has its old one cleared, and it returns true only if none failed. The empty checks
     * and the match check are independent; for example, new "abc" with confirm "abd" fails only on
     * the mismatch.
     */
    public boolean validate()
    {
        boolean valid = true;

        String currentPassword = currentPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        String newPasswordConfirm = newPasswordConfirmEditText.getText().toString();


        if (currentPassword.isEmpty())
        {
            currentPasswordEditText.setError(getResources().getString(R.string.currentPasswordCantNotBeEmpty));
            valid = false;
        }
        else
            currentPasswordEditText.setError(null);


        if (newPassword.isEmpty())
        {
            newPasswordEditText.setError(getResources().getString(R.string.newPasswordCanNotBeEmpty));
            valid = false;
        }
        else
            newPasswordEditText.setError(null);

        if (newPasswordConfirm.isEmpty())
        {
            newPasswordConfirmEditText.setError(getResources().getString(R.string.confirmNewPasswordCanNotBeEmpty));
            valid = false;
        }
        else
            newPasswordConfirmEditText.setError(null);

        // Runs after the empty check on the same field, so this setError decides what the confirm
        // field finally shows: new "abc" with an empty confirm ends with the mismatch message, not
        // the empty one.
        if (!newPassword.equals(newPasswordConfirm))
        {
            newPasswordConfirmEditText.setError(getResources().getString(R.string.passwordAndConfirmPasswordMustBeTheSame));
            valid = false;
        }
        else if (!newPasswordConfirm.isEmpty())
            newPasswordConfirmEditText.setError(null);

        return valid;
    }

    private void doChangePassword()
    {
        Log.d("LOGIN URL", Config.PLATFORM_API_URL + "/auth/changePassword");

        Map<String, String> map = new HashMap<>();
        map.put("currentPassword", currentPasswordEditText.getText().toString());
        map.put("newPassword", newPasswordEditText.getText().toString());
        // The confirmation is sent as well, even though validate already required it to equal the
        // new password.
        map.put("newPasswordConfirm", newPasswordConfirmEditText.getText().toString());

        // Disabled while the request is in flight so that repeated taps cannot send duplicate
        // changes.
        changePasswordAppCompatButton.setEnabled(false);

        progressMaterialDialog = new MaterialDialog.Builder(activity).title(R.string.progress_dialog).content(R.string.please_wait).
                                                                          titleGravity(GravityEnum.END).contentGravity(GravityEnum.END).progress(true, 0).
                                                                          show();

        WebService.Builder(activity).setUrl(Config.PLATFORM_API_URL + "/auth/changePassword").setMethod("POST")
                .setParams(map).enqueue(new CustomCallback(activity)
        {
            @Override public void onCustomFailure(Call call, IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        Log.d("POST CHANGE PASSWORD", "error");

                        progressMaterialDialog.dismiss();
                        changePasswordAppCompatButton.setEnabled(true);
                    }
                });
            }

            @Override public void onCustomResponse(Call call, Response response)
            {
                try
                {
                    // Read on the callback thread because reading the body blocks on network I/O;
                    // parsing happens later on the UI thread.
                    final String bodyString = response.body().string();

                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            try
                            {
                                Log.d("POST CHANGE PASSWORD", bodyString);

                                JSONObject obj = new JSONObject(bodyString);
                                obj = obj.getJSONObject("data");

                                // The HTTP status is not checked here; the outcome comes only from
                                // data.success, so a body without that field ends in the catch
                                // below.
                                Boolean isSuccess = obj.getBoolean("success");

                                progressMaterialDialog.dismiss();
                                changePasswordAppCompatButton.setEnabled(true);

                                // Success shows a confirmation dialog and finishes this screen
                                // once it is closed; failure keeps the form open for another try.
                                if (isSuccess)
                                {
                                    new MaterialDialog.Builder(activity).title(R.string.message_dialog).content(R.string.yourPasswordIsSuccessfulyChanged).titleGravity(GravityEnum.END).contentGravity(GravityEnum.END).dismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override public void onDismiss(DialogInterface dialog)
                                        {
                                            finish();
                                        }
                                    }).show();
                                }
                                else
                                {
                                    new MaterialDialog.Builder(activity).title(R.string.error_dialog).content(R.string.yourPasswordIsNotChanged).titleGravity(GravityEnum.END).contentGravity(GravityEnum.END).show();
                                }
                            }
                            catch (Exception e)
                            {
                                // Any JSON error, such as a missing data object, only resets the
                                // dialog and button, with no message shown to the user.
                                e.printStackTrace();
                                progressMaterialDialog.dismiss();
                                changePasswordAppCompatButton.setEnabled(true);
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
                            changePasswordAppCompatButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }
}
