/*
 * Holds survey call types with a numeric pKey, name, description and default flag. The
 * four-argument constructor fills every column, and getAll reads all rows in no set order.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "SurveyCallTypes")
public class SurveyCallType extends Model {

    @Column(name = "PKey")
    public int pKey;

    @Column(name = "Name")
    public String name;

    @Column(name = "Description")
    public String description;

    @Column(name = "IsDefault")
    public boolean isDefault;

    public SurveyCallType() {
        super();
    }

    /**
     * The id argument becomes the pKey column, which is separate from the row id that Model
     * assigns.
     */
    public SurveyCallType(int id, String name, String description, boolean isDefault) {
        super();
        this.pKey = id;
        this.name = name;
        this.description = description;
        this.isDefault= isDefault;
    }

    public static List<SurveyCallType> getAll() {
        return new Select().from(SurveyCallType.class).execute();
    }

}
