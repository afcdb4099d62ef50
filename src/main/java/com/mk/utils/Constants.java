/*
 * Holds the app's shared constants: preference and message key names, service base addresses and
 * report endpoints, asset page names, and integer codes for status, keys, requests and messages.
 * The one piece of mutable state is Env, which setEnvironment changes and getServiceURL reads to
 * choose a base address. The endpoint fields built with getServiceURL are static finals, so they
 * are fixed when the class is first loaded, using Env's value at that moment; calling
 * setEnvironment later changes only later results of getServiceURL.
 */
package com.mk.utils;

public class Constants {
	/**
	 * Name of the preferences store shared across the app.
	 */
	public static final String APP_PREFERENCES = "DriveLinQ";

    /**
     * The three environment codes that getServiceURL switches on; only ENV_LIVE and ENV_INSTALL
     * get their own base address.
     */
    public static final int ENV_LIVE = 0, ENV_INSTALL = 1, ENV_PROD = 2;
    /**
     * Starts at ENV_PROD, so until setEnvironment is called, getServiceURL returns the plain base
     * address. It is declared before the getServiceURL-based fields, so those fields see this
     * default when the class loads.
     */
    public static int Env = ENV_PROD;

    /**
     * Key names used in stored or exchanged key/value data; the values are the literal key
     * strings, so renaming one breaks reading anything already saved under the old key.
     */
    public static final String ACTION = "action";
    public static final String SHIFTREPORT = "ShiftReport";
    public static final String VEHICLE = "Vehicle";
    public static final String PERIPHERALS = "Peripherals";
    public static final String FLEET = "Fleet";
    public static final String COMPANY = "Company";
    public static final String PHONE = "Phone";
    public static final String DRIVER_ID = "DriverId";
    /**
     * Kept apart from DRIVER_ID, so a registered driver id and the current driver id are stored
     * under different keys.
     */
    public static final String REGISTERED_DRIVER_ID = "RegDriverId";
    public static final String POS_PROCESSOR = "ProcessorID";
    public static final String TL_USER = "TLUser";
    public static final String TL_PWD = "TLPwd";
    public static final String COMPANY_DESC = "CompanyDesc";
    /**
     * Three key names for one remote service entry: its address, its API part and its key.
     */
    public static final String ARCUS_URL = "arcus";
    public static final String ARCUS_API = "api";
    public static final String ARCUS_KEY = "key";
    public static final String COMMISSION = "Commission";
    public static final String CURRENCY = "Currency";
    public static final String TAX = "Tax";
    public static final String INCLUDED_TAX = "TaxIncludedToFare";
    public static final String LANGUAGE = "Language";
    public static final String CONFIG = "Config";
    public static final String CONFIG_XML = "Config.xml";
    /**
     * The constant is named PASSWORD but its stored key string is "Allow"; code that reads the key
     * by its string must use "Allow".
     */
    public static final String PASSWORD = "Allow";
    public static final String KEEP = "Keep";
    public static final String LAST_CHECK = "LastCheck";
    /**
     * Six numbered key names for separate sets of stored items; the first one has no number
     * suffix.
     */
    public static final String FLAGS = "SetItems";
    public static final String FLAGS2 = "SetItems2";
    public static final String FLAGS3 = "SetItems3";
    public static final String FLAGS4 = "SetItems4";
    public static final String FLAGS5 = "SetItems5";
    public static final String FLAGS6 = "SetItems6";
    /**
     * Key names for the communication setup and its timing and retry limits.
     */
    public static final String COMM_SETUP = "CommsSetup";
    public static final String RESTART = "Restart";
    public static final String DEVICE_UUID = "DeviceUUID";
    public static final String ENCRYPT_KEY = "EncryptKey";
    public static final String CHANNEL = "Channel";
    public static final String COMM_WAIT_FOR_ACK_TIME = "WaitForACKTime";
    public static final String COMM_PING_RESP_TIME = "PINGRespTime";
    public static final String COMM_MAX_RETRIES = "MaxRetrans";
    public static final String COMM_PING_MAX_RETRIES = "PINGMaxRetrans";
    /**
     * Four host/port key pairs; the first pair carries no number, and the others are numbered from
     * 2 to 4.
     */
    public static final String HOST_1 = "Host";
    public static final String HOST_2 = "Host2";
    public static final String HOST_3 = "Host3";
    public static final String HOST_4 = "Host4";
    public static final String HOST_PORT_1 = "HostPort";
    public static final String HOST_PORT_2 = "HostPort2";
    public static final String HOST_PORT_3 = "HostPort3";
    public static final String HOST_PORT_4 = "HostPort4";
    public static final String ERROR = "Error";
    public static final String TOINSTALL = "ToInstall";
    public static final String TAG = "Tag";
    /**
     * Key values used as defaults; DEFAULT_MONERIS_KEY below takes the same value as
     * DEFAULT_MKC_PDN_KEY.
     */
    public static final String DEFAULT_KEY = "YOUR_DEFAULT_KEY";
    public static final String DEFAULT_MKC_PDN_KEY = "YOUR_PDN_KEY";
    public static final String X_BOOK = "book";
    public static final String X_CBOOK = "cbook";
    public static final String CONFIG_ZONESELECT = "ZoneSelect";


