// Stand-in for com.tellalix.cardeasemobile.Currency (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * A currency the terminal may use: ISO 4217 letters and symbol.
 */
public class Currency {
    private final String charCode;
    private final String symbol;

    Currency(String charCode, String symbol) {
        this.charCode = charCode;
        this.symbol = symbol;
    }

    public String getCharCode() {
        return charCode;
    }

    public String getSymbol() {
        return symbol;
    }
}
