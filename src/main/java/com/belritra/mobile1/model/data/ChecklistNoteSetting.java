/*
 * Settings for one note prompt under a checklist option: the prompt, a validation regex, an error
 * text and a length limit. The option column declares cascade deletion.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="ChecklistNoteSettings")
public class ChecklistNoteSetting extends Model {

    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "ChecklistItemOption", onDelete = Column.ForeignKeyAction.CASCADE)
    public ChecklistItemOption option;

    @Column(name = "Prompt")
    public String prompt;

    @Column(name = "Regex")
    public String regex;

    @Column(name = "ErrorMessage")
    public String errorMessage;

    /**
     * The 256 default applies only to new objects. A row read from the table keeps its stored
     * value.
     */
    @Column(name = "MaxLength")
    public Integer maxLength = 256;

}
