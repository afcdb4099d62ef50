// Stand-in for com.tellalix.cardeasemobile.ProcessUpdate (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * A progress step of a transaction (codes 8001 to 8031).
 */
public class ProcessUpdate {
    private final int code;

    ProcessUpdate(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ProcessUpdate " + code;
    }
}
