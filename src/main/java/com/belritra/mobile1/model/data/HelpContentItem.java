/*
 * Holds help topics as key/description pairs in an ActiveAndroid table, and getAll returns them
 * sorted by description. getKey lowercases the stored key on every read, so callers see lowercase
 * keys while the stored value is left as saved.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "HelpContentItems")
public class HelpContentItem extends Model {
    @Column(name = "PKey")
    private String key;

    @Column(name = "Description")
    private String description;

    public HelpContentItem() {
    }

    public HelpContentItem(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static List<HelpContentItem> getAll() {
        return new Select()
                .from(HelpContentItem.class)
                .orderBy("Description")
                .execute();
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key.toLowerCase();
    }

}
