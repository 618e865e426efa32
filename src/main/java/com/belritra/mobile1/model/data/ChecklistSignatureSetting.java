/*
 * Signature settings for one checklist option: a disclaimer and whether the driver comment is
 * displayed. The option column declares cascade deletion.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ChecklistSignatureSettings")
public class ChecklistSignatureSetting extends Model {

    @Column(name = "ChecklistItemOption", onDelete = Column.ForeignKeyAction.CASCADE)
    public ChecklistItemOption option;

    @Column(name = "Disclaimer")
    public String disclaimer;

    @Column(name = "DisplayDriverComment")
    public boolean displayDriverComment;

}
