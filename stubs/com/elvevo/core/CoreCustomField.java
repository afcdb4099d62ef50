// Stand-in for the Core payment SDK class com.elvevo.core.CoreCustomField (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * A merchant-defined field sent with a sale.
 */
public class CoreCustomField implements Serializable {
}
