// Stand-in for com.tellalix.cardeasemobile.ReceiptData (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The receipt of a transaction: its fields by key (e.g. cem.receipt.transcationtotal), in print
 * order.
 */
public class ReceiptData {
    private final Map<String, ReceiptField> fields = new LinkedHashMap<>();

    public Map<String, ReceiptField> getAllFields() {
        return fields;
    }

    /**
     * The merchant or customer copy as text, one "label value" line per field on that copy.
     */
    public String getPreformattedReceiptText(boolean merchantCopy) {
        StringBuilder sb = new StringBuilder();
        ReceiptField.Inclusion copy = merchantCopy ? ReceiptField.Inclusion.Merchant : ReceiptField.Inclusion.Customer;
        for (ReceiptField f : fields.values()) {
            if (f.getInclusion() != ReceiptField.Inclusion.Both && f.getInclusion() != copy) continue;
            if (f.getLabel() != null && f.getLabel().length() > 0) sb.append(f.getLabel()).append(' ');
            sb.append(f.getValue() != null ? f.getValue() : "").append('\n');
        }
        return sb.toString();
    }
}
