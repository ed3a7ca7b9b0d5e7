/*
 * Drives the catalogue screens end to end. Each test builds the app through start(), then taps,
 * types and presses back through the Phone driver by visible text or view id name. It then checks
 * which activity is on top, what the views show, and which extras or media URLs were passed on. A
 * tap searches only the top activity and any dialog over it, so tests step back to the right
 * screen first. The counts asserted are those of the catalogue the platform server returns.
 */
package net.zalranor.mahoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daimajia.slider.library.SliderLayout;

import java.util.Arrays;

import net.zalranor.mahoor.Activities.CourseActivity;
import net.zalranor.mahoor.Activities.CourseDescriptionActivity;
import net.zalranor.mahoor.Activities.CoursesActivity;
import net.zalranor.mahoor.Activities.CurriculumActivity;
import net.zalranor.mahoor.Activities.LoginActivity;
import net.zalranor.mahoor.Activities.MainActivity;
import net.zalranor.mahoor.Activities.PurchaseActivity;
import net.zalranor.mahoor.Activities.SearchActivity;
import net.zalranor.mahoor.Activities.VideoPlayActivity;
import net.zalranor.mahoor.Models.User;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.Tools;

import org.junit.Test;

import platform.PlatformServer;

/** Start, main tabs, home, categories, purchased, search, courses, course, lectures, video. */
public class CatalogueTest extends AppTestBase {

    /**
     * Tapped as on-screen text; Phone.find tries exact matches before partial ones, so this must
     * equal the category label, which also becomes the courses screen's title.
     */
    private static final String PROGRAMMING = "برنامه‌نویسی";
    private static final String JAVA_COURSE = "جاوا از پایه";

    /**
     * Expects the home tab on top with the category visible; the assertion stops a test early
     * instead of tapping lecture titles on the wrong screen.
     */
    private void openJavaCourse() throws Exception {
        phone.tap(PROGRAMMING);
        phone.tap(JAVA_COURSE);
        assertTrue(phone.top() instanceof CourseActivity);
    }

    @Test
    public void startRestoresTheSavedTokenAndOpensMain() throws Exception {
        // Stored before start, so the launch finds a signed-in user: the launcher must end up
        // leaving MainActivity alone on the stack and copy the saved token into Config.token,
        // which Phone clears before each launch.
        User.addOrUpdateUser("u-1", "Sara", "M", "Sara M", "", "989120000001", "pw", 1, "saved-token", 0.0, true);
        start();

        assertEquals(1, phone.stack.size());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("saved-token", Config.token);
        assertEquals(View.GONE, view(R.id.loginLinearLayout).getVisibility());
    }

    @Test
    public void mainScreenOpensSearchAndLoginAndClosesOnExit() throws Exception {
        start();
        assertEquals(text(R.string.title_home), textOf(R.id.pageTitleTextView));
        assertEquals(View.VISIBLE, view(R.id.loginLinearLayout).getVisibility());

        // Found by id name; back returns to MainActivity before the next tap, since a tap searches
        // only the top screen.
        phone.tap("searchImageView");
        assertTrue(phone.top() instanceof SearchActivity);
        phone.back();
        phone.tap("loginLinearLayout");
        assertTrue(phone.top() instanceof LoginActivity);
        phone.back();

        // The activities leave the stack only when settle closes those marked finishing; a null
        // top means every activity, MainActivity included, was closed.
        Tools.closeAllActivities(phone.top(), true);
        phone.settle();
        assertNull(phone.top());
    }

