/*
 * Persists exception types as an ActiveAndroid table and turns lists of them into forms callers
 * consume: an array of descriptions, or a map keyed by category that keeps first-seen order.
 * Lookups fetch one type by key or the type flagged as the missing type. getFor narrows a set of
 * keys to the types allowed at the current arrival state and sorts them for display.
 */
package com.belritra.mobile1.model.data;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(name = "ExceptionTypes")
public class ExceptionType extends Model implements Serializable {
    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "Category")
    public String category;

    @Column(name = "Description")
    public String description;

    @Column(name = "AlternateDescription")
    public String alternateDescription;

    @Column(name = "AllowBeforeArrival")
    public boolean allowBeforeArrival;

    @Column(name = "AllowAfterArrival")
    public boolean allowAfterArrival;

    @Column(name = "RequiresImage")
    public Boolean requiresImage;

    @Column(name = "CanDeliver")
    public Boolean canDeliver;

    @Column(name = "IsMissingType")
    public Boolean isMissingType;

    @Column(name = "RequiresLocationCodes")
    public Boolean requiresLocationCodes;

    @Column(name = "SortOrder")
    public int sortOrder;

    /**
     * Keeps input order, so index i of the array holds the description of element i; an empty list
     * gives an empty array.
     */
    public static String[] convert(List<ExceptionType> exceptionTypes) {
        List<String> values = new ArrayList<String>();
        for (ExceptionType type : exceptionTypes) {
            values.add(type.description);
        }
        return values.toArray(new String[values.size()]);
    }

    public static ExceptionType getByPKey(Long pKey) {
        return new Select()
                .from(ExceptionType.class)
                .where("PKey=?", pKey)
                .executeSingle();
    }

    /**
     * Matches the flag stored as 1; if several rows match, executeSingle returns only the first,
     * and it returns null if none do.
     */
    public static ExceptionType getMissingType() {
        return new Select()
                .from(ExceptionType.class)
                .where("IsMissingType=?", 1)
                .executeSingle();
    }

    /**
     * Groups types in a LinkedHashMap, so categories appear in the order their first member is
     * seen and members keep input order. For example, A(cat X), B(cat Y), C(cat X) gives {X:[A,C],
     * Y:[B]}. A null category is a valid key.
     */
    public static Map<String, List<ExceptionType>> getCategoriesMap(List<ExceptionType> availableExceptionTypes) {
        Map<String, List<ExceptionType>> categoryToExceptionTypes = new LinkedHashMap<String, List<ExceptionType>>();

        for (ExceptionType availableExceptionType : availableExceptionTypes) {
            if (categoryToExceptionTypes.containsKey(availableExceptionType.category)) {
                categoryToExceptionTypes.get(availableExceptionType.category).add(availableExceptionType);
            } else {
                List<ExceptionType> exceptionTypes = new ArrayList<ExceptionType>();
                exceptionTypes.add(availableExceptionType);
                categoryToExceptionTypes.put(availableExceptionType.category, exceptionTypes);
            }
        }
        return categoryToExceptionTypes;
    }

    /**
     * Joins the keys into the SQL text as "PKey IN (...)" and then adds a condition on
     * AllowAfterArrival when hasArrived is true, or on AllowBeforeArrival when it is false.
     * ActiveAndroid chains the two where clauses with AND. For example, keys [3,7] with hasArrived
     * true select PKey IN (3,7) AND AllowAfterArrival = 1. Results are ordered by SortOrder, then
     * Description.
     */
    public static List<ExceptionType> getFor(List<Long> exceptionTypePKeys, boolean hasArrived) {
        return new Select()
                .from(ExceptionType.class)
                .where(String.format("PKey IN (%s)", TextUtils.join(",", exceptionTypePKeys)))
                .where(String.format("%s = ?", hasArrived ? "AllowAfterArrival" : "AllowBeforeArrival"), 1)
                .orderBy("SortOrder, Description")
                .execute();
    }
}
