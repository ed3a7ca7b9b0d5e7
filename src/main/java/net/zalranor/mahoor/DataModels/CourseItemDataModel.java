/*
 * Reads one course card from the API's JSON. Each getter returns its parsed field unchanged, and
 * lectures and categories arrive as nested lists of Lecture and CategoryDataModel.
 */
package net.zalranor.mahoor.DataModels;

import java.util.List;

/**
 * A course card, filled by Gson from the API's course object, so the field names are its keys.
 */
public class CourseItemDataModel {

    /**
     * Named after the JSON key _id; under another name getId would return null.
     */
    private String _id;
    private String title;
    private String subTitle;
    private String thumbnail;
    private String author;
    /**
     * A key absent from the JSON leaves this and the other boxed fields null, so callers that
     * unbox must check first.
     */
    private Integer price;
    private Integer originalPrice;
    private Boolean isComingSoon;
    private List<Lecture> lectures;
    private List<CategoryDataModel> categories;

    public String getId() {
        return _id;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAuthor() {
        return author;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getOriginalPrice() {
        return originalPrice;
    }

    public Boolean getIsComingSoon() {
        return isComingSoon;
    }

    public List<Lecture> getLectures() {
        return lectures;
    }

    public List<CategoryDataModel> getCategories() {
        return categories;
    }
}
