// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIUpdateListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Results of transaction updates.
 */
public interface CoreAPIUpdateListener {
    void onRequestUpdateResponse(CoreResponse value);
}
