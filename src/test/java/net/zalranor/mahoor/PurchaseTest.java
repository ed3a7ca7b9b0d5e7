/*
 * Covers the purchase screen's prices and vouchers, the push token, the forced update, offline
 * requests and analytics, all through the Phone driver against the platform server. Tests that
 * switch server behaviour (dropRequests, cutBodies, minimumAppVersion) restore it in finally,
 * because the server is shared by every test in the run.
 */
package net.zalranor.mahoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;

import net.zalranor.mahoor.Activities.AppActivity;
import net.zalranor.mahoor.Activities.LoginActivity;
import net.zalranor.mahoor.Activities.PurchaseActivity;
import net.zalranor.mahoor.Models.Setting;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.PushTokenService;
import net.zalranor.mahoor.Utilities.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/** Purchase, push token, force update, offline, analytics. */
public class PurchaseTest extends AppTestBase {

    /**
     * Label of a payment option, tapped by its exact text.
     */
    private static final String THREE_MONTHS = "دسترسی ۳ ماهه";

    private String price() {
        return textOf(R.id.price);
    }

    /**
     * Runs the amount through the same formatter as the screen and then into Persian digits, so it
     * equals the price view's text; 4500000 rials become 450,000 tomans.
     */
    private static String toman(double rials) {
        return Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(rials));
    }

    /**
     * Expects the home tab on top; the purchase button is on the category's courses screen.
     */
    private void openPurchase() throws Exception {
        phone.tap("برنامه‌نویسی");
        phone.tap("purchaseAppCompatButton");
        assertTrue(phone.top() instanceof PurchaseActivity);
    }

    private void applyVoucher(String code) throws Exception {
        phone.type("voucher", code);
        phone.tap("submitVoucher");
    }

    @Test
    public void purchaseScreenShowsTheOptionsAndTheChosenPrice() throws Exception {
        start();
        openPurchase();

        assertEquals(2, rows(R.id.paymentOptions));
        assertEquals(toman(4500000), price());
        // Relies on screen() writing one line per view in tree order: the row whose price equals
        // the shown price is the one with its radio button checked.
        assertTrue(phone.screen().contains("price: " + price() + "\n  duration: دسترسی ۱۲ ماهه\n  radioButton: [x]"));
        phone.tap(THREE_MONTHS);
        assertEquals(toman(2500000), price());
    }

    @Test
    public void vouchersLowerThePriceOnlyWhenValidAndUnexpired() throws Exception {
        start();
        openPurchase();
        phone.tap(THREE_MONTHS);

        applyVoucher("TAKHFIF");
        // The voucher takes a fixed 500000 rials off: 2500000 - 500000 = 2000000, the amount the
        // invoice carries in the submit test.
        assertEquals(toman(2500000 - 500000), price());
        assertTrue(phone.screen().contains("txtLabel: مبلغ " + toman(500000) + " از مبلغ کل سفارش شما کم شد"));

        // An expired code also removes the discount applied before it.
        applyVoucher("OLD2019");
        assertEquals("کد تخفیف وارد شده منقضی شده است", lastToast());
        assertEquals(toman(2500000), price());

        applyVoucher("TAKHFIF");
        // A wrong code after a valid one likewise returns the full price.
        applyVoucher("NOPE");
        assertEquals("کد تخفیف وارد شده اشتباه است", lastToast());
        assertEquals(toman(2500000), price());
    }

    @Test
    public void voucherCheckWithoutAConnectionDropsTheDiscount() throws Exception {
        start();
        openPurchase();
        phone.tap(THREE_MONTHS);
        applyVoucher("TAKHFIF");

        // Reset in finally, so a failed assertion does not leave the shared server dropping
        // requests for later tests.
        platform.dropRequests = true;
        try {
            applyVoucher("TAKHFIF");
        } finally {
            platform.dropRequests = false;
        }
        assertEquals("مشکل در ارتباط با سرور", lastToast());
        assertEquals(toman(2500000), price());
        // After the failure the voucher button is usable again and no discount remains.
        assertTrue(view(R.id.submitVoucher).isEnabled());
    }

    @Test
    public void submitOpensThePaymentPageWithTheVoucherApplied() throws Exception {
        PlatformServer.Account account = account("989120000201", "pw");
        start();
        signIn("09120000201", "pw");
        openPurchase();
        phone.tap(THREE_MONTHS);
        applyVoucher("TAKHFIF");
        // With cut bodies the first submit opens nothing; the second, after the reset, reaches the
        // payment page.
        platform.cutBodies = true;
        phone.tap("submit");
        platform.cutBodies = false;
        assertTrue(phone.otherApps.isEmpty());
        phone.tap("submit");

        // The greedy pattern removes everything up to the last slash, leaving the invoice id from
        // the end of the payment URL.
        String invoiceId = lastPaymentPage().replaceFirst(".*/", "");
        assertEquals(2000000, platform.invoices.get(invoiceId).amount);
        // Opening the payment page grants nothing yet.
        assertTrue(account.paidCategories.isEmpty());
    }

    @Test
    public void submitAsksAGuestToSignIn() throws Exception {
        start();
        openPurchase();
        phone.tap("submit");

        assertEquals("برای خرید بسته آموزشی باید به حساب کاربری خود وارد شوید", dialogContent());
        phone.tap("ورود و یا ایجاد حساب کاربری");
        assertTrue(phone.top() instanceof LoginActivity);
        assertTrue(phone.otherApps.isEmpty());
    }

    @Test
    public void pushTokenIsKeptAndSentWhenSignedIn() throws Exception {
        PlatformServer.Account account = account("989120000202", "pw");
        start();
        PushTokenService service = Robolectric.buildService(PushTokenService.class).create().get();
        // Tokens arriving before sign-in are only stored: one Setting row remains, holding the
        // latest, and the server account has none.
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        phone.settle();
        List<Setting> settings = Setting.listAll(Setting.class);
        assertEquals(1, settings.size());
        assertEquals("token-2", settings.get(0).getValue());
        assertNull(account.pushToken);

        signIn("09120000202", "pw");
        // Signing in sends the stored token; a token arriving later goes to the server directly.
        assertEquals("token-2", account.pushToken);
        service.onNewToken("token-3");
        phone.settle();
        assertEquals("token-3", account.pushToken);
    }

    @Test
    public void olderAppVersionGetsTheForceUpdateDialog() throws Exception {
        String minimum = platform.minimumAppVersion;
        // A minimum above the app's own version makes the start answer with the forced update.
        platform.minimumAppVersion = "9.0.0";
        try {
            start();
            // As the start prints it: the home answer was refused, so the slider is empty.
            assertTrue(phone.screen().contains("md_content: " + text(R.string.toContinueUsingAppYouShouldUpdateYourApp)));

            phone.tap(text(R.string.update));
            assertEquals("market://details?id=net.zalranor.mahoor", phone.otherApps.get(0).getDataString());
            phone.tap(text(R.string.close));
            // Close ends the app, leaving no activity on the stack.
            assertNull(phone.top());
        } finally {
            platform.minimumAppVersion = minimum;
        }
    }

    @Test
    public void offlineRequestsShowTheToastAndSendNothing() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline, so the categories
        // request is never sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.tap(text(R.string.title_categories));

        assertEquals(text(R.string.checkYourInternetConnectivity), lastToast());
        assertEquals(-1, rows(R.id.categoryRecyclerView));
    }

    @Test
    public void analyticsReachFirebaseAndTheTracker() throws Exception {
        start();
        AppActivity.sendEvent("Action", "home-login", "Button");

        // Robolectric collects Firebase Analytics log lines; the latest one holds the event name
        // and its parameters.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event.startsWith("select_content"));
        assertTrue(event.contains("item_name=home-login") && event.contains("content_type=Button"));
        AppController controller = (AppController) phone.app;
        // The tracker is created once and reused, and AppActivity holds that same instance.
        assertSame(controller.getDefaultTracker(), controller.getDefaultTracker());
        assertSame(controller.getDefaultTracker(), AppActivity.mTracker);
    }
}
