/*
 * Keeps one platform server per JVM and, per instance, a stack of Robolectric activity controllers
 * plus the toasts, outside intents and uncaught throwables seen so far. Each user action (tap,
 * type, back) ends in settle. It repeatedly idles the main looper, collects new toasts, and passes
 * started intents to open and finishing activities to close, until five rounds pass with nothing
 * happening. Lookups search dialog and popup windows topmost first, then the top activity,
 * matching exact text or id name before partial text. Private fields of ShadowToast and WebService
 * are read by reflection for toast text and the count of running HTTP calls.
 */
package net.zalranor.mahoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.adjust.sdk.Adjust;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import platform.PlatformServer;

/**
 * Runs the app under Robolectric as a phone would, for the start and the tests: the launcher
 * activity from the manifest, every activity the app starts created in turn on a stack, back
 * closing the top one, and after each step the app and its requests left to finish.
 */
public class Phone {

    /**
     * Static, so one server serves every Phone in the JVM; nothing here stops it.
     */
    private static PlatformServer platform;
    /**
     * Reflective handles resolved when the class loads, so a renamed field fails there with
     * IllegalStateException; mWebService is read as a static field, client from that instance.
     */
    private static final Field TOAST_TEXT = accessible(ShadowToast.class, "text");
    private static final Field WEB_SERVICE = accessible(WebService.class, "mWebService");
    private static final Field WEB_SERVICE_CLIENT = accessible(WebService.class, "client");

    public final Application app = RuntimeEnvironment.getApplication();
    public final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    /** Toasts shown and intents handed to other apps (browser, store), oldest first. */
    public final List<String> toasts = new ArrayList<>();
    public final List<Intent> otherApps = new ArrayList<>();
    /** What was thrown out of any thread; on a phone each would have closed the app. */
    public final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** The platform stand-in, started once per run; Config.PLATFORM_API_URL points at it. */
    public static synchronized PlatformServer platform() {
        if (platform == null) {
            try {
                platform = PlatformServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("platform.api.url", platform.url());
        }
        // A different Config value means Config was initialised before the property was set; the
        // exception reports it instead of letting tests run against another address.
        if (!Config.PLATFORM_API_URL.equals(platform.url())) {
            throw new IllegalStateException("Config was read before the platform stand-in started");
        }
        return platform;
    }

    /** Sets the device up and opens the launcher activity. */
    public Phone() throws Exception {
        platform();
        // Config.token is static, so it is cleared before each launch; the app then starts signed
        // out unless it restores a stored session itself.
        Config.token = null;
        // A fixed device id, so whatever the app derives from it is the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9e7b3d5e60");
        // Grants every permission the manifest requests, so no runtime permission prompt can block
        // a flow.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Adjust.setOfflineMode(true);
        // Replaces the JVM-wide default handler, so throwables from background threads are
        // recorded in crashes as well as printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });

        // The manifest's launch intent goes through open like any other; settle then lets the
        // launcher start or finish whatever it does at start.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.getLast().get();
    }

    /** Lets the app, its requests and the activities it starts or finishes come to rest. */
    public void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ends after five rounds in a row with nothing to do, or after 400 rounds, which caps a
        // settle at 120 seconds of looper time (400 x 300 ms). Busy is judged before idling, so a
        // round that ran queued messages still counts as busy.
        for (int quiet = 0, round = 0; quiet < 5 && round < 400; round++) {
            boolean busy = !looper.isIdle() || requestsInFlight() > 0;
            looper.idleFor(Duration.ofMillis(300));
            List<Toast> shown = shadowOf(app).getShownToasts();
            // Copies only toasts not yet recorded, indexing by the current list size; each new one
            // resets the quiet count.
            for (; toasts.size() < shown.size(); busy = true) {
                toasts.add((String) TOAST_TEXT.get(Shadow.extract(shown.get(toasts.size()))));
            }
            // Drains every intent the app started this round; open creates in-app activities and
            // records the rest.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                open(intent);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    close(controller);
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            // Real sleep lets OkHttp threads progress, since idling the looper clock does not
            // drive them.
            Thread.sleep(15);
        }
    }

