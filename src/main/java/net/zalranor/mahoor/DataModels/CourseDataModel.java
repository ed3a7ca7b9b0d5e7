/*
 * Holds one course's full detail as plain values passed to the constructor. The curriculum is a
 * list of CurriculumItemDataModel rows. Nothing here parses or checks values, so each getter
 * returns exactly what the caller passed, null included. Prices here are Double, unlike the
 * Integer prices of CourseItemDataModel.
 */
package net.zalranor.mahoor.DataModels;

import java.util.ArrayList;

/**
 * A course's detail: the course record, its introduction video and its curriculum.
 */
public class CourseDataModel {

    private String id;
    private String title;
    private String shortDescription;
    private String description;
    private String author;
    private String thumbnail;
    private String introductionVideoPath;
    private String introductionVideoThumbnail;
    private Double price;
    private Double originalPrice;
    private Boolean isPurchasable;
    private Boolean isPurchased;
    /**
     * The constructor keeps the caller's list reference rather than a copy, so later changes the
     * caller makes to that list show up here.
     */
    private ArrayList<CurriculumItemDataModel> mCurriculumDataSet;

    public CourseDataModel(String id, String title, String shortDescription, String description, String author,
                           String thumbnail, String introductionVideoPath, String introductionVideoThumbnail,
                           Double price, Double originalPrice, Boolean isPurchasable, Boolean isPurchased,
                           ArrayList<CurriculumItemDataModel> mCurriculumDataSet) {
        this.id = id;
        this.title = title;
        this.shortDescription = shortDescription;
        this.description = description;
        this.author = author;
        this.thumbnail = thumbnail;
        this.introductionVideoPath = introductionVideoPath;
        this.introductionVideoThumbnail = introductionVideoThumbnail;
        this.price = price;
        this.originalPrice = originalPrice;
        this.isPurchasable = isPurchasable;
        this.isPurchased = isPurchased;
        this.mCurriculumDataSet = mCurriculumDataSet;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Returns that same list, so adding or removing rows through it changes this course's
     * curriculum; it is null if the constructor got null.
     */
    public ArrayList<CurriculumItemDataModel> getmCurriculumDataSet() {
        return mCurriculumDataSet;
    }
}
