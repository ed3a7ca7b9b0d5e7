package net.zalranor.mahoor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

/**
 * Tests drive the app through a Phone against the platform stand-in; accounts made here exist on
 * the stand-in only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final PlatformServer platform = Phone.platform();
    protected Phone phone;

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
