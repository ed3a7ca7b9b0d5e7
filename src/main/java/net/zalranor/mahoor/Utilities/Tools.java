/*
 * Static helpers shared across the app for formatting Persian digits, prices, durations and Jalali
 * dates, for checking network and permission state, for normalising phone numbers, and for a
 * force-update dialog that keeps itself on screen. The date formatter ends by passing its text
 * through toPersianNumber, and WebService.enqueue uses isInternetAvailable, getDeviceId and
 * getApplicationVersion for every request. sendRegistrationToServer hands its request to that same
 * WebService builder. The only shared state is the static dialog field, which
 * showForceUpdateDialog writes and its button and dismiss listeners read or clear.
 */
package net.zalranor.mahoor.Utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.zalranor.mahoor.Activities.MainActivity;
import net.zalranor.mahoor.R;

import okhttp3.Call;
import okhttp3.Response;

public class Tools {

    /**
     * Index i holds the character U+06F0 + i, so persianNumbers[d] is the replacement for ASCII
     * digit d in toPersianNumber.
     */
    private static String[] persianNumbers = new String[]{"\u06f0", "\u06f1", "\u06f2", "\u06f3", "\u06f4", "\u06f5", "\u06f6", "\u06f7", "\u06f8", "\u06f9"};
    /**
     * Holds the last dialog built by showForceUpdateDialog; its dismiss listener re-shows whatever
     * this holds, and the close button sets it to null before leaving.
     */
    private static MaterialDialog forceUpdateMaterialDialog;

    /**
     * ORs the strike-through flag into the current paint flags, so any other flags already set
     * stay set.
     */
    public static void strikeThroughText(TextView price){
        price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * True when there is an active network that is connected or still connecting; unlike
     * isInternetAvailable, a connecting network counts and exceptions are not caught.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * WebService.enqueue sends this value as the device UDID header on every request.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the manifest versionName, or "0.0.0" if the package manager cannot find this app's
     * own package; WebService sends the result as the application-version header.
     */
    public static String getApplicationVersion(Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return "0.0.0";
    }

    /**
     * Divides the price by ten and formats it with ',' grouping, no decimals and a fixed suffix;
     * for example 125000.0 gives "12,500" before the suffix, and null is formatted as 0.
     */
    public static String getFormattedTextByTomanCurrency(Double price){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(',');
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat decimalFormat = new DecimalFormat("#,### \u062a\u0648\u0645\u0627\u0646", otherSymbols);

        return decimalFormat.format(price != null ? (price / 10) : 0);

    }

    /**
     * Same format as the Double overload, but price / 10 is integer division, so 125009 also gives
     * "12,500"; null again gives 0.
     */
    public static String getFormattedTextByTomanCurrency(Integer price){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(',');
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat decimalFormat = new DecimalFormat("#,### \u062a\u0648\u0645\u0627\u0646", otherSymbols);

        return decimalFormat.format(price != null ? (price / 10) : 0);

    }

    /**
     * Copies the string one character at a time: each ASCII digit d becomes persianNumbers[d],
     * U+066B becomes U+060C, and everything else is kept, so "12.5" keeps its '.' while its digits
     * change. An empty input returns at once; a null input throws when length() is called.
     */
    public static String toPersianNumber(String input) {
        if (input.length() == 0)
            return "";


        String out = "";
        int length = input.length();
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if ('0' <= c && c <= '9') {
                int number = Integer.parseInt(String.valueOf(c));
                out += persianNumbers[number];
            } else if (c == '\u066b') {
                out += "\u060c";
            } else {
                out += c;
            }
        }

        return out;
    }

    /**
     * Returns false at the first permission that is not granted, but only on API 23 or later with
     * a non-null context and permission array; in every other case it returns true without
     * checking.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Treats time as seconds: 125 gives minutes 2 and seconds 5, shown as "2:05" plus a fixed
     * word. Seconds under 10 get a leading zero, and null returns a fixed placeholder word
     * instead.
     */
    public static String getFormattedTime(Integer time){
        if (time == null){
            return " \u0628\u062f\u0648\u0646 ";
        }
        int minutes = time / 60;
        int seconds = time - minutes * 60;

        return  minutes + ":" + (seconds < 10 ? "0":"") + seconds + " \u062f\u0642\u06cc\u0642\u0647";
    }

