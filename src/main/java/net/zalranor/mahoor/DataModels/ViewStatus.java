/*
 * Holds a total view count and a unique view count, which Gson fills from the JSON keys of the
 * same names. @Expose marks both fields so they are included when Gson is set to read only exposed
 * fields.
 */
package net.zalranor.mahoor.DataModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ViewStatus {

    @SerializedName("uniqueViewCount")
    @Expose
    private Integer uniqueViewCount;
    @SerializedName("viewCount")
    @Expose
    private Integer viewCount;

    public Integer getUniqueViewCount() {
        return uniqueViewCount;
    }

    public void setUniqueViewCount(Integer uniqueViewCount) {
        this.uniqueViewCount = uniqueViewCount;
    }

    public Integer getViewCount() {
        return viewCount;
    }

    public void setViewCount(Integer viewCount) {
        this.viewCount = viewCount;
    }
}
