/*
 * An abstract base for ActiveAndroid checklist items. Options are linked by this item's server
 * pKey and read once into a map from value to option. Each requirement check looks up the chosen
 * value there and asks that option whether an image, note or signature is needed. getFor picks the
 * concrete subclass from the type text, and saveAll writes any options set through setOptions.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ChecklistItem extends Model {

    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "Type")
    public String type;

    @Column(name = "ShowToCustomer")
    public Boolean showToCustomer;

    @Column(name = "Prompt")
    public String prompt;

    @Column(name = "StopPKey")
    public Long stopPKey;

    private List<ChecklistItemOption> options;

    /**
     * Saves this row first, then stamps each pending option with pKey before saving it with its
     * settings.
     */
    public void saveAll() {
        save();
        if (options != null) {
            for(ChecklistItemOption answer : options) {
                answer.checklistItemPKey = pKey;
                answer.saveAll();
            }
        }
    }

    public boolean isContractorResponseRequired(String checklistItemValue)
    {
        // The value must name an existing option. Otherwise the lookup returns null, and this
        // check and the others throw NullPointerException.
        ChecklistItemOption option = getChecklistOptionForValue(checklistItemValue);
        return option.requiresImage() || option.requiresNote();
    }

    public boolean isCustomerResponseRequired(String checklistItemValue)
    {
        ChecklistItemOption option = getChecklistOptionForValue(checklistItemValue);
        return option.requiresNote();
    }

    public boolean requiresImage(String checklistItemValue)
    {
        return getChecklistOptionForValue(checklistItemValue).requiresImage();
    }

    public boolean requiresNote(String checklistItemValue)
    {
        return getChecklistOptionForValue(checklistItemValue).requiresNote();
    }

    public boolean requiresSignature(String checklistItemValue) {
        return getChecklistOptionForValue(checklistItemValue).requiresSignature();
    }

    public String[] getOptionValues() {
        Set<String> values = getOptionsMap().keySet();
        String[] codes = values.toArray(new String[values.size()]);
        // Sorts as plain strings, so "Yes" and "No" come back as ["No", "Yes"].
        Arrays.sort(codes);
        return codes;
    }

    public ChecklistItemOption getChecklistOptionForValue(String value) {
        return getOptionsMap().get(value);
    }

    private Map<String, ChecklistItemOption> optionsMap;
    private Map<String, ChecklistItemOption> getOptionsMap() {
        // Built once and kept, so later option changes are not seen. When two options share a
        // value, the one read last wins.
        if (optionsMap != null)
            return optionsMap;

        optionsMap = new HashMap<String, ChecklistItemOption>();
        for (ChecklistItemOption answer : ChecklistItemOption.getOptionsForChecklistItem(pKey))
        {
            optionsMap.put(answer.value, answer);
        }

        return optionsMap;
    }

    public static ChecklistItem getFor(String type, long checklistItemPKey) {
        // Any type other than these three goes to StopChecklist. A null type throws
        // NullPointerException.
        if (type.equals("Product Category") || type.equals("Line Item"))
            return LineItemChecklist.getFor(checklistItemPKey);
        if (type.equals("Additional Service"))
            return ServiceChecklist.getFor(checklistItemPKey);
        return StopChecklist.getFor(checklistItemPKey);
    }

    public void setOptions(List<ChecklistItemOption> options) {
        this.options = options;
    }

    public void deleteAll() {
        // Finds options by pKey in the database, not in the pending list.
        for (ChecklistItemOption option : ChecklistItemOption.getOptionsForChecklistItem(pKey)) {
           option.delete();
        }
        delete();
    }
}
