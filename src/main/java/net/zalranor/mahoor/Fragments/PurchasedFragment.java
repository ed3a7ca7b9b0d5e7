/*
 * Lists the categories the user holds courses in, using two chained GET requests. onCreateView
 * inflates the layout, finds the message and container layouts, then fetches all categories into
 * mCategoriesDataSet. The purchased course list is requested only after that parse succeeds. A
 * non-200 status, an empty course list or a parse error switches to the empty-state message.
 * Otherwise courses not marked coming soon are matched by their first category's id against the
 * stored categories, and each matched category is shown once in a vertical list.
 */
package net.zalranor.mahoor.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import net.zalranor.mahoor.Adapters.CategoryAdapter;
import net.zalranor.mahoor.DataModels.CategoryDataModel;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.DataModels.CourseItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasedFragment extends AppFragment {

    View view;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private LinearLayout purchasedCoursesContainerLinearLayout;
    private LinearLayout purchasedCoursesMessageLinearLayout;

    /**
     * Overwritten by each course that is not coming soon, so it ends up holding the last such
     * course's author.
     */
    private String author = "";

    private ArrayList<CourseItemDataModel> mCourseDataSet;

    /**
     * Appended to by getCategories and never cleared; initPurchasedCourses searches it for
     * matches.
     */
    ArrayList<CategoryItemDataModel> mCategoriesDataSet = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_purchased, container, false);

        // Must run before any request, so showEmptyMessage and the success path have their layouts
        // when a response arrives.
        init();

        getCategories();

        return view;
    }

    private void getCategories() {

        WebService.Builder(getActivity())
                .setUrl(Config.PLATFORM_API_URL + "/categories")
                .setMethod("GET")
                .enqueue(new CustomCallback(getActivity()) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        Log.d("GET CATEGORIES", "Error on get home route");
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {
                        try {

                            final String res = response.body().string();

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {

                                        Log.d("GET CATEGORIES", res);

                                        JSONObject resObj = new JSONObject(res);
                                        JSONObject json_data = resObj.getJSONObject("data");

                                        JSONArray categories = json_data.getJSONArray("categories");

                                        for (int i = 0; i < categories.length(); i++) {

                                            JSONObject c = categories.getJSONObject(i);

                                            // Uses the longer constructor: expirationDate is read
                                            // only when present and not null, otherwise an empty
                                            // string; the last argument is a new empty list.
                                            CategoryItemDataModel model = new CategoryItemDataModel(
                                                    c.getString("_id"),
                                                    c.getString("title"),
                                                    "",
                                                    c.getString("thumbnail"),
                                                    c.getDouble("price"),
                                                    c.getDouble("originalPrice"),
                                                    c.getBoolean("isPurchasable"),
                                                    c.getBoolean("isPurchased"),
                                                    c.getBoolean("isComingSoon"),
                                                    c.has("expirationDate") && !c.isNull("expirationDate") ? c.getString("expirationDate") : "",
                                                    new ArrayList<>()
                                            );

                                            mCategoriesDataSet.add(model);

                                        }

                                        // The second request starts only here, after all
                                        // categories are stored, so the matching sees the full
                                        // list; if this parse throws, the catch shows the empty
                                        // message and the second request is never made.
                                        getPurchasedCategories();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showEmptyMessage();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    private void getPurchasedCategories() {


        WebService.Builder(getActivity())
                .setUrl(Config.PLATFORM_API_URL + "/courses/purchased/list")
                .setMethod("GET")
                .enqueue(new CustomCallback(getActivity()) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        Log.d("-==-=--=-=-=-=", "Error on get purchased coursed route");
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {

                        try {

                            final String res = response.body().string();

                            // The status is captured before posting so the Runnable can check it;
                            // any code other than 200 shows the empty message without parsing.
                            final Integer resCode = response.code();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (resCode != 200) {
                                        showEmptyMessage();
                                        return;
                                    }

                                    try {
                                        Log.d("GET PURCHASED COURSES", res);

                                        JSONObject resObj = new JSONObject(res);
                                        JSONObject json_data = resObj.getJSONObject("data");

                                        JSONArray courses = json_data.getJSONArray("courses");

                                        // An empty course array shows the message; otherwise the
                                        // list container replaces it before the courses are built.
                                        if(courses.length() == 0) {
                                            showEmptyMessage();
                                            return;
                                        } else {
                                            purchasedCoursesMessageLinearLayout.setVisibility(View.GONE);
                                            purchasedCoursesContainerLinearLayout.setVisibility(View.VISIBLE);
                                        }


                                        mCourseDataSet = new ArrayList<>();

                                        for(int i=0; i<courses.length(); i++) {

                                            JSONObject c = courses.getJSONObject(i);

                                            JSONArray lectures = c.getJSONArray("lectures");

                                            // Adds each lecture's duration parsed as an int; a
                                            // duration that does not parse, or a course without a
                                            // lectures array, throws, and the catch below then
                                            // shows the empty message for the whole screen.
                                            int sum = 0;
                                            for (int j = 0; j<lectures.length(); j++) {
                                                JSONObject lecture = lectures.getJSONObject(j);

                                                sum += Integer.valueOf(lecture.get("duration").toString());

                                            }

                                            // Coming-soon courses are left out of the list,
                                            // although their lectures were still checked above.
                                            if(!c.getBoolean("isComingSoon")) {
                                                CourseItemDataModel model = new Gson().fromJson(
                                                        c.toString(),
                                                        CourseItemDataModel.class
                                                );

                                                mCourseDataSet.add(model);

                                                author = c.getString("author");
                                            }

                                        }

                                        // If every course is coming soon, the list is empty and
                                        // the container stays visible with no rows.
                                        initPurchasedCourses(view, mCourseDataSet);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showEmptyMessage();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


    }

    // Shows the empty-state message in place of the list.
    private void showEmptyMessage() {
        purchasedCoursesMessageLinearLayout.setVisibility(View.VISIBLE);
        purchasedCoursesContainerLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Finds the two layouts that showEmptyMessage and the success path toggle between.
     */
    private void init() {

        purchasedCoursesMessageLinearLayout = view.findViewById(R.id.purchasedCoursesMessageLinearLayout);
        purchasedCoursesContainerLinearLayout = view.findViewById(R.id.purchasedCoursesContainerLinearLayout);
    }



    private void initPurchasedCourses(View view, ArrayList<CourseItemDataModel> mDataSet) {

        mRecyclerView = view.findViewById(R.id.courseRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //get the purchased categories
        ArrayList<CategoryItemDataModel> finalDataset = new ArrayList<>();
        // For each course, compares the id of its first category, cast to CategoryDataModel, with
        // every stored category id; a course with no categories throws, and the caller's catch
        // shows the empty message.
        for (int i=0; i<mDataSet.size(); i++) {

            for (int k=0; k<mCategoriesDataSet.size(); k++) {

                if (((CategoryDataModel) mDataSet.get(i).getCategories().get(0)).getId().equals(mCategoriesDataSet.get(k).getCategoryId())) {

                    // Each match adds the same object from mCategoriesDataSet, so contains finds
                    // it again and a category shared by several courses is listed once; courses in
                    // categories X, X, Y give X, Y in course order.
                    if (!finalDataset.contains(mCategoriesDataSet.get(k))) {
                        finalDataset.add(mCategoriesDataSet.get(k));
                    }

                }

            }

        }

        mAdapter = new CategoryAdapter(getActivity(), finalDataset, CategoryAdapter.VERTICAL);
        mRecyclerView.setAdapter(mAdapter);
    }

}