    private void open(Intent intent) throws Exception {
        // Implicit intents and those for other packages are recorded, not started, so tests can
        // inspect browser or store requests.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // With CLEAR_TOP, the topmost activity of the same class and everything above it are
        // closed, and then a new instance is created on what remains instead of reusing the old
        // one.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())) {
                    while (stack.size() > i) close(stack.getLast());
                    break;
                }
            }
        }
        // Follows the system order: the previous top pauses before setup creates and resumes the
        // new activity, and stops only after that.
        ActivityController<? extends Activity> previous = stack.peekLast();
        if (previous != null) previous.pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (previous != null) previous.stop();
    }

    private void close(ActivityController<? extends Activity> controller) {
        // Only the top activity is still resumed, so only it needs pause and stop; the others were
        // stopped when covered.
        boolean wasTop = controller == stack.peekLast();
        stack.remove(controller);
        if (wasTop) controller.pause().stop();
        // As the system does, windows an activity leaves open (a dialog) close with it.
        Activity activity = controller.get();
        WindowManagerGlobal.getInstance().closeAllExceptView(activity.getActivityToken(), null, activity.getClass().getName(), "Activity");
        controller.destroy();
        // The activity that becomes top again is restarted and resumed, as after returning from a
        // covering screen.
        if (wasTop && !stack.isEmpty()) stack.getLast().restart().resume();
    }

    /**
     * Zero before the app has built its WebService singleton. Only running calls are counted;
     * OkHttp's queued calls wait for a running one to end, so the count stays above zero until the
     * queue drains.
     */
    private static int requestsInFlight() throws Exception {
        Object webService = WEB_SERVICE.get(null);
        return webService == null ? 0 : ((OkHttpClient) WEB_SERVICE_CLIENT.get(webService)).dispatcher().runningCallsCount();
    }

    private static Field accessible(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the user does

    /** Taps the view with this id name or text, in a dialog or popup first, then on the screen. */
    public void tap(String what) throws Exception {
        // Climbs from the matched view, such as a label inside a row, to the nearest ancestor that
        // has a click listener, is a compound button or is an AdapterView item, stopping at the
        // root.
        View view = find(what);
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton)
                && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // AdapterView items without their own listener are clicked through the list, so its item
        // listener gets the position and id.
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** Types into the field with this id name or hint; for a list field, picks the item with this text. */
    public void type(String what, String text) throws Exception {
        View view = find(what);
        // Every matching item is selected in turn, so with duplicate labels the last one wins.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) spinner.setSelection(i);
            }
        } else {
            // Key by key, as a person types, after clearing what was there.
            TextView field = (TextView) view;
            // Focus is set on the view and on the shadow activity, so code that reads the current
            // focus sees this field.
            field.requestFocus();
            shadowOf(top()).setCurrentFocus(field);
            if (field.length() > 0) {
                // Clearing is settled on its own, so listeners react to the empty field before the
                // new text arrives.
                field.setText("");
                settle();
            }
            // Appending one character at a time fires text watchers once per key; typing java
            // makes four changes.
            for (char key : text.toCharArray()) field.append(String.valueOf(key));
        }
        settle();
    }

    /** Back closes a dialog or popup if one shows, else the top activity. */
    public void back() throws Exception {
        List<View> overlays = overlays();
        if (!overlays.isEmpty()) {
            // Down then up, as a real key press; only the topmost overlay receives it.
            overlays.get(0).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            overlays.get(0).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    // ---- what the screen shows

    /** Windows over the top activity (dialogs, popups), the topmost first. */
    public List<View> overlays() {
        // Each activity's decor view is excluded, so what remains are windows added on top, such
        // as dialogs; they come in the order added, and inserting at index 0 puts the newest
        // first.
        List<View> activityWindows = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            activityWindows.add(controller.get().getWindow().getDecorView());
        }
        List<View> overlays = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!activityWindows.contains(window) && window.isShown()) overlays.add(0, window);
        }
        return overlays;
    }

    private List<View> windows() {
        List<View> windows = overlays();
        if (top() != null) windows.add(top().getWindow().getDecorView());
        return windows;
    }

    /** The first view called so, a clickable one before others, looking exactly before loosely. */
    private View find(String what) {
        // The exact pass covers every window before the partial pass starts, so an exact match on
        // the activity beats a partial one in a dialog; within a window, a clickable match is
        // preferred over the first one found.
        for (boolean exact : new boolean[]{true, false}) {
            for (View window : windows()) {
                List<View> found = new ArrayList<>();
                find(window, what, exact, found);
                for (View view : found) {
                    if (view.isClickable()) return view;
                }
                if (!found.isEmpty()) return found.get(0);
            }
        }
        throw new IllegalArgumentException("nothing on the screen is called " + what);
    }

    private void find(View view, String what, boolean exact, List<View> found) {
        // isShown also checks ancestors, so hidden subtrees are skipped whole.
        if (!view.isShown()) return;
        String label = label(view);
        // Id names must match exactly; labels match exactly or, in the loose pass, by containment.
        if (what.equals(idName(view)) || (label != null && (exact ? label.equals(what) : label.contains(what)))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), what, exact, found);
            }
        }
    }

    private static String label(View view) {
        // EditText is tested before TextView, its superclass, so an empty field is known by its
        // hint; a field with neither gives the string null.
        if (view instanceof EditText) {
            CharSequence text = ((EditText) view).getText();
            return text.length() > 0 ? text.toString() : String.valueOf(((EditText) view).getHint());
        }
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof Spinner) return String.valueOf(((Spinner) view).getSelectedItem());
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    private String idName(View view) {
        try {
            // Views without an id (View.NO_ID is -1) give null, as do ids the resources cannot
            // name, which throw NotFoundException.
            return view.getId() <= 0 ? null : app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The top screen's texts with their id names, and the dialogs and popups over it. */
    public String screen() {
        // Tests match against this layout: a "== " header line, then one "  id name: text" line
        // per view in tree order, then each overlay after "== dialog".
        StringBuilder out = new StringBuilder();
        if (top() == null) return "(the app is closed)\n";
        out.append("== ").append(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), out);
        for (View overlay : overlays()) {
            out.append("== dialog\n");
            describe(overlay, out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String name = idName(view);
        String text = null;
        // Subclasses are tested before their superclasses (EditText and CompoundButton before
        // TextView), so each view gets its most specific form.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            text = (field.getText().length() > 0 ? "\u00ab" + field.getText() + "\u00bb" : "[" + field.getHint() + "]")
                    + (field.getError() != null ? "  ! " + field.getError() : "");
        } else if (view instanceof CompoundButton) {
            text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof Spinner) {
            text = "\u25be " + ((Spinner) view).getSelectedItem();
        } else if (view instanceof ImageView && view.hasOnClickListeners() && view.getContentDescription() != null) {
            text = "(" + view.getContentDescription() + ")";
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // Shows the page's text with the head and tags removed and whitespace collapsed, or
            // the last URL when no data was loaded.
            text = "web page " + (web.getLastLoadDataWithBaseURL() != null
                    ? web.getLastLoadDataWithBaseURL().data.replaceAll("<head>.*</head>|<[^>]+>", " ").replaceAll("\\s+", " ").trim()
                    : web.getLastLoadedUrl());
        } else if (view instanceof SliderLayout && ((InfinitePagerAdapter) ((ViewPagerEx) view.findViewById(
                R.id.daimajia_slider_viewpager)).getAdapter()).getRealCount() > 0) {
            BaseSliderView slide = ((SliderLayout) view).getCurrentSlider();
            text = "slide " + slide.getBundle().getString("extra") + " " + slide.getUrl();
        } else if (view instanceof VideoView) {
            text = "video " + shadowOf((VideoView) view).getVideoURIString();
        }
        if (text != null) {
            out.append("  ").append(name == null ? "" : name + ": ").append(text.replace("\n", " ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
