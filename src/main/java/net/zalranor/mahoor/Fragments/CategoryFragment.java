/*
 * Shows the category list as vertical rows. onCreateView inflates the layout and keeps it in view,
 * and every onResume sends a GET to the categories endpoint. The callback reads the body, then
 * posts parsing to the UI thread, where each JSON item becomes a CategoryItemDataModel and the
 * list is handed to initCategories, which builds a fresh RecyclerView setup. Network failures are
 * only logged, and a parse error leaves the screen as it was.
 */
package net.zalranor.mahoor.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;

import net.zalranor.mahoor.Adapters.CategoryAdapter;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends AppFragment {

    /**
     * Root inflated in onCreateView; the response callback finds the RecyclerView inside it, so it
     * must be set before any response arrives.
     */
    View view;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not once, so coming back to this screen fetches the list again and
        // rebuilds it with current purchase flags.
        getCategories();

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

                            // The body is read into a String before the hop to the UI thread, so
                            // the Runnable captures plain text rather than the Response.
                            final String res = response.body().string();

                            // getActivity() returns null if the fragment has been detached by the
                            // time the response arrives; the resulting exception lands in the
                            // outer catch and the result is dropped.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {

                                        Log.d("GET CATEGORIES", res);

                                        // Expects an object with data.categories as an array; a
                                        // missing key or wrong type throws JSONException, caught
                                        // below, so one bad item discards the whole list.
                                        JSONObject resObj = new JSONObject(res);
                                        JSONObject json_data = resObj.getJSONObject("data");

                                        JSONArray categories = json_data.getJSONArray("categories");

                                        ArrayList<CategoryItemDataModel> mDataSet = new ArrayList<>();

                                        for (int i = 0; i < categories.length(); i++) {

                                            JSONObject c = categories.getJSONObject(i);

                                            // The third argument is always an empty string here,
                                            // while the purchase and coming-soon flags come
                                            // straight from each item.
                                            CategoryItemDataModel model = new CategoryItemDataModel(
                                                    c.getString("_id"),
                                                    c.getString("title"),
                                                    "",
                                                    c.getString("thumbnail"),
                                                    c.getDouble("price"),
                                                    c.getDouble("originalPrice"),
                                                    c.getBoolean("isPurchasable"),
                                                    c.getBoolean("isPurchased"),
                                                    c.getBoolean("isComingSoon")
                                            );

                                            mDataSet.add(model);

                                        }

                                        // Passes the view field, so this relies on onCreateView
                                        // having run before the response.
                                        initCategories(view, mDataSet);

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

    private void initCategories(View view, ArrayList<CategoryItemDataModel> mDataSet) {

        mRecyclerView = view.findViewById(R.id.categoryRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        // A new layout manager and adapter are built on each response, replacing any set up on an
        // earlier resume.
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The last argument picks the adapter's mode: rows here, columns in the home grid.
        mAdapter = new CategoryAdapter(getActivity(), mDataSet, CategoryAdapter.VERTICAL);
        mRecyclerView.setAdapter(mAdapter);
    }

}
