/*
 * Serializable definition of one form field: a title, three display switches, a length, and int
 * Type and Fill codes. The TYPE_ and FILL_ char constants declared here widen into those ints when
 * assigned, while the METH_ constants form a separate set of digit characters.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class FormField implements Serializable {
	private static final long serialVersionUID = -6149501119827717258L;
        
    /**
     * FILL_ codes mix decimal and hex literals and are declared out of order; converted, they
     * cover each value 0 to 69 exactly once, e.g. FILL_ETA 0x23 is 35 and FILL_DBOOK_HOLD 0x31 is
     * 49, plus FILL_KEEP_IT at 0xff, which is 255, so a new code must avoid all of these.
     */
    public static final char FILL_MANUALLY_ENTERED = 0;
    public static final char FILL_CC_TRACK2_ACC_NUM = 1;
    public static final char FILL_CC_TRACK2_EXP_DATE = 2;
    public static final char FILL_CC_TRACK2_ENCRYPT_DATA = 3;
    public static final char FILL_CC_TRACK1_NAME = 4;
    public static final char FILL_CC_TRANS_TYPE = 5;
    public static final char FILL_CARD_SWIPED_FLAG = 6;
    public static final char FILL_CARD_AUTH_NUMBER = 7;
    public static final char FILL_CARD_SEQ_NUM = 8;
    public static final char FILL_DRIVER_ID_DRIVER_NUM = 9;
    public static final char FILL_DRIVER_ID_PIN = 10;
    public static final char FILL_TTAB_PRI_ACCOUNT_NUM = 11;
    public static final char FILL_TTAB_EXPIRY = 12;
    public static final char FILL_TTAB_GEMINI = 13;
    public static final char FILL_TTAB_REF_1 = 14;
    public static final char FILL_TTAB_REF_2 = 15;
    public static final char FILL_CURRENT_DATE = 16;
    public static final char FILL_CURRENT_TIME = 17;
    public static final char FILL_ODOMETER = 18;
    public static final char FILL_FARE_AMOUNT = 19;
    public static final char FILL_TIP_AMOUNT = 20;
    public static final char FILL_TOTAL_AMOUNT = 21;
    public static final char FILL_ACCOUNT_NUM = 22;
    public static final char FILL_TOLLS = 23;
    public static final char FILL_QUANTITY = 24;
    public static final char FILL_CHARGE_ID = 25;
    public static final char FILL_TOTAL_FARES = 26;
    public static final char FILL_TOTAL_TAX = 27;
    public static final char FILL_TOTAL_EXTRAS = 28;
    public static final char FILL_TRIPS = 29;
    public static final char FILL_UNITS = 30;
    public static final char FILL_PAID_DISTANCE = 31;
    public static final char FILL_TOTAL_DISTANCE = 32;
    public static final char FILL_ZONE_ID = 34;
    public static final char FILL_REQ_BY_VEH_OR_ZONE = 39;
    public static final char FILL_VEH_OR_ZONE = 40;
    public static final char FILL_DEBIT_TRANS_ID = 36;
    public static final char FILL_DEBIT_APPROVE_NUM = 37;
    public static final char FILL_DEBIT_CARD_TYPE = 38;
    public static final char FILL_VIRTUAL_TOTAL_FLD = 33;
    public static final char FILL_ETA = 0x23;
    public static final char FILL_TEXT = 0x3A;
    public static final char FILL_EMAIL = 0x39;
    public static final char FILL_FLAG_TRIP_REQ = 48;
    public static final char FILL_DBOOK_HOLD = 0x31;
    public static final char FILL_VOUCHER = 50;
    public static final char FILL_START_DIST = 51;
    public static final char FILL_END_DIST = 52;
    public static final char FILL_SSN = 53;
    public static final char FILL_AMOUNT_TO_APPROVE = 54;
    public static final char FILL_DISCOUNT = 55;
    public static final char FILL_NUM_PASSENGERS = 56;
    public static final char FILL_DISTANCE_TRAVELLED = 63;
    public static final char FILL_FEE = 43;
    public static final char FILL_SERVICE_TYPE = 0x44;
    public static final char FILL_LATITUDE = 0x41;
    public static final char FILL_LONGITUDE = 0x42;
    public static final char FILL_FUEL_RANGE = 60;
    public static final char FILL_ZIP_CODE = 46;
    public static final char FILL_ADDRESS = 64;
    public static final char FILL_EXTRAS_AMOUNT = 0x2D;
    public static final char FILL_TAX_AMOUNT = 0x2C;
    public static final char FILL_CCARD_CCV2 = 0x2F;
    public static final char FILL_ESTIMATE = 0x43;
    public static final char FILL_PAY_SUBTYPE = 0x45;
    public static final char FILL_CARD_RAW_TRACK_1 = 0x29;
    public static final char FILL_CARD_RAW_TRACK_2 = 0x2A;
    public static final char FILL_KEEP_IT = 0xff;
    public static final char FILL_DETACH_FROM_JOB = 0x3b;
    public static final char FILL_CBORD_SCHOOL_ID = 0x3e;
    public static final char FILL_PHONE_NUMBER = 0x3d;
    
    /**
     * METH_ values are the digit characters '0' to '3', whose char values are 48 to 51, so they
     * equal the numbers 0 to 3 only after subtracting '0'; comparing with an int 0 never matches
     * METH_MANUAL.
     */
    public static final char METH_MANUAL = '0';
    public static final char METH_MDT_SWIPE = '1';
    public static final char METH_RFID_TAP = '2';
    public static final char METH_RFID_SWIPE = '3';
    
    /**
     * TYPE_ codes are the plain values 0 to 9, unlike the digit characters of METH_, so TYPE_ASCII
     * is 0 and equals the int default of Type.
     */
    public static final char TYPE_ASCII = 0;
    public static final char TYPE_NUMERIC = 1;
    public static final char TYPE_ALPHA = 2;
    public static final char TYPE_COST = 3;
    public static final char TYPE_EXP = 4;
    public static final char TYPE_DATE = 5;
    public static final char TYPE_TIME = 6;
    public static final char TYPE_ASCII_PW = 7;
    public static final char TYPE_NUMERIC_PW = 8;
    public static final char TYPE_MULTI_LINE_ASCI = 9;
    
    
    
    
    
        
    /**
     * Title has no initializer and stays null until assigned, unlike the boolean switches below,
     * which start false.
     */
    public String Title;
    public boolean Hidden = false;
    public boolean Protected = false;
    public boolean Required = false;
    /**
     * Length, Type and Fill are ints defaulting to 0, so an unassigned field reads as TYPE_ASCII
     * and FILL_MANUALLY_ENTERED; assigning FILL_ETA stores 35.
     */
    public int Length;
    public int Type;
    public int Fill;
}
