/*
 * Persists issue types, each with a title, a sort order and a flag for whether a description is
 * required; getAll returns every type ordered by SortOrder.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "IssueTypes")
public class IssueType extends Model {
    @Column(name = "PKey")
    public long pKey;

    @Column(name = "Title")
    public String title;

    @Column(name = "SortOrder")
    public int sortOrder;

    @Column(name = "IsDescriptionRequired")
    public boolean isDescriptionRequired;


    public IssueType() {
    }

    /**
     * Leaves pKey at its default of 0; only the title, the order and the description flag are set.
     */
    public IssueType(String title, int sortOrder, boolean isDescRequired) {
        this.title = title;
        this.sortOrder = sortOrder;
        this.isDescriptionRequired = isDescRequired;
    }

    public static List<IssueType> getAll() {
        return new Select()
                .from(IssueType.class)
                .orderBy("SortOrder")
                .execute();
    }
}
