// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.InputMethod (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * How the card of a completed sale was read, as reported in the sale response.
 */
public enum InputMethod {
    INPUT_METHOD_ICC("ICC"),
    INPUT_METHOD_CONTACTLESS_ICC("Contactless ICC"),
    INPUT_METHOD_CONTACTLESS_MSR("Contactless MSR"),
    INPUT_METHOD_KEYED("Keyed"),
    INPUT_METHOD_MSR_FALLBACK("MSR Fallback"),
    INPUT_METHOD_MSR_SIGNATURE("MSR Signature");

    private final String inputMethodName;

    InputMethod(String inputMethodName) {
        this.inputMethodName = inputMethodName;
    }

    /**
     * Readable name of the input method.
     */
    public String getInputMethodName() {
        return inputMethodName;
    }
}
