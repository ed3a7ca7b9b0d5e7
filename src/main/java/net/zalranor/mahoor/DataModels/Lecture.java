package net.zalranor.mahoor.DataModels;

/**
 * One lecture of a course, filled by Gson from the API's lecture object.
 */
public class Lecture {

    private String _id;
    private String title;
    private String thumbnail;
    private String path;
    private Integer duration;
    private Boolean isFree;

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPath() {
        return path;
    }

    public Integer getDuration() {
        return duration;
    }

    public Boolean getIsFree() {
        return isFree;
    }
}
