// Stand-in for com.tellalix.cardeasemobile.OfflineRequest (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A transaction approved offline and kept for sending to the host later.
 */
public class OfflineRequest {
    private final int amount;
    private final Date dateAndTime;
    private final String type;
    private final String userReference;
    private final List<CardEaseMobileErrorCode> errorCodes = new ArrayList<>();

    OfflineRequest(int amount, Date dateAndTime, String type, String userReference) {
        this.amount = amount;
        this.dateAndTime = dateAndTime;
        this.type = type;
        this.userReference = userReference;
    }

    /**
     * Amount in minor units.
     */
    public int amount() {
        return amount;
    }

    public Date dateAndTime() {
        return dateAndTime;
    }

    public String type() {
        return type;
    }

    public String userReference() {
        return userReference;
    }

    /**
     * Errors of the failed attempts to send it; empty while it is only stored.
     */
    public List<CardEaseMobileErrorCode> errorCodes() {
        return errorCodes;
    }
}
