/*
 * Builds the home screen from a single GET to the home endpoint, sent while the view is created: a
 * two-column grid of top categories, a horizontal row of top courses and an image slider of active
 * slides. On the UI thread the callback parses data.topCategories, data.topCourses and
 * data.activeSlides in that order and feeds each to its init method. A parse error stops at that
 * point, so later sections stay empty. The fragment listens to its own slider for clicks and page
 * changes, and onStop halts its auto cycle.
 */
package net.zalranor.mahoor.Fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.zalranor.mahoor.Adapters.CategoryAdapter;
import net.zalranor.mahoor.Adapters.CourseAdapter;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.DataModels.CourseItemDataModel;
import net.zalranor.mahoor.DataModels.SlideDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends AppFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {

    /**
     * Inflated root; the callback reads this field, and each init method finds its RecyclerView or
     * slider inside it.
     */
    View view;

    /**
     * top categories
     */

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<CategoryItemDataModel> mDataSet;

    /**
     * mCourseDataSet
     */
    private RecyclerView mCourseRecyclerView;
    private RecyclerView.Adapter mCourseAdapter;
    private RecyclerView.LayoutManager mCourseLayoutManager;
    private ArrayList<CourseItemDataModel> mCourseDataSet;

    /**
     * mSlider
     */
    private SliderLayout mSlider;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // Sent from onCreateView, so it fires each time the view is recreated; the view is
        // returned at once and filled in when the response lands.
        WebService.Builder(getActivity())
                .setUrl(Config.PLATFORM_API_URL + "/home")
                .setMethod("GET")
                .enqueue(new CustomCallback(getActivity()) {
                    @Override
                    public void onCustomFailure(Call call, IOException e) {
                        Log.d("GET HOME", "Error on get home route: " + e.getLocalizedMessage());
                    }

                    @Override
                    public void onCustomResponse(Call call, Response response) {
                        try {

                            // The body is read into a String before posting to the UI thread,
                            // where all parsing and view setup happen.
                            final String res = response.body().string();

                            // getActivity() is null if the fragment was detached before the
                            // response; the exception is caught by the outer catch and nothing is
                            // shown.
                            getActivity().runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {

                                         Log.d("GET HOME", "Success on get home route");
                                         Log.d("GET HOME", res);

                                         JSONObject resObj = new JSONObject(res);
                                         JSONObject json_data = resObj.getJSONObject("data");

                                         JSONArray topCategories = json_data.getJSONArray("topCategories");


                                         /**
                                          * init top categories
                                          */

                                         ArrayList<CategoryItemDataModel> mDataSet = new ArrayList<>();

                                         for (int i = 0; i < topCategories.length(); i++) {

                                             JSONObject c = topCategories.getJSONObject(i);

                                             // The eighth argument is passed as true for every top
                                             // category instead of being read from the item; the
                                             // third is an empty string.
                                             CategoryItemDataModel model = new CategoryItemDataModel(
                                                     c.getString("_id"),
                                                     c.getString("title"),
                                                     "",
                                                     c.getString("thumbnail"),
                                                     c.getDouble("price"),
                                                     c.getDouble("originalPrice"),
                                                     c.getBoolean("isPurchasable"),
                                                     true,
                                                     c.getBoolean("isComingSoon")
                                             );

                                             mDataSet.add(model);

                                         }

                                         // This reversal is undone by reverseList in
                                         // initTopCategories, so the grid shows server order; the
                                         // scroll there uses the reversed list only for its size.
                                         Collections.reverse(mDataSet);
                                         initTopCategories(view, mDataSet);


                                         /**
                                          * init top courses
                                          */

                                         JSONArray topCourses = json_data.getJSONArray("topCourses");

                                         ArrayList<CourseItemDataModel> mCourseDataSet = new ArrayList<>();

                                         for (int i = 0; i < topCourses.length(); i++) {

                                             JSONObject c = topCourses.getJSONObject(i);

                                             // Each course is mapped by Gson from its JSON text,
                                             // so the model's field names must match the response
                                             // keys; a new Gson is made per item.
                                             CourseItemDataModel model = new Gson().fromJson(
                                                     c.toString(),
                                                     CourseItemDataModel.class
                                             );

                                             mCourseDataSet.add(model);

                                         }

                                         // Unlike the categories, this list is not reversed back,
                                         // so the row starts with the last server course;
                                         // initTopCourses then scrolls to the final index, which
                                         // holds the first one. For courses A, B, C the row is C,
                                         // B, A and the scroll goes to index 2, showing A.
                                         Collections.reverse(mCourseDataSet);
                                         initTopCourses(view, mCourseDataSet);


                                         /**
                                          * init slides
                                          */

                                         JSONArray activeSlides = json_data.getJSONArray("activeSlides");

                                         ArrayList<SlideDataModel> slideDataSet = new ArrayList<>();

                                         for (int i = 0; i < activeSlides.length(); i++) {

                                             JSONObject c = activeSlides.getJSONObject(i);

                                             // Each slide needs both a title and an image string,
                                             // or getString throws and the slider is never set up.
                                             SlideDataModel model = new SlideDataModel(
                                                     c.getString("title"),
                                                     c.getString("image")
                                             );

                                             slideDataSet.add(model);

                                         }

                                         initSlider(view, slideDataSet);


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



        return view;
    }

    private void initTopCourses(View view, ArrayList<CourseItemDataModel> mCourseDataSet) {

        mCourseRecyclerView = view.findViewById(R.id.courseRecyclerView);
        mCourseRecyclerView.setHasFixedSize(true);
        // Horizontal single row, scrolled to its end once the adapter is attached.
        mCourseLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), RecyclerView.HORIZONTAL, false);
        mCourseRecyclerView.setLayoutManager(mCourseLayoutManager);
        mCourseAdapter = new CourseAdapter(getActivity(), mCourseDataSet, CourseAdapter.HORIZONTAL);
        mCourseRecyclerView.setAdapter(mCourseAdapter);
        mCourseRecyclerView.getLayoutManager().scrollToPosition(mCourseDataSet.size() - 1);

    }

    private void initTopCategories(View view, ArrayList<CategoryItemDataModel> mDataSet) {

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Two columns; nested scrolling is turned off so the grid does not take part in nested
        // scrolling with a scrolling parent.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);
        // reverseList hands the adapter a new list in server order, while mDataSet itself stays
        // reversed.
        mAdapter = new CategoryAdapter(getActivity(), reverseList(mDataSet), CategoryAdapter.HORIZONTAL);
        mRecyclerView.setAdapter(mAdapter);
        // After the reversal back, index size-1 holds the last server category; with four
        // categories this scrolls to position 3.
        mRecyclerView.getLayoutManager().scrollToPosition(mDataSet.size() - 1);
    }

    /**
     * Returns a new list in the opposite order and leaves the input unchanged; an empty input
     * gives an empty list.
     */
    private ArrayList<CategoryItemDataModel> reverseList(final ArrayList<CategoryItemDataModel> list) {
        final ArrayList<CategoryItemDataModel> reversed = new ArrayList<>();

        for (int i = list.size() - 1; i >= 0; i--) {
            reversed.add(list.get(i));
        }

        return reversed;
    }


    private void initSlider(View view, ArrayList<SlideDataModel> slideDataSet) {

        mSlider = view.findViewById(R.id.slider);

        // Keyed by title, so slides that share a title collapse into one, the later image winning.
        // HashMap iteration order is unspecified, so slides may not appear in server order.
        HashMap<String,String> url_maps = new HashMap<String, String>();

        for (SlideDataModel item: slideDataSet
        ) {
            url_maps.put(item.getTitle(), item.getImage());
        }

        for(String name : url_maps.keySet()){

            DefaultSliderView sliderView = new DefaultSliderView(getActivity().getApplicationContext());

            sliderView
                    .image(url_maps.get(name))
                    .setOnSliderClickListener(this);

            //add your extra information
            sliderView.bundle(new Bundle());
            sliderView.getBundle()
                    .putString("extra",name);

            mSlider.addSlider(sliderView);

        }
        // Default page transformer, description animation and 4000 ms between automatic page
        // changes; page changes are reported to onPageSelected.
        mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mSlider.setCustomAnimation(new DescriptionAnimation());
        mSlider.setDuration(4000);
        mSlider.addOnPageChangeListener(this);

    }



    @Override
    public void onStop() {

        // mSlider stays null if the response never arrived or failed before initSlider; the
        // catch covers that case.
        try {
            mSlider.stopAutoCycle();
        } catch (Exception e){
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Empty: tapping a slide has no effect.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only page selection is logged; the scroll and state callbacks are empty.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d("Slider Demo", "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
