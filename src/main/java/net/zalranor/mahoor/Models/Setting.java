package net.zalranor.mahoor.Models;

import com.orm.SugarRecord;

/**
 * A named value kept on the device (table SETTING), such as the push token under FCM_TOKEN.
 */
public class Setting extends SugarRecord {

    String name;
    String value;

    public Setting() {
    }

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
