// Stand-in for the Core payment SDK class com.elvevo.core.CoreSecureCard (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * A card stored on the payment host for later sales.
 */
public class CoreSecureCard implements Serializable {
}
