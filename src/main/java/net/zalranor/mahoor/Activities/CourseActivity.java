/*
 * Shows one course's detail screen by fetching the course record and, only after that succeeds,
 * its curriculum from the platform API. It merges both into a CourseDataModel, fills the header
 * views and a vertical lecture list, and opens CourseDescriptionActivity for the same course id
 * from the "more" button. Each time the screen resumes, the content is hidden behind a loader and
 * both requests run again. Network callbacks read the body on their own thread and post parsing
 * and view updates to the UI thread. The thumbnail is loaded through a Picasso instance with a
 * disk-backed downloader, trying the cache first and the network second.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.zalranor.mahoor.Adapters.CurriculumAdapter;
import net.zalranor.mahoor.DataModels.CourseDataModel;
import net.zalranor.mahoor.DataModels.CurriculumItemDataModel;
import net.zalranor.mahoor.DataModels.Lecture;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.OkHttp3Downloader;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseActivity extends AppActivity {

    /**
     * Read from the "courseId" intent extra; every API URL here is built from it, and it is copied
     * into each curriculum item and into the description intent. If the extra is absent, Java
     * string concatenation puts the text "null" into the URLs.
     */
    String courseId;
    LinearLayout loaderLinearLayout;
    NestedScrollView courseScrollView;
    ImageView closeCourseImageView;
    View courseDescriptionAppCompatButton;
    TextView curriculumInfoTextView;

    /**
     * The activity itself, kept so the anonymous callbacks can use it as a context and call
     * runOnUiThread on it.
     */
    Activity activity;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Built once in onCreate; requestCreator holds the thumbnail request in progress and is
     * replaced by a new request when the cached load fails.
     */
    static Picasso picasso;
    RequestCreator requestCreator;

    private ImageView thumbnailImageView;
    private TextView pageTitleTextView;
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView shortDescriptionTextView;
    private TextView levelCourseTextView;

    /**
     * Set from the course response before the curriculum request starts; the curriculum items read
     * the same flag again from the course JSON.
     */
    boolean isCoursePurchased;

    /**
     * First filled from the "lectures" extra in onCreate through Gson.
     */
    ArrayList<Lecture> lectures = new ArrayList<>();
    OkHttpClient client;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // on activity started
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call, because those look up views in this layout.
        setContentView(R.layout.activity_course);
        // Registers this screen as AppController's current activity.
        AppController.currentActivity = this;
        activity = this;

        // init picasso
        initPicasso(activity);

        // get course id
        Intent intent = getIntent();
        courseId = intent.getStringExtra("courseId");

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Lecture> type, which erasure
        // would otherwise drop, so Gson can build Lecture objects rather than generic maps.
        Type type = new TypeToken<List<Lecture>>() {
        }.getType();
        lectures = gson.fromJson(intent.getStringExtra("lectures"),  type);

        // get views
        loaderLinearLayout = findViewById(R.id.loaderLinearLayout);
        courseScrollView = findViewById(R.id.courseScrollView);
        curriculumInfoTextView = findViewById(R.id.curriculumInfoTextView);
        curriculumInfoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CurriculumActivity.class);
                intent.putExtra("courseId", courseId);
                intent.putExtra("isCoursePurchased", isCoursePurchased);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // on activity resumed
        super.onResume();

        // Runs on every resume, not just on first creation, so returning from the description
        // screen or a lecture refetches the course and its purchase state.
        getCourseData();
    }

    /**
     * Chains two requests: the curriculum request is only started inside the course request's
     * success path, so the final course and introductionVideo objects captured there are available
     * when the model is built. If either request fails or any JSON key is missing, the error is
     * only logged or printed, and the loader stays visible with the content hidden.
     */
    private void getCourseData() {
        loaderLinearLayout.setVisibility(View.VISIBLE);
        courseScrollView.setVisibility(View.GONE);
        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/courses/" + courseId)
                .setMethod("GET")
                .enqueue(new CustomCallback(activity) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        // Only logs; loader and hidden content are left as set above.
                        Log.d("GET COURSE", "Error on get course by id route");
                    }

                    @Override
                    public void onCustomResponse(Call call, final Response response) {
                        try {
                            // The body is read here on the callback thread because string()
                            // performs network I/O, which must stay off the main thread; only the
                            // resulting string is handed to the UI thread.
                            final String body = response.body().string();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("GET COURSE", "Success on get home route");
                                        Log.d("GET COURSE", body);

                                        JSONObject jsonObject = new JSONObject(body);
                                        final JSONObject data = jsonObject.getJSONObject("data");
                                        final JSONObject course = data.getJSONObject("course");
                                        // getJSONObject throws if "introductionVideo" is absent,
                                        // which jumps to the catch below and means the curriculum
                                        // request is never made.
                                        final JSONObject introductionVideo = course.getJSONObject("introductionVideo");
                                        // Count and total duration come from "data", beside
                                        // "course" rather than inside it.
                                        Integer lecturesCount = data.getInt("lecturesCount");
                                        Integer lecturesTotalDuration = data.getInt("lecturesTotalDuration");

                                        // For example, 12 lectures and a duration of 5400 produce
                                        // "12", a space, the localized lectures word, seven
                                        // spaces, then whatever Tools.getFormattedTime returns for
                                        // 5400.
                                        curriculumInfoTextView.setText(
                                                lecturesCount + " " + activity.getResources().getString(R.string.lectures) + "       " +
                                                Tools.getFormattedTime(lecturesTotalDuration));

                                        // get is course purchased
                                        isCoursePurchased = course.getBoolean("isPurchased");

                                        // Started only after the course JSON parsed without error,
                                        // so course and introductionVideo are known to exist when
                                        // the model is built below.
                                        WebService.Builder(activity)
                                                .setUrl(Config.PLATFORM_API_URL + "/courses/" + courseId + "/curriculum")
                                                .setMethod("GET")
                                                .enqueue(new CustomCallback(activity) {
                                                    @Override
                                                    public void onCustomFailure(Call call, IOException e) {
                                                        Log.d("GET CURRICULUM", "Error on get curriculum route");
                                                    }

                                                    @Override
                                                    public void onCustomResponse(Call call, final Response response) {
                                                        try {
                                                            final String body = response.body().string();
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        Log.d("GET CURRICULUM", "Success on get curriculum route");
                                                                        Log.d("GET CURRICULUM", body);

                                                                        JSONObject jsonObject = new JSONObject(body);
                                                                        final JSONObject data = jsonObject.getJSONObject("data");
                                                                        // This local lectures array shadows the activity's
                                                                        // lectures field; the field is not changed here.
                                                                        final JSONArray lectures = data.getJSONArray("lectures");


                                                                        Gson gson = new Gson();
                                                                        Type type = new TypeToken<ArrayList<Lecture>>() {
                                                                        }.getType();
                                                                        // Gson decodes the array's JSON text into Lecture
                                                                        // objects; an empty array gives an empty list and so
                                                                        // an empty curriculum.
                                                                        ArrayList<Lecture> mLectures = gson.fromJson(lectures.toString(), type);


                                                                        // One curriculum item per lecture, in response
                                                                        // order. Each item carries the course id and the
                                                                        // course-level isPurchased flag next to the
                                                                        // lecture's own isFree value.
                                                                        ArrayList<CurriculumItemDataModel> curriculum = new ArrayList<>();
                                                                        for (int i = 0; i < mLectures.size(); i++) {
                                                                            curriculum.add(
                                                                                    new CurriculumItemDataModel(
                                                                                            courseId,
                                                                                            mLectures.get(i).getId(),
                                                                                            mLectures.get(i).getTitle(),
                                                                                            mLectures.get(i).getThumbnail(),
                                                                                            mLectures.get(i).getPath(),
                                                                                            mLectures.get(i).getDuration(),
                                                                                            mLectures.get(i).getIsFree(),
                                                                                            course.getBoolean("isPurchased")
                                                                                    ));
                                                                        }


                                                                        // Combines fields from the first response with the
                                                                        // curriculum list from the second. A missing key or
                                                                        // a non-numeric price or originalPrice throws, so
                                                                        // the loader stays up.
                                                                        CourseDataModel mCourseDataModel = new CourseDataModel(
                                                                                course.getString("_id"),
                                                                                course.getString("title"),
                                                                                course.getString("shortDescription"),
                                                                                course.getString("description"),
                                                                                course.getString("author"),
                                                                                course.getString("thumbnail"),
                                                                                introductionVideo.getString("path"),
                                                                                introductionVideo.getString("thumbnail"),
                                                                                course.getDouble("price"),
                                                                                course.getDouble("originalPrice"),
                                                                                course.getBoolean("isPurchasable"),
                                                                                course.getBoolean("isPurchased"),
                                                                                curriculum
                                                                        );


                                                                        // Views are filled before the scroll view is made
                                                                        // visible, so the user never sees empty placeholders
                                                                        // swap to content.
                                                                        initCourse(mCourseDataModel);

                                                                        loaderLinearLayout.setVisibility(View.GONE);
                                                                        courseScrollView.setVisibility(View.VISIBLE);
                                                                    } catch (Exception e) {
                                                                        // Any parse failure is only printed; the screen
                                                                        // keeps showing the loader.
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Picasso gets the application context so it does not hold this activity. Its downloader uses
     * the app cache directory with a size argument of 100 * 1000 * 1000, that is 100,000,000. It is
     * built once and shared by every opening of this screen.
     */
    private void initPicasso(Activity activity) {
        if (picasso != null) return;
        File httpCacheDirectory = activity.getApplication().getCacheDir();
        client = new OkHttpClient();

        picasso = new Picasso.Builder(activity.getApplicationContext())
                .downloader(new OkHttp3Downloader(httpCacheDirectory, 100 * 1000 * 1000)).build();
    }

    /**
     * Looks up the content views and binds the model to them. It runs after every successful load,
     * so on each resume the adapter and click listeners are created again and replace the earlier
     * ones.
     */
    private void initCourse(final CourseDataModel mCourseDataModel) {

        thumbnailImageView = findViewById(R.id.thumbnailImageView);

        final String imageUrl = mCourseDataModel.getThumbnail();
        requestCreator = picasso.load(imageUrl);
        requestCreator.placeholder(ContextCompat.getDrawable(activity, R.drawable.course_placeholder));
        // OFFLINE makes the first attempt read only from the cache; on a cache miss Picasso calls
        // onError, which then goes to the network.
        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
        requestCreator.fit().into(thumbnailImageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // Builds a fresh request for the same URL. NO_CACHE skips the cache lookup, so
                // this attempt goes straight to the network.
                requestCreator = picasso.load(imageUrl);
                requestCreator.placeholder(ContextCompat.getDrawable(activity, R.drawable.course_placeholder));
                requestCreator.fetch();
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                requestCreator.fit().into(thumbnailImageView);
            }
        });

        titleTextView = findViewById(R.id.titleTextView);

        levelCourseTextView = findViewById(R.id.level_of_course);


        titleTextView.setText(mCourseDataModel.getTitle());

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(mCourseDataModel.getTitle());

        authorTextView = findViewById(R.id.authorTextView);
        authorTextView.setText(mCourseDataModel.getAuthor());


        shortDescriptionTextView = findViewById(R.id.shortDescriptionTextView);
        // Newlines are replaced with spaces so the short description flows as continuous text.
        String description = mCourseDataModel.getShortDescription().replace("\n", " ");
        shortDescriptionTextView.setText(description);

        mRecyclerView = findViewById(R.id.curriculumRecyclerView);
        // A vertical, non-reversed list: one lecture per row from top to bottom.
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CurriculumAdapter(activity, mCourseDataModel.getmCurriculumDataSet());
        mRecyclerView.setAdapter(mAdapter);
        // With nested scrolling off, the outer NestedScrollView scrolls the header and the list
        // together instead of the list scrolling on its own.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Tells RecyclerView its size does not depend on adapter content, so content changes do
        // not trigger a full relayout.
        mRecyclerView.setHasFixedSize(true);

        closeCourseImageView = findViewById(R.id.closeCourseImageView);
        closeCourseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the previous one in the back stack.
                finish();
            }
        });

        courseDescriptionAppCompatButton = findViewById(R.id.courseDescriptionAppCompatButton);
        courseDescriptionAppCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action text includes the course title; a course titled "Java" gives
                // "course-Java-more". The same action is also passed to sendEvent just below.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(CATEGORY_ACTION)
                        .setAction("course-" + mCourseDataModel.getTitle() + "-more")
                        .build());

                sendEvent(CATEGORY_ACTION, "course-" + mCourseDataModel.getTitle() + "-more", "Button");

                Intent intent = new Intent(getApplicationContext(),CourseDescriptionActivity.class);
                // The description screen fetches its content by this id, so it shows the same
                // course.
                intent.putExtra("courseId", courseId);
                startActivity(intent);
            }
        });


    }
}
