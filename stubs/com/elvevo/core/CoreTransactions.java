// Stand-in for the Core payment SDK class com.elvevo.core.CoreTransactions (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * Transaction list returned by the payment host.
 */
public class CoreTransactions implements Serializable {
}
