// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPIMessageListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.CoreMessage;

/**
 * Messages to show to the user.
 */
public interface CoreAPIMessageListener {
    void onMessage(CoreMessage value);
}
