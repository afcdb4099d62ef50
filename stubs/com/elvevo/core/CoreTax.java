// Stand-in for the Core payment SDK class com.elvevo.core.CoreTax (SDK not served by any registry).
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A tax rate of the terminal settings, in percent.
 */
public class CoreTax extends CoreSetting {
    private BigDecimal percentage;

    public CoreTax(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }
}
