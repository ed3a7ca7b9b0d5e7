/*
 * Binds the lecture items of a curriculum to rows that show a title, a lock icon for content that
 * is neither free nor purchased, a type and duration label and a circular thumbnail. A tap on a
 * locked row offers a subscription. Confirming POSTs a purchase request and opens the returned
 * payment URL in a browser, or shows a login prompt on HTTP 401. A tap on an open row GETs the
 * lecture's stream URL and starts VideoPlayActivity with it. One progress dialog field is shared
 * by both request paths, and the purchase callbacks do their dialog work through runOnUiThread.
 */
package net.zalranor.mahoor.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalranor.mahoor.Activities.AppActivity;
import net.zalranor.mahoor.Activities.LoginActivity;
import net.zalranor.mahoor.Activities.VideoPlayActivity;
import net.zalranor.mahoor.DataModels.CurriculumItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.OkHttp3Downloader;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

public class CurriculumAdapter extends RecyclerView.Adapter<CurriculumAdapter.ViewHolder> {
    /**
     * Stored by reference from the constructor, so positions read at click time index into
     * whatever the list holds then.
     */
    private ArrayList<CurriculumItemDataModel> mDataSet;
    Activity mActivity;

    /**
     * Static and separate from CourseAdapter's field, so each adapter class builds its own Picasso
     * instance from the application cache directory.
     */
    static Picasso picasso;
    /**
     * Assigned only by the instance that builds Picasso; the early return leaves it null in every
     * later adapter.
     */
    OkHttpClient client;
    /**
     * Overwritten on every bind and in each error callback, so it refers to the request built most
     * recently.
     */
    RequestCreator requestCreator;
    // Dialog box
    private MaterialDialog progressMaterialDialog;
    /**
     * Kept in a field so that its own Login button handler can dismiss it before opening
     * LoginActivity.
     */
    private MaterialDialog accessDeniedMaterialDialog;

    /**
     * Looks up the row's views once per inflated item; the lock image is a separate view placed
     * over the thumbnail.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView typeAndDurationTextView;
        public CircleImageView thumbnailImageView;
        public CircleImageView thumbnailLockImageView;
        public CardView curriculumContainerCardView;

        public ViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            thumbnailImageView = v.findViewById(R.id.thumbnailImageView);
            thumbnailLockImageView = v.findViewById(R.id.thumbnailLockImageView);
            curriculumContainerCardView = v.findViewById(R.id.curriculumContainerCardView);
            typeAndDurationTextView = v.findViewById(R.id.typeAndDurationTextView);
        }
    }

    public CurriculumAdapter(Activity activity, ArrayList<CurriculumItemDataModel> dataSet) {
        mDataSet = dataSet;
        mActivity = activity;
        // Attach Picasso
        initPicasso();
    }

    /**
     * An instance method guarded by a static field, so the first adapter's activity supplies the
     * context and cache directory for every later CurriculumAdapter.
     */
    private void initPicasso() {
        // One Picasso instance serves every CurriculumAdapter
        if (picasso != null) return;
        // Picasso initialize
        File cacheDir = mActivity.getApplication().getCacheDir();
        client = new OkHttpClient();
        picasso = new Picasso.Builder(mActivity.getApplicationContext())
                .downloader(new OkHttp3Downloader(cacheDir, 100000000L))
                .build();
    }

    @Override
    public CurriculumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.curriculum_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mTitle.setText(mDataSet.get(position).getTitle());

        // The lock shows only when both flags are false. For example, free=false with
        // purchased=false shows it, while free=true or purchased=true hides it. Both branches set
        // visibility because recycled rows keep the previous item's state.
        if (!mDataSet.get(position).getIsCoursePurchased() && !mDataSet.get(position).getIsFree()) {
            holder.thumbnailLockImageView.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnailLockImageView.setVisibility(View.GONE);
        }
        // The label is a fixed Persian word, a dash, then the duration as formatted by
        // Tools.getFormattedTime.
        String typeAndDurationString = "ویدیو " + "- " + Tools.getFormattedTime(mDataSet.get(position).getDuration());

        holder.typeAndDurationTextView.setText(typeAndDurationString);


        final String imageUrl = mDataSet.get(position).getThumbnail();
        // Cache-only first attempt; a URL never downloaded before fails straight into onError.
        requestCreator = picasso.load(imageUrl);
        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
        // Decodes to exactly 400x400 and crops the center, so an 800x600 source is scaled to
        // 533x400 and trimmed to 400 wide.
        requestCreator.resize(400, 400);
        requestCreator.centerCrop();

