/*
 * Describes one purchase option: an id, a caption, a price and original price shown to the
 * customer together with their currency, a separate price and original price, and a selected flag
 * read by the list UI. The object moves between components as a Parcelable. The Parcel constructor
 * and writeToParcel use the same field order, which differs from the declaration order, so any new
 * field must go in the same position in both.
 */
package net.zalranor.mahoor.DataModels;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseDataModel implements Parcelable {

    /**
     * Parcel uses this when rebuilding instances, including the list entries that
     * CategoryItemDataModel reads with readList.
     */
    public static final Creator<PurchaseDataModel> CREATOR = new Creator<PurchaseDataModel>() {
        @Override
        public PurchaseDataModel createFromParcel(Parcel in) {
            return new PurchaseDataModel(in);
        }

        @Override
        public PurchaseDataModel[] newArray(int size) {
            return new PurchaseDataModel[size];
        }
    };

    public Double getPrice() {
        return price;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    private Double customerPrice;
    private Double customerOriginalPrice;
    private String customerCurrency;
    private String caption;
    private Double price;
    private Double originalPrice;
    /**
     * Starts false and is not set by the constructor; only setSelected or reading from a parcel
     * changes it.
     */
    private Boolean isSelected = false;
    private String id;
    public String getId() {
        return id;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    /**
     * The argument order differs from the field order: customer prices come first, then the plain
     * prices, then currency and caption.
     */
    public PurchaseDataModel(String id, Double customerPrice, Double customerOriginalPrice, Double price, Double originalPrice, String customerCurrency, String caption) {
        this.id = id;
        this.customerPrice = customerPrice;
        this.customerOriginalPrice = customerOriginalPrice;
        this.customerCurrency = customerCurrency;
        this.caption = caption;
        this.price = price;
        this.originalPrice = originalPrice;
    }

    public String getCustomerCurrency() {
        return customerCurrency;
    }

    public String getCaption() {
        return caption;
    }

    public Double getCustomerPrice() {
        return customerPrice;
    }

    public Double getCustomerOriginalPrice() {
        return customerOriginalPrice;
    }

    /**
     * Reads id, customerPrice, customerOriginalPrice, price, customerCurrency, caption,
     * originalPrice and isSelected, the same order writeToParcel writes them. A null isSelected
     * that was written is read back as null.
     */
    protected PurchaseDataModel(Parcel in) {
        id = in.readString();
        customerPrice = (Double) in.readValue(Double.class.getClassLoader());
        customerOriginalPrice = (Double) in.readValue(Double.class.getClassLoader());
        price = (Double) in.readValue(Double.class.getClassLoader());
        customerCurrency = in.readString();
        caption = in.readString();
        originalPrice = (Double) in.readValue(Double.class.getClassLoader());
        isSelected = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeValue(customerPrice);
        parcel.writeValue(customerOriginalPrice);
        parcel.writeValue(price);
        parcel.writeString(customerCurrency);
        parcel.writeString(caption);
        parcel.writeValue(originalPrice);
        parcel.writeValue(isSelected);
    }
}
