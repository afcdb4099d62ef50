// Stand-in for the Core payment SDK class com.elvevo.core.CoreEmvTag (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * One EMV tag of a host answer.
 */
public class CoreEmvTag implements Serializable {
}
