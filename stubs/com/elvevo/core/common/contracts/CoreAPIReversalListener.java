// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIReversalListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Reversal results.
 */
public interface CoreAPIReversalListener {
    void onReversalRetrieved(CoreResponse value);
}
