/*
 * Persists note types by key and name; getCustomerSupportTypePKey finds the type named exactly
 * "Customer Support Note" and returns its key.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "NoteTypes")
public class NoteType extends Model {

    @Column(name = "PKey")
    public long pKey;

    @Column(name = "Name")
    public String name;

    public NoteType() {
    }

    public NoteType(long pKey, String name) {
        this.pKey = pKey;
        this.name = name;
    }

    /**
     * Casts the single result and reads pKey directly, so a row with that name must already exist
     * before this is called.
     */
    public static long getCustomerSupportTypePKey() {
        return ((NoteType) new Select()
                .from(NoteType.class)
                .where("Name = ?", "Customer Support Note")
                .executeSingle()).pKey;
    }

}
