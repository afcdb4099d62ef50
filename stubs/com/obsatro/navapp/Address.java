// Stand-in for com.obsatro.navapp.Address of the TomTom NavApp SDK (IPC client of the NavApp).
package com.obsatro.navapp;

import org.json.JSONObject;

/**
 * An address as the NavApp reports it: a JSON object with fields such as "street" and "city".
 */
public class Address {
    private final JSONObject mAddress;

    public Address(JSONObject address) {
        mAddress = address;
    }

    public JSONObject getAddress() {
        return mAddress;
    }

    @Override
    public String toString() {
        return String.valueOf(mAddress);
    }
}
