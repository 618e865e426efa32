/*
 * A lookup list of condition location codes, each with a server key and a description. Codes are
 * read by key or as a list sorted by description.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ConditionLocationCodes")
public class ConditionLocationCode extends Model {
    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "Description")
    public String description;

    public static ConditionLocationCode getByPKey(Long pKey) {
        return new Select().from(ConditionLocationCode.class).where("PKey=?", pKey).executeSingle();
    }

    public static List<ConditionLocationCode> getAll() {
        return new Select().from(ConditionLocationCode.class).orderBy("Description").execute();
    }

    @Override
    public String toString() {
        return description;
    }

    public static String[] convert(List<ConditionLocationCode> codes) {
        // Keeps the list order and uses toString, so each entry is the description. An empty list
        // gives an empty array, and a null description gives a null element.
        List<String> items = new ArrayList<String>();
        for(ConditionLocationCode code : codes)
            items.add(code.toString());

        return items.toArray(new String[items.size()]);
    }

}