    @Test
    public void homeFillsTheCategoryGridTheCourseRowAndTheSlider() throws Exception {
        start();

        assertEquals(2, rows(R.id.recyclerView));
        RecyclerView grid = view(R.id.recyclerView);
        assertEquals(PROGRAMMING, ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(4, rows(R.id.courseRecyclerView));
        // The slider may have moved on by the time settle returns, so either of the two slide
        // titles is accepted.
        String slide = ((SliderLayout) view(R.id.slider)).getCurrentSlider().getBundle().getString("extra");
        assertTrue(Arrays.asList("دوره‌های تازه", "تخفیف برنامه‌نویسی").contains(slide));

        // New lists reuse the image loaders' threads rather than start more
        long loaders = picassoThreads();
        phone.tap(text(R.string.title_categories));
        phone.tap(text(R.string.title_home));
        assertEquals(loaders, picassoThreads());
    }

    /**
     * Counts live threads named Picasso-Dispatcher across the whole JVM, including any left by
     * earlier tests, which is why the test compares counts before and after the tab switch instead
     * of expecting a fixed number.
     */
    private static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void categoriesTabListsEveryCategory() throws Exception {
        start();
        phone.tap(text(R.string.title_categories));

        assertEquals(text(R.string.title_categories), textOf(R.id.pageTitleTextView));
        assertEquals(3, rows(R.id.categoryRecyclerView));

        // Turned, the screen keeps the tab alone, under its own title
        phone.stack.getLast().recreate();
        phone.settle();
        assertEquals(1, ((ViewGroup) view(R.id.linearFragmentContainer)).getChildCount());
        assertEquals(text(R.string.title_categories), textOf(R.id.pageTitleTextView));
    }

    @Test
    public void purchasedTabShowsTheEmptyMessageWhenSignedOut() throws Exception {
        start();
        phone.tap(text(R.string.title_purchased));

        assertEquals(View.VISIBLE, view(R.id.purchasedCoursesMessageLinearLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.purchasedCoursesContainerLinearLayout).getVisibility());
    }

    @Test
    public void purchasedTabShowsTheCategoriesOfPaidCourses() throws Exception {
        // The server account holds the number in its 98 form while signIn is given the local form
        // with a leading 0, so the sign-in only matches if the number is converted on the way.
        account("989120000002", "pw").paidCourses.add("k3");
        start();
        signIn("09120000002", "pw");
        phone.tap(text(R.string.title_purchased));

        assertEquals(View.VISIBLE, view(R.id.purchasedCoursesContainerLinearLayout).getVisibility());
        assertEquals(1, rows(R.id.courseRecyclerView));
        // screen() writes each view as "id name: text", so this finds the category's title view in
        // the single row.
        assertTrue(phone.screen().contains("title: طراحی"));
    }

    @Test
    public void searchListsCoursesWithTheWordInTheirTitle() throws Exception {
        start();
        phone.tap("searchImageView");
        assertEquals(0, rows(R.id.courseRecyclerView));

        // The same id name is tapped again, now on SearchActivity, to run the query; the lowercase
        // word finds a course whose list label is the Persian title, while its header title,
        // checked further down, holds the word capitalised.
        phone.type("searchEditText", "java");
        phone.tap("searchImageView");
        assertEquals(1, rows(R.id.courseRecyclerView));
        assertTrue(phone.screen().contains(JAVA_COURSE));
    }

    @Test
    public void categoryTapShowsItsCoursesIntroVideoAndPurchase() throws Exception {
        start();
        phone.tap(PROGRAMMING);

        assertTrue(phone.top() instanceof CoursesActivity);
        assertEquals(PROGRAMMING, textOf(R.id.course_name));
        assertEquals("سارا احمدی", textOf(R.id.master_name));
        assertEquals(2, rows(R.id.courseRecyclerView));
        assertEquals(View.GONE, view(R.id.loaderLinearLayout).getVisibility());

        phone.tap("videoPlayImageView");
        assertTrue(phone.top() instanceof VideoPlayActivity);
        // The intro path is the server base URL plus a media path, so the player receives an
        // absolute URL on the same server.
        assertEquals(platform.url() + "/media/k1-intro.mp4", phone.top().getIntent().getStringExtra("path"));
        // Back first: otherwise the purchase button would be searched for on the video screen,
        // where tap finds nothing and throws.
        phone.back();
        phone.tap("purchaseAppCompatButton");
        assertTrue(phone.top() instanceof PurchaseActivity);
    }

    @Test
    public void comingSoonCategoryShowsADialogInstead() throws Exception {
        start();
        phone.tap(text(R.string.title_categories));
        phone.tap("عکاسی");

        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(dialogContent().contains(text(R.string.willBeAvailableSoon)));
    }

    @Test
    public void courseShowsItsHeaderAndLectures() throws Exception {
        start();
        openJavaCourse();

        assertEquals("آموزش Java", textOf(R.id.titleTextView));
        assertEquals("سارا احمدی", textOf(R.id.authorTextView));
        assertEquals(3, rows(R.id.curriculumRecyclerView));
        assertEquals(View.VISIBLE, view(R.id.courseScrollView).getVisibility());
    }

    @Test
    public void moreOpensTheCourseDescription() throws Exception {
        start();
        openJavaCourse();
        phone.tap("courseDescriptionAppCompatButton");

        assertTrue(phone.top() instanceof CourseDescriptionActivity);
        // The description reaches the WebView as data, not as a URL, so the check reads the HTML
        // handed to loadDataWithBaseURL through the Robolectric shadow.
        String page = shadowOf((WebView) view(R.id.descriptionWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("زبان جاوا را گام به گام"));
    }

    @Test
    public void curriculumInfoOpensTheCurriculumScreen() throws Exception {
        start();
        openJavaCourse();
        phone.tap("curriculumInfoTextView");

        assertTrue(phone.top() instanceof CurriculumActivity);
        Intent intent = phone.top().getIntent();
        assertEquals("k1", intent.getStringExtra("courseId"));
        assertTrue(intent.hasExtra("isCoursePurchased"));
        // The lecture count at the start of the info text is written in Persian digits, ۳ matching
        // the three rows below.
        assertTrue(textOf(R.id.curriculumInfoTextView).startsWith("۳ " + text(R.string.lectures)));
        assertEquals(3, rows(R.id.curriculumRecyclerView));
    }

    @Test
    public void freeAndPurchasedLecturesStream() throws Exception {
        // The course is paid on the server before start, but the first half runs as a guest, so
        // only a lecture open to everyone may play there.
        account("989120000003", "pw").paidCourses.add("k1");
        start();
        openJavaCourse();
        phone.tap("نصب ابزارها");
        assertEquals(platform.url() + "/media/l1.mp4", phone.top().getIntent().getStringExtra("path"));
        // Three backs close VideoPlayActivity, CourseActivity and CoursesActivity, leaving
        // MainActivity for signIn and openJavaCourse.
        phone.back();
        phone.back();
        phone.back();

        signIn("09120000003", "pw");
        openJavaCourse();
        // The lecture that the locked-lecture tests find refused now plays, since the signed-in
        // account owns the course.
        phone.tap("کلاس‌ها");
        assertTrue(phone.top() instanceof VideoPlayActivity);
        assertEquals(platform.url() + "/media/l3.mp4", phone.top().getIntent().getStringExtra("path"));
    }

    @Test
    public void lockedLectureOffersThePurchaseAndOpensThePaymentPage() throws Exception {
        PlatformServer.Account account = account("989120000004", "pw");
        start();
        signIn("09120000004", "pw");
        openJavaCourse();
        phone.tap("کلاس‌ها");
        assertEquals(text(R.string.youDontHavePermissionToAccessThisContent), dialogContent());

        phone.tap(text(R.string.monthlySubscribe));
        lastPaymentPage();
        // Opening the payment page alone adds no course to the account.
        assertTrue(account.paidCourses.isEmpty());
    }

    @Test
    public void lockedLectureAsksAGuestToSignIn() throws Exception {
        start();
        openJavaCourse();
        phone.tap("کلاس‌ها");
        phone.tap(text(R.string.monthlySubscribe));

        assertEquals(text(R.string.inOrderToPurchaseCategoryYouShouldLogin), dialogContent());
        phone.tap(text(R.string.login));
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void videoPlaysItsPathAndClosesAtTheEnd() throws Exception {
        start();
        openJavaCourse();
        phone.tap("نصب ابزارها");

        VideoView video = view(R.id.videoView);
        assertEquals(platform.url() + "/media/l1.mp4", shadowOf(video).getVideoURIString());
        // The completion listener is called directly with null, as if playback ended; settle then
        // closes the finishing player and brings the course screen back.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        phone.settle();
        assertTrue(phone.top() instanceof CourseActivity);
    }
}
