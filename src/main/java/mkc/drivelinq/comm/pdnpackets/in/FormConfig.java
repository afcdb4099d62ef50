/*
 * Serializable description of a form's layout, SubType 1: a title, a type code, a number, three
 * display switches and a list of FormField entries, plus optional collection numbers, a version
 * and a timestamp. The counts and lists are independent fields, so a writer must keep
 * NumberOfFields and Fields consistent itself.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Defines the layout of a form
 */

public class FormConfig implements Serializable {
	private static final long serialVersionUID = -7294487981980947436L;
	/**
	 * TYPE_ codes are char values declared out of numeric order and with gaps: TYPE_TRIP_STAT is
	 * 34 but follows TYPE_FUEL_REPORT at 35, and 0, 1 and 37 to 39 are unused, so check the
	 * numbers, not the order, before adding one.
	 */
	public static final char TYPE_NORMAL = 2;
	public static final char TYPE_TAXI_TAB = 5;
	public static final char TYPE_CREDIT_CARD = 3;
	public static final char TYPE_CREDIT_CARD_AUTH = 4;
	public static final char TYPE_DRIVER_ID = 6;
	public static final char TYPE_ACCOUNT = 7;
	public static final char TYPE_CASH = 8;
	public static final char TYPE_METER_STATS = 9;
	public static final char TYPE_SOON_CLEAR = 10;
	public static final char TYPE_BANK_CARD = 11;
	public static final char TYPE_DRIVER_SUPERVISORY = 12;
	public static final char TYPE_CARD_BAL_REQ = 13;
	public static final char TYPE_PAYMENT_SELECT = 14;
	public static final char TYPE_CREDIT_CARD_PREAUTH = 15;
	public static final char TYPE_RESERVED_16 = 16;
	public static final char TYPE_POS_CREDIT = 17;
	public static final char TYPE_POS_PREAUTH = 18;
	public static final char TYPE_CC_COMPLETE = 19;
	public static final char TYPE_DC_COMPLETE = 20;
	public static final char TYPE_RESERVED_21 = 21;
	public static final char TYPE_POS_REFUND = 22;
	public static final char TYPE_POS_PASSENGER = 23;
	public static final char TYPE_VOUCHER = 24;
	public static final char TYPE_ETA = 25;
	public static final char TYPE_FLAG_TRIP = 26;
	public static final char TYPE_MILEAGE = 27;
	public static final char TYPE_D_BOOK_HOLD = 28;
	public static final char TYPE_TPO1 = 29; 
	public static final char TYPE_HMO1 = 30;
	public static final char TYPE_DEST_FORM = 31;
	public static final char TYPE_PASS_COUNT = 32;
	public static final char TYPE_EPIN = 33;
	public static final char TYPE_FUEL_REPORT = 35;
	public static final char TYPE_TRIP_STAT = 34;
	public static final char TYPE_TRIP_CHARGES = 36;
	public static final char TYPE_PHONE_NUMBER = 42;
	public static final char TYPE_STOP = 45;
	public static final char TYPE_C_BORD_CREDIT_FORM = 43;
	public static final char TYPE_DESTINATION_ADDRESS = 44;
	public static final char TYPE_MUST_AUTH = 46;
	public static final char TYPE_TEXT_FORM = 40;
	public static final char TYPE_AMOUNT_REPORT_FORM = 41;
	/**
	 * The ID_ constants 200 to 202 lie above every TYPE_ code, the highest being 46, so the two
	 * sets never share a value.
	 */
	public static final char ID_AMOUNT_REPORT_FORM = 200;
	public static final char ID_FLAT_RATE_FORM = 201;
	public static final char ID_VEH_INSPECTION = 202;

    public static final char SubType = 1;
    public String Title = "";
    /**
     * Type is an int; assigning a char constant widens it, e.g. Type = TYPE_CASH stores 8.
     */
    public int Type;
    public int Number;
    /**
     * Indicates this a "select one of" field.
     */
    public boolean Collection = false;
    /**
     * Indicates this should not be displayed by MDT.
     */
    public boolean Hidden = false;
    /**
     * Indicates this should display a VirtualTotal.
     */
    public boolean VirtualTotal = false;
    /**
     * NumberOfFields is a separate count, not derived from Fields, which is null until a list is
     * assigned.
     */
    public int NumberOfFields;
    public ArrayList<FormField> Fields = null;
    /**
     * CollectionNumbers is null unless set, and nothing here ties its length to NumberOfFields.
     */
    public int[] CollectionNumbers = null;
    public int Version;
    public long TimeStamp;
}