        requestCreator.into(holder.thumbnailImageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                // Retry over the network for the same URL, stored back into the shared field.
                requestCreator = picasso.load(imageUrl);
                // fetch() starts a separate background load with no policy set, which can fill the
                // disk cache; NO_CACHE added afterwards applies only to the into() request.
                requestCreator.fetch();
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                requestCreator.resize(400, 400);
                requestCreator.centerCrop();
                // No callback is passed, so a second failure gets no further retry.
                requestCreator.into(holder.thumbnailImageView);
            }
        });


        holder.curriculumContainerCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is passed rather than the bind position, so onClickCourse reads the
                // item at the holder's position at tap time.
                onClickCourse(holder);
            }
        });

    }

    private void onClickCourse(final ViewHolder holder) {
        // The analytics action combines the lecture id and title, for example curriculum-7-Intro
        // for lecture 7 titled Intro, and is sent both to the tracker and through
        // AppActivity.sendEvent.
        AppActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppActivity.CATEGORY_ACTION)
                .setAction("curriculum-" + mDataSet.get(holder.getAdapterPosition()).getLectureId() + "-" + mDataSet.get(holder.getAdapterPosition()).getTitle())
                .build());
        AppActivity.sendEvent(AppActivity.CATEGORY_ACTION, "curriculum-" + mDataSet.get(holder.getAdapterPosition()).getLectureId() + "-" + mDataSet.get(holder.getAdapterPosition()).getTitle(), "Button");

        Log.d("-=--==-=*****=-=--==-", mDataSet.get(holder.getAdapterPosition()).getIsFree() + " ------ " + mDataSet.get(holder.getAdapterPosition()).getIsCoursePurchased());
        // Same rule as the lock icon: the subscription prompt appears only when the item is
        // neither free nor purchased; otherwise playback starts.
        if (!mDataSet.get(holder.getAdapterPosition()).getIsFree() && !mDataSet.get(holder.getAdapterPosition()).getIsCoursePurchased()) {
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.accessError)
                    .content(R.string.youDontHavePermissionToAccessThisContent)
                    .titleGravity(GravityEnum.START)
                    .contentGravity(GravityEnum.START)
                    .buttonsGravity(GravityEnum.END)
                    .positiveText(R.string.monthlySubscribe)
                    .negativeText(R.string.cancel)
                    .negativeColor(ContextCompat.getColor(mActivity, R.color.DarkGray))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Shown before the purchase request starts. The failure callback, the
                            // response handler and its catch blocks each dismiss it.
                            progressMaterialDialog = new MaterialDialog.Builder(mActivity)
                                    .title(R.string.progress_dialog)
                                    .content(R.string.please_wait)
                                    .titleGravity(GravityEnum.END)
                                    .contentGravity(GravityEnum.END)
                                    .progress(true, 0)
                                    .show();


                            // The course id is read when the user confirms, giving
                            // PLATFORM_API_URL followed by /courses/12/purchase for course 12.
                            final String postMonthlyInvoiceUrl = Config.PLATFORM_API_URL + "/courses/" + mDataSet.get(holder.getAdapterPosition()).getCourseId() + "/purchase";
                            // POST with an empty parameter map; the request carries only the
                            // course id in its path.
                            WebService.Builder(mActivity)
                                    .setUrl(postMonthlyInvoiceUrl)
                                    .setMethod("POST")
                                    .setParams(new HashMap<String, String>())
                                    .enqueue(new CustomCallback(mActivity) {
                                        @Override
                                        public void onCustomFailure(Call call, IOException e) {
                                            // Logs and closes the progress dialog on the UI
                                            // thread; the user sees no error message.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("POST PURCHASE CATEGORY", "error");
                                                    progressMaterialDialog.dismiss();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCustomResponse(Call call, Response response) {
                                            try {
                                                // Body and status are read before the thread switch
                                                // and passed to the runnable as finals; an OkHttp
                                                // response body can be read only once.
                                                final String bodyString = response.body().string();
                                                final Integer responseCode = response.code();

                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        try {

                                                            // A 401 closes the progress dialog and offers login.
                                                            // There is no return, so parsing below still runs,
                                                            // and a body without data.payment_url throws into
                                                            // the catch.
                                                            if (responseCode == 401) {
                                                                progressMaterialDialog.dismiss();
                                                                accessDeniedMaterialDialog = new MaterialDialog.Builder(mActivity)
                                                                        .title(R.string.accessError)
                                                                        .content(R.string.inOrderToPurchaseCategoryYouShouldLogin)
                                                                        .titleGravity(GravityEnum.CENTER)
                                                                        .contentGravity(GravityEnum.CENTER)
                                                                        .buttonsGravity(GravityEnum.CENTER)
                                                                        .neutralText(R.string.login)
                                                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                                            @Override
                                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                accessDeniedMaterialDialog.dismiss();
                                                                                Intent loginActivityIntent = new Intent(mActivity, LoginActivity.class);
                                                                                mActivity.startActivity(loginActivityIntent);
                                                                            }
                                                                        })
                                                                        .build();

                                                                accessDeniedMaterialDialog.show();
                                                            }

                                                            Log.d("=----=-=", bodyString);
                                                            // Expects a body shaped like
                                                            // {"data":{"payment_url":...}}; any missing key or
                                                            // malformed JSON throws JSONException into the
                                                            // catch, which closes the progress dialog.
                                                            JSONObject mJsonObject = new JSONObject(bodyString);
                                                            mJsonObject = mJsonObject.getJSONObject("data");
                                                            String paymentUrl = mJsonObject.getString("payment_url");

                                                            // Opens the payment page in an external browser,
                                                            // then closes the progress dialog.
                                                            openWebBrowser(mActivity, paymentUrl);
                                                            progressMaterialDialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            progressMaterialDialog.dismiss();
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                // Reached when reading the body fails, before any
                                                // runnable is posted.
                                                e.printStackTrace();
                                                progressMaterialDialog.dismiss();
                                            }
                                        }
                                    });
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        // Cancel runs no code of its own.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        } else {
            // The lecture id is read at tap time; lecture 7 gives PLATFORM_API_URL followed by
            // /lectures/7/stream.
            final String getLectureStreamUrl = Config.PLATFORM_API_URL + "/lectures/" + mDataSet.get(holder.getAdapterPosition()).getLectureId() + "/stream";
            progressMaterialDialog = new MaterialDialog.Builder(mActivity)
                    .title(R.string.progress_dialog)
                    .content(R.string.please_wait)
                    .titleGravity(GravityEnum.END)
                    .contentGravity(GravityEnum.END)
                    .progress(true, 0)
                    .show();

            // Plain GET with no parameters.
            WebService.Builder(mActivity)
                    .setUrl(getLectureStreamUrl)
                    .setMethod("GET")
                    .enqueue(new CustomCallback(mActivity) {
                        @Override
                        public void onCustomFailure(Call call, IOException e) {
                            // Logs and closes the progress dialog; the user sees no error message.
                            Log.d("-==-=--=-=-=-=", "Error on get purchased coursed route");
                            progressMaterialDialog.dismiss();
                        }

                        @Override
                        public void onCustomResponse(Call call, Response response) {
                            try {
                                final String bodyString = response.body().string();
                                Log.d("-=-=-=--=-=", bodyString);
                                // Dismissed as soon as the body is read, before parsing, so the
                                // dialog also closes when the JSON turns out to be unusable.
                                progressMaterialDialog.dismiss();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Expects {"data":{"lectureUrl":...}}; a missing key
                                            // or bad JSON lands in the catch below and no player
                                            // opens.
                                            JSONObject mJsonObject = new JSONObject(bodyString);
                                            mJsonObject = mJsonObject.getJSONObject("data");
                                            String lectureUrl = mJsonObject.getString("lectureUrl");
                                            // The position is read again here, after the request
                                            // returned, so it refers to whatever item the holder
                                            // shows at that later moment.
                                            Log.d("THUMBNAIL URL", mDataSet.get(holder.getAdapterPosition()).getThumbnail());
                                            Log.d("VIDEO URL", lectureUrl);

                                            // The player receives the stream URL under the extra
                                            // key path.
                                            Intent intent = new Intent(mActivity.getApplicationContext(), VideoPlayActivity.class);
                                            intent.putExtra("path", lectureUrl);

                                            mActivity.startActivity(intent);
                                        } catch (Exception e) {
                                            // Parse failures are only printed; no dialog tells the
                                            // user.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressMaterialDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW for it.
     */
    void openWebBrowser(Activity activity, String url) {
        String newUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            newUrl = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
        activity.startActivity(browserIntent);
    }

    @Override
    public int getItemCount() {
        // Reports the shared list's current size; RecyclerView sees changes only after a notify
        // call.
        return mDataSet.size();
    }
}
