// Stand-in for the Core payment SDK class com.elvevo.core.CoreSettings (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.enums.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Terminal settings as fetched from the payment host: currency, taxes, tips and feature flags
 * (allowTip, allowMsrFallback, allowKeyed). A terminal starts with every feature off.
 */
public class CoreSettings extends ResponseJson {
    private final Currency currency;
    private final ArrayList<CoreSetting> taxList = new ArrayList<>();
    private final ArrayList<CoreSetting> tipList = new ArrayList<>();
    private final Map<String, Object> features = new HashMap<>();

    public CoreSettings(Currency currency) {
        this.currency = currency;
        features.put("allowTip", Boolean.FALSE);
        features.put("allowMsrFallback", Boolean.FALSE);
        features.put("allowKeyed", Boolean.FALSE);
    }

    public Currency getCurrency() {
        return currency;
    }

    public ArrayList<CoreSetting> getTaxList() {
        return taxList;
    }

    public ArrayList<CoreSetting> getTipList() {
        return tipList;
    }

    public Map<String, Object> getFeatures() {
        return features;
    }
}
