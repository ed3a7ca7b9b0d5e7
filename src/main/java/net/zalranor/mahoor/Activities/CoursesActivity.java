/*
 * Shows the courses of one category, or of the general courses endpoint when no category id was
 * passed, together with the category's title, thumbnail, introduction video and purchase button.
 * onCreate reads the category id and builds a Picasso instance once, and every onResume calls
 * loadCourse, which sends the GET request. On the UI thread the response handler parses the
 * category, its purchase methods and the course list, then hands them to initCategory and
 * initTopCourses. The author field is written while courses are parsed and read later, when the
 * purchase button is pressed.
 */
package net.zalranor.mahoor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalranor.mahoor.Adapters.CourseAdapter;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.DataModels.CourseItemDataModel;
import net.zalranor.mahoor.DataModels.PurchaseDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.OkHttp3Downloader;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursesActivity extends AppActivity {
	private RecyclerView 						mCourseRecyclerView;
	private RecyclerView.Adapter 				mCourseAdapter;
	private RecyclerView.LayoutManager 			mCourseLayoutManager;
	private ArrayList<CourseItemDataModel> 		mCourseDataSet;
	Activity 			activity;
	Intent 				intent;
	String 				categoryId;
	private			ImageView masterImageView;
	private			TextView	courseName;
	private			TextView 	masterName;
	/**
	 * Read at click time by the purchase button listener, so it holds the author of the last
	 * course in the most recent response, not the value it had when the listener was attached.
	 */
	private			String		author = "";

	TextView pageTitleTextView;
	ImageView videoPlayImageView;
	private VideoView videoView;
	private MediaController mediaController;
	static Picasso picasso;
	/**
	 * Shared between the first, cache-only thumbnail load and the retry in onError, which replaces
	 * it with a new request.
	 */
	RequestCreator requestCreator;
	OkHttpClient client;
	private ImageView thumbnailImageView;
	private	View		purchaseCategoryAppCompatButton;

	LinearLayout loaderLinearLayout;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courses);
		AppController.currentActivity = this;

		activity = this;
		intent = getIntent();
		// May be null; loadCoursesData then requests the general courses URL, and the category
		// model gets a null id.
		categoryId = intent.getStringExtra("categoryId");

		initPicasso(activity);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume rather than onCreate means courses and purchase state are fetched
		// again every time the screen returns to the foreground, for example after
		// PurchaseActivity closes.
		loadCourse();
	}
	/**
	 * Builds a private Picasso whose downloader is an OkHttp3Downloader over the application's
	 * cache directory with cacheSize. initCategory's thumbnail loads use this instance, while the
	 * master picture goes through Picasso.with.
	 */
	private void initPicasso(Activity activity) {
		// Built once, then shared by every opening of this screen
		if (picasso != null) return;
		File httpCacheDirectory = activity.getApplication().getCacheDir();
		long cacheSize = 100000000L;

		client = new OkHttpClient();
		picasso = new Picasso.Builder(activity.getApplicationContext())
				.downloader(new OkHttp3Downloader(httpCacheDirectory, cacheSize))
				.build();
	}
	private void loadCourse() {
		// The loader view is looked up here, so loadCoursesData, which shows it, must run after
		// this lookup.
		loaderLinearLayout = findViewById(R.id.loaderLinearLayout);

		loadCoursesData();
	}

	private void loadCoursesData() {
		String mainUrl = Config.PLATFORM_API_URL + "/courses";
		// Example: categoryId "42" gives PLATFORM_API_URL + "/courses/category/42", and a null
		// categoryId gives PLATFORM_API_URL + "/courses".
		String url = categoryId != null ?  Config.PLATFORM_API_URL + "/courses/category/" +  categoryId : mainUrl;

		// The loader is hidden only at the end of a fully parsed response; after a failed request
		// or any parse exception it stays visible.
		loaderLinearLayout.setVisibility(View.VISIBLE);
		WebService.Builder(activity)
			.setUrl(url)
			.setMethod("GET")
			.enqueue(new CustomCallback(activity){

						 @Override
						 public void onCustomFailure(Call call, final IOException e) {

							 Log.d("GET COURSES", "Error on get home route");
						 }

						 @Override
						 public void onCustomResponse(final Call call, final Response response) {
							 try {
								 // The body is read on the callback thread, and only the resulting
								 // string crosses to the UI thread, where all view work happens.
								 final String responseText = response.body().string();
								 CoursesActivity.this.runOnUiThread(new Runnable() {
									 @Override
									 public void run() {
										 try
										 {
											 Log.d("COURSES", responseText);
											 JSONObject jsonObject = new JSONObject(responseText);

											 JSONObject data = jsonObject.getJSONObject("data");
											 JSONArray courses = data.getJSONArray("courses");
											 JSONObject category = data.getJSONObject("category");

											 // Every purchase method must carry all seven keys,
											 // because getString or getDouble throws on a missing
											 // one and aborts the whole render through the catch
											 // below.
											 JSONArray purchaseMethods = category.getJSONArray("purchaseMethods");

											 List<PurchaseDataModel> mPurchaseDataSet = new ArrayList<>();

											 for (int jj = 0; jj < purchaseMethods.length(); jj++) {
												JSONObject purchaseObject = purchaseMethods.getJSONObject(jj);

												 PurchaseDataModel purchaseDataModel =  new PurchaseDataModel(
														 purchaseObject.getString("_id"),
														 purchaseObject.getDouble("customerPrice"),
														 purchaseObject.getDouble("customerOriginalPrice"),
														 purchaseObject.getDouble("price"),
														 purchaseObject.getDouble("originalPrice"),
														 purchaseObject.getString("customerCurrency"),
														 purchaseObject.getString("caption")
												 );
												 mPurchaseDataSet.add(purchaseDataModel);
											 }

											 // The id comes from the intent, not the response, and
											 // the secondary title and free flag are fixed to ""
											 // and false; expirationDate becomes "" when it is
											 // absent or JSON null.
											 CategoryItemDataModel categoriesDataModel =
													 new CategoryItemDataModel(
															 CoursesActivity.this.categoryId,									// id
															 category.getString("title"),												// title
															 "",														// second title
															 category.getString("thumbnail"),											// thumbnail
															 category.getDouble("price"),												// price
															 category.getDouble("originalPrice"),										// original price
															 category.getBoolean("isPurchasable"),										// isPurchasable
															 category.getBoolean("isPurchased"),										// isPurchased
															 false,																		// be free
															 category.has("expirationDate") && !category.isNull("expirationDate")       // expiresAt
																	 ? category.getString("expirationDate") : "",
															 mPurchaseDataSet														// purchase methods
													 );

											 // The first course's introduction video doubles as
											 // the category video, so an empty courses array
											 // throws here and nothing below runs.
											 initCategory(categoriesDataModel, courses.getJSONObject(0).getJSONObject("introductionVideo").getString("path"));

											 // Rebuilt on every response, so repeated onResume
											 // calls do not pile up duplicate courses.
											 mCourseDataSet = new ArrayList<>();
											 for (int i = 0; i < courses.length(); i++) {
												 JSONObject courseObject = (JSONObject) courses.get(i);
												 JSONObject lecture;

												 // every lecture duration must parse as an integer
												 for (int j = 0; j < courseObject.getJSONArray("lectures").length(); j++) {
													 lecture = (JSONObject) courseObject.getJSONArray("lectures").get(j);

													 // The parsed value is discarded; a non-integer
													 // duration throws NumberFormatException, which jumps
													 // to the catch and leaves the screen unpopulated.
													 Integer.valueOf(lecture.get("duration").toString());
												 }

												 // Gson maps the raw course JSON onto
												 // CourseItemDataModel, so its field names must match
												 // the JSON keys.
												 CourseItemDataModel courseItemDataModel = new Gson().fromJson(courseObject.toString(), CourseItemDataModel.class);
												 mCourseDataSet.add(courseItemDataModel);
												 author = courseObject.getString("author");
											 }
											 masterImageView = findViewById(R.id.master_pic);
											 // The instructor picture is the first course's
											 // introduction video thumbnail, with the profile
											 // drawable shown until it loads.
											 Picasso.with(CoursesActivity.this)
													 .load(courses.getJSONObject(0).getJSONObject("introductionVideo").getString("thumbnail"))
													 .placeholder(R.drawable.ic_male_profile)
													 .into(masterImageView);

											 initTopCourses( mCourseDataSet);

											 loaderLinearLayout.setVisibility(View.GONE);
										 } catch (Exception e) {
											 e.printStackTrace();
										 }
									 }
								 });
							 }catch (final Exception e){
								 e.printStackTrace();
							 }
						 }
					 }
					);
	}

	/**
	 * Wires the play button to VideoPlayActivity with the given path, puts the title in two views,
	 * attaches the purchase button and loads the thumbnail cache-first.
	 */
	private void initCategory(final CategoryItemDataModel category, final String videoUrl)
	{
		videoPlayImageView = findViewById(R.id.videoPlayImageView);
		videoPlayImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CoursesActivity.this, VideoPlayActivity.class);
				intent.putExtra("path", videoUrl);
				startActivity(intent);
			}
		});
		pageTitleTextView = findViewById(R.id.pageTitleTextView);
		courseName = findViewById(R.id.course_name);

		courseName.setText(category.getTitle());
		pageTitleTextView.setText(category.getTitle());
		purchaseCategoryAppCompatButton = findViewById(R.id.purchaseAppCompatButton);
		purchaseCategoryAppCompatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PurchaseActivity.start(CoursesActivity.this, category, author);
			}
		});
		thumbnailImageView = findViewById(R.id.thumbnailImageView);
		final String imageUrl = category.getThumbnail();

		requestCreator = picasso.load(imageUrl);
		// The first attempt reads only Picasso's cache, and a miss or decode failure lands in
		// onError.
		requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
		requestCreator.resize(640, 360);
		requestCreator.centerCrop();
		requestCreator.into(thumbnailImageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
			}

			// The retry builds a new request for the same URL that bypasses the cache and draws
			// into the same view at the same 640x360 center-cropped size.
			@Override
			public void onError() {
				//Try again online if cache failed
				requestCreator = picasso.load(imageUrl);
				requestCreator.fetch();
				requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
				requestCreator.resize(640, 360);
				requestCreator.centerCrop();
				requestCreator.into( thumbnailImageView);
			}
		});
	}

	//-------------------------------------------------

	private void initTopCourses(ArrayList<CourseItemDataModel> mCourseDataSet) {
		masterName = findViewById(R.id.master_name);
		// The header shows the first course's author while the purchase flow uses the last one's.
		// get(0) needs a non-empty list, which the earlier read of element 0 already required.
		masterName.setText( mCourseDataSet.get(0).getAuthor());

		mCourseRecyclerView = findViewById(R.id.courseRecyclerView);

		mCourseRecyclerView.setHasFixedSize(true);
		mCourseLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
		mCourseRecyclerView.setLayoutManager(mCourseLayoutManager);
		mCourseAdapter = new CourseAdapter(activity, mCourseDataSet, CourseAdapter.VERTICAL);
		mCourseRecyclerView.setAdapter(mCourseAdapter);
	    // Scrolls so the last course is in view; with 5 courses it scrolls to position 4.
	    mCourseRecyclerView.getLayoutManager().scrollToPosition(mCourseDataSet.size()-1);
	}
}