    /**
     * Fixed base addresses, each ending in "/" so that relative paths can be appended directly.
     */
    public static final String URL_DRIVELINQ_LIVE = "https://live.service.example/";
    public static final String URL_DRIVELINQ_TEST = "https://test.service.example/";
    public static final String URL_DRIVELINQ_SANDBOX = "https://sandbox.service.example/";
    public static final String URL_DRIVELINQ_PORTAL = "https://portal.service.example/";
    public static final String URL_DRIVELINQ = "https://service.example/";
    public static final String URL_DRIVELINQ_2080 = "http://service.example:2080/";
    /**
     * Built from the port-2080 base rather than from getServiceURL, so it is not affected by Env.
     */
    public static final String URL_REPORT_2080 = URL_DRIVELINQ_2080 + "LinQ/in.asmx/Report";
    public static final String URL_DRIVELINQ_INSTALL = "https://install.service.example/";

    public static final String DEFAULT_MONERIS_KEY = DEFAULT_MKC_PDN_KEY;

    /**
     * Key names for storing update progress and the time of the last check.
     */
    public static final String PREFS_CUR_UPDATE = "PREFS_CUR_UPDATE";
    public static final String PREFS_LAST_CHECK = "LAST_CHECK";

    /**
     * Credentials and host for the update server.
     */
    public static final String UPDATE_PWD = "YOUR_UPDATE_PASSWORD";
    public static final String UPDATE_USR = "YOUR_UPDATE_USER";
    public static final String UPDATE_SERVER = "updates.example";
    /**
     * These four addresses call getServiceURL during class initialization. With Env at its
     * ENV_PROD default, each one becomes the plain base address followed by its path, and later
     * setEnvironment calls leave them unchanged.
     */
    public static final String URL_MEDIA_IN = getServiceURL() + "interact/in.asmx/Report";
    public static final String URL_MEDIA_OUT = getServiceURL() + "interact/boxes";
    public static final String URL_UPDATE = getServiceURL() + "Media/Android/Update.xml";
    public static final String URL_REPORT = getServiceURL() + "LinQ/in.asmx/Report";
    /**
     * Unlike its neighbours, this value is a name and is not built from the service address.
     */
    public static final String URL_EVENTRECORDING = "UrlEventRecording";
    public static final String URL_NOTIFY = getServiceURL() + "LinQ/Notify.aspx";
    /**
     * Two configuration update addresses on different hosts, both fixed and independent of Env.
     */
    public static final String UPDATE_SERVER_URL = "http://config.example/newconfig";
    public static final String UPDATE_SERVER_URL1 = "http://updates.example/newconfig";

