// Stand-in for com.tellalix.cardeasemobile.OfflineProcessingManager (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts and totals of the offline transactions waiting for the host: stored ones not yet sent,
 * and failed ones whose sending was refused. This stand-in approves nothing offline, so both
 * lists stay as the SDK left them: empty.
 */
public class OfflineProcessingManager {
    static final List<OfflineRequest> stored = new ArrayList<>();
    static final List<OfflineRequest> failed = new ArrayList<>();

    public int numberOfStoredRequests() {
        return stored.size();
    }

    public int numberOfFailedRequests() {
        return failed.size();
    }

    public int totalAmountStored() {
        return total(stored);
    }

    public int totalAmountFailed() {
        return total(failed);
    }

    public List<OfflineRequest> failedOfflineRequests() {
        return new ArrayList<>(failed);
    }

    private static int total(List<OfflineRequest> requests) {
        int sum = 0;
        for (OfflineRequest r : requests) sum += r.amount();
        return sum;
    }
}
