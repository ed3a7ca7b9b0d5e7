/*
 * Shows courses matching the text in the search box, fetched from the platform API. A search runs
 * once when the screen opens, using whatever the box holds, and again each time the search icon is
 * tapped. The network callback reads the body on its worker thread, then moves to the UI thread to
 * parse the JSON and rebuild the list, so the recycler view is only touched from the UI thread.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import net.zalranor.mahoor.Adapters.CourseAdapter;
import net.zalranor.mahoor.DataModels.CourseItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppActivity{

    Activity activity;

    ImageView searchImageView;
    EditText searchEditText;

    private RecyclerView mCourseRecyclerView;
    private ArrayList<CourseItemDataModel> mCourseDataSet;
    private RecyclerView.Adapter mCourseAdapter;
    private RecyclerView.LayoutManager mCourseLayoutManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        AppController.currentActivity = this;

        activity = this;

        searchEditText = findViewById(R.id.searchEditText);

        searchImageView = findViewById(R.id.searchImageView);
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCourseBySearchedValue();
            }
        });

        // Runs a first search as soon as the screen is created, before the user has typed
        // anything.
        loadCourseBySearchedValue();
    }

    /**
     * Builds the callback first, then enqueues an asynchronous GET, so this method returns before
     * any result is shown.
     */
    private void loadCourseBySearchedValue() {
        CustomCallback callback = new CustomCallback(activity) {
            @Override
            public void onCustomFailure(Call request, IOException e) {
                // Failures are only logged, and the list keeps whatever it showed before.
                Log.d("GET HOME", "Error on get home route");
            }

            @Override
            public void onCustomResponse(Call call, final Response response) {
                try {
                    // Reading a response body blocks, so it is done here off the UI thread, and
                    // only the finished string is handed over.
                    final String bodyString = response.body().string();
                    SearchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("Search",bodyString);
                               // Expects a JSON object whose "data" object holds a "courses"
                               // array; any other shape throws, is caught below, and leaves the
                               // list as it was.
                               final JSONArray jsonArray = new JSONObject(bodyString).getJSONObject("data").getJSONArray("courses");

                                // A new list is made for every response, so results of an earlier
                                // search are never mixed in.
                                mCourseDataSet = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    final JSONObject course = (JSONObject) jsonArray.get(i);
                                    mCourseDataSet.add(new Gson().fromJson(course.toString(), CourseItemDataModel.class));
                                }
                                initTopCourses(mCourseDataSet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The search text is encoded so it stays a single path segment
        WebService.Builder(activity)
                .setUrl(Config.PLATFORM_API_URL + "/courses/search/" + Uri.encode(searchEditText.getText().toString()))
                .setMethod("GET")
                .enqueue(callback);

    }


    /**
     * Called once per response, so each call replaces any adapter set earlier with a fresh
     * CourseAdapter over the given list, shown in a vertical linear layout, then scrolls to the
     * last item.
     */
    private void initTopCourses(ArrayList<CourseItemDataModel> courseItemDataSet) {
        mCourseRecyclerView = findViewById(R.id.courseRecyclerView);
        mCourseRecyclerView.setHasFixedSize(true);
        mCourseLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mCourseRecyclerView.setLayoutManager(mCourseLayoutManager);
        mCourseAdapter = new CourseAdapter(activity, courseItemDataSet, CourseAdapter.VERTICAL);
        mCourseRecyclerView.setAdapter(mCourseAdapter);
        mCourseRecyclerView.getLayoutManager().scrollToPosition(courseItemDataSet.size() - 1);
    }

}
