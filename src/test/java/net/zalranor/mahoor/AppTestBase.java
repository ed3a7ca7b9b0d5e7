package net.zalranor.mahoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

/**
 * Tests drive the app through a Phone against the platform stand-in; accounts made here exist on
 * the stand-in only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final PlatformServer platform = Phone.platform();
    protected Phone phone;

    @After
    public void appDidNotCrash() {
        if (phone != null) assertEquals(Collections.emptyList(), phone.crashes);
    }

    protected Phone start() throws Exception {
        return phone = new Phone();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) phone.top().findViewById(id);
    }

    protected String text(int stringId) {
        return phone.app.getString(stringId);
    }

    protected String textOf(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static String dialogContent() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    protected String lastToast() {
        return phone.toasts.get(phone.toasts.size() - 1);
    }

    /** The last address handed to the browser, which must be a payment page of the stand-in. */
    protected String lastPaymentPage() {
        Intent browser = phone.otherApps.get(phone.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(platform.url() + "/payment/"));
        return browser.getDataString();
    }

    protected int rows(int recyclerViewId) {
        RecyclerView list = view(recyclerViewId);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** An activated account, as if it had registered and confirmed its code. */
    protected PlatformServer.Account account(String mobile, String password) {
        PlatformServer.Account account = new PlatformServer.Account();
        account.fullName = "Test User";
        account.mobile = mobile;
        account.password = password;
        account.active = true;
        platform.accounts.add(account);
        return account;
    }

    /** Signs in from the main screen's sign-in bar and comes back to the main screen. */
    protected void signIn(String mobileAsTyped, String password) throws Exception {
        phone.tap("loginLinearLayout");
        phone.type("emailOrMobileEditText", mobileAsTyped);
        phone.type("passwordEditText", password);
        phone.tap("loginButton");
    }
}
