// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIReportingListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreTransactions;

/**
 * Batch and transaction-list reports from the payment host.
 */
public interface CoreAPIReportingListener {
    void onRequestCloseBatchResponse(CoreCloseBatchResponse response);

    void onTransactionListResponse(CoreTransactions transactions);
}
