// Stand-in for the Core payment SDK class com.elvevo.core.CoreResponse (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Payment host answer to a transaction. Code "A" means approved; the SDK fills the fields from
 * the host reply.
 */
public class CoreResponse extends ResponseJson implements Serializable {
    protected String code;
    protected String description;
    protected String uniqueRef;
    protected String approvalCode;
    protected String currency;
    protected String cardNumber;
    protected String cardReferenceNumber;
    protected String cardType;
    protected String dateTime;
    protected BigDecimal authorizedAmount;
    protected ResponseCode cvvResponseCode;
    protected ResponseCode avsResponseCode;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardReferenceNumber() {
        return cardReferenceNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public ResponseCode getCVVResponseCode() {
        return cvvResponseCode;
    }

    public ResponseCode getAVSResponseCode() {
        return avsResponseCode;
    }

    /**
     * A one-letter verification result (CVV or AVS) as sent by the host.
     */
    public static class ResponseCode implements Serializable {
        private final String value;

        public ResponseCode(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
