package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.contracts.Required;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.DownGradeType;
import com.elvevo.core.common.enums.FallbackReason;
import com.elvevo.core.common.enums.SaleRequestType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;
import com.elvevo.core.common.enums.TransactionType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Holds a sale request. Apart from amount, every field is optional and set through plain setters
 * that store what they are given without checks. The protected fields are also open to subclasses
 * and to this package.
 */
public class CoreSale extends ResponseJson implements Serializable {
    /***
     * Sets the cardReqestTimeout..
     */
    private int cardRequestTimeout;
    /**
     * The device type for which the transaction is triggered
     */
    private String deviceType;
    /**
     * Gets the isDelayedAuthEnabled state.
     */
    private boolean isDelayedAuthEnabled;
    /**
     * Gets the cardtype as credit or debit
     */
    private String cardType;

    /**
     * Gets the {@link CoreEmvType} of the sale transaction.
     */
    private CoreEmvType emvType;

    /**
     * The amount of the transaction
     */
    @Required
    private BigDecimal amount;

    /**
     * Gets the signature state
     */
    private boolean isSignatureRequired;
    /**
     * Gets the gift card option
     */
    private boolean isGiftCard;
    /**
     * Gets the order identifier.
     */
    private String orderId;
    /**
     * Gets the {@link CoreTax} of the sale transaction.
     */
    private CoreTax tax;
    /**
     * Gets the {@link CoreTip} of the sale transaction.
     */
    private CoreTip tip;
    /**
     * Gets the {@link CoreSignature} details
     */
    private CoreSignature signature;

    /**
     * Starts null and is kept apart from isSignatureRequired; no code here keeps the two
     * consistent.
     */
    private SignatureCollection signatureCollection;
    /**
     * Gets the customer CoreTransactionInputMethod
     */
    private CoreTransactionInputMethod transactionInputMethod;
    /**
     * Gets the cardholder name of the sale transaction.
     */
    protected String cardHolderName;
    /**
     * Gets the device serial
     */
    private String serial;
    /**
     * Gets the CoreSecureCard of the sale transaction.
     */
    private CoreSecureCard coreSecureCard;
    /**
     * Gets the transaction type of the transaction.
     */
    protected TransactionType transactionType;
    /**
     * Gets the {@link DebitAccountType} of the sale transaction.
     */
    protected DebitAccountType debitAccountType = DebitAccountType.NOTSPECIFIED;
    /**
     * Gets the FirstDigitOfPan of the sale transaction. Just before masking
     * this should be used
     */
    private int firstDigitOfPan;
    /**
     * Gets the SaleRequestType of the sale transaction.
     */
    private SaleRequestType saleRequestType;
    /**
     * Gets the TerminalCategory of the sale transaction.
     */
    private TerminalCategory terminalCategory;
    /**
     * Sets the autoReady.
     * to indicate device should go to ready or not
     */
    private Boolean autoReady;
    /**
     * Sets the fallback.
     * to indicate fallback available or not
     */
    private Boolean fallback;
    /**
     * Sets the fallbackReason.
     * Reason for fallback
     */
    private FallbackReason fallbackReason;
    /**
     * Sets the device firmware.
     */
    private String deviceFirmware;
    /**
     * Sets the ContactlessMsr.
     */
    private Boolean isContactlessMsr;

    /**
     * Sets the dateTime.
     */
    private String dateTime;
    /**
     * Gets the maskedPAN.
     * Masked PAN of the transaction.
     */
    protected String maskedPAN;
    /**
     * Sets the expiryDate.
     */
    private String expiryDate;
    /**
     * Sets the encryptedPinBlock.
     */
    private String encryptedPinBlock;
    /**
     * Sets the pinBlockKSN.
     * DUKPT key serial number
     */
    private String pinBlockKsn;
    /**
     * Sets the customFields.
     * Transaction custom fields
     */
    private List<CoreCustomField> customFields;

    /**
     * Sets the downGradeType.
     * DownGrade type of the sale
     */
    private DownGradeType downGradeType;

    /**
     * Ctr. Parameterless sale request.
     */
    public CoreSale() {

    }

    /**
     * Sale Request with Amount Only
     */
    public CoreSale(BigDecimal amount) {
        super();

        // Amount is stored as given, with no null check, scale or rounding, so 10 and 10.00 stay
        // distinct BigDecimal values under equals.
        this.amount = amount;
    }

    /**
     * Sale Request with Order Id
     *
     * @param amount
     * @param orderId
     */
    public CoreSale(BigDecimal amount, String orderId) {
        // Chaining through the amount constructor keeps a single place that assigns amount.
        this(amount);

        // orderId has no setter, so this constructor is the only way to give a sale an order id.
        this.orderId = orderId;
    }

    /**
     * Gets the amount of the transaction.
     */
    public BigDecimal getAmount() {
        // Null when the sale was built with the parameterless constructor and setAmount was never
        // called.
        return this.amount;
    }

