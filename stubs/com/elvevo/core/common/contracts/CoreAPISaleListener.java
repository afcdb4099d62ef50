// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPISaleListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSignature;

import java.util.HashMap;

/**
 * Sale events of the terminal.
 */
public interface CoreAPISaleListener {
    void onSaleResponse(CoreSaleResponse response);

    void onSignatureRequired(CoreSignature signature);

    void onRequestSetAmount(CoreSale sale);

    void onOfflineSaleRequest(CoreSale sale);

    void onGiftCardDataReturned(HashMap<String, String> data);
}
