// Stand-in for com.ingenico.rba_sdk.PARAMETER_ID (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Request and response parameters of RBA messages, read with RBA_API.GetParam.
 */
public enum PARAMETER_ID {
    P09_RES_CARD_STATUS, P09_RES_CARD_TYPE, P21_RES_INPUT_DATA, P23_RES_CARD_SOURCE, P23_RES_TRACK2,
    P23_RES_TRACK3, P24_RES_KEYID, P31_RES_PIN_DATA, P31_RES_STATUS, P50_REQ_PIN_ENCRYPTED_BLOCK,
    P87_RES_CARD_DATA, P87_RES_CARD_SOURCE, P_ALL_PARAMS
}