    /**
     * Same null handling as getFormattedTime, but keeps only whole minutes, so 125 seconds shows
     * as 2.
     */
    public static String getFormattedTimeWithoutSeconds(Integer time){
        if (time == null){
            return " \u0628\u062f\u0648\u0646 ";
        }
        int minutes = time / 60;
        return  minutes + " \u062f\u0642\u06cc\u0642\u0647";
    }


    /**
     * Parses a UTC ISO timestamp; 'Z' is matched as a literal and the time is read in UTC.
     * Returns null when parsing fails.
     */
    public static Date getDateFromString(String inputDate){

        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads;
        // input without the ".SSS" part does not match this pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = dateFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        System.out.println(date);

        return date;
    }


    /**
     * Reads the date's fields in the device's default time zone and converts year, month and day
     * with ConvertToPersian. It then builds "H:mm weekday day month year" from fixed name strings
     * and passes the whole text through toPersianNumber.
     */
    public static String getJalaliDate(Date inputDate){
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = formatter.format(inputDate);
        System.out.println(formattedDate);

        Calendar c = Calendar.getInstance();
        c.setTime(inputDate);

        int iYear = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH);
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        int iHour = c.get(Calendar.HOUR_OF_DAY);
        int iMinute = c.get(Calendar.MINUTE);
        int iDayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        // Calendar.MONTH counts from 0, so January (0) is passed to GregorianToPersian as 1.
        iMonth += 1;

        System.out.println(String.valueOf(iYear) + String.valueOf(iMonth)  + String.valueOf(iDay));

        ConvertToPersian persianDate  = new ConvertToPersian();
        persianDate.GregorianToPersian(iYear, iMonth, iDay);

        String sPersianMonth = "";
        // Only months 1 to 12 have names; any other value from getMonth leaves the month name
        // empty.
        switch (persianDate.getMonth()){
            case 1:
                sPersianMonth = "\u0641\u0631\u0648\u0631\u062f\u064a\u0646";
                break;
            case 2:
                sPersianMonth = "\u0627\u0631\u062f\u064a\u0628\u0647\u0634\u062a";
                break;
            case 3:
                sPersianMonth = "\u062e\u0631\u062f\u0627\u062f";
                break;
            case 4:
                sPersianMonth = "\u062a\u064a\u0631";
                break;
            case 5:
                sPersianMonth = "\u0645\u0631\u062f\u0627\u062f";
                break;
            case 6:
                sPersianMonth = "\u0634\u0647\u0631\u064a\u0648\u0631";
                break;
            case 7:
                sPersianMonth = "\u0645\u0647\u0631";
                break;
            case 8:
                sPersianMonth = "\u0622\u0628\u0627\u0646";
                break;
            case 9:
                sPersianMonth = "\u0622\u0630\u0631";
                break;
            case 10:
                sPersianMonth = "\u062f\u064a";
                break;
            case 11:
                sPersianMonth = "\u0628\u0647\u0645\u0646";
                break;
            case 12:
                sPersianMonth = "\u0627\u0633\u0641\u0646\u062f";
                break;
        }

        String sPersianDayOfWeek = "";
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; the cases cover all seven
        // values, with 7 listed first.
        switch (iDayOfWeek){
            case 7:
                sPersianDayOfWeek = "\u0634\u0646\u0628\u0647";
                break;
            case 1:
                sPersianDayOfWeek = "\u064a\u06a9\u0634\u0646\u0628\u0647";
                break;
            case 2:
                sPersianDayOfWeek = "\u062f\u0648\u0634\u0646\u0628\u0647";
                break;
            case 3:
                sPersianDayOfWeek = "\u0633\u0647 \u0634\u0646\u0628\u0647";
                break;
            case 4:
                sPersianDayOfWeek = "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647";
                break;
            case 5:
                sPersianDayOfWeek = "\u067e\u0646\u062c \u0634\u0646\u0628\u0647";
                break;
            case 6:
                sPersianDayOfWeek = "\u062c\u0645\u0639\u0647";
                break;
        }

