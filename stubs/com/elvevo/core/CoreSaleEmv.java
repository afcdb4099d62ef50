// Stand-in for the Core payment SDK class com.elvevo.core.CoreSaleEmv (SDK not served by any registry).
package com.elvevo.core;

/**
 * A sale read from a chip: carries the card's EMV data as a hex TLV string.
 */
public class CoreSaleEmv extends CoreSale {
    private String tlvString;

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
