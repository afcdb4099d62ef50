package com.elvevo.core;

import com.elvevo.core.common.enums.InputMethod;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of a sale. emvTags starts as an empty list; the other fields start null.
 */
public class CoreSaleResponse extends CoreResponse implements Serializable {
    /// <summary>
    ///The input method.
    /// </summary>
    private InputMethod inputMethod;

    /// <summary>
    ///The emv tag.
    /// </summary>
    private ArrayList<CoreEmvTag> emvTags;

    /// <summary>
    ///OrderId.
    /// </summary>
    private String orderId;

    /// <summary>
    ///CoreTip.
    /// </summary>
    private CoreTip tip;

    public CoreSaleResponse() {
        // An empty list lets callers read or add tags without a null check, until setEmvTags(null)
        // is called.
        emvTags = new ArrayList<>();
    }

    /**
     * Gets the input method
     */
    public InputMethod getInputMethod() {
        return this.inputMethod;
    }

    /**
     * Gets the list of EMV tags
     */
    public ArrayList<CoreEmvTag> getEmvTagListArray() {
        // Returns the same live list as getEmvTags, so edits through either one change this
        // response.
        return this.emvTags;
    }

    /**
     * Sets the input method
     */
    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * Get the list of EMV tags
     */
    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    /**
     * Sets the EMV tags
     *
     * @param emvTags: List of emv tags
     */
    public void setEmvTags(ArrayList<CoreEmvTag> emvTags) {
        // Replaces the list by reference; null is accepted and stored.
        this.emvTags = emvTags;
    }

    /**
     * Gets the order identifier
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Sets the order identifier
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Gets the tip response details.
     */
    public CoreTip getTip() {
        return tip;
    }

    /**
     * Sets the tip response details.
     *
     * @param tip: Tip details.
     */
    public void setTip(CoreTip tip) {
        this.tip = tip;
    }
}