    /**
     * System property name, passed through as a literal string.
     */
    public static final String NETWORK_RESTORE_DELAY_PROP_NAME = "android.telephony.apn-restore";

    /**
     * Key names for device details and for extras carrying a toast, content and media addresses.
     */
    public static final String DEVICE_MADE = "Manufacturer";
    public static final String DEVICE_MODEL = "Model";
    public static final String TOAST = "toast";
    public static final String CONTENT = "content";
    public static final String MEDIA_IN_URL = "mediaInurl";
    public static final String MEDIA_OUT_URL = "mediaOuturl";

    /**
     * Notification codes: 0 means no action and 1 asks for a restart.
     */
    public static final int NOTIFY_NONE = 0;
    public static final int NOTIFY_RESTART = 1;

    /**
     * Base address for the app's bundled assets; the PAGE_ names that follow are relative file
     * names meant to be joined to a base such as this one.
     */
    public static final String URL_MAIN = "file:///android_asset/";
    public static final String PAGE_MENU = "Menu.htm";
    public static final String PAGE_LIST = "List.htm";
    public static final String PAGE_POS = "Payment.htm";
    public static final String PAGE_POPUP = "Popup.htm";
    public static final String PAGE_REQUEST = "Request.htm";
    public static final String PAGE_RESPONSE = "Response.htm";
    public static final String PAGE_MANIFEST = "Manifest.htm";
    public static final String PAGE_REGISTRATION = "Registration.aspx";
    public static final String PAGE_LANGUAGE = "Language.htm";
    public static final String PAGE_CONFIG = "Config.aspx";
    public static final String PAGE_UPDATE = "Update.aspx";
    public static final String PAGE_VEHICLE_VALIDATION = "Vehicle.aspx";
    public static final String PAGE_CONFIG_FILES = "ConfigFiles.aspx";
    public static final String PAGE_PORTAL = "portal.htm";
    public static final String PAGE_JOBS_UNASSIGNED = "JobsUnassigned.htm";
    public static final String PAGE_JOBS_PREASSIGNED = "JobsPreassigned.htm";
    public static final String PAGE_JOBS_NEXT_HOURS = "JobsNextHours.htm";
    public static final String PAGE_JOBS_NEXT_DAY = "JobsNextDay.htm";
    public static final String PAGE_ACTIVE_JOBS = "ActiveJobs.htm";
    public static final String PAGE_JOBDETAILS = "JobDetails.htm";
    public static final String PAGE_VEHICLE = "Vehicle.htm";
    public static final String PAGE_PASSENGER = "Passenger.htm";
    public static final String PAGE_JOBHISTORY = "JobHistory.htm";
    public static final String PAGE_ABOUT = "About.htm";
    public static final String PAGE_NETWORK = "Network.htm";
    public static final String PAGE_MAIL = "Mail.htm";
    public static final String PAGE_JOB = "Job.htm";
    public static final String PAGE_FORMLIST = "FormList.htm";
    public static final String PAGE_FORM = "Form.htm";
    public static final String PAGE_INTERNAL = "Internal.htm";
    public static final String PAGE_LANDING = "Landing.htm";
    public static final String PAGE_CONFIGURATION = "Configuration.htm";
    public static final String PAGE_PERIPHERALS = "Peripherals.htm";
    public static final String PAGE_RECEIPT = "Receipt.htm";
    public static final String PAGE_TRANSACTIONS = "Transactions.htm";
    public static final String PAGE_WINDOW = "Window.htm";
    public static final String PAGE_COMPANIES = "local.htm";
    public static final String PAGE_DISCLAIMER = "Caution.htm";
    public static final String PAGE_GPS = "GPS.htm";
    public static final String PAGE_CODE = "Code.htm";
    public static final String PAGE_BID = "Bid.htm";
    public static final String PAGE_BIDLIST = "BidList.htm";
    public static final String PAGE_WAITING = "Waiting.htm";
    public static final String PAGE_MAP = "Map.htm";
    public static final String PAGE_SUPERVISOR = "Supervisor.htm";
    public static final String PAGE_CITYSTATUS = "CityStatus.htm";
    public static final String PAGE_MONITOR = "Monitor.htm";
    public static final String PAGE_CITY = "City.htm";
    public static final String PAGE_PIM = "PIM.htm";
    public static final String PAGE_ZONEPOSITION = "ZonePosition.htm";
    public static final String PAGE_PIMDIAG = "PIMDiag.htm";
    public static final String PAGE_CURB = "CURB.htm";
    public static final String PAGE_SHIFTREPORT = "ShiftReport.htm";
    public static final String PAGE_FAREOFFER = "FareOffer.htm";
    public static final String PAGE_MAILDETAILS = "MailDetails.htm";
    public static final String PAGE_LOGIN_WITH_VEH = "LoginWithVehicle.htm";
    /**
     * Key names for saved state and its time stamp, file and address extras, the device name, and
     * the media folder, which ends in "/" so a file name can be appended.
     */
    public static final String STATE = "State";
    public static final String STATE_TIMESTAMP = "TimeStamp";
    public static final String FILE = "file";
    public static final String URL = "url";
    public static final String DEVICE_NAME = "device_name";
    public static final String FOLDER_MEDIA = "Media/";

