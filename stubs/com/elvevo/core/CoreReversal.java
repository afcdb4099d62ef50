// Stand-in for the Core payment SDK class com.elvevo.core.CoreReversal (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * A reversal of a sale the device could not complete: the device that asks and the host's unique
 * reference of the sale.
 */
public class CoreReversal implements Serializable {
    private final String device;
    private final String uniqueRef;

    public CoreReversal(String device, String uniqueRef) {
        this.device = device;
        this.uniqueRef = uniqueRef;
    }
}
