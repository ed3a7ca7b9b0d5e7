package net.zalranor.mahoor.DataModels;

/**
 * One slide of the home screen's slider: a title and an image address.
 */
public class SlideDataModel {

    private String title;
    private String image;

    public SlideDataModel(String title, String image) {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
