/*
 * Binds a list of categories to cards in a RecyclerView, in one of two layouts chosen by
 * orientation: a column card for HORIZONTAL or a row card otherwise. Each bind sets the title, an
 * optional expiry label and purchase prices, and a thumbnail loaded through a Picasso instance
 * that the adapters share. A tap logs an analytics event named after the orientation
 * and title, then either shows a coming-soon dialog or opens CoursesActivity for that category.
 */
package net.zalranor.mahoor.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import net.zalranor.mahoor.Activities.AppActivity;
import net.zalranor.mahoor.Activities.CoursesActivity;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.OkHttp3Downloader;
import net.zalranor.mahoor.Utilities.Tools;

import okhttp3.OkHttpClient;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private ArrayList<CategoryItemDataModel> mDataSet;
    private Activity mActivity;
    private LinearLayout purchaseLinearLayout;

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Chooses the inflated layout, the thumbnail placeholder and the analytics event prefix; any
     * value other than HORIZONTAL is treated as vertical.
     */
    private Integer mOrientation = HORIZONTAL;
    static Picasso picasso;
    OkHttpClient client;
    RequestCreator requestCreator;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View categoryContainerCardView;
        public TextView mTitle;
        public ImageView mImage;
        public TextView priceTextView;
        public TextView originalPriceTextView;
        LinearLayout purchaseLinearLayout;

        /**
         * Views missing from the inflated layout come back null, which is why onBindViewHolder
         * checks priceTextView and purchaseLinearLayout before using them.
         */
        public ViewHolder(View v) {
            super(v);
            categoryContainerCardView = v.findViewById(R.id.categoryContainerCardView);
            mTitle = v.findViewById(R.id.title);
            mImage = v.findViewById(R.id.thumbnail);
            priceTextView = v.findViewById(R.id.priceTextView);
            originalPriceTextView = v.findViewById(R.id.originalPriceTextView);
            purchaseLinearLayout = v.findViewById(R.id.purchaseLinearLayout);
        }
    }

    /**
     * The list is held by reference, so after changing it the caller has to use the adapter's
     * notify methods themselves.
     */
    public CategoryAdapter(Activity activity, ArrayList<CategoryItemDataModel> dataSet, Integer orientation) {
        this.mActivity = activity;
        mDataSet = dataSet;
        this.mOrientation = orientation;

        initPicasso(activity);
    }

    /**
     * Builds the Picasso instance that every CategoryAdapter shares, once, downloading through the
     * project's OkHttp3Downloader over the application cache directory.
     */
    private void initPicasso(Activity activity) {
        if (picasso != null) return;
        File cacheDir = activity.getApplication().getCacheDir();

        client =  new OkHttpClient();
        picasso =  new Picasso.Builder(activity.getApplicationContext())
                .downloader(new OkHttp3Downloader(cacheDir, 100000000L))
                .build();
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        View v;
        // mOrientation is an Integer compared with an int, so it is unboxed here and must not be
        // null.
        if (mOrientation == HORIZONTAL) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_column, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_row, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Coming-soon categories get the localized coming-soon string in parentheses, so a title
        // "Art" becomes "Art (" + that string + ")".
        holder.mTitle.setText(mDataSet.get(position).getTitle()+
                ((mDataSet.get(position).getIsComingSoon()) ? " ("+ mActivity.getResources().getString(R.string.comingSoon)+ ")" : ""));

        // priceTextView shows the expiration date, and only in layouts that include it.
        if (holder.priceTextView != null)
            holder.priceTextView.setText(mDataSet.get(position).getExpirationDate());
        final String imageUrl = mDataSet.get(position).getThumbnail();

        if (holder.purchaseLinearLayout != null) {
            // The purchase block shows only for categories that can be bought and are not yet
            // bought; the original price is struck through, and it is hidden when it equals the
            // current price.
            if (mDataSet.get(position).getIsPurchasable() && !mDataSet.get(position).getIsPurchased()) {
                holder.purchaseLinearLayout.setVisibility(View.VISIBLE);
                holder.originalPriceTextView.setText(Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(mDataSet.get(position).getOriginalPrice())));
                Tools.strikeThroughText(holder.originalPriceTextView);
                if (mDataSet.get(position).getPrice().equals(mDataSet.get(position).getOriginalPrice())) {
                    holder.originalPriceTextView.setVisibility(View.GONE);
                }
            } else {
                holder.purchaseLinearLayout.setVisibility(View.GONE);
            }
        }

        requestCreator = picasso.load(imageUrl);

        // The first attempt reads only from the cache, with no network request, so a cache miss
        // lands in onError.
        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
        requestCreator.placeholder((mOrientation == VERTICAL) ? mActivity.getResources().getDrawable(R.drawable.placeholder_squar) : mActivity.getResources().getDrawable(R.drawable.category_placeholder));
        requestCreator.fit().into(holder.mImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                // On a miss, a new request for the same URL is built, fetch() starts a background
                // download with the default policy, and the image is then loaded into the view
                // with NO_CACHE, which skips the cache lookup for that load.
                requestCreator = picasso.load(imageUrl);
                requestCreator.placeholder((mOrientation == VERTICAL) ? mActivity.getResources().getDrawable(R.drawable.placeholder_squar) : mActivity.getResources().getDrawable(R.drawable.category_placeholder));
                requestCreator.fetch();
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
                requestCreator.fit().into(holder.mImage);
            }
        });


        holder.categoryContainerCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up with getAdapterPosition when the tap happens instead of
                // using the bound position, so the right item is used even after the list shifts.
                // The action is "home-category-" plus the title for HORIZONTAL and "categorylist-"
                // plus the title otherwise, logged through both mTracker and sendEvent.
                AppActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory(AppActivity.CATEGORY_ACTION).setAction((mOrientation == HORIZONTAL) ? "home-category-" + mDataSet.get(holder.getAdapterPosition()).getTitle() : "categorylist-" + mDataSet.get(holder.getAdapterPosition()).getTitle()).build());
                AppActivity.sendEvent(AppActivity.CATEGORY_ACTION, (mOrientation == HORIZONTAL) ? "home-category-" + mDataSet.get(holder.getAdapterPosition()).getTitle() : "categorylist-" + mDataSet.get(holder.getAdapterPosition()).getTitle(),"Button");

                // Coming-soon categories only get a dialog and do not navigate.
                if (mDataSet.get(holder.getAdapterPosition()).getIsComingSoon()) {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.comingSoon)
                            .content(mActivity.getResources().getString(R.string.categry) + " " + mDataSet.get(holder.getAdapterPosition()).getTitle() + " " + mActivity.getResources().getString(R.string.willBeAvailableSoon))
                            .positiveText(mActivity.getResources().getString(R.string.ok))
                            .buttonsGravity(GravityEnum.END)
                            .titleGravity(GravityEnum.START)
                            .build().show();

                } else {
                    Intent intent = new Intent(mActivity.getApplicationContext(), CoursesActivity.class);
                    // CoursesActivity receives the category id in the "categoryId" extra.
                    intent.putExtra("categoryId", mDataSet.get(holder.getAdapterPosition()).getCategoryId());
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