        // The hour is not padded but the minute is, so 9 hours and 5 minutes give "9:05";
        // toPersianNumber then converts the digits of the time, day and year alike.
        return toPersianNumber(iHour+":"+(iMinute < 10 ? "0"+iMinute : iMinute) + " " + sPersianDayOfWeek + " " + persianDate.getDay() + " " + sPersianMonth + " " + persianDate.getYear());
    }

    /**
     * Sends the token as the JSON body {"token": ...} in a PUT to the push-token path under
     * Config.PLATFORM_API_URL; the response is ignored and a failure is only logged. With no
     * connectivity, WebService.enqueue shows a toast and sends nothing.
     */
    public static void sendRegistrationToServer(Context context, String token) {

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);

        WebService.Builder(context)
                .setUrl(Config.PLATFORM_API_URL + "/user/push-token")
                .setParams(params)
                .setMethod(WebService.PUT)
                .enqueue(new CustomCallback(context) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        Log.d("SET FCM TOKEN", "Error on set fcm token");
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {}
                });
    }

    /**
     * Stricter than isOnline: only a fully connected active network counts, and any exception
     * while asking the ConnectivityManager is printed and treated as offline.
     */
    public static boolean isInternetAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the activities
     * above it; the exit flag travels as the EXIT extra.
     */
    public static void closeAllActivities(Activity activity, Boolean exit){
        Intent it = new Intent(activity, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("EXIT",exit);
        activity.startActivity(it);
    }

    public static void showForceUpdateDialog(final Activity activity) {

        // Kept in the static field because the dismiss listener re-shows the dialog through that
        // field rather than through its own argument.
        forceUpdateMaterialDialog = new MaterialDialog.Builder(activity)
            .title(activity.getResources().getString(R.string.update))
            .content(activity.getResources().getString(R.string.toContinueUsingAppYouShouldUpdateYourApp))
            .buttonsGravity(GravityEnum.END)
            .negativeText(activity.getResources().getString(R.string.close))
            .negativeColor(ContextCompat.getColor(activity, R.color.DarkGray))
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Closing the app lets the dialog go, so it is not shown again on a finishing
                    // activity
                    dialog.setOnDismissListener(null);
                    forceUpdateMaterialDialog = null;
                    Tools.closeAllActivities(activity, true);
                }
            })
            .positiveText(activity.getResources().getString(R.string.update))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Opens the store page but leaves the dialog up, so only the close button
                    // leads out of it.
                    Tools.openAppInGooglePlay(activity);
                }
            })
            .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Showing it again on every dismiss keeps the dialog on screen, including
                    // after the update button is pressed.
                    forceUpdateMaterialDialog.show();
                }
            })
            .show();
    }

    /**
     * Tries the store app's market: scheme first; if no activity handles that, it falls back to
     * the store's web page for the same package name.
     */
    public static void openAppInGooglePlay(Activity activity){
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Returns "" if either part is null; otherwise it joins code and number and removes every "+",
     * so with a code other than "+98" a leading 0 in the number is kept.
     */
    public static String toIranInternationalMobile(String countryMobileCode, String mobile) {
        if(countryMobileCode == null || mobile == null)
            return "";

        // For +98, a leading trunk 0 is dropped, so "+98" and "09121234567" give "989121234567".
        if(countryMobileCode.equals("+98") && mobile.startsWith("0"))
            mobile = mobile.substring(1);

        return (countryMobileCode + mobile).replace("+","");
    }

    /**
     * The order matters: "0098 912" loses "00" and becomes "98 912", and the later "^0" rule then
     * no longer matches, so no second "98" is added. Spaces and dashes are not removed.
     */
    public static String toIranInternationalMobile(String persianMobile) {
        if(persianMobile == null || persianMobile.equals(""))
            return "";

        // Strip braces and a leading "+" or "00", then turn a leading "0" into "98"
        persianMobile = persianMobile
                .replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .replaceAll("^\\+", "")
                .replaceAll("^00", "")
                .replaceAll("^0", "98");

        return persianMobile;
    }


}
