package net.zalranor.mahoor.DataModels;

/**
 * A category reference inside a course object, filled by Gson from {"_id": ...}.
 */
public class CategoryDataModel {

    private String _id;

    public String getId() {
        return _id;
    }
}
