// Stand-in for com.tellalix.cardeasemobile.ITmsUpdateListener (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import java.util.Date;

/**
 * Result of CardEaseMobile.updateFromTms.
 */
public interface ITmsUpdateListener {
    void updateFinished(Date when);

    void updateFailed(CardEaseMobileErrorCode error);
}
