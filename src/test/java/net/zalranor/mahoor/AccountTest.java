/*
 * Drives the account screens end to end through the Phone helper against PlatformServer. Its
 * Account records let a test set up users, then check what the app changed on the server: active,
 * password, codes and send times. Most tests pair a successful path with refusals: empty fields,
 * wrong passwords or codes, early resends and answers with cut-off bodies. After each refusal the
 * app must stay on the same screen, and AppTestBase checks after every test that nothing crashed.
 */
package net.zalranor.mahoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import net.zalranor.mahoor.Activities.ActivationActivity;
import net.zalranor.mahoor.Activities.ChangePasswordActivity;
import net.zalranor.mahoor.Activities.ForgotPasswordActivity;
import net.zalranor.mahoor.Activities.LoginActivity;
import net.zalranor.mahoor.Activities.MainActivity;
import net.zalranor.mahoor.Activities.RegisterActivity;
import net.zalranor.mahoor.Activities.ResetPasswordActivity;
import net.zalranor.mahoor.Activities.TermsActivity;
import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.Utilities.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/** Login, register, activation, password recovery and change, sign out, terms. */
public class AccountTest extends AppTestBase {

    /**
     * The inline error on an EditText of the top screen; null when the field shows none.
     */
    private CharSequence error(int fieldId) {
        return ((EditText) view(fieldId)).getError();
    }

    /** Taps with every answer cut off mid-body; the screen must come back usable, not crash. */
    private void tapWithAnswerCut(String name) throws Exception {
        // Reset in finally so that a tap which throws cannot leave later steps of the test with
        // cut answers.
        platform.cutBodies = true;
        try {
            phone.tap(name);
        } finally {
            platform.cutBodies = false;
        }
    }

    /**
     * Opens the register screen from the main screen and fills every field except the terms box.
     * Each test then decides whether to agree, and may pass an empty mobile.
     */
    private void fillRegistration(String country, String mobile) throws Exception {
        phone.tap("loginLinearLayout");
        phone.tap("registerLinearLayout");
        phone.type("fullNameEditText", "Sara Mohammadi");
        phone.type("countrySpinner", country);
        phone.type("emailOrMobileEditText", mobile);
        phone.type("passwordEditText", "first-pass");
    }

