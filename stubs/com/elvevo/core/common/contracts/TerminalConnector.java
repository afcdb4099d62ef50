// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.TerminalConnector (SDK not served by any registry).
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.HashMap;

/**
 * What a device plugin may ask of the terminal: settings, logging and the events it reports.
 */
public interface TerminalConnector {
    void setPluginCallBack(Plugin plugin);

    void log(String message, LogLevel level);

    CoreSettings getSettings();

    Currency getCurrency();

    void sendDeviceConnected(HashMap<String, Object> device);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendDeviceError(CoreDeviceError error);

    void sendDeviceInfo(HashMap<String, String> deviceInfo);

    void sendGiftCardData(HashMap<String, String> data);

    void sendOnRequestAmount(CoreSale sale);

    void sendRefundTransactionFinished(CoreRefundResponse response);

    void sendSaleOnline(CoreSale sale);

    void sendSignatureRequired(CoreSale sale);

    void sendTransactionReversal(CoreReversal reversal);

    void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund refund);

    void sendUserMessages(CoreMessage message);
}
