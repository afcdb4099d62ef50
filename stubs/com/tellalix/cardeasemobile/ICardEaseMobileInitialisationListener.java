// Stand-in for com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Events of CardEaseMobile.initialise: the SDK asks for its storage password, then reports.
 */
public interface ICardEaseMobileInitialisationListener {
    void passwordRequired(int attemptsLeft);

    void newPasswordRequired();

    void cemInitialisationCompleted(boolean success, CardEaseMobileErrorCode.StorageErrorCode error);
}
