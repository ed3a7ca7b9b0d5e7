/*
 * Fetches the lecture list of one course and shows it under a header with the lecture count and
 * total duration. onCreate reads courseId and the purchased flag from the intent and sends a GET
 * to the course's curriculum endpoint. On the UI thread each lecture becomes a
 * CurriculumItemDataModel, and initCurriculum then attaches the list and the back button. Any
 * exception while reading or parsing is only logged, which leaves the screen without a list.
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
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.zalranor.mahoor.Adapters.CurriculumAdapter;
import net.zalranor.mahoor.DataModels.CurriculumItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurriculumActivity extends AppActivity {
	Activity activity;
	ImageView curriculumBackImageView;
	TextView curriculumInfoTextView;
	String courseId;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curriculum);
		AppController.currentActivity = this;

		activity = this;
		final Intent intent = getIntent();
		courseId = intent.getStringExtra("courseId");

		// Defaults to false when the caller sent no flag. The same value is copied into every
		// lecture item, so purchase state is per course, not per lecture.
		final Boolean isCoursePurchased = intent.getBooleanExtra("isCoursePurchased", false);

		curriculumInfoTextView = findViewById(R.id.curriculumInfoTextView);

		WebService.Builder(activity)
				.setUrl(Config.PLATFORM_API_URL  + "/courses/" + courseId + "/curriculum")
				.setMethod("GET")
				.enqueue(new CustomCallback(activity) {
					@Override
					public void onCustomFailure(Call call, IOException e) {
						Log.d("GET CURRICULUM", "Error on get curriculum route");
					}

					@Override
					public void onCustomResponse(Call call, Response response) {
						try {
							// Read on the callback thread; views are updated only inside the
							// posted Runnable.
							final String responseStr = response.body().string();

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Log.d("GET CURRICULUM", "Success on get curriculum route");
										Log.d("GET CURRICULUM", responseStr);
										JSONObject jsonObject = new JSONObject(responseStr);

										JSONObject data = jsonObject.getJSONObject("data");
										JSONArray curriculum = data.getJSONArray("lectures");
										Integer totalLectures = data.getInt("lecturesCount");
										Integer totalLecturesDuration = data.getInt("lecturesTotalDuration");

										// Example: 12 lectures give "12 " + the lectures string +
										// nine spaces +
										// Tools.getFormattedTime(lecturesTotalDuration), where the
										// spacing is literal whitespace.
										curriculumInfoTextView.setText(totalLectures + " " + activity.getResources().getString(R.string.lectures) + "         " + Tools.getFormattedTime(totalLecturesDuration));

										ArrayList<CurriculumItemDataModel> mDataSet = new ArrayList<>();

										// Each lecture needs _id, title, thumbnail, path, an
										// integer duration and isFree; a single missing key throws
										// and no list is shown.
										for (int i = 0; i < curriculum.length(); i++) {
											JSONObject curriculumItem = (JSONObject) curriculum.get(i);

											mDataSet.add(
													new CurriculumItemDataModel(
															courseId,									// courseId
															curriculumItem.getString("_id"),     		// id
															curriculumItem.getString("title"),			// title
															curriculumItem.getString("thumbnail"),		// thumbnail
															curriculumItem.getString("path"),			// path
															curriculumItem.getInt("duration"),			// duration
															curriculumItem.getBoolean("isFree"),			// be free
															isCoursePurchased								// purchased
													)
											);
										}

										initCurriculum(mDataSet);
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
	 * Builds a new adapter over the given list on every call; setHasFixedSize tells the
	 * RecyclerView that item changes never resize it.
	 */
	private void initCurriculum(ArrayList<CurriculumItemDataModel> mDataSet) {
		mRecyclerView = findViewById(R.id.curriculumRecyclerView);

		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new CurriculumAdapter(activity, mDataSet);
		mRecyclerView.setAdapter(mAdapter);



		curriculumBackImageView = findViewById(R.id.curriculumBackImageView);
		curriculumBackImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
