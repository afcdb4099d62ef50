// Stand-in for com.tellalix.cardeasemobile.CardEaseMobileErrorCode (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * An SDK error with its numeric code; the nested enums group the codes by area.
 */
public interface CardEaseMobileErrorCode {
    int getCode();

    enum ConfigurationErrorCode implements CardEaseMobileErrorCode {
        NotInitialised(1002), AnotherOperationInProgress(1008), PinPadNotConnected(1010),
        PinPadAlreadyConnected(1011), TmsUpdateRequired(1012), PinPadCheckRequired(1013);

        private final int code;

        ConfigurationErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum PortCommsConnectionErrorCode implements CardEaseMobileErrorCode {
        NoPinPadSelected(4003), PinPadNotPairedOrConnected(4006);

        private final int code;

        PortCommsConnectionErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum StorageErrorCode implements CardEaseMobileErrorCode {
        UnableToWriteToDatabase(9004);

        private final int code;

        StorageErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum TransactionErrorCode implements CardEaseMobileErrorCode {
        ServerCommunicationError(5002), AmountInvalid(5006), TransactionRequestNotPermitted(5029);

        private final int code;

        TransactionErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum PinPadCommandErrorCode implements CardEaseMobileErrorCode {
        PinPadNotConnected(3015);

        private final int code;

        PinPadCommandErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum PropertyFormatErrorCode implements CardEaseMobileErrorCode {
        InvalidPinPad(2001), InvalidTerminalId(2002), InvalidTransactionKey(2003);

        private final int code;

        PropertyFormatErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