    @Test
    public void newUserRegistersActivatesSignsOutAndSignsIn() throws Exception {
        start();
        fillRegistration("ایران", "09120000101");
        phone.tap("agreeWithTermsAndConditionsCheckBox");
        phone.tap("registerAppcompatButton");

        // The typed number 09120000101 is looked up on the server as 989120000101: its leading 0
        // is replaced by 98.
        assertTrue(phone.top() instanceof ActivationActivity);
        PlatformServer.Account account = platform.account("989120000101");
        assertFalse(account.active);
        // The code is read straight from the server record, so no message delivery is involved.
        phone.type("mobileActivationCodeEditText", account.activationCode);
        phone.tap("submitMobileActivationCodeAppCompatButton");

        assertTrue(account.active);
        assertTrue(phone.top() instanceof LoginActivity);
        // Activation must leave exactly one active saved user whose token equals Config.token.
        List<User> saved = User.findWithQuery(User.class, "SELECT * FROM USER WHERE is_active = 1");
        assertEquals(1, saved.size());
        assertEquals(Config.token, saved.get(0).getToken());

        // Back from login to the main screen, whose sign-in bar must now be hidden.
        phone.back();
        assertEquals(View.GONE, view(R.id.loginLinearLayout).getVisibility());
        phone.tap(text(R.string.title_settings));
        phone.tap("signOutTextView");
        assertEquals(View.VISIBLE, view(R.id.loginLinearLayout).getVisibility());
        // Sign out removes the saved row entirely, not just its active flag.
        assertEquals(0, User.count(User.class));

        signIn("09120000101", "first-pass");
        assertTrue(phone.top() instanceof MainActivity);
        // No request the app logged under the WEB SERVICE tag may contain the password text.
        for (ShadowLog.LogItem request : ShadowLog.getLogsForTag("WEB SERVICE")) {
            assertFalse(request.msg.contains("first-pass"));
        }
        assertEquals(View.GONE, view(R.id.loginLinearLayout).getVisibility());
        // Signing in again must save a fresh active row carrying the current token.
        assertEquals(Config.token, User.findWithQuery(User.class, "SELECT * FROM USER WHERE is_active = 1").get(0).getToken());
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersRefusals() throws Exception {
        account("989120000102", "right-pass");
        PlatformServer.Account waiting = account("989120000103", "pw");
        waiting.active = false;
        start();
        phone.tap("loginLinearLayout");

        // Both inline errors appear from one tap, so validation checks every field rather than
        // stopping at the first.
        phone.tap("loginButton");
        assertEquals(text(R.string.enterYourEmailOrMobile), error(R.id.emailOrMobileEditText));
        assertEquals(text(R.string.yourPasswordCanNotBeEmpty), error(R.id.passwordEditText));

        phone.type("emailOrMobileEditText", "09120000102");
        phone.type("passwordEditText", "wrong-pass");
        // A wrong password keeps the login screen open and shows the server's refusal in a dialog.
        phone.tap("loginButton");
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals(text(R.string.mobileOrPasswordIsNotCorrect), dialogContent());

        phone.type("emailOrMobileEditText", "09120000103");
        phone.type("passwordEditText", "pw");
        // An account not yet activated is sent to activation with its converted number in the
        // emailOrMobile extra, and nothing is saved on the device.
        phone.tap("loginButton");
        assertTrue(phone.top() instanceof ActivationActivity);
        assertEquals("989120000103", phone.top().getIntent().getStringExtra("emailOrMobile"));
        assertEquals(0, User.count(User.class));
    }

    @Test
    public void registerRefusesAnExistingUserAndMissingChoices() throws Exception {
        account("989120000104", "pw");
        start();
        // This country value makes the app report that no country was chosen. That toast and the
        // one for the unticked terms box both come from a single tap.
        fillRegistration("کشور", "09120000104");
        phone.tap("registerAppcompatButton");
        assertTrue(phone.toasts.contains(text(R.string.youDoNotSelectCountry)));
        assertTrue(phone.toasts.contains(text(R.string.youDoNotAgreeWithTermsAndConditions)));

        phone.type("countrySpinner", "ایران");
        phone.tap("agreeWithTermsAndConditionsCheckBox");
        // With valid choices, a mobile already on the server is refused in a dialog, and the
        // screen stays.
        phone.tap("registerAppcompatButton");
        assertTrue(phone.top() instanceof RegisterActivity);
        assertEquals(text(R.string.userByThisInformationIsExistYouCanUseForgotPasswordToLogin), dialogContent());

        phone.back();
        // With this country the form takes an email, typed here without an @.
        phone.type("countrySpinner", "آلمان");
        phone.type("emailEditText", "sara");
        // Neither the cut answer nor the next tap may leave the screen, and the register button
        // must end enabled.
        tapWithAnswerCut("registerAppcompatButton");
        assertTrue(phone.top() instanceof RegisterActivity);
        phone.tap("registerAppcompatButton");
        assertTrue(phone.top() instanceof RegisterActivity);
        assertTrue(view(R.id.registerAppcompatButton).isEnabled());
    }

    @Test
    public void termsLinkShowsTheTermsPage() throws Exception {
        start();
        phone.tap("loginLinearLayout");
        phone.tap("registerLinearLayout");
        phone.tap("agreeWithTermsAndConditionsTextView");

        assertTrue(phone.top() instanceof TermsActivity);
        // The terms link must open TermsActivity with its WebView showing the terms page address.
        assertEquals("https://app.example/terms", shadowOf((WebView) view(R.id.termsWebView)).getLastLoadedUrl());
    }

    @Test
    public void activationRefusesAWrongCodeAndAnEarlyResend() throws Exception {
        start();
        // Registers by email with the mobile left empty, so activation asks for the email code.
        fillRegistration("آلمان", "");
        phone.type("emailEditText", "sara@example.org");
        phone.tap("agreeWithTermsAndConditionsCheckBox");
        phone.tap("registerAppcompatButton");
        assertEquals(text(R.string.pleaseEnterEmailActivationCode), textOf(R.id.activationTextView));
        PlatformServer.Account account = platform.account("sara@example.org");

        // This code, tried once with a cut answer and once normally, must neither activate the
        // account nor leave the screen.
        phone.type("mobileActivationCodeEditText", "00000");
        tapWithAnswerCut("submitMobileActivationCodeAppCompatButton");
        phone.tap("submitMobileActivationCodeAppCompatButton");
        assertTrue(phone.top() instanceof ActivationActivity);
        assertFalse(account.active);

        tapWithAnswerCut("resendCodeTextView");
        phone.tap("resendCodeTextView");
        // The resend right after registration is refused with the five-minute message.
        assertEquals(text(R.string.durationBetweenResendCodeIsFiveMinutes), lastToast());

        // Moves the last send time back by the full wait, so the next resend is allowed. backdated
        // takes the new value, for example T minus the wait, and a later send time proves a new
        // code went out.
        long backdated = account.activationSentAt -= PlatformServer.RESEND_WAIT_MILLIS;
        phone.tap("resendCodeTextView");
        assertEquals(text(R.string.activationCodeIsSent), lastToast());
        assertTrue(account.activationSentAt > backdated);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSentCode() throws Exception {
        PlatformServer.Account account = account("989120000105", "old-pass");
        start();
        phone.tap("loginLinearLayout");
        phone.tap("forgotPasswordLinearLayout");
        phone.type("emailOrMobileEditText", "09120000105");
        // With the answer cut, the app stays on the forgot-password screen.
        tapWithAnswerCut("submitMobileAppCompatButton");
        assertTrue(phone.top() instanceof ForgotPasswordActivity);
        // Backdating the recovery send time by the full wait lets the server accept the next
        // request.
        account.recoverySentAt -= PlatformServer.RESEND_WAIT_MILLIS;
        phone.tap("submitMobileAppCompatButton");
        assertTrue(phone.top() instanceof ResetPasswordActivity);

        tapWithAnswerCut("resendSmsTextView");
        // Resending straight away gives the failure toast, both with a cut answer and with a
        // normal one.
        assertEquals(text(R.string.smsSendingFailed), lastToast());
        phone.tap("resendSmsTextView");
        assertEquals(text(R.string.smsSendingFailed), lastToast());

        phone.type("mobileRecoveryCodeEditText", "00000");
        phone.type("passwordEditText", "new-pass");
        phone.type("confirmPasswordEditText", "other-pass");
        phone.tap("submitForgotPasswordAppCompatButton");
        // Mismatched passwords are reported inline on the confirm field.
        assertEquals(text(R.string.passwordAndConfirmPasswordMustBeTheSame), error(R.id.confirmPasswordEditText));

        phone.type("confirmPasswordEditText", "new-pass");
        // This code, tried cut and then answered, must leave the server password unchanged.
        tapWithAnswerCut("submitForgotPasswordAppCompatButton");
        phone.tap("submitForgotPasswordAppCompatButton");
        assertTrue(phone.top() instanceof ResetPasswordActivity);
        assertEquals("old-pass", account.password);

        // With the real recovery code the password changes and the app returns to login.
        phone.type("mobileRecoveryCodeEditText", account.recoveryCode);
        phone.tap("submitForgotPasswordAppCompatButton");
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("new-pass", account.password);
    }

    @Test
    public void signedInUserChangesThePassword() throws Exception {
        PlatformServer.Account account = account("989120000106", "pw-1");
        start();
        signIn("09120000106", "pw-1");
        phone.tap(text(R.string.title_settings));
        phone.tap("changePasswordTextView");
        // Change password is reached from the settings tab of the main screen.
        assertTrue(phone.top() instanceof ChangePasswordActivity);

        phone.type("currentPasswordEditText", "pw-1");
        phone.type("newPasswordEditText", "pw-2");
        phone.type("newPasswordConfirmEditText", "pw-3");
        phone.tap("changePasswordAppCompatButton");
        // A confirmation that differs from the new password is reported inline on the confirm
        // field.
        assertEquals(text(R.string.passwordAndConfirmPasswordMustBeTheSame), error(R.id.newPasswordConfirmEditText));

        phone.type("currentPasswordEditText", "wrong");
        phone.type("newPasswordConfirmEditText", "pw-2");
        tapWithAnswerCut("changePasswordAppCompatButton");
        // After a cut answer the button is enabled again and no dialog is left showing.
        assertTrue(view(R.id.changePasswordAppCompatButton).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        phone.tap("changePasswordAppCompatButton");
        // A wrong current password is refused in a dialog, and the server keeps the old password.
        assertEquals(text(R.string.yourPasswordIsNotChanged), dialogContent());
        assertEquals("pw-1", account.password);

        phone.back();
        phone.type("currentPasswordEditText", "pw-1");
        // With the right current password the change succeeds, and one back from the success
        // dialog returns to the main screen.
        phone.tap("changePasswordAppCompatButton");
        assertEquals(text(R.string.yourPasswordIsSuccessfulyChanged), dialogContent());
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("pw-2", account.password);
    }
}
