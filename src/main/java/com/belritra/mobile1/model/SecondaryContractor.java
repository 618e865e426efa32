/*
 * Stores secondary contractors as ActiveAndroid rows and finds one by contractor id. Each row
 * loads its metrics through ContractorMetric the first time they are asked for.
 */
package com.belritra.mobile1.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "SecondaryContractors")
public class SecondaryContractor extends Model {

    @Column(name = "ContractorId")
    public String contractorId;

    @Column(name = "Name")
    public String name;

    @Column(name = "BusinessName")
    public String businessName;

    private List<ContractorMetric> metrics;

    /**
     * Lowercases both the column and the argument, so the match ignores case. A null contractorId
     * throws NullPointerException, and no match returns null.
     */
    public static SecondaryContractor getFor(String contractorId) {
        return new Select().from(SecondaryContractor.class)
                .where("LOWER(ContractorId) = ?", contractorId.toLowerCase())
                .executeSingle();
    }

    public static List<SecondaryContractor> getAll() {
        return new Select().from(SecondaryContractor.class).execute();
    }

    public List<ContractorMetric> getMetrics() {
        // The first result is cached, so metrics added later are not seen by this object.
        if (metrics == null)
            metrics = ContractorMetric.getFor(contractorId);
        return metrics;
    }

    @Override
    public String toString() {
        return String.format("%s - %s", contractorId, name);
    }


}
