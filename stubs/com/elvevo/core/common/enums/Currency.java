// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.Currency (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Terminal currency: symbol and number of minor-unit digits (ISO 4217 exponent).
 */
public enum Currency {
    USD("$", 2),
    CAD("$", 2),
    EUR("\u20AC", 2),
    GBP("\u00A3", 2);

    private final String symbol;
    private final Integer exponent;

    Currency(String symbol, int exponent) {
        this.symbol = symbol;
        this.exponent = exponent;
    }

    public String getSymbol() {
        return symbol;
    }

    public Integer getExponent() {
        return exponent;
    }
}
