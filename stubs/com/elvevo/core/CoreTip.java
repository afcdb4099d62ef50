// Stand-in for the Core payment SDK class com.elvevo.core.CoreTip (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip: a fixed amount or a percentage of the sale, as its type says.
 */
public class CoreTip extends CoreSetting {
    private BigDecimal amount;
    private BigDecimal percentage;
    private TipType tipType;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public TipType getTipType() {
        return tipType;
    }

    public void setTipType(TipType tipType) {
        this.tipType = tipType;
    }
}
