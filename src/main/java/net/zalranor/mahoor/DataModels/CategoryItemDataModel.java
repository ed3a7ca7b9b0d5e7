/*
 * Holds one catalog category: title, subtitle, thumbnail, current and original price, three status
 * flags, an expiration date and a list of purchase options. It moves between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same field order, because a
 * parcel holds values by position only. Numbers and flags go through writeValue, so null values
 * survive the round trip.
 */
package net.zalranor.mahoor.DataModels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CategoryItemDataModel implements Parcelable {

    /**
     * Package-private, so other classes in this package can read and write these fields directly
     * without the setters.
     */
    String categoryId;
    String title;
    String thumbnail;
    String subTitle;
    Double price;
    Double originalPrice;
    Boolean isPurchasable;
    Boolean isPurchased;
    Boolean isComingSoon;
    /**
     * Null for objects made with the shorter constructor; the Parcel constructor always creates a
     * new list before filling it.
     */
    private List<PurchaseDataModel> purchases;
    private String expirationDate;


    /**
     * Stores the given purchase list itself, not a copy.
     */
    public CategoryItemDataModel(String categoryId, String title, String subTitle, String thumbnail,
                                 Double price, Double originalPrice, Boolean isPurchasable, Boolean isPurchased,
                                 Boolean isComingSoon, String expirationDate, List<PurchaseDataModel> purchases) {
        this.categoryId = categoryId;
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnail = thumbnail;
        this.price = price;
        this.originalPrice = originalPrice;
        this.isPurchasable = isPurchasable;
        this.isPurchased = isPurchased;
        this.isComingSoon = isComingSoon;
        this.expirationDate = expirationDate;
        this.purchases = purchases;
    }

    /**
     * Leaves expirationDate and purchases null, so getPurchases returns null for such objects
     * until they are rebuilt from a parcel.
     */
    public CategoryItemDataModel(String categoryId, String title, String subTitle, String thumbnail,
                                 Double price, Double originalPrice, Boolean isPurchasable,
                                 Boolean isPurchased, Boolean isComingSoon) {
        this.categoryId = categoryId;
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnail = thumbnail;
        this.price = price;
        this.originalPrice = originalPrice;
        this.isPurchasable = isPurchasable;
        this.isPurchased = isPurchased;
        this.isComingSoon = isComingSoon;

    }

    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Returns the stored list itself, so changes the caller makes, such as setting a
     * PurchaseDataModel's selected flag, are seen through this object.
     */
    public List<PurchaseDataModel> getPurchases() {
        return purchases;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public Boolean getIsPurchasable() {
        return isPurchasable;
    }

    public void setIsPurchasable(Boolean isPurchasable) {
    }

    public Boolean getIsPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(Boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public Boolean getIsComingSoon() {
        return isComingSoon;
    }

    public void setIsComingSoon(Boolean isComingSoon) {
        this.isComingSoon = isComingSoon;
    }

    /**
     * Rebuilds instances through the Parcel constructor; newArray returns an array of the
     * requested size filled with nulls.
     */
    public final static Creator<CategoryItemDataModel> CREATOR = new Creator<CategoryItemDataModel>() {


        @SuppressWarnings({
                "unchecked"
        })
        public CategoryItemDataModel createFromParcel(Parcel in) {
            return new CategoryItemDataModel(in);
        }

        public CategoryItemDataModel[] newArray(int size) {
            return (new CategoryItemDataModel[size]);
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: four strings, two prices, three
     * flags, the expiration date, then the purchase list. readValue returns the boxed value or
     * null.
     */
    protected CategoryItemDataModel(Parcel in) {
        this.categoryId = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.thumbnail = in.readString();
        this.price = ((Double) in.readValue((Double.class.getClassLoader())));
        this.originalPrice = ((Double) in.readValue((Double.class.getClassLoader())));
        this.isPurchasable = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.isPurchased = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.isComingSoon = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.expirationDate = in.readString();
        // readList appends to an existing list, so a list must be created first.
        this.purchases = new ArrayList<>();
        in.readList(purchases, PurchaseDataModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings use writeString; prices and flags use writeValue, which writes a type tag before
     * each value so that null can be stored. writeList writes each PurchaseDataModel as a
     * Parcelable.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(categoryId);
        parcel.writeString(title);
        parcel.writeString(subTitle);
        parcel.writeString(thumbnail);
        parcel.writeValue(price);
        parcel.writeValue(originalPrice);
        parcel.writeValue(isPurchasable);
        parcel.writeValue(isPurchased);
        parcel.writeValue(isComingSoon);
        parcel.writeString(expirationDate);
        parcel.writeList(purchases);
    }
}
