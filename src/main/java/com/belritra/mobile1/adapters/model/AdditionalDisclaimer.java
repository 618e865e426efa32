/*
 * Holds a disclaimer text with a list of shipment strings, both stored as the constructor receives
 * them.
 */
package com.belritra.mobile1.adapters.model;

import java.util.List;

public class AdditionalDisclaimer {
    public String disclaimer;
    public List<String> shipments;

    public AdditionalDisclaimer(String disclaimer, List<String> shipments) {
        this.disclaimer = disclaimer;
        this.shipments = shipments;
    }
}
