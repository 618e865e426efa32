/*
 * One possible answer to a checklist item, with an image flag and optional note and signature
 * settings. Settings are gathered in memory and written by saveAll. getNotes and getSignature read
 * them back from the database by this option's row id.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ChecklistItemOptions")
public class ChecklistItemOption extends Model {

    @Column(name = "ChecklistItemPKey")
    public Long checklistItemPKey;

    @Column(name = "Value")
    public String value;

    @Column(name = "ImageRequired")
    public boolean imageRequired;

    private ChecklistSignatureSetting signatureSetting;

    /**
     * Pending note settings used only by saveAll. getNotes does not look here.
     */
    private final List<ChecklistNoteSetting> noteSettings = new ArrayList<ChecklistNoteSetting>();

    public void saveAll() {
        // The option row is saved first so that it has an id before notes and the signature point
        // to it through their option column.
        save();

        for (ChecklistNoteSetting note : noteSettings)
        {
            note.option = this;
            note.save();
        }

        if (signatureSetting != null) {
            signatureSetting.option = this;
            signatureSetting.save();
        }
    }

    public static List<ChecklistItemOption> getOptionsForChecklistItem(Long checklistItemPKey) {
        return new Select().from(ChecklistItemOption.class).where("ChecklistItemPKey=?", checklistItemPKey).execute();
    }

    public List<ChecklistNoteSetting> getNotes()
    {
        // Queries the database on every call, so requiresNote and getNoteCount count saved notes
        // only.
        return getMany(ChecklistNoteSetting.class, "ChecklistItemOption");
    }

    public ChecklistSignatureSetting getSignature() {
        // Caches the first signature found. When none exists, the query runs again on each call.
        if (signatureSetting == null) {
            List<ChecklistSignatureSetting> signatures = getMany(ChecklistSignatureSetting.class, "ChecklistItemOption");
            if (signatures.size() > 0)
                signatureSetting = signatures.get(0);
        }
        return signatureSetting;
    }

    public void setSignatureSetting(ChecklistSignatureSetting signature) {
        signatureSetting = signature;
    }

    public void addNoteSetting(ChecklistNoteSetting note) {
        noteSettings.add(note);
    }

    public boolean requiresImage()
    {
        return imageRequired;
    }

    public boolean requiresNote()
    {
        return getNotes().size() > 0;
    }

    public boolean requiresSignature() {
        return getSignature() != null;
    }

    public int getNoteCount()
    {
        return getNotes().size();
    }

    public boolean shouldShowDriverComment() {
        ChecklistSignatureSetting signatureSetting = this.getSignature();
        // Needs a signature setting first. Then the comment shows if that setting asks for it or
        // the global Settings flag is on.
        return signatureSetting != null && (signatureSetting.displayDriverComment || Settings.getInstance().showChecklistInputsToUser());
    }
}
