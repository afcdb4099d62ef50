// Stand-in for com.tellalix.cardeasemobile.DeferredAuthorizationReason (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Why a transaction was authorised later instead of online.
 */
public enum DeferredAuthorizationReason {
}
