// Stand-in for the Core payment SDK class com.elvevo.core.CoreRefundResponse (SDK not served by any registry).
package com.elvevo.core;

import java.util.ArrayList;

/**
 * Payment host answer to a refund, with the EMV tags to give back to the card.
 */
public class CoreRefundResponse extends CoreResponse {
    private ArrayList<CoreEmvTag> emvTags = new ArrayList<>();

    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }
}
