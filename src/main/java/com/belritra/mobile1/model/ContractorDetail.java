/*
 * Stores one contractor's profile as an ActiveAndroid table row. It offers a lookup by contractor
 * id, a lazily loaded list of that contractor's metrics, and a comma-joined address for display.
 * deleteAll clears this table together with the SecondaryContractor and ContractorMetric tables.
 */
package com.belritra.mobile1.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Utility;

import java.util.List;

@Table(name = "ContractorDetails")
public class ContractorDetail extends Model {

    @Column(name = "ContractorId")
    public String contractorId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Email")
    public String email;

    @Column(name = "BusinessName")
    public String businessName;

    @Column(name = "Phone")
    public String phoneNumber;

    @Column(name = "Line1")
    public String line1;

    @Column(name = "Line2")
    public String line2;

    @Column(name = "City")
    public String city;

    @Column(name = "State")
    public String state;

    @Column(name = "Zip")
    public String zip;

    @Column(name = "Country")
    public String country;

    @Column(name = "InactiveJobCount")
    public Integer inactiveJobCount;

    @Column(name = "InactiveRouteCount")
    public Integer inactiveRouteCount;

    /**
     * Filled on the first getMetrics call and never reloaded, so metrics stored later are not seen
     * by this instance.
     */
    private List<ContractorMetric> metrics;

    public static ContractorDetail getFor(String contractorId) {
        // Both sides are lowercased, so the match ignores case. A null contractorId throws
        // NullPointerException before the query runs.
        return new Select().from(ContractorDetail.class).where("LOWER(ContractorId) = ?", contractorId.toLowerCase()).executeSingle();
    }

    public List<ContractorMetric> getMetrics() {
        // Loads metrics only while the cache is null. An empty result is a non-null list, so it is
        // not queried again.
        if (this.metrics == null) this.metrics = ContractorMetric.getFor(this.contractorId);
        return this.metrics;
    }

    /**
     * Empties all three tables, so no stored contractor, secondary contractor or metric rows
     * remain.
     */
    public static void deleteAll() {
        new Delete().from(ContractorDetail.class).execute();
        new Delete().from(SecondaryContractor.class).execute();
        new Delete().from(ContractorMetric.class).execute();
    }

    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        // Every non-empty part except zip is followed by a comma, e.g. line1 "1 Main", city
        // "Austin", zip "78701" gives "1 Main,Austin,78701". If zip is empty the text ends with a
        // comma, and if every part is empty the result is "".
        sb.append(Utility.isNullOrEmpty(this.line1) ? "" : this.line1+",")
                .append(Utility.isNullOrEmpty(this.line2) ? "" : this.line2+",")
                .append(Utility.isNullOrEmpty(this.city) ? "" : this.city+",")
                .append(Utility.isNullOrEmpty(this.state) ? "" : this.state+",")
                .append(Utility.isNullOrEmpty(this.zip) ? "" : this.zip);
        return sb.toString();
    }

    @Override
    public String toString() {
        // Produces text such as "C12 - Name". A null id or name prints as "null".
        return String.format("%s - %s", this.contractorId, this.name);
    }
}