    /**
     * Sets the amount of the transaction.
     */
    public void setAmount(BigDecimal amount) {
        // Accepts null and replaces any earlier amount; tip and tax are held in their own fields
        // and are not added into it.
        this.amount = amount;
    }

    /**
     * Gets the order identifier.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Sets the cardtype as credit or debit
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Gets the cardtype as credit or debit
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Adds {@link CoreTax} details
     */
    public void addTax(CoreTax tax) {
        // Replaces any earlier tax; a second call does not add to the first.
        this.tax = tax;
    }

    /**
     * Gets the {@link CoreTax} details
     */
    public CoreTax getTax() {
        return tax;
    }

    /**
     * Set the Tip details
     */
    public void setTip(CoreTip tip) {
        // Stores the caller's object itself, so later changes to it show up in this sale; null
        // clears the tip.
        this.tip = tip;
    }

    /**
     * Adds {@link CoreTip} details
     *
     * @param amount: Amount to be set
     */
    public void addTipWithAmount(BigDecimal amount) {
        // Always builds a fresh tip, so any tip set earlier through setTip is dropped, type
        // included.
        this.tip = new CoreTip();
        this.tip.setAmount(amount);
        // Amount tips are always FIXED_AMOUNT here; for another TipType build a CoreTip and pass
        // it to setTip.
        this.tip.setTipType(TipType.FIXED_AMOUNT);
    }

    /**
     * Gets the {@link CoreTip} details.
     */
    public CoreTip getTip() {
        return tip;
    }

    /// <summary>
    /// Gets the autoReady state.
    /// </summary>
    public Boolean getAutoReady() {
        // Boxed Boolean: null means never set and differs from false, and unboxing a null into a
        // boolean throws NullPointerException.
        return autoReady;
    }

    /**
     * Sets the fallback.
     */
    public void setFallback(Boolean fallback) {
        this.fallback = fallback;
    }

    /**
     * Gets the fallback.
     */
    public Boolean getFallback() {
        // Null until setFallback is called; the same unboxing rule as getAutoReady applies.
        return this.fallback;
    }

