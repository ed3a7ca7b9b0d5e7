/*
 * Shows a course's long description. The course id is read from the launch intent and
 * "/courses/<id>/description" is requested once, in onCreate. On the UI thread the returned HTML
 * fragment is wrapped in a full page with UTF-8, viewport and right-to-left styling and loaded
 * into a WebView. The back icon finishes the activity. A failed request is only logged, and the
 * WebView stays empty.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class CourseDescriptionActivity extends AppActivity {

    Activity activity;

    private WebView descriptionWebView;
    private ImageView curriculumBackImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // on activity started
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_description);
        AppController.currentActivity = this;
        activity = this;

        // get course id
        Intent intent = getIntent();
        // Used only to build the request URL below.
        String courseId = intent.getStringExtra("courseId");

        descriptionWebView = findViewById(R.id.descriptionWebView);

        curriculumBackImageView = findViewById(R.id.curriculumBackImageView);
        curriculumBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Started in onCreate rather than onResume, so the description is fetched once for each
        // time the screen is created.
        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/courses/" + courseId + "/description")
                .setMethod("GET")
                .enqueue(new CustomCallback(activity) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {

                        Log.d("GET COURSE DESC", "Error on get home route");

                    }

                    @Override
                    public void onCustomResponse(Call call, final Response response) {
                        try {
                            // Read on the callback thread because string() performs network I/O;
                            // parsing and the WebView update then run on the UI thread.
                            final String body = response.body().string();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("GET COURSE DESC", "Success on get course description route");
                                        Log.d("GET COURSE DESC", body);

                                        JSONObject jsonObject = new JSONObject(body);
                                        final JSONObject data = jsonObject.getJSONObject("data");
                                        // Treated as an HTML fragment and placed into the page
                                        // body unchanged.
                                        String description = data.getString("description");
                                        initDescription(description);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    private void initDescription(String description) {
        String htmlHead = "<html><head>" +
                "<meta charset=\"utf-8\" />" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style type=\"text/css\">" +
                "@font-face {font-family: IRANSans;src: url(\"http://media.example/assets/web/fonts/iransans.ttf\")} " +
                "body {font-family: IRANSans;font-size: medium;direction: rtl;}</style></head>";
        description = htmlHead + "<body>" + description + "</body></html>";
        Log.d("-==-=-=--=", description);
        // The page is passed as a string with an explicit MIME type and encoding. With a null base
        // URL, relative links in the description have no base to resolve against.
        descriptionWebView.loadDataWithBaseURL(null, description , "text/html", "utf-8", null);
    }

}
