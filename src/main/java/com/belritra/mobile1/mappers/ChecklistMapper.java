/*
 * Fills a Stop's checklists from a JSON object holding four optional arrays: StopLevel,
 * ServiceLevel, ProductCategoryLevel and LineItemLevel. The last two are merged into one line-item
 * list, with product-category items first. Every item gets its shared fields from
 * mapChecklistItem, then its type-specific fields. Any JSONException in an item, its options or
 * their settings drops that one item with a log entry, leaving the rest of the stop intact. A null
 * checklist object leaves the stop unchanged.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.ChecklistItemOption;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;
import com.belritra.mobile1.model.data.ChecklistSignatureSetting;
import com.belritra.mobile1.model.data.LineItemChecklist;
import com.belritra.mobile1.model.data.LineItemChecklistMap;
import com.belritra.mobile1.model.data.ServiceChecklist;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopChecklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChecklistMapper {
    public void mapFrom(JSONObject checklistJson, Stop stop) {
        if (checklistJson != null) {
            // optJSONArray returns null for a missing or non-array key, and the helper turns that
            // into an empty list. Each level is therefore always set.
            stop.setStopChecklistItems(mapStopChecklistItemsFrom(checklistJson.optJSONArray("StopLevel")));
            stop.setServiceChecklistItems(mapServiceLevelChecklistItemsFrom(checklistJson.optJSONArray("ServiceLevel")));
            ArrayList<LineItemChecklist> checklistItems = new ArrayList<LineItemChecklist>();
            // Product-category items are added before line-item items, so they come first in the
            // combined list.
            checklistItems.addAll(mapLineItemLevelChecklistItemsFrom(checklistJson.optJSONArray("ProductCategoryLevel")));
            checklistItems.addAll(mapLineItemLevelChecklistItemsFrom(checklistJson.optJSONArray("LineItemLevel")));
            stop.setLineItemChecklistItems(checklistItems);
        }
    }

    private ArrayList<StopChecklist> mapStopChecklistItemsFrom(JSONArray checklistJson) {
        ArrayList<StopChecklist> mappedChecklistItems;
        if (checklistJson == null) {
            mappedChecklistItems = new ArrayList<>();
        } else {
            mappedChecklistItems = new ArrayList<>();

            for (int i = 0; i < checklistJson.length(); i++) {
                try {
                    mappedChecklistItems.add(mapStopChecklist(checklistJson.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ChecklistMapper", e.toString());
                }
            }
        }
        return mappedChecklistItems;
    }

    private ArrayList<ServiceChecklist> mapServiceLevelChecklistItemsFrom(JSONArray checklistJson) {
        ArrayList<ServiceChecklist> mappedChecklistItems;
        if (checklistJson == null) {
            mappedChecklistItems = new ArrayList<>();
        } else {
            mappedChecklistItems = new ArrayList<>();

            for (int i = 0; i < checklistJson.length(); i++) {
                try {
                    mappedChecklistItems.add(mapServiceChecklist(checklistJson.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ChecklistMapper", e.toString());
                }
            }
        }
        return mappedChecklistItems;
    }

    private ArrayList<LineItemChecklist> mapLineItemLevelChecklistItemsFrom(JSONArray stopChecklistItems) {
        ArrayList<LineItemChecklist> mappedChecklistItems;
        if (stopChecklistItems == null) {
            mappedChecklistItems = new ArrayList<>();
        } else {
            mappedChecklistItems = new ArrayList<>();

            for (int i = 0; i < stopChecklistItems.length(); i++) {
                try {
                    mappedChecklistItems.add(mapLineItemChecklist(stopChecklistItems.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ChecklistMapper", e.toString());
                }
            }
        }
        return mappedChecklistItems;
    }

    /**
     * A missing or malformed field throws, and the list-building loops catch this to skip the
     * item.
     */
    StopChecklist mapStopChecklist(JSONObject checklistItemJson) throws JSONException {
        StopChecklist item = new StopChecklist();
        mapChecklistItem(checklistItemJson, item);
        return item;
    }

    ServiceChecklist mapServiceChecklist(JSONObject checklistItemJson) throws JSONException {
        ServiceChecklist item = new ServiceChecklist();
        mapChecklistItem(checklistItemJson, item);
        // ServicePKey is required in addition to the shared fields.
        item.servicePKey = checklistItemJson.getLong("ServicePKey");
        return item;
    }

    LineItemChecklist mapLineItemChecklist(JSONObject checklistItemJson) throws JSONException {
        LineItemChecklist item = new LineItemChecklist();
        // mapChecklistItem must run first because it sets type, which isProductCategoryType reads.
        mapChecklistItem(checklistItemJson, item);
        List<Long> itemPKeys;
        // Product category checklists cover several items, line item checklists a single one
        if (item.isProductCategoryType()) {
            // Product-category items need an ItemPKeys array; other items need a single ItemPKey,
            // wrapped in a one-element list.
            itemPKeys = mapItemPKeys(checklistItemJson.getJSONArray("ItemPKeys"));
        } else {
            Long pKey = checklistItemJson.getLong("ItemPKey");
            itemPKeys = Arrays.asList(pKey);
        }
        // One map entry is created per key. For example, ItemPKeys [11, 12, 13] yields three
        // LineItemChecklistMap objects.
        item.setLineItemChecklistMaps(getItemPKeyMap(itemPKeys));
        return item;
    }

    /**
     * PKey, Prompt, Type and ShowToCustomer are required. Options are optional.
     */
    private void mapChecklistItem(JSONObject checklistItemJson, ChecklistItem item) throws JSONException {
        item.pKey = checklistItemJson.getLong("PKey");
        item.prompt = checklistItemJson.getString("Prompt");
        item.type = checklistItemJson.getString("Type");
        item.showToCustomer = checklistItemJson.getBoolean("ShowToCustomer");
        JSONArray options = checklistItemJson.optJSONArray("Options");
        if (options != null) {
            // A present Options array needs at least two entries. An empty or single-option array
            // throws, and the item is dropped.
            if (options.length() < 2) {
                throw new JSONException(String.format("Invalid options for checklist %d", item.pKey));
            }
            item.setOptions(mapChecklistOptionsFromJson(options));
        }
    }

    private List<Long> mapItemPKeys(JSONArray itemPKeyJson) throws JSONException {
        List<Long> pKeys = new ArrayList<Long>();
        for (int i = 0; i < itemPKeyJson.length(); i++) {
            pKeys.add(itemPKeyJson.getLong(i));
        }
        return pKeys;
    }

    private List<LineItemChecklistMap> getItemPKeyMap(List<Long> itemPKeys) {
        List<LineItemChecklistMap> checklistItemItemPKeyList = new ArrayList<LineItemChecklistMap>();
        for (Long itemPKey : itemPKeys) {
            checklistItemItemPKeyList.add(new LineItemChecklistMap(itemPKey));
        }
        return checklistItemItemPKeyList;
    }

    List<ChecklistItemOption> mapChecklistOptionsFromJson(JSONArray checklistAnswers) throws JSONException {
        List<ChecklistItemOption> options = new ArrayList<>();

        // A bad option throws out of the loop, which discards the whole checklist item rather than
        // just that option.
        for (int i = 0; i < checklistAnswers.length(); i++) {
            options.add(mapChecklistOption(checklistAnswers.getJSONObject(i)));
        }
        return options;
    }

    ChecklistItemOption mapChecklistOption(JSONObject checklistOptionJson) throws JSONException {
        ChecklistItemOption option = new ChecklistItemOption();
        option.value = checklistOptionJson.getString("Value");
        JSONArray settings = checklistOptionJson.optJSONArray("Settings");
        // Image sets a flag and Signature sets the signature setting. Note is added on each
        // occurrence, so several notes can accumulate. Unrecognised types are ignored.
        if (settings != null && settings.length() != 0) {
            for (int i = 0; i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                String type = setting.getString("Type");
                if (type.equals("Image")) {
                    option.imageRequired = true;
                } else if (type.equals("Signature")) {
                    option.setSignatureSetting(mapSignatureSetting(setting));
                } else if (type.equals("Note")) {
                    option.addNoteSetting(mapNoteSetting(setting));
                }
            }
        }
        return option;
    }

    ChecklistSignatureSetting mapSignatureSetting(JSONObject signatureJson) throws JSONException {
        ChecklistSignatureSetting signature = new ChecklistSignatureSetting();
        signature.disclaimer = Utility.getNullableString(signatureJson, "Disclaimer");
        // optBoolean yields false when DisplayDriverComment is absent.
        signature.displayDriverComment = signatureJson.optBoolean("DisplayDriverComment");
        return signature;
    }

    ChecklistNoteSetting mapNoteSetting(JSONObject noteJson) throws JSONException {
        ChecklistNoteSetting note = new ChecklistNoteSetting();
        note.pKey = noteJson.getLong("PKey");
        note.prompt = noteJson.getString("Prompt");
        JSONObject validation = noteJson.optJSONObject("Validation");
        // Validation itself is optional, but when it is present MaxLength, Regex and ErrorMessage
        // are all required.
        if (validation != null) {
            note.maxLength = validation.getInt("MaxLength");
            note.regex = validation.getString("Regex");
            note.errorMessage = validation.getString("ErrorMessage");
        }
        return note;
    }
}