    /// <summary>
    /// Sets the autoReady.
    /// </summary>
    /// <param name="autoReady">
    /// autoReady state can be passed here.
    /// </param>
    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }

    /**
     * Gets the {@link CoreSignature} details.
     */
    public CoreSignature getSignature() {
        return signature;
    }

    /**
     * Sets the {@link CoreSignature} details.
     */
    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    /**
     * Sets the device type for which transaction is triggered
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Gets the device type for which transaction is triggered
     */
    public String getDeviceType() {
        return deviceType;
    }

    /// <summary>
    /// Gets the Cardholer Name.
    /// </summary>
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * Sets the Cardholder Name.
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    ///
    /// Gets the transaction type (ex: ticket sale) of the transaction.
    ///
    public TransactionType getTransactionType() {
        return transactionType;
    }

    ///
    /// Sets the transaction type (ex: ticket sale) of the transaction.
    ///
    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    ///
    /// Gets the {@link DebitAccountType} of the sale transaction. Used with debit card only
    ///
    public DebitAccountType getDebitAccountType() {
        // Starts as NOTSPECIFIED rather than null, but a null passed to the setter is stored as
        // is.
        return debitAccountType;
    }

    ///
    /// Sets the {@link DebitAccountType} of the sale transaction. Used with debit card only
    ///
    public void setDebitAccountType(DebitAccountType debitAccountType) {
        this.debitAccountType = debitAccountType;
    }

    /// <summary>
    /// Gets the first digit of the pan number - to get the card type before masking.
    /// </summary>
    public int getFirstDigitOfPan() {
        // Stays 0 until set; as a primitive int, an unset value cannot be told apart from a real
        // first digit of 0.
        return firstDigitOfPan;
    }

    /**
     * Sets the first digit of the pan number - to get the card type before masking.
     *
     * @param firstDigitOfPan
     */
    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    /**
     * Gets the Device serial
     */
    public String getSerial() {
        return serial;
    }

    /// <summary>
    /// Sets the Device serial
    /// </summary>
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Gets the customer InputMethod e.g. swipe, key entry, contactless or emv
     */
    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    /**
     * Sets the customer InputMethod e.g. swipe, key entry, contactless or emv
     *
     * @param transactionInputMethod input method
     */
    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    /// <summary>
    /// Gets the bool indicating whether the transaction is a signature or pin.
    /// </summary>>
    public boolean isSignatureRequired() {
        // False until set, since the field is a primitive boolean.
        return isSignatureRequired;
    }

    /// <summary>
    /// Sets the bool indicating whether the transaction is a signature or pin.
    /// </summary>>
    public void setSignatureRequired(boolean isSignatureRequired) {
        this.isSignatureRequired = isSignatureRequired;
    }

    /**
     * @return the SignatureCollection of this transaction
     */
    public SignatureCollection getSignatureCollection() {
        return this.signatureCollection;
    }

    /**
     * @param signatureCollection Set SignatureCollection
     */
    public void setSignatureCollection(SignatureCollection signatureCollection) {
        this.signatureCollection = signatureCollection;
    }

    /**
     * Gets the CoreSecureCard info.
     */
    public CoreSecureCard getCoreSecureCard() {
        return coreSecureCard;
    }

    /**
     * Sets the CoreSecureCard info.
     *
     * @param coreSecureCard secure card info
     */
    public void setCoreSecureCard(CoreSecureCard coreSecureCard) {
        this.coreSecureCard = coreSecureCard;
    }

    /**
     * Gets the SaleRequestType
     */
    public SaleRequestType getSaleRequestType() {
        return saleRequestType;
    }

    /**
     * Sets the SaleRequestType
     */
    public void setSaleRequestType(SaleRequestType saleRequestType) {
        this.saleRequestType = saleRequestType;
    }

    /**
     * Gets the TerminalCategory
     */
    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    /// <summary>
    /// Sets the TerminalCategory
    /// </summary>
    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    /// <summary>
    /// Sets the DelayedAuthEnabled condition.
    /// </summary>>
    public void setDelayedAuthEnabled(boolean delayedAuthEnabld) {
        this.isDelayedAuthEnabled = delayedAuthEnabld;
    }

    /// <summary>
    /// Gets the DelayedAuthEnabledstatus.
    /// </summary>>
    public boolean isDelayedAuthEnabled() {
        // False until set, since the field is a primitive boolean.
        return this.isDelayedAuthEnabled;
    }

    /// <summary>
    /// Sets the gift card option.
    /// </summary>>
    public void setGiftCard(boolean isGiftCard) {
        this.isGiftCard = isGiftCard;
    }

    /// <summary>
    /// Gets the gift card.
    /// </summary>>
    public boolean isGiftCard() {
        return this.isGiftCard;
    }

    /// <summary>
    /// Sets the fallbackReason.
    /// </summary>
    /// <param name="fallbackReason">
    /// FallbackReason state can be passed here.
    /// </param>
    public void setFallbackReason(FallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    /// <summary>
    /// Gets the fallbackReason.
    /// </summary>>
    public FallbackReason getFallbackReason() {
        return fallbackReason;
    }

    /// <summary>
    /// Sets the device firmware version
    /// </summary>>
    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    /// <summary>
    /// Gets the device firmware version.
    /// </summary>>
    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    ///CoreEmvType - Contact/contactless
    /// <summary>
    /// Sets the CoreEmvType
    /// </summary>
    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    ///CoreEmvType - Contact/contactless
    /// <summary>
    /// Gets the CoreEmvType
    /// </summary>
    public CoreEmvType getEmvType() {

        return emvType;
    }

    /**
     * Sets the date time
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Gets date time
     */
    public String getDateTime() {
        return this.dateTime;
    }

    /**
     * Gets masked pan
     */
    public String getMaskedPAN() {
        return this.maskedPAN;
    }

    /**
     * Sets masked pan
     */
    public void setMaskedPAN(String maskedPan) {
        // Stored as given; nothing here masks or checks the value.
        this.maskedPAN = maskedPan;
    }

    /**
     * Sets the expiryDate.
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Gets the expiryDate.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Sets the encryptedPinBlock.
     */
    public void setEncryptedPinBlock(String encryptedPinBlock) {
        // Stored as given; nothing here ties the pin block to the key serial number set through
        // setPinBlockKsn.
        this.encryptedPinBlock = encryptedPinBlock;
    }

    /**
     * Gets the encryptedPinBlock.
     */
    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    /**
     * Sets the pinKSN.
     */
    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }

    /**
     * Gets the pinKSN.
     */
    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

    public List<CoreCustomField> getCustomFields() {
        // Null until setCustomFields is called, not an empty list.
        return customFields;
    }

    public void setCustomFields(List<CoreCustomField> customFields) {
        // Keeps the caller's list itself, not a copy, so later edits to that list change this
        // sale.
        this.customFields = customFields;
    }

    public Boolean getContactlessMsr() {
        // Boxed Boolean; null until set, and unboxing a null throws.
        return isContactlessMsr;
    }

    public void setContactlessMsr(Boolean contactlessMsr) {
        isContactlessMsr = contactlessMsr;
    }

    public DownGradeType getDownGradeType() {
        return downGradeType;
    }

    public void setDownGradeType(DownGradeType downGradeType) {
        this.downGradeType = downGradeType;
    }

    /**
     * Gets the CardRequestTimeout.
     */
    public int getCardRequestTimeout() {
        // 0 until set; no range is checked here.
        return cardRequestTimeout;
    }

    /**
     * Sets the CardRequestTimeout.
     */
    public void setCardRequestTimeout(int cardRequestTimeout) {
        // Accepts any int, including zero and negatives.
        this.cardRequestTimeout = cardRequestTimeout;
    }
}
