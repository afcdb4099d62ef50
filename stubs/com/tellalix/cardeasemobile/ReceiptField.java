// Stand-in for com.tellalix.cardeasemobile.ReceiptField (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * One labelled value of a receipt, and which copies of the receipt carry it.
 */
public class ReceiptField {
    /**
     * The receipt copies a field is printed on.
     */
    public enum Inclusion {
        Both, Merchant, Customer
    }

    private final Inclusion inclusion;
    private final String label;
    private final String value;

    ReceiptField(Inclusion inclusion, String label, String value) {
        this.inclusion = inclusion;
        this.label = label;
        this.value = value;
    }

    public Inclusion getInclusion() {
        return inclusion;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
