// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIRefundListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreRefundResponse;

/**
 * Refund results.
 */
public interface CoreAPIRefundListener {
    void onRefundResponse(CoreRefundResponse value);
}
