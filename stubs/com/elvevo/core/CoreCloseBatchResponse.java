// Stand-in for the Core payment SDK class com.elvevo.core.CoreCloseBatchResponse (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * Payment host answer to a close-batch request.
 */
public class CoreCloseBatchResponse implements Serializable {
}
