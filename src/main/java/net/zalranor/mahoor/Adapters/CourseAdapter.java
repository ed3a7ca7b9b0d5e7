/*
 * Binds a list of course items to a RecyclerView in one of two looks chosen at construction.
 * HORIZONTAL uses a column card with a fitted image; any other value uses a row card with a
 * 400x400 center-cropped image. Each bind sets the title, the thumbnail, the two price views and a
 * click handler. Thumbnails are first requested from cache only and, when that fails, requested
 * again over the network. A click logs an analytics event, then either shows a coming-soon dialog
 * or opens CourseActivity with the course id and its lectures as JSON.
 */
package net.zalranor.mahoor.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import net.zalranor.mahoor.Activities.AppActivity;
import net.zalranor.mahoor.Activities.CourseActivity;
import net.zalranor.mahoor.DataModels.CourseItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.OkHttp3Downloader;
import net.zalranor.mahoor.Utilities.Tools;

import okhttp3.OkHttpClient;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.ViewHolder> {

    /**
     * Stored by reference from the constructor, so outside changes to this list become visible
     * here after the matching notify call.
     */
    private ArrayList<CourseItemDataModel> mDataSet;
    private Activity mActivity;
    /**
     * Boxed, so each == test against HORIZONTAL or VERTICAL unboxes it; it must not be null, or
     * the first onCreateViewHolder throws NullPointerException.
     */
    private Integer mOrientation;

    static Picasso picasso;
    static OkHttpClient client;
    /**
     * One per adapter and overwritten on every bind and by each error callback, so it always
     * refers to the request built most recently, whichever row that was for.
     */
    RequestCreator requestCreator;

    /**
     * Only HORIZONTAL is tested for layout and sizing, so any value other than 0 behaves as a row;
     * the placeholder choice alone tests VERTICAL.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Looks up the card's views once per inflated item; a view whose id is absent from the
     * inflated layout comes back null, which binding checks for the two price views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView priceTextView;
        public View courseContainerCardView;
        public TextView courseSections;
        public TextView courseDuration;
        public TextView originalPriceTextView;
        public ImageView mImage;

        public ViewHolder(View v) {
            super(v);
            courseContainerCardView = v.findViewById(R.id.courseContainerCardView);
            mTitle = v.findViewById(R.id.titleTextView);
            courseSections = v.findViewById(R.id.course_sections);
            mImage = v.findViewById(R.id.thumbnailImageView);
            priceTextView = v.findViewById(R.id.priceTextView);
            originalPriceTextView = v.findViewById(R.id.originalPriceTextView);
            courseDuration = v.findViewById(R.id.course_duration);
        }
    }

    public CourseAdapter(Activity activity, ArrayList<CourseItemDataModel> dataSet, Integer orientation) {
        mActivity = activity;
        mDataSet = dataSet;
        mOrientation = orientation;
        // Attach Picasso
        initPicasso(activity);
    }

    /**
     * Every CourseAdapter shares one Picasso instance, built once, backed by an on-disk cache in
     * the app cache directory, capped at 100000000 bytes (about 95 MB).
     */
    private static void initPicasso(Activity activity) {
        // The static field makes the first constructed adapter decide the application context and
        // cache directory that every later CourseAdapter reuses.
        if (picasso != null) return;
        // Picasso initialize
        File cacheDir = activity.getApplication().getCacheDir();
        client = new OkHttpClient();
        picasso = new Picasso.Builder(activity.getApplicationContext())
                .listener(new Picasso.Listener() {
                    // Load failures reported here are ignored; the per-bind Callback in
                    // onBindViewHolder is what retries.
                    @Override
                    public void onImageLoadFailed(final Picasso picasso, final Uri uri, final Exception exception) {

                    }
                })
                .downloader(new OkHttp3Downloader(cacheDir, 100000000L))
                .build();
    }

    @Override
    public CourseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Only HORIZONTAL inflates course_column; VERTICAL and any other value inflate course_row.
        if (mOrientation == HORIZONTAL) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_column, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_row, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Binding reads the item at position; getAdapterPosition() can be stale or missing while
        // changes are pending.
        holder.mTitle.setText(mDataSet.get(position).getSubTitle() + ((mDataSet.get(position).getIsComingSoon()) ? " (" + mActivity.getResources().getString(R.string.comingSoon) + ")" : ""));
        final String imageUrl = mDataSet.get(position).getThumbnail();

        // First attempt with OFFLINE, so Picasso answers only from its memory or disk cache and an
        // image never downloaded before fails quickly into onError.
        requestCreator = picasso.load(imageUrl);
        requestCreator.placeholder(ContextCompat.getDrawable(mActivity, (mOrientation == VERTICAL) ? R.drawable.placeholder_squar : R.drawable.course_placeholder));
        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
        // Columns fit the image to the ImageView's measured size. Rows decode to exactly 400x400
        // with a center crop: an 800x600 source scales to 533x400 and is trimmed to 400 wide.
        if (mOrientation == HORIZONTAL) {
            requestCreator.fit();
        } else {
            requestCreator.resize(400, 400);
            requestCreator.centerCrop();
        }

        requestCreator.into(holder.mImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

                // Retry after the cache-only attempt failed: a new request for the same URL,
                // stored in the shared field.
                requestCreator = picasso.load(imageUrl);
                requestCreator.placeholder(ContextCompat.getDrawable(mActivity, (mOrientation == VERTICAL) ? R.drawable.placeholder_squar : R.drawable.course_placeholder));
                // fetch() starts a separate background load with only the placeholder set, which
                // can fill the disk cache; the NO_CACHE policy added after it applies only to the
                // into() request below.
                requestCreator.fetch();
                // NO_CACHE skips the disk cache lookup and forces the load through the network.
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                if (mOrientation == HORIZONTAL) {
                    requestCreator.fit();
                } else {
                    requestCreator.resize(400, 400);
                    requestCreator.centerCrop();
                }
                // No callback is passed, so a failure of this second attempt gets no further
                // retry.
                requestCreator.into(holder.mImage);
            }
        });


        // Null when the inflated layout has no original-price view.
        if (holder.originalPriceTextView != null) {
            Integer originalPrice = mDataSet.get(position).getOriginalPrice();
            // A missing original price hides the struck-through view, because recycled rows keep
            // the previous item's visibility.
            if (originalPrice == null) {
                holder.originalPriceTextView.setVisibility(View.GONE);
            } else {
                holder.originalPriceTextView.setVisibility(View.VISIBLE);
                holder.originalPriceTextView.setText(Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(originalPrice)));
                Tools.strikeThroughText(holder.originalPriceTextView);
                // Determine, was there a discount.
                if (mDataSet.get(position).getPrice().equals(mDataSet.get(position).getOriginalPrice())) {
                    // Equal prices mean no discount. For example, a price of 80000 against an
                    // original of 80000 hides the struck-through text, while 50000 against 80000
                    // leaves it visible beside the price.
                    holder.originalPriceTextView.setVisibility(View.GONE);
                }
            }
        }

        if (holder.priceTextView != null) {
            Integer price = mDataSet.get(position).getPrice();
            // A null price hides the view; both branches set visibility so a recycled row never
            // shows an old value.
            if (price == null) {
                holder.priceTextView.setVisibility(View.GONE);
            } else {
                holder.priceTextView.setVisibility(View.VISIBLE);
                holder.priceTextView.setText(Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(price)));
            }
        }

        holder.courseContainerCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same action string goes out twice, once to the Google Analytics tracker and
                // once through AppActivity.sendEvent with the label Button. Home-screen
                // (HORIZONTAL) cards use the prefix home-course-, all others course-.
                AppActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AppActivity.CATEGORY_ACTION)
                        .setAction((mOrientation == HORIZONTAL) ? "home-course-" + mDataSet.get(holder.getAdapterPosition()).getSubTitle() :
                                "course-" + mDataSet.get(holder.getAdapterPosition()).getSubTitle())
                        .build());
                AppActivity.sendEvent(AppActivity.CATEGORY_ACTION, (mOrientation == HORIZONTAL) ? "home-course-" + mDataSet.get(holder.getAdapterPosition()).getSubTitle() :
                        "course-" + mDataSet.get(holder.getAdapterPosition()).getSubTitle(), "Button");

                // The position is read at click time, so the dialog or screen matches the item
                // currently held by this holder, which can differ from the bind-time position.
                if (mDataSet.get(holder.getAdapterPosition()).getIsComingSoon()) {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.comingSoon)
                            .content(mDataSet.get(holder.getAdapterPosition()).getSubTitle() + " " + mActivity.getResources().getString(R.string.willBeAvailableSoon))
                            .buttonsGravity(GravityEnum.END)
                            .positiveText(mActivity.getResources().getString(R.string.ok))
                            .titleGravity(GravityEnum.START)
                            .build()
                            .show();
                } else {
                    Intent intentCourseActivity = new Intent(mActivity, CourseActivity.class);
                    intentCourseActivity.putExtra("courseId", mDataSet.get(holder.getAdapterPosition()).getId());
                    // The lecture list travels as a Gson JSON string rather than as objects in the
                    // intent.
                    intentCourseActivity.putExtra("lectures", new Gson().toJson(mDataSet.get(holder.getAdapterPosition()).getLectures()));

                    mActivity.startActivity(intentCourseActivity);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reports the shared list's current size; RecyclerView sees changes to it only after a
        // notify call.
        return mDataSet.size();
    }
}
