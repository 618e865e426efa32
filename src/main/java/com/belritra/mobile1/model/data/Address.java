/*
 * Stores addresses as ActiveAndroid rows and formats them either as a multi-line label or as one
 * line.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Utility;

@Table(name = "Addresses")
public class Address extends Model {

    @Column(name = "ShipToId")
    public String shipToId;

    @Column(name = "Name")
    public String name;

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

    @Column(name = "Email")
    public String email;

    @Column(name = "Phone")
    public String phone;

    @Column(name = "AlternatePhone")
    public String alternatePhone;

    @Column(name = "Latitude")
    public Double latitude;

    @Column(name = "Longitude")
    public Double longitude;

    /**
     * Both the row id and the ship-to id must match, so an address id under another ship-to id
     * returns null.
     */
    public static Address getByShipToId(String shipToId, long addressId) {
        return new Select().from(Address.class).where("Id=? AND ShipToId=?", addressId, shipToId).executeSingle();
    }

    /**
     * line2 and its newline are dropped when Utility.isNullOrEmpty reports it empty. For example,
     * line1 "L1", line2 null, city "C", state "S", zip "Z" gives "L1\nC S Z".
     */
    public String getFormattedAddress() {
        return line1 + "\n" +
                (Utility.isNullOrEmpty(line2) ? "" : ( line2 + "\n")) +
                getCityStateZip();
    }

    public String getCityStateZip() {
        // String.format writes a null field as the text "null".
        return String.format("%s %s %s", city, state, zip);
    }

    @Override
    public String toString() {
        return name + "\n" + getFormattedAddress();
    }

    public static Address getById(Long addressId) {
        return new Select().from(Address.class).where("Id = ?", addressId).executeSingle();
    }

    /**
     * line2 is always included here, even when empty, and country comes before zip.
     */
    public String getFullAddress() {
        return String.format("%s %s %s %s %s %s",
                line1, line2, city, state, country, zip);
    }
}
