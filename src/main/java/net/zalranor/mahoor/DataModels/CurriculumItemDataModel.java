/*
 * Carries one lecture as a flat row for a curriculum list, built through the constructor rather
 * than parsed. Each row repeats its course id and that course's purchase state, so code holding a
 * single row can read both without going back to the course.
 */
package net.zalranor.mahoor.DataModels;

/**
 * One lecture row of a curriculum, with the course it belongs to and whether that course is
 * purchased.
 */
public class CurriculumItemDataModel {

    private String courseId;
    private String lectureId;
    private String title;
    private String thumbnail;
    private String path;
    private Integer duration;
    private Boolean isFree;
    /**
     * Holds the purchase flag passed when the row was built. It does not follow a later purchase
     * unless the rows are built again.
     */
    private Boolean isCoursePurchased;

    public CurriculumItemDataModel(String courseId, String lectureId, String title, String thumbnail, String path,
                                   Integer duration, Boolean isFree, Boolean isCoursePurchased) {
        this.courseId = courseId;
        this.lectureId = lectureId;
        this.title = title;
        this.thumbnail = thumbnail;
        this.path = path;
        this.duration = duration;
        this.isFree = isFree;
        this.isCoursePurchased = isCoursePurchased;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getLectureId() {
        return lectureId;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public Integer getDuration() {
        return duration;
    }

    /**
     * May be null if the caller passed null, so unboxing it directly can throw.
     */
    public Boolean getIsFree() {
        return isFree;
    }

    public Boolean getIsCoursePurchased() {
        return isCoursePurchased;
    }
}
