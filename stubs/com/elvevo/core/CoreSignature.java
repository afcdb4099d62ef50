// Stand-in for the Core payment SDK class com.elvevo.core.CoreSignature (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * A cardholder signature captured for a sale.
 */
public class CoreSignature implements Serializable {
}
