// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPISettingsListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSettings;

/**
 * Terminal settings fetched from the payment host.
 */
public interface CoreAPISettingsListener {
    void onLoginUrlRetrieved(String url);

    void onSettingsRetrieved(CoreSettings settings);
}