    /**
     * Consecutive status codes from 0 to 10. They share numbers with other code groups here
     * (STATUS_ENROUTE and KEY_NOSHOW are both 5), so a value means something only together with
     * the field it was read from.
     */
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_IDLE = 2;
    public static final int STATUS_LOGGED_IN = 3;
    public static final int STATUS_BOOKED_IN = 4;
    public static final int STATUS_ENROUTE = 5;
    public static final int STATUS_HIRED = 6;
    public static final int STATUS_PAYMENT = 7;
    public static final int STATUS_WAITING = 8;
    public static final int STATUS_SUSPENDED = 9;
    public static final int STATUS_CHARGE_VERIFY = 10;

    /**
     * Key codes with fixed, non-consecutive values; each value is matched exactly, so none may be
     * renumbered.
     */
    public static final int KEY_VOID = 50;
    public static final int KEY_NOSHOW = 5;
    public static final int KEY_CALLOUT = 6;
    public static final int KEY_ONBOARD = 2;
    public static final int KEY_ONSCENE = 29;
    public static final int KEY_SOONCLEAR = 62;
    public static final int KEY_DROPOFF = 13;
    public static final int KEY_RECEIVED = 80;

    /**
     * Request codes from 1 to 7 for activity results; RESULT_SPEECH belongs to this group even
     * though its name says RESULT.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_LOGIN = 3;
    public static final int RESULT_SPEECH = 4;
    public static final int REQUEST_SCREENSHARE = 5;
    public static final int REQUEST_TTS = 6;
    public static final int REQUEST_PINDIRECT = 7;

    /**
     * A separate code from KEY_ONSCENE (29); the two values are not interchangeable.
     */
    public static final int CODE_ONSCENE = 8;

    /**
     * Message type codes from 1 to 5. They overlap numerically with the REQUEST_ codes, so the two
     * groups cannot be told apart by value alone.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * There is no range check: any value other than ENV_LIVE or ENV_INSTALL makes getServiceURL
     * behave as it does for ENV_PROD.
     */
    public static void setEnvironment(int env) {
        Env = env;
    }

    /**
     * Maps Env to a base address: 0 gives the live address, 1 gives the install address, and any
     * other value (2, or an unknown one such as 7) gives the plain base address.
     */
    public static String getServiceURL() {
       if(Env == ENV_LIVE) return URL_DRIVELINQ_LIVE;
       else if(Env == ENV_INSTALL) return URL_DRIVELINQ_INSTALL;
       else return URL_DRIVELINQ;
    }
}
