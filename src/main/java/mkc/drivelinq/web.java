package mkc.drivelinq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mk.media.VoiceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mkc.drivelinq.config.Forms;
import mkc.drivelinq.config.MeterRules;
import mkc.drivelinq.config.Settings;
import mkc.drivelinq.config.Zones;
import mkc.drivelinq.config.captions.Captions;
import mkc.drivelinq.config.frames.Frames;
import mkc.drivelinq.config.keys.Keys;
import mkc.drivelinq.config.links.Links;
import mkc.drivelinq.config.menu.MenuItems;
import mkc.drivelinq.config.menu.Menus;
import mkc.drivelinq.config.menu.Shortcuts;
import mkc.drivelinq.config.requests.Requests;
import mkc.drivelinq.config.view.Internet;
import mkc.drivelinq.config.zones.PricingZoneGrid;
import mkc.drivelinq.config.zones.ZoneGrid;
import mkc.drivelinq.peripherals.Symbols;
import mkc.drivelinq.support.EventLog;
import mkc.external.gps.GPS;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bribetix.BribeTix;
import com.common.updater;
import com.eldatro.PassThrough;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.image.Imagine;
import com.map.MapMarker;
import com.map.MapControl;
import com.map.gmap.MapFactor;
import com.melrelio.tripservice.PaymentEvent;
import com.melrelio.tripservice.TSConfig;
import com.melrelio.tripservice.TripService;
import com.mk.activities.RequestManager;
import com.mk.arcus.Arcus;
import com.mk.events.EventsRecorder;
import com.mk.events.EventsReporter;
import com.mk.fragments.Disclaimer;
import com.mk.fragments.Important;
import com.mk.fragments.RatingPanel;
import com.mk.fragments.VehDrvSelect;
import com.mk.fragments.Waiting;
import com.mk.fragments.initPanel;
import com.mk.receivers.ReceiverNMEAMessage;
import com.mk.taxilinq.TLDownload;
import com.mk.taxilinq.TLsetup;
import com.mk.tracker.Tracker;
import com.mk.tracker.service.gps.GPSLogger;
import com.mk.utils.Constants;
import com.mk.activities.EntryActivity;
import com.mk.activities.TTSActivity;
import com.mk.receivers.ReceiverAlarm;
import com.mk.services.GcmIntentService;
import com.mk.services.InputService;
import com.mk.services.LocalService;
import com.mk.services.MeterViewService;
import com.mk.services.ShortcutService;
import com.mk.utils.Watcher;
import com.peltanex.UsbCommunicationManager;
import com.syraren.ArroView;
import com.tellalix.CCall;
import com.vellator.NGP;
import com.vellator.PIMHandler;
import com.vellator.PIMInterface;
import com.welbenix.android.taximeter.ITaximeter;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.cmi.Ingenico;
import mkc.drivelinq.comm.AppNotify;
import mkc.drivelinq.comm.CRC16;
import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsDebug;
import mkc.drivelinq.comm.pdnpackets.in.CodeMessages;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.MDTSync;
import mkc.drivelinq.comm.pdnpackets.in.QueryMessages;
import mkc.drivelinq.comm.pdnpackets.in.ReqConfig;
import mkc.drivelinq.comm.pdnpackets.in.VoiceReqText;
import mkc.drivelinq.comm.pdnpackets.in.ZoneRecord;
import mkc.drivelinq.comm.pdnpackets.in.ZoneText;
import mkc.drivelinq.comm.pdnpackets.in.ZoneView;
import mkc.drivelinq.comm.pdnpackets.in.ZoneViewRecord;
import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;
import mkc.drivelinq.comm.pdnpackets.in.inCommandMsg;
import mkc.drivelinq.comm.pdnpackets.in.inFormRequest;
import mkc.drivelinq.comm.pdnpackets.in.inJobCancel;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inMessageResponse;
import mkc.drivelinq.comm.pdnpackets.in.inPacketStatus;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inSystemBroadcast;
import mkc.drivelinq.comm.pdnpackets.in.inSystemConfig;
import mkc.drivelinq.comm.pdnpackets.in.inSystemControl;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.in.inTripId;
import mkc.drivelinq.comm.pdnpackets.in.inVehDataMsg;
import mkc.drivelinq.comm.pdnpackets.in.inVoiceGrant;
import mkc.drivelinq.comm.pdnpackets.in.inZonePosition;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.comm.pdnpackets.in.serviceType;
import mkc.drivelinq.comm.pdnpackets.out.VersionRecord;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outMdtConfiguration;
import mkc.drivelinq.comm.pdnpackets.out.outVersionDetails;
import mkc.drivelinq.config.CityGridItem;
import mkc.drivelinq.config.POSConfig;
import mkc.drivelinq.config.Rate;
import mkc.drivelinq.config.Vendor;
import mkc.drivelinq.config.captions.Caption;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.config.keys.Key;
import mkc.drivelinq.config.links.Link;
import mkc.drivelinq.config.view.Loc;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.CURB;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.peripherals.Rooflight;
import mkc.drivelinq.peripherals.Template;
import mkc.drivelinq.peripherals.config.CommManager;
import mkc.drivelinq.peripherals.config.TaxiLinQList;
import mkc.drivelinq.peripherals.webRequest;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.updater.Reporter;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The central screen. Its WebView shows the driver's pages; main and the other screens open it
 * with the page to show in the "url" extra.
 */
public class web extends Activity implements com.peltanex.UsbCommunicationManager.Process,
        com.mk.taxilinq.TLsetup.Process, com.mk.arcus.Arcus.Process {
    public static String PACKAGE_NAME = "mkc.drivelinq";
    public WebView webView;
    /** The config folder every catalogue loads its files from. */
    public String ConfigLocal;
    public EventLog Rec;
    public Settings set;
    public VoiceRecorder rec;
    /** The TaxiLinQ box's last fix and the one before it; allocated once, never null. */
    public GPS TaxiLinQGPS = new GPS();
    public GPS lastTaxiLinQGPS = new GPS();

    /** The config catalogues, loaded from ConfigLocal at start. */
    public Frames frames;
    public Menus menus;
    public MenuItems menu;
    public Shortcuts shortcuts;
    public Keys keys;
    public Symbols sym;
    public Links links;
    public Requests updreq, query, info, cbook, stand, xdscbook, dbook, callout, noshow, codes, voiceReq;
    public Zones zones;
    public ZoneGrid grid;
    public PricingZoneGrid pricing;
    public MeterRules meterRules;
    public Forms forms;
    public BlackList blackList;
    public Internet net;

    /**
     * Every part posts its notices here, to be handled on the UI thread.
     */
    public Handler hRefresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processRefresh(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigLocal = getFilesDir().getAbsolutePath() + "/config";
        Rec = new EventLog(getApplicationContext(), "drivelinq.log");
        set = new Settings(this);
        rec = new VoiceRecorder(this);
        loadConfig();
        setContentView(R.layout.web);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        initUiState();
        js = new JavaScriptInterface(this);
        webView.addJavascriptInterface(js, "DriveLinQ");
        webView.setWebViewClient(mPageClient);
        initPanels();
        initMap();
        startSensors();
        st = new Status(this);
        comm = new Com(this, mOutbox);
        com_2 = comm;
        pEPIN = new EPIN(this);
        gps = new Loc(this);
        vendor = new Vendor(this);
        mUpdater = new updater(this);
        reporter = new Reporter(this);
        tlSetup = new TLsetup(this);
        cfg = new ConfigDownload(tlSetup);
        initArcusAPI();
        initDevices();
        mHandler.post(mStartUp);
        startComponents();
        NewIntent(getIntent());
    }


    /**
     * Builds the config catalogues from ConfigLocal. On a fresh install the shipped defaults are
     * copied there first; a file already in the folder is kept.
     */
    protected void loadConfig() {
        copyDefaults("config", new File(ConfigLocal));
        new Captions(this);
        frames = new Frames(this);
        menus = new Menus(this);
        menu = new MenuItems(this);
        shortcuts = new Shortcuts(this);
        keys = new Keys(this);
        sym = new Symbols(this);
        links = new Links(this, "links.xml");
        updreq = new Requests(this, "updreq.xml");
        query = new Requests(this, "query.xml");
        info = new Requests(this, "info.xml");
        cbook = new Requests(this, "cbook.xml");
        stand = new Requests(this, "stand.xml");
        xdscbook = new Requests(this, "xdscbook.xml");
        dbook = new Requests(this, "dbook.xml");
        callout = new Requests(this, "callout.xml");
        noshow = new Requests(this, "noshow.xml");
        codes = new Requests(this, "codes.xml");
        voiceReq = new Requests(this, "voiceReq.xml");
        zones = new Zones(this);
        grid = new ZoneGrid(this);
        pricing = new PricingZoneGrid(this);
        meterRules = new MeterRules(this);
        forms = new Forms(this);
        blackList = new BlackList(this);
        net = new Internet(this);
        Rec.log("web", "Config loaded: " + frames.List.Items.size() + " frames, " + menu.List.Items.size()
                + " menu items, " + Keys.List.Items.size() + " soft keys, " + zones.count + " zones");
    }

    /**
     * Copies an asset file, or a folder with everything in it, to target unless target exists.
     */
    private void copyDefaults(String asset, File target) {
        try {
            String[] names = getAssets().list(asset);
            if (names != null && names.length > 0) {
                target.mkdirs();
                for (String name : names)
                    copyDefaults(asset + "/" + name, new File(target, name));
            } else if (!target.exists()) {
                target.getParentFile().mkdirs();
                InputStream in = getAssets().open(asset);
                OutputStream out = new FileOutputStream(target);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Rec.log("web", "Default config " + asset + ": " + e.getMessage());
        }
    }

    /**
     * Reached when a screen brings web forward with REORDER_TO_FRONT.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        NewIntent(intent);
    }

    /**
     * Loads the page named by the "url" extra. A missing or empty extra leaves the page as it is.
     */
    protected void NewIntent(Intent intent) {
        String activity = intent.getStringExtra("Activity");
        if (activity != null && activity.contains("com.mk.activities.PictureActivity"))
            processPicture(intent.getStringExtra("picture"));
        componentIntent(intent, activity);
        String url = intent.getStringExtra("url");
        if (url != null && url.length() > 0 && isPermittedUrl(url))
            webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMap != null) mMap.onResume();
        startSensors();
        showOverlays(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMap != null) mMap.onPause();
        stopSensors();
        showOverlays(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSensors(); if (mMap != null) mMap.onDestroy(); if (mapFactor != null) mapFactor.close(); if (arroView != null) arroView.close(); if (mDialog != null) mDialog.dismiss();
        ShutDown();
        closeDevices();
        stopComponents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CONNECT_DEVICE) peripheralSelected();
    }

    @Override
    public void onBackPressed() {
        Back();
    }

// ================================================================================================
// The screen: its state, pages and navigation, captions and popups, device information, the map
// and what every part posts to hRefresh.
// ================================================================================================

    /* ---------------------------------------------------------------------------------------- */
    /* UI-state fields                                                                           */
    /* ---------------------------------------------------------------------------------------- */

    /** Note shown by the pages through getNote(); JSI writes the not-connected note here. */
    public String Note = "";
    /** Payload of the last QR code scanned for a form (getItem('qrcode')); "" when none. */
    public String lastQRCode = "";
    /** Form shown by Form.htm: a form number, 200/201 for the virtual amount/flat-rate forms, -1 none. */
    public int currForm = -1;
    /** Collection form whose members FormList.htm lists; -1 lists every form. */
    public int currListForm = -1;
    /** Index in st.fares.Items of the job JobDetails.htm shows; -1 is the current job. */
    public int currJobToView = -1;
    /** Index in st.mail.Items of the message MailDetails.htm shows; -1 is the last text message. */
    public int currMail = -1;
    /** Request code Request.htm works on (5 book, 9 query, 11 update, 12 cbook, 13 noshow, 14 xdscbook, 15 xdsbid, 17 dbook, 18 info, 19 callout, 20 code, 1009 voice). */
    public int currRequest = -1;
    /** Request name that wins over currRequest when it is not empty (stand, voice...). */
    public String currItem = "";
    /** CRC of the config files in ConfigLocal, appended to the version when it is not 0. */
    public int MyCRC = 0;
    /** Push registration id reported in MDTInfo.UUID; kept in the package prefs as "FireBaseRegId". */
    public String fireBaseRegId = "";
    /** Debug lines, oldest first; the About/log page shows them newest first. */
    public List<String> dList = new ArrayList<String>();
    /** Caption of each text-message source (inTextMessage.SRC_*), indexed by Source. */
    public String[] mailsource = new String[0];
    /** Name of each status value 0..10 (Constants.STATUS_*), plus "unknown" at 11. */
    public String[] status = null;
    /** Last acceleration felt by the device, in m/s2 beyond gravity; 0 until a reading comes. */
    public double Acceleration = 0;
    /** TimeStamp of the last fares broadcast the pages reported as new. */
    public long mLastFBReported = 0;
    /** TimeStamp of the last taxis broadcast the pages reported as new. */
    public long mLastTBReported = 0;
    /** Shared clock Com stamps meter events with. */
    public Time currTime = new Time();
    /** The bridge the pages call as DriveLinQ. */
    public JavaScriptInterface js = null;
    /** The notice panel of a running trip; Com hides it when the trip is done. */
    public Waiting entry = null;

    /** The map facade (Google, TomTom or HERE, from the "MapProvider" preference). */
    public MapControl mMap = null;
    /** The link to the MapFactor navigator, when it is on the phone and the map cannot navigate (Google, TomTom). */
    public MapFactor mapFactor = null;
    /** The view that holds the map (R.id.mapcontainer); TomTom looks its MapView up in it. */
    public View mContainerView = null;

    /** Overlay panels over the page. */
    public Waiting waiting = null;
    public Disclaimer disclaimer = null;
    public initPanel initpanel = null;
    public RatingPanel rating = null;
    public Important important = null;
    public VehDrvSelect vehDrvSelect = null;
    /** Pairing-code overlay, bound on first use. */
    public ArroView arroView = null;

    /** Preference (package prefs, int) that picks the map: 0 Google, 1 TomTom, 2 HERE. */
    public static final String PREF_MAP_PROVIDER = "MapProvider";
    /** Battery percentage under which the status bar and keys turn red (when not charging). */
    private static final int BATTERY_LOW_LIMIT = 15;
    private static final int DLIST_MAX = 200;

    private volatile String mCurrentURL = "";
    private String mBottomBarMode = "";
    private FrameStatus mBottomBarFrame = null;
    private boolean mBottomBarHidden = false;
    private LinearLayout mBottomBar = null;
    private View mLoadingView = null;
    private TextView mLoadingText = null;
    private TextView mWarningView = null;
    /** The dialog on screen (Confirmation, selectFrom), dismissed by ClearPopups. */
    public AlertDialog mDialog = null;
    /** What the next picture is for: "qrcode", "hidden" or another caption. */
    private String mPictureFor = "";
    /** Link the generic Window.htm page shows. */
    private Link mWindowLink = null;
    /** Last map search result (processSearch), for a destination question. */
    private String mSearchTitle = "";
    private double mSearchLat = 0, mSearchLon = 0;
    private int mLastMeterEvent = 0;
    private long mLastTouch = 0;
    private String mBadges = "";
    private GPS mFixSnapshot = new GPS();
    private SensorManager mSensorManager = null;

    /* ---------------------------------------------------------------------------------------- */
    /* Construction                                                                              */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Fills the captions, the push id, the config CRC and the views the native bars use. Runs
     * after the catalogues are loaded, so Captions overrides apply to the names.
     */
    protected void initUiState() {
        status = new String[] {
                string(R.string.WEB_STATE_0), string(R.string.WEB_STATE_1), string(R.string.WEB_STATE_2),
                string(R.string.WEB_STATE_3), string(R.string.WEB_STATE_4), string(R.string.WEB_STATE_5),
                string(R.string.WEB_STATE_6), string(R.string.WEB_STATE_7), string(R.string.WEB_STATE_8),
                string(R.string.WEB_STATE_9), string(R.string.WEB_STATE_10), string(R.string.WEB_STATE_11)
        };
        mailsource = new String[] {
                string(R.string.WEB_MAILSRC_0), string(R.string.WEB_MAILSRC_1), string(R.string.WEB_MAILSRC_2),
                string(R.string.WEB_MAILSRC_3), string(R.string.WEB_MAILSRC_4), string(R.string.WEB_MAILSRC_5),
                string(R.string.WEB_MAILSRC_6), string(R.string.WEB_MAILSRC_7), string(R.string.WEB_MAILSRC_8)
        };
        currTime.setToNow();
        try {
            fireBaseRegId = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("FireBaseRegId", "");
        } catch (Exception e) {
            fireBaseRegId = "";
        }
        MyCRC = configCRC();
        mBottomBar = (LinearLayout) findViewById(R.id.bottombar);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingText = (TextView) findViewById(R.id.loading_text);
        mWarningView = (TextView) findViewById(R.id.warning_view);
        Rec.log("web", "UI state ready, config CRC " + MyCRC);
    }

    /**
     * CRC16 over the names and sizes of the files in ConfigLocal, so a changed configuration
     * changes the version string the host sees. 0 when the folder is empty.
     */
    private int configCRC() {
        try {
            File[] files = new File(ConfigLocal).listFiles();
            if (files == null || files.length == 0)
                return 0;
            java.util.Arrays.sort(files);
            StringBuilder sb = new StringBuilder();
            for (File f : files) {
                if (f.isFile())
                    sb.append(f.getName()).append(f.length());
            }
            char[] buf = sb.toString().toCharArray();
            return buf.length == 0 ? 0 : new CRC16().GetCrc16(buf, 0, buf.length);
        } catch (Exception e) {
            Rec.log("web", "Config CRC: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Builds the overlay panels over the page. Each looks its views up in the content view.
     */
    protected void initPanels() {
        waiting = new Waiting(this);
        entry = waiting;
        disclaimer = new Disclaimer(this);
        initpanel = new initPanel(this);
        rating = new RatingPanel(this);
        important = new Important(this);
        vehDrvSelect = new VehDrvSelect(this);
    }

    /**
     * Builds the map for the provider in the package preference "MapProvider" (0 Google, the
     * default; 1 TomTom; 2 HERE) and keeps it hidden until a page asks for it. The search list
     * is made here because RecyclerView cannot be inflated without its library's resources.
     */
    protected void initMap() {
        mContainerView = findViewById(R.id.mapcontainer);
        int provider = MapControl.MAP_PROVIDER_GOOGLE;
        try {
            provider = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .getInt(PREF_MAP_PROVIDER, MapControl.MAP_PROVIDER_GOOGLE);
        } catch (Exception e) {
            Rec.log("web", "MapProvider: " + e.getMessage());
        }
        try {
            ViewGroup container = (ViewGroup) mContainerView;
            RecyclerView list = new RecyclerView(this);
            list.setId(R.id.search_list);
            list.setBackgroundColor(0xCC111111);
            list.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            lp.topMargin = (int) (56 * getResources().getDisplayMetrics().density);
            container.addView(list, lp);
            if (provider == MapControl.MAP_PROVIDER_TOMTOM) {
                View gmap = findViewById(R.id.gmap);
                if (gmap != null)
                    gmap.setVisibility(View.GONE);
                com.obsatro.pnd.maplib.MapView tt = new com.obsatro.pnd.maplib.MapView(this);
                tt.setId(R.id.mapview);
                container.addView(tt, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            mMap = new MapControl(this, provider);
            mMap.Visible(false);
            Rec.log("web", "Map provider " + provider);
            if (provider != MapControl.MAP_PROVIDER_HERE && getPackageManager().getLaunchIntentForPackage("com.mapfactor.navigator") != null)
                mapFactor = new MapFactor(this);
        } catch (Exception e) {
            Rec.log("web", "Map init: " + e.getMessage());
        }
    }

    /** Follows the accelerometer for the GPS info page. */
    protected void startSensors() {
        try {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor acc = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
            if (acc != null)
                mSensorManager.registerListener(mAccelerationListener, acc, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Rec.log("web", "Sensors: " + e.getMessage());
        }
    }

    protected void stopSensors() {
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mAccelerationListener);
    }

    private final SensorEventListener mAccelerationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            double x = event.values[0], y = event.values[1], z = event.values[2];
            Acceleration = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Keeps mCurrentURL in step with the WebView (the pages also navigate by links), and drops
     * the previous page's bottom bar and map: the new page sets its own through a key builder
     * and getMapView.
     */
    public final WebViewClient mPageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mCurrentURL = url;
            mBottomBarFrame = null;
            mBottomBarMode = "";
            applyBottomBar();
            // A page that wants the map places it again through getMapView.
            if (mMap != null)
                mMap.Visible(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mCurrentURL = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isPermittedUrl(url))
                return false;
            Rec.log("web", "Page not opened: " + url);
            return true;
        }
    };

    /* ---------------------------------------------------------------------------------------- */
    /* Helpers                                                                                   */
    /* ---------------------------------------------------------------------------------------- */

    /** Runs r now on the UI thread, or queues it there. */
    private void onUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            runOnUiThread(r);
    }

    /** A page in the page folder (set.getURL()); a full URL is kept as it is. */
    private String pageUrl(String page) {
        if (page.contains("://"))
            return page;
        return set.getURL() + page;
    }

    /** Adds a line to the debug list the log page shows. */
    private void dlog(String line) {
        Time t = new Time();
        t.setToNow();
        synchronized (dList) {
            dList.add(t.format("%H:%M:%S") + " " + line);
            while (dList.size() > DLIST_MAX)
                dList.remove(0);
        }
    }

    /** A Bundle number that senders store as int or long. */
    private static long bundleNumber(Bundle b, String key) {
        Object o = b != null ? b.get(key) : null;
        return (o instanceof Number) ? ((Number) o).longValue() : 0L;
    }

    /** The job the job pages look at: the one picked from the history, else the current one. */
    private JobState jobInView() {
        if (st == null || st.fares == null)
            return null;
        if (currJobToView >= 0 && currJobToView < st.fares.Items.size())
            return st.fares.Items.get(currJobToView);
        return st.fares.getCurrent();
    }

    private boolean isPage(String name) {
        return mCurrentURL != null && mCurrentURL.contains(name);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Pages and navigation                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Loads a page (set.getURL() + "X.htm", or any URL) into the WebView.
     */
    public void showPage(final String url) {
        if (url == null || url.length() == 0)
            return;
        mCurrentURL = url;
        onUi(new Runnable() {
            @Override
            public void run() {
                Rec.log("web", "Page: " + url);
                webView.loadUrl(url);
            }
        });
    }

    public void postShowPage(final String url) {
        hRefresh.post(new Runnable() {
            @Override
            public void run() {
                showPage(url);
            }
        });
    }

    /**
     * The page that goes with the status: the landing page before sign-on, the menu while
     * available, the job while on a job, payment, the waiting page.
     */
    private String homePage() {
        int s = st != null ? st.getStatus() : 0;
        if (st != null && st.isSuspended())
            return Constants.PAGE_MENU;
        switch (s) {
            case Constants.STATUS_LOGGED_IN:
            case Constants.STATUS_BOOKED_IN:
                return Constants.PAGE_MENU;
            case Constants.STATUS_ENROUTE:
            case Constants.STATUS_HIRED:
                if (st.manifest != null && st.manifest.currJob != null)
                    return Constants.PAGE_MANIFEST;
                return Constants.PAGE_JOB;
            case Constants.STATUS_PAYMENT:
            case Constants.STATUS_CHARGE_VERIFY:
                return paymentPage();
            case Constants.STATUS_WAITING:
                return Constants.PAGE_WAITING;
            default:
                return Constants.PAGE_LANDING;
        }
    }

    /**
     * Goes to the page of the current status, with the map hidden and no request pending.
     */
    public void showHome() {
        currRequest = -1;
        currItem = "";
        currJobToView = -1;
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mMap != null)
                    mMap.Visible(false);
            }
        });
        showPage(pageUrl(homePage()));
    }

    public void postShowHome() {
        hRefresh.post(new Runnable() {
            @Override
            public void run() {
                showHome();
            }
        });
    }

    /**
     * Shows the page that matches the status just entered. A form being filled in is left alone.
     */
    public void showStateScreen() {
        if (isPage(Constants.PAGE_FORM) || isPage("Signature.htm")) {
            Rec.log("web", "State screen kept: " + mCurrentURL);
            refresh();
            return;
        }
        postShowHome();
    }

    /**
     * Redraws the current page. A page with a Refresh() function redraws itself; any other page
     * is reloaded, except a form being filled in.
     */
    public void refresh() {
        onUi(new Runnable() {
            @Override
            public void run() {
                final boolean input = isPage(Constants.PAGE_FORM) || isPage("Signature.htm");
                webView.evaluateJavascript("(function(){if(typeof Refresh=='function'){Refresh();return 1;}return 0;})()",
                        new android.webkit.ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (!"1".equals(value) && !input)
                                    webView.reload();
                            }
                        });
            }
        });
    }

    /**
     * Redraws the current page; with keys also the bottom bar is dropped, so the page builds the
     * keys of the new state (going home, suspension...).
     */
    public void refresh(boolean keys) {
        if (keys) {
            mBottomBarFrame = null;
            onUi(new Runnable() {
                @Override
                public void run() {
                    applyBottomBar();
                }
            });
        }
        refresh();
    }

    /** Reloads the page as it is. */
    public void refreshPage() {
        onUi(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    /** Reloads the page after a language change, with the captions of the new language. */
    public void reload() {
        onUi(new Runnable() {
            @Override
            public void run() {
                initUiState();
                webView.reload();
            }
        });
    }

    /** URL of the page in the WebView; safe from the JS thread. */
    public String getCurrentURL() {
        String url = mCurrentURL;
        return url == null ? "" : url;
    }

    /**
     * Body of the generic Window.htm page: the link chosen last (a job provider, a named link)
     * in a frame.
     */
    public String getHTMLWindow() {
        if (mWindowLink == null)
            return "<p>" + string(R.string.WEB_NO_WINDOW) + "</p>";
        return windowHtml(mWindowLink);
    }

    /**
     * The link named by title (or number) in links.xml, in a frame; it also becomes the link
     * getHTMLWindow() shows.
     */
    public String getWindow(String name) {
        Link found = null;
        if (links != null && links.List != null && name != null) {
            for (Link l : links.List.Items) {
                if ((l.Title != null && l.Title.equalsIgnoreCase(name)) || String.valueOf(l.Id).equals(name)) {
                    found = l;
                    break;
                }
            }
        }
        if (found == null)
            return "<p>" + string(R.string.WEB_NO_WINDOW) + "</p>";
        mWindowLink = found;
        return windowHtml(found);
    }

    private String windowHtml(Link link) {
        String url = link.URL == null ? "" : link.URL;
        if (link.LoginRequired != null && link.LoginRequired)
            url += (url.contains("?") ? "&" : "?") + getUnitInfo();
        return "<iframe src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\" height=\"99%\" frameborder=\"0\">"
                + "<p>" + TextUtils.htmlEncode(link.Title == null ? "" : link.Title) + "</p></iframe>";
    }

    /**
     * Native key bar of a page: one button per slot of frame, each running its softkey's action
     * in the page. The JS key builders return "<ul></ul>" and push their keys here.
     */
    public void setBottomBar(final String mode, final FrameStatus frame) {
        mBottomBarMode = mode == null ? "" : mode;
        mBottomBarFrame = frame;
        onUi(new Runnable() {
            @Override
            public void run() {
                applyBottomBar();
            }
        });
    }

    /**
     * Hides the key bar while a panel is up (the panels call it every second) and shows it again
     * when they close.
     */
    public void viewBottomBar(boolean show) {
        mBottomBarHidden = !show;
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mBottomBar != null) {
                    boolean has = mBottomBarFrame != null && mBottomBar.getChildCount() > 0;
                    mBottomBar.setVisibility(!mBottomBarHidden && has ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /** Softkey by id, else by position (the default list has id == position). */
    private Key findKey(int id) {
        if (Keys.List == null || Keys.List.Items == null || id <= 0)
            return null;
        for (Key k : Keys.List.Items) {
            if (k.Id == id)
                return k;
        }
        return id < Keys.List.Items.size() ? Keys.List.Items.get(id) : null;
    }

    /** Rebuilds the key bar from mBottomBarFrame; UI thread only. */
    private void applyBottomBar() {
        if (mBottomBar == null)
            return;
        mBottomBar.removeAllViews();
        FrameStatus frame = mBottomBarFrame;
        if (frame == null || frame.keys == null || frame.keys.isEmpty()) {
            mBottomBar.setVisibility(View.GONE);
            return;
        }
        boolean red = getBatteryLevelTooLow();
        for (int[] slot : frame.keys) {
            final Key key = findKey(slot != null && slot.length > 0 ? slot[0] : 0);
            Button b = new Button(this);
            b.setAllCaps(false);
            b.setTextColor(red ? 0xFFFF8888 : Color.WHITE);
            b.setBackgroundColor(Color.TRANSPARENT);
            boolean usable = key != null && key.Action != null && key.Action.length() > 0;
            if (usable && key.Action.contains("print") && (p == null || p.printWidth() == 0))
                usable = false;
            b.setText(usable && key.Text != null ? key.Text : "");
            b.setEnabled(usable);
            if (usable) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Rec.log("web", "Key " + key.Id + ": " + key.Action);
                        webView.evaluateJavascript(key.Action, null);
                    }
                });
            }
            mBottomBar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        mBottomBar.setVisibility(mBottomBarHidden ? View.GONE : View.VISIBLE);
        Rec.log("web", "Bottom bar '" + mBottomBarMode + "': " + frame.keys.size() + " keys");
    }

    /**
     * Opens a form: FormList.htm for a collection, Form.htm for any other form and for the
     * virtual amount (200) and flat-rate (201) forms. Returns the form shown, -1 when there is
     * no such form.
     */
    public int showFormById(int id) {
        if (id == FormConfig.ID_AMOUNT_REPORT_FORM || id == FormConfig.ID_FLAT_RATE_FORM) {
            currForm = id;
            showPage(pageUrl(Constants.PAGE_FORM));
            return id;
        }
        FormConfig form = forms != null ? forms.getFormById(id) : null;
        if (form == null) {
            Rec.log("web", "showFormById: no form " + id);
            return -1;
        }
        if (form.Collection) {
            currListForm = id;
            currForm = -1;
            showPage(pageUrl(Constants.PAGE_FORMLIST));
        } else {
            currForm = id;
            showPage(pageUrl(Constants.PAGE_FORM));
        }
        Rec.log("web", "Form " + id + " '" + form.Title + "'");
        return id;
    }

    /** Opens the form of a type (FormConfig.TYPE_*). */
    public void showFormByType(int type) {
        FormConfig form = forms != null ? forms.getFormByType(type) : null;
        if (form == null) {
            Rec.log("web", "showFormByType: no form of type " + type);
            Notify(string(R.string.WEB_NO_FORM), Toast.LENGTH_SHORT);
            return;
        }
        showFormById(form.Number);
    }

    /**
     * Opens the details of a job from the history list (its index in st.fares.Items); any
     * other value shows the current job.
     */
    public void showJobItem(String mode) {
        int idx = -1;
        try {
            idx = Integer.parseInt(mode.trim());
        } catch (Exception e) {
            idx = -1;
        }
        if (st != null && st.fares != null && (idx < 0 || idx >= st.fares.Items.size()))
            idx = -1;
        currJobToView = idx;
        showPage(pageUrl(Constants.PAGE_JOBDETAILS));
    }

    /**
     * Opens a text message (its index in st.mail.Items; anything else is the last message).
     */
    public void showMailItem(String id) {
        int idx;
        try {
            idx = Integer.parseInt(id.trim());
        } catch (Exception e) {
            idx = -1;
        }
        if (st != null && st.mail != null && (idx < 0 || idx >= st.mail.Items.size()))
            idx = -1;
        currMail = idx;
        if (st != null)
            st.unreadCount = 0;
        showPage(pageUrl(Constants.PAGE_MAILDETAILS));
    }

    /**
     * Opens a configuration screen chosen on Configuration.htm (or a peripheral on
     * Peripherals.htm).
     */
    public void showConfig(String type) {
        Rec.log("web", "showConfig: " + type);
        if (type == null)
            return;
        if (type.equals("about"))
            showPage(pageUrl(Constants.PAGE_ABOUT));
        else if (type.equals("gps"))
            showPage(pageUrl(Constants.PAGE_GPS));
        else if (type.equals("connection"))
            showPage(pageUrl(Constants.PAGE_NETWORK));
        else if (type.equals("host"))
            showPage(pageUrl(Constants.PAGE_MONITOR));
        else if (type.equals("peripherals"))
            showPage(pageUrl(Constants.PAGE_PERIPHERALS));
        else if (type.equals("registration"))
            showRegister();
        else if (type.equals("identity"))
            showPage(pageUrl(Constants.PAGE_VEHICLE));
        else if (type.equals("language"))
            showPage(pageUrl(Constants.PAGE_LANGUAGE));
        else if (type.equals("android.settings")) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Rec.log("web", "No settings screen: " + e.getMessage());
            }
        } else if (type.equals("reset"))
            dispatchItem("reset", "", "");
        else if (type.equals("payment:direct"))
            showPage(pageUrl(Constants.PAGE_POS));
        else
            showPeripheral(type);
    }

    /**
     * Opens the peripheral setup (CommManager) for a peripheral (meter, printer, pos, obd,
     * cardreader, taxilinq, curb, rlc) over the app's peripherals link; it saves the choice in the
     * "Peripherals" preferences, and peripheralSelected takes it once it closes.
     */
    public void showPeripheral(String where) {
        Rec.log("web", "showPeripheral: " + where);
        try {
            Intent i = new Intent(this, CommManager.class);
            i.putExtra(CommManager.BT_CHECK, where);
            i.putExtra(CommManager.COMM_TYPE, set.getWithPeripherals());
            startActivityForResult(i, Constants.REQUEST_CONNECT_DEVICE);
        } catch (ActivityNotFoundException e) {
            Rec.log("web", "showPeripheral: " + e.getMessage());
        }
    }

    /** Restarts the peripherals, the CURB unit and the roof light with what CommManager saved. */
    public void peripheralSelected() {
        Rec.log("web", "Peripherals set up again");
        startPassThrough();
        if (p != null)
            p.reinit();
        if (curb != null)
            curb.reinit();
        if (rlc != null)
            rlc.reinit();
        refresh();
    }

    /** Opens the receipt of a transaction (its index in st.transactions.Items). */
    public void showTransaction(String id) {
        try {
            int idx = Integer.parseInt(id.trim());
            if (st != null && idx >= 0 && idx < st.transactions.Items.size())
                st.transactions.select(idx);
        } catch (Exception e) {
            Rec.log("web", "showTransaction " + id + ": " + e.getMessage());
        }
        showPage(pageUrl(Constants.PAGE_RECEIPT));
    }

    /** Raises the soft keyboard for the page's input field. */
    public void showSoftInput() {
        onUi(new Runnable() {
            @Override
            public void run() {
                webView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Back: the previous page (closing the map), else the status page.
     */
    public void Back() {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mMap != null)
                    mMap.Visible(false);
                if (webView.canGoBack())
                    webView.goBack();
                else
                    showHome();
            }
        });
    }

    /** Continue on a prompt page (Caution.htm...): to the page of the status. */
    public void Continue() {
        Rec.log("web", "Continue");
        showHome();
    }

    /**
     * Continue to a given next step: a page name (X.htm), or an item for the getItem dispatcher
     * with value as its argument; nothing given goes to the status page.
     */
    public void Continue(String next, String value) {
        Rec.log("web", "Continue: " + next + " " + value);
        if (next == null || next.length() == 0)
            showHome();
        else if (next.endsWith(".htm") || next.contains(".htm?"))
            showPage(pageUrl(next));
        else
            dispatchItem(next, value == null ? "" : value, "");
    }

    /**
     * The getItem actions of the pages, queued to the UI thread.
     */
    public void postGetItem(final String item, final String url, final String extra) {
        hRefresh.post(new Runnable() {
            @Override
            public void run() {
                dispatchItem(item, url, extra);
            }
        });
    }

    /** The same dispatcher run at once (ITaximeter: getItem("bt:reset","1")). */
    public void getItem(String item, String value) {
        dispatchItem(item, value, "");
    }

    /** Request names the request page works on, and their codes. */
    private static final String[] REQUEST_NAMES = { "book", "query", "update", "cbook", "noshow", "xdscbook", "xdsbid", "dbook", "info", "callout", "code" };
    private static final int[] REQUEST_CODES = { 5, 9, 11, 12, 13, 14, 15, 17, 18, 19, 20 };

    /**
     * One getItem action: navigation to a stop, requests, forms, the QR scan, the signature,
     * print, configuration, update check, exit, device resets, brightness, calls, and the
     * mail and job browsing keys.
     */
    private void dispatchItem(String item, String url, String extra) {
        if (item == null)
            return;
        Rec.log("web", "getItem: " + item + " '" + url + "'");
        dlog("getItem " + item);
        try {
            for (int i = 0; i < REQUEST_NAMES.length; i++) {
                if (item.equals(REQUEST_NAMES[i])) {
                    currRequest = REQUEST_CODES[i];
                    currItem = "";
                    showPage(pageUrl(Constants.PAGE_REQUEST));
                    return;
                }
            }
            if (item.equals("stand") || item.equals("voice")) {
                currRequest = item.equals("voice") ? 1009 : 12;
                currItem = item;
                showPage(pageUrl(Constants.PAGE_REQUEST));
            } else if (item.startsWith("navigate:")) {
                navigateTo(item.substring(9), url);
            } else if (item.equals("navigation")) {
                showPage(pageUrl(Constants.PAGE_MAP));
            } else if (item.equals("form")) {
                currForm = -1;
                currListForm = -1;
                showPage(pageUrl(Constants.PAGE_FORMLIST));
            } else if (item.equals("qrcode")) {
                TakeAPicture("qrcode", "qrcode");
            } else if (item.startsWith("entry:")) {
                showEntry(Integer.parseInt(item.substring(6)));
            } else if (item.equals("signature")) {
                JobState job = jobInView();
                String txt = job != null && job.Job != null ? job.Job.PickAddr : "";
                if (mMap != null && mMap.Provider() != MapControl.MAP_PROVIDER_TOMTOM)
                    mMap.snapshot(MapControl.SNAPSHOT_FOR_SIGN, -1, "", false, txt);
                else
                    saveMap(null, MapControl.SNAPSHOT_FOR_SIGN, -1, "", false, txt);
            } else if (item.equals("provider")) {
                JobState job = jobInView();
                Link link = (job != null && job.Job != null && links != null) ? links.find(job.Job.JobProvider) : null;
                if (link != null) {
                    mWindowLink = link;
                    showPage(pageUrl(Constants.PAGE_WINDOW));
                } else
                    Notify(string(R.string.WEB_NO_WINDOW), Toast.LENGTH_SHORT);
            } else if (item.equals("print")) {
                if (isPage(Constants.PAGE_SHIFTREPORT) && st != null && st.Shift != null)
                    Printing(st.Shift.ShiftLastReport());
                else {
                    Printing(getReceipt(false));
                    st.transactions.printed();
                }
            } else if (item.equals("config")) {
                showPage(pageUrl(Constants.PAGE_CONFIGURATION));
            } else if (item.equals("software")) {
                Notify(string(R.string.WEB_CHECKING_UPDATES), Toast.LENGTH_SHORT);
                postConfigCheck(100);
            } else if (item.equals("reset")) {
                Confirmation("App:Exit", string(R.string.WEB_EXIT), string(R.string.WEB_EXIT_QUERY), "", "", "");
            } else if (item.equals("home")) {
                if (st.GoingHome())
                    st.cancelGoingHome();
                else
                    st.setGoingHome();
            } else if (item.equals("wifi:reset")) {
                if (net != null)
                    net.resetWiFi();
            } else if (item.equals("panic")) {
                if (st != null)
                    st.sendPanic(true);
            } else if (item.equals("pos:reset")) {
                if (pay != null && pay.config != null && pay.config.POSid == Payment.PROCESSOR_BRIBETIX && wnetpay != null)
                    wnetpay.connect();
                else
                    ccalReinit();
            } else if (item.equals("bt:reset")) {
                resetBluetooth(!"1".equals(url));
            } else if (item.equals("brightness:switch")) {
                float b = getWindow().getAttributes().screenBrightness;
                postMessage(1017, (b < 0 || b > 0.5f) ? 20 : 100);
            } else if (item.equals("callPhone") || item.equals("callAnotherPhone")) {
                JobState job = jobInView();
                String phone = job != null && job.Job != null
                        ? (item.equals("callPhone") ? job.Job.PassPhoneNum : job.Job.AnotherPhone) : "";
                callPhone(phone);
            } else if (item.startsWith("mail:")) {
                browseItem(true, item.substring(5));
            } else if (item.startsWith("job:")) {
                browseItem(false, item.substring(4));
            } else if (item.endsWith(".htm")) {
                showPage(pageUrl(item));
            } else {
                Rec.log("web", "getItem: nothing for " + item);
            }
        } catch (Exception e) {
            Rec.log("web", "getItem " + item + " error: " + e.getMessage());
        }
    }

    /** Navigation to the pickup, the drop-off or a via stop (its index) of the job in view. */
    private void navigateTo(String where, String index) {
        JobState job = jobInView();
        if (job == null || job.Job == null)
            return;
        if (where.equals("pickup")) {
            destinationTo(job.Job.PickAddr, job.Job.PickLat, job.Job.PickLon);
        } else if (where.equals("dropoff")) {
            destinationTo(job.Job.DestAddr, job.Job.DropLat, job.Job.DropLon);
        } else if (where.equals("via") && job.Job.ServiceLocations != null) {
            try {
                serviceLocation loc = job.Job.ServiceLocations.get(Integer.parseInt(index.trim()));
                destinationTo(loc.Address, (float) loc.Lat, (float) loc.Lon);
            } catch (Exception e) {
                Rec.log("web", "navigate:via " + index + ": " + e.getMessage());
            }
        }
    }

    /** Mail keys (mail:) of MailDetails.htm and Mail.htm, or job keys (job:) of JobDetails.htm and JobHistory.htm. */
    private void browseItem(boolean mail, String what) {
        if (st == null || (mail ? st.mail == null : st.fares == null))
            return;
        int n = mail ? st.mail.Items.size() : st.fares.Items.size();
        int curr = mail ? currMail : currJobToView;
        String page = null;
        if (what.equals("next")) {
            if (curr >= 0 && curr < n - 1)
                curr++;
            page = mail ? Constants.PAGE_MAILDETAILS : Constants.PAGE_JOBDETAILS;
        } else if (what.equals("previous")) {
            if (curr == -1)
                curr = n - 1;
            else if (curr > 0)
                curr--;
            page = mail ? Constants.PAGE_MAILDETAILS : Constants.PAGE_JOBDETAILS;
        } else if (what.equals("list")) {
            page = mail ? Constants.PAGE_MAIL : Constants.PAGE_JOBHISTORY;
        } else if (what.equals("delete")) {
            if (curr >= 0 && curr < n && mail)
                st.mail.Delete(st.mail.Items.get(curr).MsgId);
            else if (curr >= 0 && curr < n)
                st.fares.Delete(st.fares.Items.get(curr).Number);
            curr = -1;
            page = mail ? Constants.PAGE_MAIL : Constants.PAGE_JOBHISTORY;
        } else if (what.equals("deleteall")) {
            Confirmation(mail ? "Mail:DeleteAll" : "Job:DeleteAll", string(R.string.CONFIRM), string(R.string.WEB_DELETE_ALL_QUERY), "", "", "");
        }
        if (mail)
            currMail = curr;
        else
            currJobToView = curr;
        if (page != null)
            showPage(pageUrl(page));
    }

    /**
     * Turns Bluetooth off and on again; with reconnect the peripherals reconnect afterwards.
     */
    private void resetBluetooth(final boolean reconnect) {
        try {
            final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null) {
                Rec.log("web", "bt:reset: no Bluetooth");
                return;
            }
            Rec.log("web", "bt:reset " + (bt.isEnabled() ? "restart" : "enable"));
            if (bt.isEnabled()) {
                bt.disable();
                hRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bt.enable();
                        } catch (SecurityException e) {
                            Rec.log("web", "bt:reset: " + e.getMessage());
                        }
                    }
                }, 3000);
            } else
                bt.enable();
            if (reconnect && p != null) {
                hRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (p != null)
                            p.reinit();
                    }
                }, 8000);
            }
        } catch (SecurityException e) {
            Rec.log("web", "bt:reset: " + e.getMessage());
        }
    }

    /** Calls a passenger: a direct call where allowed, else the dialler. */
    private void callPhone(String phone) {
        if (phone == null || phone.trim().length() == 0) {
            Notify(string(R.string.WEB_NO_PHONE), Toast.LENGTH_SHORT);
            return;
        }
        Uri uri = Uri.parse("tel:" + phone.trim());
        boolean direct = checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        try {
            startActivity(new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri));
            Rec.log("web", "Calling " + phone);
        } catch (Exception e) {
            Rec.log("web", "Call " + phone + ": " + e.getMessage());
        }
    }

    /**
     * A touch on the page: remembered as the last activity, and it closes the notice panel.
     */
    public void touchEvent(int x, int y) {
        mLastTouch = SystemClock.uptimeMillis();
        onUi(new Runnable() {
            @Override
            public void run() {
                if (waiting != null)
                    waiting.check();
            }
        });
    }

    /** Clears the zone the driver tapped on the city page after its request went out. */
    public void clearSelection() {
        onUi(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("if(typeof clearSelection=='function'){clearSelection();}", null);
            }
        });
    }

    /**
     * Shows the pairing code of the job in view in the pairing overlay, with the code as the
     * link its QR code carries.
     */
    public void inflatePairingCode() {
        JobState job = jobInView();
        if (job == null || job.PC == null) {
            Rec.log("web", "inflatePairingCode: no pairing code");
            return;
        }
        final String code = job.PC.pairingCode.length() == 7
                ? job.PC.pairingCode.substring(0, 3) + "-" + job.PC.pairingCode.substring(3, 7) : job.PC.pairingCode;
        final String link = job.PC.pairingCode;
        job.inflatePairingCode = true;
        onUi(new Runnable() {
            @Override
            public void run() {
                if (arroView == null) {
                    arroView = new ArroView(web.this);
                    // The service binds asynchronously, so the first text goes out once it is up.
                    hRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arroView.showText(code, link);
                        }
                    }, 1000);
                } else
                    arroView.showText(code, link);
            }
        });
    }

    /**
     * Starts another installed app: pkg is its package, activity (optional) one of its
     * activities; the app learns who launched it through the "LAUNCH" extra.
     */
    public void launchApp(String pkg, String activity) {
        try {
            Intent i;
            if (activity != null && activity.length() > 0) {
                i = new Intent(Intent.ACTION_MAIN);
                i.setClassName(pkg, activity.startsWith(".") ? pkg + activity : activity);
            } else
                i = getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null)
                throw new ActivityNotFoundException(pkg);
            i.putExtra("LAUNCH", getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Rec.log("web", "Launched " + pkg + " " + activity);
        } catch (Exception e) {
            Rec.log("web", "launchApp " + pkg + ": " + e.getMessage());
            Notify(String.format(string(R.string.WEB_NOT_INSTALLED), pkg), Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts the camera (RequestManager, then PictureActivity) for a picture named name; the
     * file comes back to processPicture.
     */
    public void TakeAPicture(String name, String extra) {
        startPicture(name, extra == null ? "" : extra, "");
    }

    public void TakeAPicture(String name, long pic, long clr) {
        startPicture(name, String.valueOf(clr), String.valueOf(pic));
    }

    private void startPicture(String name, String type, String id) {
        mPictureFor = name == null ? "" : name;
        try {
            Intent i = new Intent(this, RequestManager.class);
            i.putExtra(RequestManager.ACTIVITY, "com.mk.activities.PictureActivity");
            i.putExtra(RequestManager.CAPTION, mPictureFor);
            i.putExtra(RequestManager.TYPE, type);
            i.putExtra(RequestManager.ID, id);
            i.putExtra(RequestManager.DRIVERID, st != null ? st.getDriverID() : 0L);
            long veh = 0;
            try {
                veh = Long.parseLong(set.getVehicleID());
            } catch (Exception e) {
                veh = 0;
            }
            i.putExtra(RequestManager.VEHICLEID, veh);
            startActivity(i);
            Rec.log("web", "Picture '" + mPictureFor + "' requested");
        } catch (Exception e) {
            Rec.log("web", "TakeAPicture: " + e.getMessage());
        }
    }

    /**
     * A picture came back (PictureActivity's "picture", a file in external storage). For a QR
     * scan its code goes to lastQRCode and the form is drawn again; any other picture is kept
     * in config/logs under its name and time.
     */
    public void processPicture(String picture) {
        if (picture == null || picture.length() == 0)
            return;
        File file = new File(picture);
        if (!file.isAbsolute())
            file = new File(Environment.getExternalStorageDirectory(), picture);
        String pendingFor = mPictureFor;
        mPictureFor = "";
        if (pendingFor.equals("qrcode")) {
            String code = decodeQR(file);
            if (code != null) {
                lastQRCode = code;
                Rec.log("web", "QR code read (" + code.length() + " chars)");
                refreshPage();
            } else
                Notify(string(R.string.WEB_QR_NOT_FOUND), Toast.LENGTH_LONG);
            return;
        }
        try {
            Time t = new Time();
            t.setToNow();
            File dir = new File(ConfigLocal, "logs");
            dir.mkdirs();
            File keep = new File(dir, (pendingFor.length() > 0 ? pendingFor : "picture") + t.format("_%Y%m%d%H%M%S") + ".jpg");
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(keep);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            out.close();
            in.close();
            Rec.log("web", "Picture kept as " + keep.getName());
        } catch (IOException e) {
            Rec.log("web", "Picture " + file + ": " + e.getMessage());
        }
    }

    /** The text of the QR (or other) code in an image, null when there is none. */
    private String decodeQR(File file) {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bmp == null)
                return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
            return new MultiFormatReader().decode(bb).getText();
        } catch (Exception e) {
            Rec.log("web", "QR decode: " + e.getMessage());
            return null;
        }
    }

    /** The job offer shows a map when the offer-map option is on and a map exists. */
    public boolean showMapInOffer() {
        return mMap != null && set.isEnabled(1048576L);
    }

    /**
     * Called every second: hands the counters of unread mail, active jobs and bids to the page
     * (setBadge(name, count)) when one has changed.
     */
    public void checkTabBadges() {
        if (st == null)
            return;
        int mail = st.unreadCount;
        int jobs = (st.fares != null && st.fares.ActiveItems != null) ? st.fares.ActiveItems.size() : 0;
        int bids = (st.bids != null && st.bids.Items != null) ? st.bids.Items.size() : 0;
        final String badges = mail + "," + jobs + "," + bids;
        if (badges.equals(mBadges))
            return;
        mBadges = badges;
        final String script = "if(typeof setBadge=='function'){setBadge('mail'," + mail + ");setBadge('jobs'," + jobs
                + ");setBadge('bids'," + bids + ");}";
        onUi(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** The map's menu button: the map closes and the menu page opens. */
    public void Menu(View v) {
        if (mMap != null)
            mMap.Visible(false);
        showPage(pageUrl(Constants.PAGE_MENU));
    }

    /**
     * Puts the native map over the page's map area, given in page (CSS) pixels; an empty area
     * hides it.
     */
    public void getMapView(final int top, final int right, final int bottom, final int left) {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mMap == null)
                    return;
                int w = right - left, h = bottom - top;
                if (w <= 0 || h <= 0) {
                    mMap.Visible(false);
                    return;
                }
                // The backends take (x, y, w, h) in dp, whatever MapControl calls its parameters.
                mMap.setScreenSize(left, top, w, h);
                if (set.isEnabled(0x100L)) // the zone layer option
                    mMap.refreshZoneLayer(grid);
                mMap.Visible(true);
                if (mContainerView != null)
                    mContainerView.bringToFront();
            }
        });
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Captions, toasts, popups, handler posts                                                   */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * A caption: the text of the same name in the company's strings.xml (Captions) wins over the
     * app's own resource.
     */
    public String string(int resId) {
        String name = null;
        try {
            name = getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            name = null;
        }
        return string(resId, name);
    }

    /**
     * Same, for a resource whose entry name the caller gives; with no resource (0) and no
     * caption the text is empty.
     */
    public String string(int resId, String name) {
        if (name != null && Captions.List != null && Captions.List.Items != null) {
            for (Caption c : Captions.List.Items) {
                if (name.equals(c.TextId) && c.Text != null)
                    return c.Text;
            }
        }
        if (resId != 0) {
            try {
                return getString(resId);
            } catch (Exception e) {
                Rec.log("web", "No caption " + resId + " " + name);
            }
        }
        return "";
    }

    /** A toast; any duration of 1 or more is the long one. */
    public void Notify(final String text, final int duration) {
        if (text == null || text.length() == 0)
            return;
        dlog(text);
        onUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(web.this, text, duration >= 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An event for the UI thread: message what with channel arg, event, data and a toast text.
     */
    public void Notify(int what, int arg, long event, long data, String toast) {
        Message msg = hRefresh.obtainMessage(what);
        Bundle b = new Bundle();
        b.putInt("channel", arg);
        b.putLong("event", event);
        b.putLong("data", data);
        b.putString("toast", toast);
        msg.setData(b);
        hRefresh.sendMessage(msg);
    }

    /** True while the passenger screen or a form is in use, when messages must not cover it. */
    private boolean passengerBusy() {
        return isPage(Constants.PAGE_PASSENGER) || (st != null && st.now != null && st.now.mIsDataEntry);
    }

    /**
     * A message from the app to the driver: shown in the notice panel for seconds s with sound
     * snd, kept as the prompt of Internal.htm. While the passenger screen is busy it is only
     * toasted.
     */
    public void showInternalMessage(String msg, int seconds, int snd) {
        if (msg == null)
            return;
        if (passengerBusy()) {
            keepInternalMessage(msg);
            Notify(msg, Toast.LENGTH_LONG);
            return;
        }
        postInternalMessage(msg, seconds, snd);
    }

    /** The same, shown even over a busy passenger screen. */
    public void forceInternalMessage(String msg) {
        if (msg != null)
            postInternalMessage(msg, 10, 6);
    }

    private void keepInternalMessage(String msg) {
        if (st != null && st.now != null) {
            st.now.InternalMessage = msg;
            st.now.InternalMessageTimeStamp = System.currentTimeMillis();
        }
        Rec.log("web", "Message: " + msg.replace('\n', ' '));
        dlog(msg.replace('\n', ' '));
    }

    private void postInternalMessage(String msg, int seconds, int snd) {
        keepInternalMessage(msg);
        if (waiting != null)
            waiting.post(string(snd == 6 ? R.string.WEB_NOTICE : R.string.WEB_MESSAGE), msg, "", seconds > 0 ? seconds : 5);
        try {
            if (snd > 0)
                set.playSound(snd, false);
        } catch (Exception e) {
            Rec.log("web", "Message sound " + snd + ": " + e.getMessage());
        }
    }

    /**
     * A short confirmation ("DONE" after a request) in the notice panel for seconds; alert adds
     * a short vibration.
     */
    public void showNotification(String title, String msg, int seconds, boolean alert) {
        dlog(title + ": " + msg);
        if (waiting != null)
            waiting.post(title, msg, "", seconds > 0 ? seconds : 3);
        if (alert) {
            try {
                android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null)
                    v.vibrate(100);
            } catch (Exception e) {
                Rec.log("web", "Vibrate: " + e.getMessage());
            }
        }
    }

    /**
     * The stored-payments warning: shown while the card terminal holds offline requests; alert
     * also sounds it.
     */
    public void postWarning(final boolean alert) {
        final int stored = ccall != null ? ccall.numberOfStoredRequests : 0;
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mWarningView == null)
                    return;
                if (stored > 0) {
                    mWarningView.setText(String.format(string(R.string.WEB_STORED_PAYMENTS), stored));
                    mWarningView.setVisibility(View.VISIBLE);
                    mWarningView.bringToFront();
                    if (alert)
                        set.Tone(93);
                } else
                    mWarningView.setVisibility(View.GONE);
            }
        });
        if (stored > 0)
            Rec.log("web", "Stored payments: " + stored);
    }

    /** Message what with arg1 for the UI thread (1037 CURB, 1017 brightness...). */
    public void postMessage(int what, int arg) {
        hRefresh.sendMessage(hRefresh.obtainMessage(what, arg, 0));
    }

    /** A bare notice for the UI thread (1014..1016 taximeter). */
    public void postNotification(int what) {
        hRefresh.sendEmptyMessage(what);
    }

    /**
     * A UI action after delayMs: 1 the driver-id form (ePIN without driver), 5 the status page
     * after an ePIN login.
     */
    public void postAction(final int action, int delayMs) {
        hRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rec.log("web", "Action " + action);
                switch (action) {
                    case 1:
                        showFormByType(FormConfig.TYPE_DRIVER_ID);
                        break;
                    case 5:
                        showHome();
                        break;
                    default:
                        Rec.log("web", "No action " + action);
                        break;
                }
            }
        }, delayMs);
    }

    /**
     * A yes/no question. The answer goes by id: "Shift:Open"/"Shift:Close" to the shift report,
     * the app's own questions (exit, delete all, destination) to their actions. Labels left
     * empty are the standard yes and no; the dialog closes unanswered after 11 s, as the shift
     * report stops waiting then.
     */
    public void Confirmation(final String id, final String title, final String text, final String yes,
                             final String no, final String extra) {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                AlertDialog.Builder b = new AlertDialog.Builder(web.this);
                b.setTitle(title);
                b.setMessage(extra != null && extra.length() > 0 ? text + "\n" + extra : text);
                b.setPositiveButton(yes != null && yes.length() > 0 ? yes : getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmed(id, true);
                            }
                        });
                b.setNegativeButton(no != null && no.length() > 0 ? no : getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmed(id, false);
                            }
                        });
                final AlertDialog d = b.create();
                mDialog = d;
                d.show();
                hRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (d.isShowing())
                            d.dismiss();
                    }
                }, 11000);
            }
        });
    }

    private void confirmed(String id, boolean yes) {
        Rec.log("web", "Confirmation " + id + ": " + yes);
        if (id == null)
            return;
        if (id.equals("Shift:Open")) {
            if (st != null && st.Shift != null)
                st.Shift.OpenShiftConfirmed(yes);
        } else if (id.equals("Shift:Close")) {
            if (st != null && st.Shift != null)
                st.Shift.CloseShiftConfirmed(yes);
        } else if (!yes) {
            return;
        } else if (id.equals("App:Exit")) {
            startActivity(new Intent(this, exit.class));
            finish();
        } else if (id.equals("Mail:DeleteAll")) {
            st.mail.DeleteAll();
            currMail = -1;
            showPage(pageUrl(Constants.PAGE_MAIL));
        } else if (id.equals("Job:DeleteAll")) {
            st.fares.DeleteAll();
            currJobToView = -1;
            showPage(pageUrl(Constants.PAGE_JOBHISTORY));
        } else if (id.equals("Map:Destination")) {
            destinationTo(mSearchTitle, (float) mSearchLat, (float) mSearchLon);
        }
    }

    /**
     * A list to pick from; "select:pinpad" hands the chosen pinpad to the card SDK.
     */
    public void selectFrom(final ArrayList<serviceType> items, final String id) {
        if (items == null || items.isEmpty())
            return;
        onUi(new Runnable() {
            @Override
            public void run() {
                String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = items.get(i).Name;
                AlertDialog.Builder b = new AlertDialog.Builder(web.this);
                b.setTitle(id.startsWith("select:") ? string(R.string.WEB_SELECT) + " " + id.substring(7) : id);
                b.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        serviceType choice = items.get(which);
                        Rec.log("web", "Selected " + id + ": " + choice.Name);
                        if (id.equals("select:pinpad") && ccall != null)
                            ccall.setCemCredentials(choice.Name);
                    }
                });
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                mDialog = b.create();
                mDialog.show();
            }
        });
    }

    /** Closes the offer, rating and notice panels and any open dialog (e.g. on suspension). */
    public void ClearPopups() {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (important != null)
                    important.hide();
                if (rating != null)
                    rating.hide();
                if (waiting != null)
                    waiting.hide();
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });
    }

    /** The busy indicator over the page (map search). */
    public void Loading(final boolean show, final String text) {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mLoadingView == null)
                    return;
                if (mLoadingText != null)
                    mLoadingText.setText(text == null ? "" : text);
                mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show)
                    mLoadingView.bringToFront();
            }
        });
    }

    public void PostLoading(final boolean show, final String text) {
        hRefresh.post(new Runnable() {
            @Override
            public void run() {
                Loading(show, text);
            }
        });
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Device information                                                                        */
    /* ---------------------------------------------------------------------------------------- */

    private Intent batteryState() {
        try {
            return getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            return null;
        }
    }

    /** Battery charge in percent; 100 when it cannot be read. */
    public int getBatteryLevel() {
        Intent b = batteryState();
        if (b == null)
            return 100;
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return 100;
        return level * 100 / scale;
    }

    /** Battery under the limit and not charging. */
    public boolean getBatteryLevelTooLow() {
        return getBatteryLevel() < BATTERY_LOW_LIMIT && !onCharger();
    }

    /** On external power (charger, USB or dock). */
    public boolean onCharger() {
        Intent b = batteryState();
        return b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Connected through WiFi. */
    public boolean onWiFi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
            return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    /** The device has a phone modem (calls can be placed). */
    public boolean withModem() {
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                return false;
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Memory report: the system's free memory and this process's heap; full adds the per
     * process table of the application.
     */
    public String getMemStatus(boolean full) {
        StringBuilder sb = new StringBuilder();
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            Runtime rt = Runtime.getRuntime();
            sb.append("Memory available:").append(mi.availMem / 1024).append("K low:").append(mi.lowMemory)
                    .append(" threshold:").append(mi.threshold / 1024).append("K\r\n");
            sb.append("Heap used:").append((rt.totalMemory() - rt.freeMemory()) / 1024).append("K of ")
                    .append(rt.maxMemory() / 1024).append("K\r\n");
            if (full && getApplication() instanceof drivelinq)
                sb.append(((drivelinq) getApplication()).getMemStatus());
        } catch (Exception e) {
            sb.append("Memory: ").append(e.getMessage());
        }
        return sb.toString();
    }

    /** Data this app sent and received, and the mobile totals. */
    public String getNetStats() {
        int uid = getApplicationInfo().uid;
        long rx = TrafficStats.getUidRxBytes(uid), tx = TrafficStats.getUidTxBytes(uid);
        long mrx = TrafficStats.getMobileRxBytes(), mtx = TrafficStats.getMobileTxBytes();
        StringBuilder sb = new StringBuilder();
        if (rx >= 0 && tx >= 0)
            sb.append("App: ").append(rx / 1024).append("K in, ").append(tx / 1024).append("K out");
        if (mrx >= 0 && mtx >= 0) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append("Mobile: ").append(mrx / 1024).append("K in, ").append(mtx / 1024).append("K out");
        }
        return sb.toString();
    }

    /** Free space of the app's storage and of external storage; "" when neither can be read. */
    public String StorageInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            StatFs in = new StatFs(getFilesDir().getAbsolutePath());
            sb.append("Internal: ").append(in.getAvailableBytes() / (1024 * 1024)).append("MB of ")
                    .append(in.getTotalBytes() / (1024 * 1024)).append("MB");
        } catch (Exception e) {
            Rec.log("web", "Storage: " + e.getMessage());
        }
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                StatFs ex = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append("External: ").append(ex.getAvailableBytes() / (1024 * 1024)).append("MB of ")
                        .append(ex.getTotalBytes() / (1024 * 1024)).append("MB");
            }
        } catch (Exception e) {
            Rec.log("web", "External storage: " + e.getMessage());
        }
        return sb.toString();
    }

    /** The unit's details as a query string for the portal (billboard) and logged-in links. */
    public String getUnitInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("vehicle=").append(URLEncoder.encode(set.getVehicleID(), "UTF-8"));
            sb.append("&driver=").append(st != null ? st.getDriverID() : 0);
            sb.append("&company=").append(URLEncoder.encode(set.getCompany(), "UTF-8"));
            sb.append("&fleet=").append(URLEncoder.encode(set.getFleet(), "UTF-8"));
            sb.append("&sn=").append(URLEncoder.encode(set.getSN(), "UTF-8"));
            sb.append("&ver=").append(URLEncoder.encode(set.getVersion(), "UTF-8"));
            sb.append("&lang=").append(URLEncoder.encode(set.getLanguage(), "UTF-8"));
            sb.append("&status=").append(st != null ? st.getStatus() : 0);
        } catch (Exception e) {
            Rec.log("web", "Unit info: " + e.getMessage());
        }
        return sb.toString();
    }

    /** A new transaction UUID before waiting for a response or an auto payment. */
    public void setUuids() {
        String uuid = UUID.randomUUID().toString();
        if (pReporter != null)
            pReporter.transactionUuid = uuid;
        Rec.log("web", "Transaction UUID " + uuid);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Maps                                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * A search result was picked on the map. On a trip it is offered as the destination;
     * otherwise it is shown.
     */
    public void processSearch(String title, String snippet, double lat, double lon) {
        mSearchTitle = title == null ? "" : title;
        mSearchLat = lat;
        mSearchLon = lon;
        Rec.log("web", "Map search: " + title + " " + lat + "," + lon);
        if (st != null && st.getStatus() == Constants.STATUS_HIRED)
            Confirmation("Map:Destination", string(R.string.CONFIRM),
                    String.format(string(R.string.WEB_DESTINATION_QUERY), mSearchTitle), "", "", "");
        else
            Notify(mSearchTitle + (snippet != null && snippet.length() > 0 ? "\n" + snippet : ""), Toast.LENGTH_LONG);
    }

    /** A job marker was tapped: the map closes on the job's page. */
    public void processJobMarker(String title, String snippet, double lat, double lon) {
        Rec.log("web", "Job marker: " + title + " " + lat + "," + lon);
        if (mMap != null)
            mMap.Visible(false);
        showPage(pageUrl(Constants.PAGE_JOB));
    }

    /**
     * The map picture for a signature: saved under config/logs and handed to the signature
     * screen (Imagine) with the job's details; without a picture the screen opens blank.
     */
    public void saveMap(Bitmap snapshot, int sResp, int servTypeId, String servType, boolean addVia, String txt) {
        String background = "";
        if (snapshot != null) {
            try {
                File dir = new File(ConfigLocal, "logs");
                dir.mkdirs();
                File f = new File(dir, "map.png");
                OutputStream out = new FileOutputStream(f);
                snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                background = f.getAbsolutePath();
            } catch (IOException e) {
                Rec.log("web", "Map picture: " + e.getMessage());
            }
        }
        if (sResp != MapControl.SNAPSHOT_FOR_SIGN)
            return;
        JobState job = jobInView();
        Intent i = new Intent(this, Imagine.class);
        for (String tag : new String[] { Imagine.TAG_ACCOUNT_NUMBER, Imagine.TAG_NAME, Imagine.TAG_AMOUNT, Imagine.TAG_RECEIPT,
                Imagine.TAG_JOB_NUMBER })
            i.putExtra(tag, ""); // the screen draws each of these texts: a job without one gives none
        i.putExtra(Imagine.TAG_DRIVER_ID, String.valueOf(st != null ? st.getDriverID() : 0));
        for (String tag : new String[] { Imagine.TAG_JOB_NUMBER, Imagine.TAG_ACCOUNT_NUMBER, Imagine.TAG_NAME,
                Imagine.TAG_AMOUNT, Imagine.TAG_RECEIPT })
            i.putExtra(tag, ""); // the screen draws each of these texts
        if (job != null && job.Job != null) {
            i.putExtra(Imagine.TAG_JOB_NUMBER, String.valueOf(job.Job.JobNumber));
            i.putExtra(Imagine.TAG_ACCOUNT_NUMBER, job.Job.AccountNumber);
            i.putExtra(Imagine.TAG_NAME, job.Job.PassengerName);
        }
        i.putExtra(Imagine.TAG_TEXT, txt == null ? "" : txt);
        i.putExtra(Imagine.TAG_BACKGROUND, background);
        File logo = new File(getFilesDir(), "config/view/Images/logo.png");
        if (logo.exists())
            i.putExtra(Imagine.TAG_LOGO, logo.getAbsolutePath());
        i.putExtra(Imagine.TAG_SERV_TYPE_ID, servTypeId);
        i.putExtra(Imagine.TAG_SERV_TYPE, servType == null ? "" : servType);
        i.putExtra(Imagine.TAG_ADD_VIA, addVia);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Rec.log("web", "Signature screen: " + e.getMessage());
        }
    }

    /** The map full screen (TomTom's full-screen button). */
    public void showMap() {
        onUi(new Runnable() {
            @Override
            public void run() {
                if (mMap == null)
                    return;
                DisplayMetrics m = getResources().getDisplayMetrics();
                mMap.setScreenSize(0, 0, (int) (m.widthPixels / m.density), (int) (m.heightPixels / m.density));
                mMap.Visible(true);
                if (mContainerView != null)
                    mContainerView.bringToFront();
            }
        });
    }

    /**
     * Debug builds only: a long press on the map becomes the vehicle's position.
     */
    public void setFakeGPS(double lat, double lon) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            Rec.log("web", "Fake GPS ignored (release build)");
            return;
        }
        Location loc = new Location("fake");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        CurrentLocation = loc;
        Rec.log("web", "Fake GPS " + lat + "," + lon);
        Notify(string(R.string.WEB_FAKE_GPS) + " " + String.format("%.5f,%.5f", lat, lon), Toast.LENGTH_SHORT);
        refresh();
    }

    /**
     * An address looked up for a position (HERE): 1024 is the drop-off of the trip just ended,
     * 512 its pickup; anything else is shown.
     */
    public void onAddress(int type, String address, double lat, double lon) {
        Rec.log("web", "Address " + type + ": " + address);
        if (st != null && st.fares != null && type == 1024)
            st.fares.updateDropOff(address, (float) lat, (float) lon);
        else if (st != null && st.fares != null && type == 512)
            st.fares.updateOnBoard(address, (float) lat, (float) lon);
        else
            Notify(address, Toast.LENGTH_LONG);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* hRefresh: what every part posts to the UI thread                                          */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Handles one posted message. Bundle keys: toast, channel (or device), event, type, module,
     * data.
     */
    void processRefresh(Message msg) {
        Bundle b = msg.getData();
        String toast = b != null ? b.getString("toast") : null;
        try {
            switch (msg.what) {
                case 1003:
                    peripheralEvent(b, toast);
                    break;
                case 1006:
                    taxiLinQEvent(b);
                    break;
                case 1007:
                    // Network state: event 1 connected, 0 not.
                    dlog("Network: " + toast);
                    if (toast != null && toast.length() > 0 && bundleNumber(b, "event") == 1)
                        Notify(toast, Toast.LENGTH_SHORT);
                    if (isPage(Constants.PAGE_NETWORK))
                        refreshPage();
                    break;
                case 1008:
                    passengerEvent(b, toast);
                    break;
                case 1009:
                    // TaxiLinQ discovery: channel 0 = scan done (data = devices in view), 1 = a
                    // device (event 1 connected, 0 disconnected).
                    if (bundleNumber(b, "channel") == 1 && toast != null)
                        Notify(toast + (bundleNumber(b, "event") == 1 ? " +" : " -"), Toast.LENGTH_SHORT);
                    if (isPage(Constants.PAGE_PERIPHERALS))
                        webView.evaluateJavascript("if(typeof refreshList=='function'){refreshList();}", null);
                    break;
                case 1013:
                    // MapFactor navigator link.
                    Rec.log("web", "MapFactor " + bundleNumber(b, "channel") + ":" + bundleNumber(b, "event") + " " + toast);
                    if (toast != null && toast.length() > 0)
                        Notify(toast, Toast.LENGTH_SHORT);
                    break;
                case 1014:
                    // Taximeter figures changed.
                    if (isPage(Constants.PAGE_JOB) || isPage(Constants.PAGE_POS))
                        refresh();
                    break;
                case 1015:
                    Rec.log("web", "Taximeter app not available");
                    Notify(string(R.string.WEB_TAXIMETER_MISSING), Toast.LENGTH_LONG);
                    break;
                case 1016:
                    Rec.log("web", "Taximeter connected");
                    refresh();
                    break;
                case 1017: {
                    int v = Math.max(1, Math.min(100, msg.arg1));
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = v / 100f;
                    getWindow().setAttributes(lp);
                    Rec.log("web", "Brightness " + v);
                    break;
                }
                case 1029:
                    if (waiting != null)
                        waiting.show(msg);
                    break;
                case 1030:
                    pimEvent(b);
                    break;
                case 1032:
                    // Important (job offer) and VehDrvSelect share the code; only the offer has
                    // a text, VehDrvSelect shows none.
                    if (b != null && b.getString("Description") != null && b.getString("Description").length() > 0) {
                        if (important != null)
                            important.show(msg);
                    } else if (vehDrvSelect != null)
                        vehDrvSelect.show(msg);
                    break;
                case 1037:
                    curbEvent(msg.arg1);
                    break;
                case 1038:
                    // Disclaimer and initPanel share the code; only the disclaimer has a caption.
                    if (b != null && b.getString("Caption") != null && b.getString("Caption").length() > 0) {
                        if (disclaimer != null)
                            disclaimer.show(msg);
                    } else if (initpanel != null)
                        initpanel.show(msg);
                    break;
                case 1040:
                    if (rating != null)
                        rating.show(msg);
                    break;
                default:
                    Rec.log("web", "Message " + msg.what + (toast != null ? " " + toast : ""));
                    if (toast != null && toast.length() > 0)
                        Notify(toast, Toast.LENGTH_SHORT);
                    break;
            }
        } catch (Exception e) {
            Rec.log("web", "Message " + msg.what + " error: " + e.getMessage());
        }
    }

    /**
     * 1003: link state and meter/printer events of the peripherals. Channel 3 carries the CMI
     * meter events (1/3 connected, 2 lost, 6 off, 7 on, 8 time off, 9 time on, 10/12 fare,
     * 11 totals, 17 card swipe, 18 swipe timed out), 4 the printer ones, 6 OBD, 7 card reader.
     */
    private void peripheralEvent(Bundle b, String toast) {
        int channel = (int) (b.containsKey("channel") ? bundleNumber(b, "channel") : bundleNumber(b, "device"));
        int event = (int) bundleNumber(b, "event");
        // Trip figures and totals (10, 11, 12) come often and are only logged.
        boolean data = channel == Peripherals.CHANNEL_METER && (event == CmiInterface.METER_TRIP_DATA || event == CmiInterface.METER_STATS_DATA || event == CmiInterface.METER_FARE_UPDATE);
        Rec.log("web", "Peripheral ch" + channel + " ev" + event + (toast != null ? " " + toast : ""));
        if (toast != null && toast.length() > 0 && !data)
            Notify(toast, Toast.LENGTH_SHORT);
        if (channel == Peripherals.CHANNEL_METER && p != null) {
            switch (event) {
                case CmiInterface.METER_CONNECTED:
                case 3:
                    p.meterState(Peripherals.COMM_ON);
                    break;
                case CmiInterface.METER_DISCONNECTED:
                    p.meterState(Peripherals.COMM_OFF);
                    break;
                case CmiInterface.METER_OFF:
                case CmiInterface.METER_ON:
                case CmiInterface.METER_TIME_OFF:
                case CmiInterface.METER_TIME_ON:
                    meterEvent(event);
                    break;
                case CmiInterface.METER_STATS_DATA:
                    meterTotals();
                    break;
                case CmiInterface.SWIPE_DATA:
                    if (p.getSwipe() != null)
                        processSwipeEvent();
                    break;
            }
        } else if (channel == Peripherals.CHANNEL_PRINTER && p != null) {
            if (event == CmiInterface.PRINTER_CONNECTED || event == 3)
                p.printerState(Peripherals.COMM_ON);
            else if (event == CmiInterface.PRINTER_DISCONNECTED || event == 2)
                p.printerState(Peripherals.COMM_OFF);
        }
        if (isPage(Constants.PAGE_PERIPHERALS))
            refreshPage();
        else if (!data || isPage(Constants.PAGE_JOB) || isPage(Constants.PAGE_POS))
            refresh();
    }

    /**
     * A meter state change (CMI event numbers: 6 off, 7 on, 8 time off, 9 time on) goes to the
     * host as meter on or off, with the fare of the trip.
     */
    private void meterEvent(int event) {
        int previous = mLastMeterEvent;
        mLastMeterEvent = event;
        if (st != null)
            st.now.iMtrState = event;
        int type = p != null ? p.MeterType : 0;
        if (comm == null || previous == event)
            return;
        if (st != null && event == CmiInterface.METER_TIME_OFF)
            st.fares.setTimeOff();
        else if (st != null && event == CmiInterface.METER_TIME_ON)
            st.fares.clearTimeOff();
        if (event == CmiInterface.METER_ON && previous != CmiInterface.METER_TIME_OFF && previous != CmiInterface.METER_TIME_ON) {
            comm.sendMeterOn(type);
        } else if (event == CmiInterface.METER_OFF && previous != 0) {
            CmiInterface.TripData trip = p != null ? p.getMeterTrip() : null;
            int fare = trip != null ? trip.fare + trip.extras + trip.surCharges + trip.tax : 0;
            // A meter reports the fare of the trip it ends as a fare update (Com.sendMeter takes the larger too).
            CmiInterface.FareUpdateData update = p != null ? p.getFareUpdate() : null;
            if (update != null && update.fare + update.extras > fare)
                fare = update.fare + update.extras;
            if (trip != null && st != null && st.fares.currJob != null)
                st.fares.setMtrAmounts(trip);
            comm.sendMeterOff(type, fare);
        }
    }

    /**
     * Meter totals: to the shift report when it asked (0x10 open, 0x20 close), to the host for a
     * trip report (64, 128, 256).
     */
    private void meterTotals() {
        if (p == null)
            return;
        CmiInterface.StatsData stats = p.getMeterStats();
        int asked = p.meterStatsRequestType();
        if (stats == null)
            return;
        if ((asked & 0x30) != 0 && st != null && st.Shift != null)
            st.Shift.ReportMtrStats((asked & 0x10) != 0, stats);
        if ((asked & 0x1C0) != 0 && comm != null)
            comm.sendMeterStats(stats);
    }

    /**
     * 1006: TaxiLinQ box events: GPS fix (the vehicle marker), meter and printer (CMI) and the
     * discrete inputs (PIO: panic, meter, run line).
     */
    private void taxiLinQEvent(Bundle b) {
        int module = (int) bundleNumber(b, "module");
        long event = bundleNumber(b, "event");
        int data = (int) bundleNumber(b, "data");
        if (module == APR.MODULE_GPS && event == APR.GPS_FIX_INFO) {
            copyGPS(mFixSnapshot, lastTaxiLinQGPS);
            copyGPS(TaxiLinQGPS, mFixSnapshot);
            if (mMap != null && set.isEnabled4(0x20000000L))
                mMap.showTL(set.getVehicleID(), TaxiLinQGPS.position.Lat, TaxiLinQGPS.position.Lng,
                        TaxiLinQGPS.movement.Bearing, R.drawable.icon,
                        ConfigLocal + "/view/Images/taxilinq.png", TaxiLinQGPS.movement.Speed);
            return;
        }
        if (module == APR.MODULE_CMI && p != null) {
            if (event == APR.CMI_METER_STATUS) {
                p.meterState(data == 3 ? Peripherals.COMM_ON : Peripherals.COMM_OFF);
            } else if (event == APR.CMI_METER_STATE) {
                // TaxiLinQ states: 1 idle, 2 hired, 3 time off, 4 time on, 5 disabled.
                int cmi = data == 2 ? CmiInterface.METER_ON : data == 3 ? CmiInterface.METER_TIME_OFF : data == 4 ? CmiInterface.METER_TIME_ON : CmiInterface.METER_OFF;
                meterEvent(cmi);
            } else if (event == APR.CMI_METER_STATS) {
                meterTotals();
            } else if (event == APR.CMI_PRINTER_STATUS) {
                p.printerState(data == 3 ? Peripherals.COMM_ON : Peripherals.COMM_OFF);
            } else if (event == APR.CMI_PRINTER_INFO) {
                p.printWidth(data);
            } else if (event == APR.CMI_PRINT && data != 0) {
                Notify(string(R.string.WEB_PRINT_FAILED) + " " + data, Toast.LENGTH_LONG);
            } else if (event == APR.CMI_SWIPE && p.getSwipe() != null) {
                processSwipeEvent();
            } else if ((event & (APR.CMI_METER_TRIP_DETAILS | APR.CMI_METER_FARE_INC)) != 0) {
                if (isPage(Constants.PAGE_JOB) || isPage(Constants.PAGE_POS))
                    refresh();
                return;
            }
        } else if (module == APR.MODULE_PIO) {
            if ((event & APR.PIO_PANIC) != 0 && data != 0 && st != null)
                st.sendPanic(true);
            if ((event & APR.PIO_RUNLINE) != 0 && st != null)
                st.now.runline = data;
            if ((event & APR.PIO_METER) != 0 && event != APR.PIO_ALL && st != null) {
                st.now.discrete = data;
                // A discrete meter line stands for the meter only when no meter is wired.
                if (p != null && p.MeterType == 0)
                    meterEvent(data != 0 ? CmiInterface.METER_ON : CmiInterface.METER_OFF);
            }
            if ((event & APR.PIO_RUNLINE_WARNING) != 0)
                Notify(string(R.string.WEB_RUNLINE_WARNING), Toast.LENGTH_LONG);
        }
        if (isPage(Constants.PAGE_PERIPHERALS))
            refreshPage();
        else
            refresh();
    }

    private static void copyGPS(GPS from, GPS to) {
        to.position.Lat = from.position.Lat;
        to.position.Lng = from.position.Lng;
        to.position.Alt = from.position.Alt;
        to.movement.Speed = from.movement.Speed;
        to.movement.Bearing = from.movement.Bearing;
        to.status.Qual = from.status.Qual;
        to.status.Sats = from.status.Sats;
        to.time.Year = from.time.Year;
        to.time.Month = from.time.Month;
        to.time.Day = from.time.Day;
        to.time.Hour = from.time.Hour;
        to.time.Minute = from.time.Minute;
        to.time.Second = from.time.Second;
        if (from.TimeStamp != null && to.TimeStamp != null)
            to.TimeStamp.set(from.TimeStamp);
    }

    /**
     * 1008: the passenger terminal (channel 6: its screen, payment response, receipts) and the
     * printed shift report (subType 100801).
     */
    private void passengerEvent(Bundle b, String toast) {
        if (b != null && b.getInt("subType") == 100801) {
            Rec.log("web", "Shift report printed");
            showPage(pageUrl(Constants.PAGE_SHIFTREPORT));
            return;
        }
        long event = bundleNumber(b, "event");
        Rec.log("web", "Passenger event " + event + (toast != null ? " " + toast : ""));
        if (event == mkc.drivelinq.peripherals.Passenger.CURRENT_SCREEN
                || event == mkc.drivelinq.peripherals.Passenger.PASS_VOICE_REFERRAL) {
            if (isPage(Constants.PAGE_PASSENGER))
                refresh();
            else
                showPage(pageUrl(Constants.PAGE_PASSENGER));
        } else if (event == mkc.drivelinq.peripherals.Passenger.PASS_PAYMENT_RESPONSE) {
            showPage(pageUrl(Constants.PAGE_POS));
        } else if (event == mkc.drivelinq.peripherals.Passenger.PASS_PAYMENT_RECEIPT
                || event == mkc.drivelinq.peripherals.Passenger.PASS_RECEIPT_RESP) {
            if (isPage(Constants.PAGE_RECEIPT) || isPage(Constants.PAGE_POS))
                refresh();
        } else {
            if (toast != null && toast.length() > 0)
                Notify(toast, Toast.LENGTH_SHORT);
            refresh();
        }
    }

    /** 1030: PIM link (1 connected, 2 disconnected, 6 packet). */
    private void pimEvent(Bundle b) {
        int event = (int) bundleNumber(b, "event");
        int type = (int) bundleNumber(b, "type");
        processPIMEvent(event, type, b.getString("data"));
        if (event == PIMInterface.CONNECTED || event == PIMInterface.DISCONNECTED) {
            Rec.log("web", "PIM " + (event == PIMInterface.CONNECTED ? "connected" : "disconnected"));
            dlog("PIM " + (event == PIMInterface.CONNECTED ? "connected" : "disconnected"));
            refresh();
        } else if (event == PIMInterface.PACKET) {
            Rec.log("web", "PIM packet " + Integer.toHexString(type));
            if (isPage(Constants.PAGE_PIM) || isPage(Constants.PAGE_PIMDIAG))
                refresh();
        }
    }

    /**
     * 1037: CURB meter: the trip status (hired/vacant) goes to the host as meter on/off, fares
     * redraw the trip, texts are printed or shown.
     */
    private void curbEvent(int type) {
        if (curb == null)
            return;
        Rec.log("web", "CURB event " + type);
        switch (type) {
            case CURB.MSG_TYPE_METER_STATE:
                if (comm != null) {
                    if (CURB.METER_HIRED.equals(curb.Status.TS) && !CURB.METER_TIME_OFF.equals(curb.Status.prevTS))
                        comm.sendMeterOn(CMI.METER_TYPE_CURB);
                    else if (CURB.METER_VACANT.equals(curb.Status.TS) && !CURB.METER_VACANT.equals(curb.Status.prevTS))
                        comm.sendMeterOff(CMI.METER_TYPE_CURB, curbCents(curb.Status.Fare) + curbCents(curb.Status.Extra)
                                + curbCents(curb.Status.Toll) + curbCents(curb.Status.Tax));
                }
                refresh();
                break;
            case CURB.MSG_TYPE_FARE_UPDATE:
            case CURB.MSG_TYPE_PAYMENT:
                if (isPage(Constants.PAGE_JOB) || isPage(Constants.PAGE_POS) || isPage(Constants.PAGE_CURB))
                    refresh();
                break;
            case CURB.MSG_TYPE_PRINT_TEXT:
                Printing(curb.printString);
                break;
            case CURB.MSG_TYPE_STATE_TEXT:
                if (curb.CurbStatus != null && curb.CurbStatus.length() > 0)
                    Notify(curb.CurbStatus, Toast.LENGTH_SHORT);
                refresh();
                break;
            default:
                refresh();
                break;
        }
    }

    /** A CURB amount ("12.50") in cents. */
    private static int curbCents(String amount) {
        try {
            return (int) Math.round(Double.parseDouble(amount) * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    /* ---------------- registration, login, comms and location state ---------------- */

    /** The driver state machine: status, jobs, mail, bids, shift. Built after set, Rec and ConfigLocal. */
    public Status st;
    /** The dispatch protocol object; its messages reach DriveLinQCommsService through mOutbox. */
    public Com comm;
    /** The same object as comm, for the callers that use this name. */
    public Com com_2;
    /** Daily supervisor PIN; a correct entry unlocks the technician screens (Validated). */
    public EPIN pEPIN;
    /** Location diagnostics for the GPS page. */
    public Loc gps;
    /** Handles the configuration that registration downloads (Config.xml in ConfigLocal). */
    public TLDownload cfg;
    /** Runs the HTTP requests the TaxiLinQ box asks for; answers come back through onDone. */
    public TLsetup tlSetup;
    /** REST client of the fleet's service API; its token is valid once onDone saw GET_TOKEN. */
    public Arcus arcus;
    /** The last platform fix, kept up to date by the location listener and requestCurrentLocation. */
    public Location CurrentLocation;

    private Vendor vendor;
    private updater mUpdater;
    private Reporter reporter;

    /** The service's Messenger, null while unbound. */
    private Messenger mService = null;
    private boolean mBound = false;
    /** What the service sends back (1000..1005) arrives here, on the UI thread. */
    private final Messenger mMessenger = new Messenger(new CommsHandler());
    /** Delayed and posted work of this part (registration, config checks, requests). */
    private final Handler mHandler = new Handler();
    /** Queued by onCreate so that StartUp runs once the layout and the page exist. */
    private final Runnable mStartUp = new Runnable() {
        @Override
        public void run() {
            StartUp();
        }
    };
    /** Why the link is down, from the service's failure notices. */
    private String mConnNote = "";
    private int mFailedAttempts = 0;
    private String mConnectedHost = "";

    private LocationManager mLocationManager = null;
    /** Registration panels, built when first shown. */
    private initPanel mInitPanel = null;
    private VehDrvSelect mVehDrvSelect = null;
    private Disclaimer mDisclaimer = null;
    /** Hosts the pages may open besides the page folder (company enrollment pages). */
    private final ArrayList<String> mPermittedUrls = new ArrayList<String>();
    /** Vehicle entered at sign-on that the service API still has to approve. */
    private String mPendingVehicle = "";
    private String mPendingDriver = "";
    private String mPendingPIN = "";

    /** Time deltas (hours) asked of the service for the next-hours and next-day job lists. */
    private static final int NEXT_HOURS_DELTA = 3;
    private static final int NEXT_DAY_DELTA = 24;
    /** A platform fix older than this no longer counts as a fix (ms). */
    private static final long FIX_MAX_AGE = 120000L;
    /** Keys of the registration configuration that are stored as preferences. */
    private static final String[] CONFIG_KEYS = {
        Constants.VEHICLE, Constants.COMPANY, Constants.FLEET, Constants.TAG, Constants.PHONE,
        Constants.COMPANY_DESC, Constants.HOST_1, Constants.HOST_PORT_1, Constants.HOST_2,
        Constants.HOST_PORT_2, Constants.HOST_3, Constants.HOST_PORT_3, Constants.HOST_4,
        Constants.HOST_PORT_4, Constants.ARCUS_URL, Constants.ARCUS_API, Constants.ARCUS_KEY,
        Constants.CURRENCY, Constants.TAX, Constants.COMMISSION, Constants.INCLUDED_TAX,
        Constants.COMM_SETUP, Constants.COMM_WAIT_FOR_ACK_TIME, Constants.COMM_PING_RESP_TIME,
        Constants.COMM_MAX_RETRIES, Constants.COMM_PING_MAX_RETRIES, Constants.FLAGS, Constants.FLAGS2,
        Constants.FLAGS3, Constants.FLAGS4, Constants.FLAGS5, Constants.FLAGS6
    };

    /**
     * What comm sends to DriveLinQCommsService passes through here: held (at most 200) while the
     * service is not bound, passed on in order once it is. So comm exists from the start and its
     * callers never meet a missing link.
     */
    private final ArrayList<Message> mPending = new ArrayList<Message>();
    private final Messenger mOutbox = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            if (mService != null) {
                try {
                    mService.send(copy);
                } catch (RemoteException e) {
                    Rec.log("web", "Comms message " + copy.what + " error:" + e.getMessage());
                }
            } else {
                mPending.add(copy);
                if (mPending.size() > 200) {
                    mPending.remove(0);
                }
            }
        }
    });

    /**
     * The comms service is bound: the reply Messenger is registered, the link is configured from
     * the saved hosts, what waited is passed on, and the link connects.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, DriveLinQCommsService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Rec.log("web", "Comms register error:" + e.getMessage());
            }
            Rec.log("web", "Comms service bound, " + mPending.size() + " messages waiting");
            boolean configured = InitComms();
            // The waiting messages follow the new configuration; old configure and connect
            // requests are replaced by it.
            ArrayList<Message> waiting = new ArrayList<Message>(mPending);
            mPending.clear();
            for (Message m : waiting) {
                if (m.what == DriveLinQCommsService.MSG_COMMS_CONFIGURE || m.what == DriveLinQCommsService.MSG_COMMS_CONNECT
                        || m.what == DriveLinQCommsService.MSG_COMMS_DISCONNECT) {
                    continue;
                }
                try {
                    mOutbox.send(m);
                } catch (RemoteException e) {
                    Rec.log("web", "Comms message " + m.what + " error:" + e.getMessage());
                }
            }
            if (configured) {
                comm.Connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Rec.log("web", "Comms service lost");
            mService = null;
            if (st != null) {
                st.setCurrent(Constants.STATUS_DISCONNECTED);
            }
            PostStatusUpdate();
        }
    };

    /**
     * Notices of the comms service: 1000 connected, 1001 disconnected, 1002 inbound packet,
     * 1003 debug, 1004 notify, 1005 failed connection attempt.
     */
    private class CommsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case DriveLinQCommsService.MSG_SOCKET_CONNECTED:
                        onHostConnected();
                        break;
                    case DriveLinQCommsService.MSG_SOCKET_DISCONNECTED:
                        onHostDisconnected();
                        break;
                    case DriveLinQCommsService.MSG_NEW_INBOUND_MSG:
                        if (msg.obj instanceof AppPacket) {
                            ProcessPacket((AppPacket) msg.obj);
                        }
                        break;
                    case DriveLinQCommsService.MSG_DEBUG_MSG:
                        if (msg.obj instanceof CommsDebug) {
                            addDebug((CommsDebug) msg.obj);
                        }
                        break;
                    case DriveLinQCommsService.MSG_NOTIFY:
                        if (msg.obj instanceof AppNotify) {
                            onCommsNotify((AppNotify) msg.obj);
                        }
                        break;
                    case DriveLinQCommsService.MSG_SOCKET_FAILED_ATTEMPT:
                        if (msg.obj instanceof AppNotify) {
                            AppNotify n = (AppNotify) msg.obj;
                            mFailedAttempts = n.Type;
                            mConnNote = (n.Text != null) ? n.Text : "";
                            Rec.log("web", "Connection attempt " + n.Type + " failed: " + mConnNote);
                            PostStatusUpdate();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                Rec.log("web", "Comms notice " + msg.what + " error:" + e.getMessage());
            }
        }
    }

    /* ---------------- start, stop and the comms service ---------------- */

    /**
     * Start of the unit after the objects are built: fills the shared tables, starts the location
     * listener, then either asks for registration or shows the disclaimer and connects.
     */
    private void StartUp() {
        if (status == null || status.length < 11) {
            status = new String[]{"Disconnected", "Connected", "Logged Off", "Logged In", "Booked In",
                    "En Route", "On Board", "Payment", "Completing", "Suspended", "Trip Charges"};
        }
        if (mailsource == null || mailsource.length < 9) {
            mailsource = new String[]{"Supervisor", "General", "Warning", "Info", "Fare", "Taxi",
                    "Passenger", "ARRO", "Passenger"};
        }
        if (dList == null) {
            dList = new ArrayList<String>();
        }
        if (fireBaseRegId == null || fireBaseRegId.length() == 0) {
            fireBaseRegId = getPrefs().getString("fireBaseRegId", "");
        }
        MyCRC = ConfigCRC();
        startLocation();
        startSensors();
        Rec.log("web", "Start: vehicle '" + set.getVehicleID() + "', registered:" + isRegistered() + ", CRC:" + MyCRC);
        if (!isRegistered()) {
            showRegistration();
        } else if (!showDisclaimerIfNeeded()) {
            StartComms();
        }
    }

    /**
     * Ends what StartUp began: leaves the comms service, stops listeners and callbacks.
     */
    private void ShutDown() {
        stopSensors();
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception e) {
                Rec.log("web", "Location stop error:" + e.getMessage());
            }
        }
        if (arcus != null) {
            arcus.release();
        }
        mHandler.removeCallbacksAndMessages(null);
        StopComms();
    }

    /**
     * Binds DriveLinQCommsService (the rest happens in mConnection once it is bound); when it is
     * bound already, the link is configured again and connects.
     */
    private void StartComms() {
        if (mBound) {
            if (InitComms()) {
                comm.Connect();
            }
            return;
        }
        try {
            mBound = bindService(new Intent(this, DriveLinQCommsService.class), mConnection, Context.BIND_AUTO_CREATE);
            Rec.log("web", "Binding comms service: " + mBound);
            mUpdater.check(set.getSN(), fireBaseRegId, set, st, false);
        } catch (Exception e) {
            Rec.log("web", "Comms bind error:" + e.getMessage());
        }
    }

    private void StopComms() {
        if (mService != null) {
            try {
                // Sent straight to the service: mOutbox would deliver it after the unbind.
                mService.send(Message.obtain(null, DriveLinQCommsService.MSG_COMMS_DISCONNECT));
                Message msg = Message.obtain(null, DriveLinQCommsService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Rec.log("web", "Comms unregister error:" + e.getMessage());
            }
        }
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                Rec.log("web", "Comms unbind error:" + e.getMessage());
            }
            mBound = false;
        }
        mService = null;
    }

    /**
     * Configures the link from the saved hosts (Host/HostPort .. Host4/HostPort4, written by
     * registration) and the unit's identity. False when the unit has no numeric vehicle id or no
     * host, which Com.Init cannot use.
     */
    private boolean InitComms() {
        SharedPreferences sp = getPrefs();
        String veh = set.getVehicleID().trim();
        String host = sp.getString(Constants.HOST_1, "").trim();
        if (!isNumber(veh) || host.length() == 0) {
            Rec.log("web", "Comms not configured: vehicle '" + veh + "' host '" + host + "'");
            mConnNote = string(R.string.WEB_NOT_REGISTERED);
            return false;
        }
        comm.Init(host, sp.getString(Constants.HOST_PORT_1, ""),
                sp.getString(Constants.HOST_2, host), sp.getString(Constants.HOST_PORT_2, ""),
                sp.getString(Constants.HOST_3, host), sp.getString(Constants.HOST_PORT_3, ""),
                sp.getString(Constants.HOST_4, host), sp.getString(Constants.HOST_PORT_4, ""),
                veh, set.getSN(), set.getTag(), set.getFleet(), set.getCompany(),
                getPrefLong(Constants.COMM_SETUP, 0x01L),
                (int) getPrefLong(Constants.COMM_WAIT_FOR_ACK_TIME, 10000L),
                (int) getPrefLong(Constants.COMM_MAX_RETRIES, 3L),
                (int) getPrefLong(Constants.COMM_PING_RESP_TIME, 10000L),
                (int) getPrefLong(Constants.COMM_PING_MAX_RETRIES, 3L));
        mConnectedHost = host + ":" + sp.getString(Constants.HOST_PORT_1, "");
        mConnNote = "";
        Rec.log("web", "Comms configured for vehicle " + veh + " at " + mConnectedHost);
        return true;
    }

    /**
     * The link is up: the saved terminal configuration goes back to comms, then the power-up (and
     * with it the MDT info) goes to the host. A restored driver state waits for the host's sync.
     */
    private void onHostConnected() {
        Rec.log("web", "Host connected");
        mFailedAttempts = 0;
        mConnNote = "";
        st.setCurrent(Constants.STATUS_CONNECTED);
        if (st.now.lastTerminalConfig != null) {
            comm.setTerminalConfigInComms();
        }
        sendPowerUp(false);
        if (st.getDriverID() != 0 && st.getStatus() > Constants.STATUS_IDLE) {
            st.TryToSync(30000L);
        }
        setAppStateInComms(st.getStatus());
        PostStatusUpdate();
    }

    private void onHostDisconnected() {
        Rec.log("web", "Host disconnected");
        st.setCurrent(Constants.STATUS_DISCONNECTED);
        // The next connection starts with a new power-up.
        comm.isPowerUpSent = false;
        PostStatusUpdate();
    }

    private void onCommsNotify(AppNotify n) {
        switch (n.Type) {
            case AppNotify.TYPE_SF_COUNT:
                st.setSFCount(n.Value);
                break;
            case AppNotify.TYPE_SF_CLEAR:
                st.setSFCount(0);
                break;
            case AppNotify.TYPE_FAILED_DNS:
            case AppNotify.TYPE_FAILED_CONNECT:
                mConnNote = ((n.Text != null && n.Text.length() > 0) ? n.Text : "Host " + (n.Value + 1)) + (n.Type == AppNotify.TYPE_FAILED_DNS ? " (DNS)" : "");
                Rec.log("web", "Comms: " + mConnNote);
                PostStatusUpdate();
                break;
            case AppNotify.TYPE_MOCK_ON:
            case AppNotify.TYPE_MOCK_OFF:
                Rec.log("web", "Mock location " + (n.Type == AppNotify.TYPE_MOCK_ON ? "on" : "off"));
                Notify("Mock location " + (n.Type == AppNotify.TYPE_MOCK_ON ? "on" : "off"), 5);
                break;
            default:
                Rec.log("web", "Comms notice type " + n.Type + " value " + n.Value);
                break;
        }
    }

    /**
     * Comms debug lines for the log page, oldest first, at most 200.
     */
    private void addDebug(CommsDebug d) {
        if (dList == null) {
            dList = new ArrayList<String>();
        }
        if (d.alDebug != null) {
            for (String s : d.alDebug) {
                dList.add(s);
            }
        }
        if (d.sDebug != null) {
            dList.add(d.sDebug);
        } else if (d.state != null) {
            dList.add(d.state);
        }
        while (dList.size() > DLIST_MAX) {
            dList.remove(0);
        }
    }

    /**
     * Sends a state code to the comms service (7 and 8..25), through mOutbox.
     */
    private void sendToComms(int what, int arg1, Object obj) {
        try {
            mOutbox.send(Message.obtain(null, what, arg1, 0, obj));
        } catch (RemoteException e) {
            Rec.log("web", "Comms message " + what + " error:" + e.getMessage());
        }
    }

    /* ---------------- inbound packets ---------------- */

    /**
     * Dispatches a packet from the host (1002) by its type into the status, jobs, bids, mail,
     * zones and forms. Type 0 is the delivery status of a packet this unit sent.
     */
    private void ProcessPacket(AppPacket pkt) {
        if (pkt == null || pkt.Obj == null) {
            return;
        }
        switch (pkt.PacketType) {
            case inPacketStatus.PacketType:
                processPacketStatus((inPacketStatus) pkt.Obj);
                break;
            case inTerminalConfig.PacketType:
                processTerminalConfig((inTerminalConfig) pkt.Obj);
                break;
            case inSystemConfig.PacketType:
                processSystemConfig((inSystemConfig) pkt.Obj);
                break;
            case inTextMessage.PacketType:
                processTextMessage((inTextMessage) pkt.Obj);
                break;
            case inJobOffer.PacketType:
                processJobOffer((inJobOffer) pkt.Obj);
                break;
            case inJobCancel.PacketType:
                processJobCancel((inJobCancel) pkt.Obj);
                break;
            case inBidOffer.PacketType:
                processBidOffer((inBidOffer) pkt.Obj);
                break;
            case inZonePosition.PacketType:
                processZonePosition((inZonePosition) pkt.Obj);
                break;
            case inFormRequest.PacketType: {
                inFormRequest req = (inFormRequest) pkt.Obj;
                Rec.log("web", "Form request: " + req.FormNumber);
                showFormById(req.FormNumber);
            }
            break;
            case inVoiceGrant.PacketType: {
                inVoiceGrant vg = (inVoiceGrant) pkt.Obj;
                Rec.log("web", "Voice grant: " + vg.Granted + " " + vg.Text);
                if (vg.Text.length() > 0) {
                    Notify(vg.Text, 10);
                }
                if (vg.Granted && vg.KeyMic) {
                    recordVoice(vg.GrantTime);
                }
            }
            break;
            case inSystemControl.PacketType:
                processSystemControl((inSystemControl) pkt.Obj);
                break;
            case inPos.PacketType:
                processPos((inPos) pkt.Obj);
                break;
            case inMessageResponse.PacketType:
                processMessageResponse((inMessageResponse) pkt.Obj);
                break;
            case inSystemBroadcast.PacketType:
                processBroadcast((inSystemBroadcast) pkt.Obj);
                break;
            case inVehDataMsg.PacketType:
                processVehicleData((inVehDataMsg) pkt.Obj);
                break;
            case inCommandMsg.PacketType:
                processCommand((inCommandMsg) pkt.Obj);
                break;
            case inTripId.PacketType: {
                inTripId trip = (inTripId) pkt.Obj;
                JobState job = getCurrentJob();
                Rec.log("web", "Trip Id: " + trip.TripId + " GUID:" + trip.GUID);
                if (job != null && trip.GUID != null && trip.GUID.length() > 0) {
                    job.sJobUuid = trip.GUID;
                    job.Job.GUID = trip.GUID;
                    st.fares.Save(job);
                }
            }
            break;
            default:
                Rec.log("web", "Unhandled packet 0x" + Integer.toHexString(pkt.PacketType));
                break;
        }
    }

    private void processPacketStatus(inPacketStatus ps) {
        Rec.log("web", "Packet 0x" + Integer.toHexString(ps.PacketTypeResolved) + " mod " + ps.AppModCount + " status " + ps.Status);
        if (ps.Status == inPacketStatus.STATUS_FAILED) {
            if (ps.PacketTypeResolved == outMdtConfiguration.PacketType) {
                // A lost power-up is sent again on the next connection.
                comm.isPowerUpSent = false;
            }
            if (st.now.waiting != Status.WAITNG_NONE) {
                st.setWaiting(Status.WAITNG_NONE, 0);
                showInternalMessage(string(R.string.NOTE_NOT_CONNECTED), 5, 5);
            }
        }
    }

    /**
     * Terminal configuration, the host's answer to the power-up: kept (and saved), applied to
     * forms and GPS reporting, then the driver signs on as the configuration asks.
     */
    private void processTerminalConfig(inTerminalConfig tc) {
        Rec.log("web", tc.toString());
        st.setTerminalConfig(tc);
        if (forms != null) {
            forms.setMeterOffForm(tc.MeterOffForm);
        }
        if (tc.resetKeyTimers) {
            st.now.Events.reset();
        }
        setGPSAccuracy();
        switch (tc.VehicleStatus) {
            case inTerminalConfig.VEH_STATUS_EMERGENCY:
                st.setPanic(true);
                break;
            case inTerminalConfig.VEH_STATUS_SUSPENDED:
                st.setSuspended(true, Status.REASON_HOST);
                break;
            default:
                if (st.isSuspended(Status.REASON_HOST)) {
                    st.setSuspended(false, Status.REASON_HOST);
                }
                break;
        }
        st.setWaiting(Status.WAITNG_NONE, 0);
        if (st.getDriverID() != 0) {
            if (st.getStatus() <= Constants.STATUS_IDLE) {
                st.ReadyForFare();
            }
            PostStatusUpdate();
            return;
        }
        st.setCurrent(Constants.STATUS_IDLE);
        switch (tc.DriverId) {
            case inTerminalConfig.DRV_ID_NONE: {
                // No driver sign-on: the vehicle works under its own number.
                String id = isNumber(set.getDriverID()) && !set.getDriverID().equals("0") ? set.getDriverID() : set.getVehicleID();
                st.setDriverID(id);
                loggedIn();
                showHome();
            }
            break;
            case inTerminalConfig.DRV_ID_FORM: {
                final FormConfig login = getFormByType(FormConfig.TYPE_DRIVER_ID);
                if (login != null) {
                    // Posted, like the page below, so that they follow the home page that
                    // setCurrent(2) has queued.
                    hRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            showFormById(login.Number);
                        }
                    });
                } else {
                    postShowPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                }
            }
            break;
            default:
                if (set.getKeepCredentials() && isNumber(set.getDriverID()) && set.getPIN().length() > 0) {
                    signOn(set.getDriverID(), set.getPIN());
                } else {
                    postShowPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                }
                break;
        }
    }

    private void processSystemConfig(inSystemConfig sc) {
        Rec.log("web", "System config sub " + sc.SubType);
        if (sc.Obj == null) {
            return;
        }
        switch (sc.SubType) {
            case ReqConfig.SubType:
                answerConfigRequest((ReqConfig) sc.Obj);
                break;
            case FormConfig.SubType: {
                FormConfig fc = (FormConfig) sc.Obj;
                if (forms != null) {
                    forms.New(fc);
                    Rec.log("web", "Form " + fc.Number + " type " + fc.Type + " '" + fc.Title + "' stored, " + forms.getFormCount() + " forms");
                }
            }
            break;
            case ZoneText.SubType: {
                ZoneText zt = (ZoneText) sc.Obj;
                if (zt.Records != null && zones != null) {
                    for (ZoneText.Record r : zt.Records) {
                        if (zones.List == null) {
                            break;
                        }
                        applyText(zones.List.Items, r.ZoneNumber, r.Set, r.Text);
                    }
                }
            }
            break;
            case VoiceReqText.SubType: {
                VoiceReqText vt = (VoiceReqText) sc.Obj;
                if (vt.Records != null) {
                    for (VoiceReqText.Record r : vt.Records) {
                        applyText(voiceReq, r.Identifier, r.Set, r.Text);
                    }
                }
            }
            break;
            case CodeMessages.SubType: {
                CodeMessages cm = (CodeMessages) sc.Obj;
                if (cm.Records != null) {
                    for (CodeMessages.Record r : cm.Records) {
                        applyText(codes, r.Identifier, r.Set, r.Text);
                    }
                }
            }
            break;
            case QueryMessages.SubType: {
                QueryMessages qm = (QueryMessages) sc.Obj;
                if (qm.Records != null) {
                    for (QueryMessages.Record r : qm.Records) {
                        applyText(query, r.Identifier, r.Set, r.Text);
                    }
                }
            }
            break;
            case MDTSync.SubType:
                processSync((MDTSync) sc.Obj);
                break;
            default:
                Rec.log("web", "System config sub " + sc.SubType + " kept by comms only");
                break;
        }
    }

    /**
     * Puts a host text into a request list: a set record adds or renames the item, a cleared
     * record removes it.
     */
    private void applyText(Requests req, int id, boolean set, String text) {
        if (req == null) {
            return;
        }
        if (req.List == null) {
            req.List = new mkc.drivelinq.config.requests.RequestList();
        }
        applyText(req.List.Items, id, set, text);
    }

    private void applyText(List<mkc.drivelinq.config.requests.Request> items, int id, boolean set, String text) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).Id == id) {
                if (set) {
                    items.get(i).Text = text;
                } else {
                    items.remove(i);
                }
                return;
            }
        }
        if (set) {
            mkc.drivelinq.config.requests.Request r = new mkc.drivelinq.config.requests.Request();
            r.Id = id;
            r.Text = text;
            items.add(r);
        }
    }

    /**
     * The host asks what this unit holds: the MDT configuration is answered with a power-up, the
     * others with version details (the forms' numbers and versions).
     */
    private void answerConfigRequest(ReqConfig req) {
        Rec.log("web", "Config request " + req.Info + " " + req.StartRecord + "-" + req.EndRecord);
        if (req.Info == ReqConfig.INFO_REQ_MDT_CONFIG) {
            sendPowerUp(true);
            return;
        }
        outVersionDetails ver = new outVersionDetails();
        ver.Info = req.Info;
        ver.VerRecords = new ArrayList<VersionRecord>();
        if (req.Info == ReqConfig.INFO_REQ_FORM_VER && forms != null && forms.Items != null) {
            for (FormConfig f : forms.Items) {
                if ((req.EndRecord == 0 || (f.Number >= req.StartRecord && f.Number <= req.EndRecord)) && ver.VerRecords.size() < 255) {
                    VersionRecord r = new VersionRecord();
                    r.RecordNumber = f.Number;
                    r.RecordVersion = f.Version;
                    ver.VerRecords.add(r);
                }
            }
        }
        ver.RecordCount = ver.VerRecords.size();
        AppPacket out = new AppPacket();
        out.PacketType = outVersionDetails.PacketType;
        out.Obj = ver;
        sendToComms(DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, 0, out);
    }

    /**
     * The host's view of this unit after a restart: driver, shift, state, zone and job.
     */
    private void processSync(MDTSync sync) {
        Rec.log("web", "Sync: " + sync.toString());
        st.Synced(sync);
        st.setPanic(sync.Emergency);
        if (sync.Driver_Suspend) {
            st.setSuspended(true, Status.REASON_HOST);
        } else if (st.isSuspended(Status.REASON_HOST)) {
            st.setSuspended(false, Status.REASON_HOST);
        }
        if (isNumber(sync.DriverID) && Long.parseLong(sync.DriverID) != 0 && Long.parseLong(sync.DriverID) != st.getDriverID()) {
            st.setDriverID(sync.DriverID);
        }
        if (sync.ShiftUuid != null && sync.ShiftUuid.length() > 0) {
            st.now.ShiftUuid = sync.ShiftUuid;
        }
        if (sync.JobNumber != 0) {
            JobState job = st.fares.getFromActive(sync.JobNumber);
            if (job != null && job != st.fares.getCurrent()) {
                st.fares.setActiveJob(job);
            }
        }
        switch (sync.Status) {
            case MDTSync.STATUS_IDLE:
                if (st.getDriverID() == 0) {
                    st.setCurrent(Constants.STATUS_IDLE);
                }
                break;
            case MDTSync.STATUS_LOGGED_IN:
                st.setCurrent(Constants.STATUS_LOGGED_IN);
                break;
            case MDTSync.STATUS_BOOKED_IN: {
                inZonePosition zp = new inZonePosition();
                zp.TimeStamp = System.currentTimeMillis();
                zp.PrimaryZoneNumber = sync.Zone;
                zp.PrimaryQueuePosition = sync.Position;
                st.now.lastZonePosition = zp;
                st.setCurrent(Constants.STATUS_BOOKED_IN);
            }
            break;
            case MDTSync.STATUS_ENROUTE:
                st.setCurrent(Constants.STATUS_ENROUTE);
                break;
            case MDTSync.STATUS_ONSITE:
                st.setFlag(Status.PRESSED_ONSITE, 1L);
                st.setCurrent(Constants.STATUS_ENROUTE);
                break;
            case MDTSync.STATUS_PICKUP:
                st.setCurrent(Constants.STATUS_HIRED);
                break;
            case MDTSync.STATUS_PAYMENT:
                st.setCurrent(Constants.STATUS_PAYMENT);
                break;
            default:
                break;
        }
        PostStatusUpdate();
    }

    private void processTextMessage(inTextMessage m) {
        Rec.log("web", m.toString());
        if (m.TimeStamp == 0) {
            m.TimeStamp = System.currentTimeMillis();
        }
        st.now.lastTextMessage = m;
        JobState job = getCurrentJob();
        if (job != null && (m.Source == inTextMessage.SRC_FARE || m.OptSource == inTextMessage.OPT_JOB_INFO || m.OptSource == inTextMessage.OPT_JOB_CANCEL)) {
            job.AddMsg(m);
        }
        if (st.mail.Add(m)) {
            st.unreadCount++;
        }
        if (m.Alert || m.Urgent) {
            showInternalMessage(m.Text, 5, 5);
        } else {
            Notify(m.Text, 10);
        }
        PostStatusUpdate();
    }

    /**
     * A job offer: refused at once when the driver cannot take it, otherwise offered on the page.
     */
    private void processJobOffer(inJobOffer offer) {
        Rec.log("web", "Job offer " + offer.JobNumber + " forced:" + offer.Forced + " '" + offer.Details + "'");
        if (offer.TimeStamp == 0) {
            offer.TimeStamp = System.currentTimeMillis();
        }
        long jobNum = offer.JobNumberAppended ? offer.JobNumber : 0;
        if (!offer.Forced) {
            int reason = -1;
            if (st.getDriverID() == 0 || st.getStatus() < Constants.STATUS_LOGGED_IN) {
                reason = Com.REJECT_LOGGED_OFF;
            } else if (st.isSuspended()) {
                reason = Com.REJECT_SUSPENDED;
            } else if (st.getPanic()) {
                reason = Com.REJECT_EMERGENCY;
            }
            if (reason != -1) {
                Rec.log("web", "Job offer " + jobNum + " refused, reason " + reason);
                comm.sendJobResponse(jobNum, "reject", reason);
                return;
            }
        }
        st.setLastJobOffer(offer);
        int result = offer.ManifestJob ? st.manifest.newDispatchJob(offer) : st.fares.newDispatchJob(offer);
        Rec.log("web", "Job offer " + jobNum + " result " + result);
        switch (result) {
            case inJobOffer.JOB_OFFER_NEW_OFFER:
                if (showMapInOffer() && offer.PickUpCoordAppended) // the pick-up's circle on the map
                    mMap.showOffer(offer.PickLat, offer.PickLon, R.drawable.icon, "");
                showPage(set.getURL() + Constants.PAGE_FAREOFFER);
                break;
            case inJobOffer.JOB_OFFER_JOB_FORCED: {
                JobState job = offer.AllowMultiTrips ? st.fares.getFromActive(offer) : st.fares.getCurrent();
                if (offer.AllowMultiTrips && job != null) {
                    st.fares.setActiveJob(job);
                } else {
                    setJobIdInComms((int) offer.JobNumber);
                    showJobMarkers();
                    if (job != null && job.OnBoard.TimeStamp != 0) {
                        st.setCurrent(Constants.STATUS_HIRED);
                    } else {
                        st.setCurrent(Constants.STATUS_ENROUTE);
                    }
                }
                showPage(set.getURL() + Constants.PAGE_JOB);
            }
            break;
            case inJobOffer.JOB_OFFER_JOB_UPDATE:
                if (getCurrentURL().contains(Constants.PAGE_JOB)) {
                    refresh();
                }
                Notify(offer.Details, 5);
                showJobMarkers();
                break;
            case inJobOffer.JOB_OFFER_ON_JOB:
                comm.sendJobResponse(jobNum, "reject", Com.REJECT_MULTIFARE);
                break;
            case inJobOffer.JOB_OFFER_THE_SAME:
                Rec.log("web", "Job offer " + jobNum + " repeated, still waiting for the driver");
                break;
            default:
                // Manifest legs: the manifest page shows the new state.
                if (getCurrentURL().contains(Constants.PAGE_MANIFEST)) {
                    refresh();
                } else {
                    showPage(set.getURL() + Constants.PAGE_MANIFEST);
                }
                break;
        }
        PostStatusUpdate();
    }

    private void processJobCancel(inJobCancel c) {
        Rec.log("web", c.toString());
        st.lastJobCancel = c;
        if (c.ManifestJob) {
            st.manifest.setCancel(c);
            showInternalMessage(string(R.string.WEB_JOB_CANCELLED) + "\n" + c.Reason, 5, 5);
            PostStatusUpdate();
            return;
        }
        st.fares.checkActiveJobs(c);
        JobState job = st.fares.getCurrent();
        if (job != null && (!c.JobNumberAppended || job.Job.JobNumber == c.JobNumber)) {
            boolean accepted = job.Accepted.TimeStamp != 0;
            set.stopSound();
            st.fares.setCancel();
            st.clearETA();
            setJobIdInComms(0);
            clearJobMarkers();
            if (accepted || (st.getStatus() >= Constants.STATUS_ENROUTE && st.getStatus() <= Constants.STATUS_PAYMENT)) {
                st.ReadyForFare();
            }
            showInternalMessage(string(R.string.WEB_JOB_CANCELLED) + "\n" + c.Reason, 5, 5);
            showHome();
        }
        PostStatusUpdate();
    }

    private void processBidOffer(inBidOffer b) {
        Rec.log("web", b.toString());
        if (b.TimeStamp == 0) {
            b.TimeStamp = System.currentTimeMillis();
        }
        st.now.lastBidOffer = b;
        st.bids.setCurrent(b);
        showPage(set.getURL() + (b.BidType == inBidOffer.BID_LIST ? Constants.PAGE_BIDLIST : Constants.PAGE_BID));
    }

    /**
     * The queue position after a booking: zone > 0 books in (4), 0 leaves the queue (3), 999 is
     * out of the car.
     */
    private void processZonePosition(inZonePosition zp) {
        Rec.log("web", zp.toString());
        if (zp.TimeStamp == 0) {
            zp.TimeStamp = System.currentTimeMillis();
        }
        st.now.lastZonePosition = zp;
        int state = st.getStatus();
        if (zp.PrimaryZoneNumber == 999) {
            if (state == Constants.STATUS_BOOKED_IN) {
                st.setCurrent(Constants.STATUS_LOGGED_IN);
            }
            st.now.OutOfCar = true;
        } else if (zp.PrimaryZoneNumber > 0) {
            st.now.OutOfCar = false;
            if (state == Constants.STATUS_LOGGED_IN || state == Constants.STATUS_BOOKED_IN) {
                st.setCurrent(Constants.STATUS_BOOKED_IN);
                postShowPage(set.getURL() + Constants.PAGE_ZONEPOSITION);
            }
        } else if (state == Constants.STATUS_BOOKED_IN) {
            st.setCurrent(Constants.STATUS_LOGGED_IN);
        }
        sendToComms(DriveLinQCommsService.MSG_ZONE_ID, (zp.PrimaryZoneNumber == 999) ? 0 : zp.PrimaryZoneNumber, null);
        if (zp.TextAppended && zp.Text.length() > 0) {
            if (zp.Alert) {
                showInternalMessage(zp.Text, 5, 5);
            } else {
                Notify(zp.Text, 5);
            }
        }
        PostStatusUpdate();
    }

    private void processSystemControl(inSystemControl sc) {
        Rec.log("web", sc.toString());
        if (sc.ClearEmergency) {
            st.setPanic(false);
        }
        if (sc.DriverSuspend) {
            st.setSuspended(true, Status.REASON_HOST, sc.Text);
        }
        if (sc.DriverReinstate) {
            st.setSuspended(false, Status.REASON_HOST, sc.Text);
        }
        if (sc.MeterSuspend && p != null) {
            p.meterSuspend(APR.METER_SUSPEND_HOST, 0);
        }
        if (sc.MeterReinstate && p != null) {
            p.meterReinstate(APR.METER_SUSPEND_HOST);
        }
        if (sc.ResetKeyTimers) {
            st.now.Events.reset();
        }
        if (sc.ClearManifest) {
            st.manifest.DeleteAll();
        }
        if (sc.RequestStats && p != null) {
            p.meterStatsRequest(64);
        }
        if (sc.Text.length() > 0 && !sc.DriverSuspend && !sc.DriverReinstate) {
            showInternalMessage(sc.Text, 5, 5);
        }
        if (sc.KillMdt || sc.ShutDown) {
            Rec.log("web", "Host asks the unit to " + (sc.KillMdt ? "stop" : "shut down"));
            st.Save();
            finish();
            return;
        }
        PostStatusUpdate();
    }

    /**
     * The host's answer to a payment: an approval pays and closes the job, a refusal goes back to
     * the payment page.
     */
    private void processPos(inPos pos) {
        Rec.log("web", "POS answer " + pos.SubType + " " + pos.Reason);
        JobState job = getCurrentJob();
        st.setWaiting(Status.WAITNG_NONE, 0);
        switch (pos.SubType) {
            case inPos.CARD_APPROVED:
            case inPos.ACCOUNT_APPROVED:
            case inPos.CARD_APPROVED_BALANCE:
            case inPos.CASH_APPROVED:
                st.setJobPayment(job, pos);
                if (st.Shift != null) {
                    st.Shift.ShiftPOSProcess(pos);
                }
                comm.sendPaymentComplete(pos, job);
                if (job != null && !JobFinished(job)) {
                    showJobPayment();
                } else if (job == null) {
                    showHome();
                }
                break;
            case inPos.CARD_DENIED:
            case inPos.ACCOUNT_DENIED:
                st.now.lastPOS = pos;
                showInternalMessage(pos.Reason, 5, 5);
                if (job != null) {
                    showJobPayment();
                }
                break;
            default:
                st.now.lastPOS = pos;
                if (pos.Reason != null && pos.Reason.length() > 0) {
                    showInternalMessage(pos.Reason, 5, 5);
                }
                break;
        }
        PostStatusUpdate();
    }

    private void processMessageResponse(inMessageResponse r) {
        Rec.log("web", r.toString());
        st.now.lastMessageResponse = r;
        st.setWaiting(Status.WAITNG_NONE, 0);
        switch (r.ResponseType) {
            case inMessageResponse.RESP_TYPE_LOGON:
                switch (r.ResponseSubType) {
                    case inMessageResponse.RESP_LOGON_APPROVED:
                        st.setDriverID(st.now.NewDriverID);
                        if (r.ShiftUuid.length() > 0) {
                            st.now.ShiftUuid = r.ShiftUuid;
                        } else {
                            st.setShiftUUid();
                        }
                        loggedIn();
                        if (r.Text.length() > 0) {
                            Notify(r.Text, 5);
                        }
                        showHome();
                        break;
                    case inMessageResponse.RESP_LOGON_DENIED:
                        st.Loginning(false);
                        Note = String.format(string(R.string.WEB_LOGIN_DENIED), r.Text);
                        showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                        break;
                    case inMessageResponse.RESP_LOGOFF_APPROVED:
                        logoff();
                        if (r.Text.length() > 0) {
                            Notify(r.Text, 5);
                        }
                        break;
                    default:
                        st.LogoffRequested(false);
                        showInternalMessage(r.Text, 5, 5);
                        break;
                }
                break;
            case inMessageResponse.RESP_TYPE_GOING_HOME:
                st.now.GoingHome = (r.ResponseSubType == inMessageResponse.RESP_GOING_HOME_APPROVED);
                showInternalMessage(r.Text, 5, 5);
                refresh();
                break;
            case inMessageResponse.RESP_TYPE_PAY_COMP_ACK: {
                JobState job = getCurrentJob();
                if (job != null && hasBeenPaid(job)) {
                    JobFinished(job);
                }
            }
            break;
            default:
                showPage(set.getURL() + Constants.PAGE_RESPONSE);
                break;
        }
        PostStatusUpdate();
    }

    /**
     * Zone car counts: kept with their time and turned into the views the city pages read.
     */
    private void processBroadcast(inSystemBroadcast b) {
        if (b.TimeStamp == 0) {
            b.TimeStamp = System.currentTimeMillis();
        }
        ZoneView view = new ZoneView();
        for (ZoneRecord zr : b.FieldRecords) {
            ZoneViewRecord vr = new ZoneViewRecord();
            vr.ZoneNumber = zr.ZoneNumber;
            vr.Alias = getZoneAlias(zr.ZoneNumber);
            vr.Records = (zr.ZoneCount == 0) ? "" : (zr.ZoneCount + "" + zr.ZoneType);
            view.Records.add(vr);
        }
        switch (b.BroadcastType) {
            case inSystemBroadcast.FARE_BROADCAST:
                st.now.lastFBroadcast = b;
                st.now.lastFaresView = view;
                st.now.lastBidBroadcast = b;
                break;
            case inSystemBroadcast.TAXI_BROADCAST:
                st.now.lastTBroadcast = b;
                st.now.lastTaxisView = view;
                break;
            default:
                st.now.lastBidBroadcast = b;
                break;
        }
        if (b.Alert) {
            Notify(string(R.string.FARES), 5);
        }
        if (getCurrentURL().contains(Constants.PAGE_CITYSTATUS) || getCurrentURL().contains(Constants.PAGE_CITY)) {
            refresh();
        }
    }

    private void processVehicleData(inVehDataMsg v) {
        Rec.log("web", "Vehicle data sub " + v.SubType + " records " + v.RecordCount);
        switch (v.SubType) {
            case inVehDataMsg.SUBTYPE_MANIFEST_SORT_TABLE:
                st.manifest.update(v);
                if (getCurrentURL().contains(Constants.PAGE_MANIFEST)) {
                    refresh();
                }
                break;
            case inVehDataMsg.SUBTYPE_HOMING_LOCATION:
                if (v.LocRec != null && v.LocRec.size() > 0) {
                    Notify(v.LocRec.size() + " home locations", 5);
                }
                break;
            default:
                PostStatusUpdate();
                break;
        }
    }

    private void processCommand(inCommandMsg c) {
        Rec.log("web", "Command: gps " + c.GpsRequest + " logs " + c.UploadLogs + " ota " + c.OtaDynamic + c.OtaContent + c.OtaGeneral + c.OtaSoftware);
        if (c.GpsRequest) {
            requestCurrentLocation();
            sendStatus();
        }
        if (c.UploadLogs) {
            String logs = getFilesDir().getAbsolutePath() + "/config/logs";
            reporter.upload(set.onService(Constants.URL_REPORT), logs, "drivelinq.log");
            reporter.upload(set.onService(Constants.URL_REPORT), logs, "comms.log");
        }
        if (c.OtaDynamic || c.OtaContent || c.OtaGeneral || c.OtaTicker) {
            reporter.notify(c.OtaContent ? Reporter.OTA_TYPE_CONTENT : Reporter.OTA_TYPE_DYNAMIC, Reporter.OTA_REPORT_STAT_CHECK_FOR_UPDATES);
            checkConfigFiles(1);
        }
        if (c.OtaSoftware || c.FirmwareUpdate) {
            reporter.notify(Reporter.OTA_TYPE_SOFTWARE, Reporter.OTA_REPORT_STAT_CHECK_FOR_UPDATES);
            mUpdater.check(set.getSN(), fireBaseRegId, set, st, false);
        }
    }

    /* ---------------- comms-service state, location, zones ---------------- */

    /**
     * The driver state (Status values 0..10) as the comms service's application state.
     */
    public void setAppStateInComms(int state) {
        int appState;
        switch (state) {
            case Constants.STATUS_LOGGED_IN:
                appState = DriveLinQCommsService.APP_STATE_LOGGED_IN;
                break;
            case Constants.STATUS_BOOKED_IN:
                appState = DriveLinQCommsService.APP_STATE_BOOKED;
                break;
            case Constants.STATUS_ENROUTE:
                appState = DriveLinQCommsService.APP_STATE_ENROUTE;
                break;
            case Constants.STATUS_HIRED:
                appState = DriveLinQCommsService.APP_STATE_PICKED_UP;
                break;
            case Constants.STATUS_PAYMENT:
            case Constants.STATUS_WAITING:
            case Constants.STATUS_CHARGE_VERIFY:
                appState = DriveLinQCommsService.APP_STATE_PAYMENT_MODE;
                break;
            case Constants.STATUS_SUSPENDED:
                appState = DriveLinQCommsService.APP_STATE_SUSPENDED;
                break;
            default:
                appState = DriveLinQCommsService.APP_STATE_LOGGED_OFF;
                break;
        }
        if (st != null && st.getPanic()) {
            appState = DriveLinQCommsService.APP_STATE_EMERGENCY;
        } else if (st != null && st.isSuspended()) {
            appState = DriveLinQCommsService.APP_STATE_SUSPENDED;
        }
        sendToComms(DriveLinQCommsService.MSG_APP_STATE, appState, null);
    }

    public void setDriverIdInComms(int driverId) {
        sendToComms(DriveLinQCommsService.MSG_DRIVE_ID, driverId, null);
    }

    public void setEmergStateInComms(boolean on) {
        sendToComms(on ? DriveLinQCommsService.MSG_EMERGENCY_SET : DriveLinQCommsService.MSG_EMERGENCY_CLEAR, 0, null);
    }

    public void setEnrouteInComms(boolean on) {
        sendToComms(on ? DriveLinQCommsService.MSG_ENROUTE_ON : DriveLinQCommsService.MSG_ENROUTE_OFF, 0, null);
        setGPSAccuracy();
    }

    /**
     * The job the GPS reports and packets carry; 0 is no job.
     */
    public void setJobIdInComms(int jobId) {
        sendToComms(DriveLinQCommsService.MSG_JOB_NUMBER, jobId, null);
    }

    /**
     * The running meter amount (cents) reported with each packet.
     */
    public void setMeterAmountInComms(int amount) {
        sendToComms(DriveLinQCommsService.MSG_METER_AMOUNT, 0, Long.valueOf(amount));
    }

    /**
     * The vehicle odometer in metres (the odometer form field is in km, and Com appends "000"):
     * kept in the status readings, reported by comms and given to the GPS logger.
     */
    public void setVehOdometer(String metres) {
        try {
            long odo = Long.parseLong(metres.trim());
            st.now.Reading.VehOdo = odo;
            st.now.Reading.VehOdoSet = odo;
            st.now.Reading.Updated = System.currentTimeMillis();
            st.saveInfo();
            sendToComms(DriveLinQCommsService.MSG_ODOMETER, 0, Long.valueOf(odo));
            Intent intent = new Intent(Tracker.INTENT_SET_ODOMETER);
            intent.setPackage(getPackageName());
            intent.putExtra("odometer", (double) odo);
            sendBroadcast(intent);
            Rec.log("web", "Odometer: " + odo + " m");
        } catch (Exception e) {
            Rec.log("web", "Odometer '" + metres + "' error:" + e.getMessage());
        }
    }

    /**
     * GPS reporting after the terminal configuration: more frequent while on a call when the
     * configuration asks for on-call reporting, regular otherwise.
     */
    public void setGPSAccuracy() {
        if (st == null) {
            return;
        }
        inTerminalConfig tc = st.now.lastTerminalConfig;
        int state = st.getStatus();
        boolean onCall = (state == Constants.STATUS_ENROUTE || state == Constants.STATUS_HIRED);
        boolean more = (tc != null) && tc.GpsReporting.whileOnCall && onCall;
        sendToComms(more ? DriveLinQCommsService.MSG_MORE_FREQUENT : DriveLinQCommsService.MSG_REGULAR, 0, null);
    }

    /**
     * Power-up to the host. force sends it again even when one was sent on this connection.
     */
    public void sendPowerUp(boolean force) {
        if (!mBound) {
            Rec.log("web", "PowerUp: comms not bound yet");
            StartComms();
        }
        if (force) {
            comm.isPowerUpSent = false;
            st.MDTInfoSent = false;
        }
        comm.sendPowerUp();
    }

    /**
     * Meter on: the GPS logger records the trip as a track named by the job.
     */
    public void startTracking() {
        try {
            startService(new Intent(this, GPSLogger.class));
            JobState job = getCurrentJob();
            Intent intent = new Intent(Tracker.INTENT_START_TRACKING);
            intent.setPackage(getPackageName());
            intent.putExtra("track_id", (job != null) ? job.Number : System.currentTimeMillis() / 1000);
            sendBroadcast(intent);
            sendToComms(DriveLinQCommsService.MSG_METER_ON, 0, null);
            Rec.log("web", "Tracking started");
        } catch (Exception e) {
            Rec.log("web", "Tracking start error:" + e.getMessage());
        }
    }

    public void stopTracking() {
        Intent intent = new Intent(Tracker.INTENT_STOP_TRACKING);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        sendToComms(DriveLinQCommsService.MSG_METER_OFF, 0, null);
        Rec.log("web", "Tracking stopped");
    }

    /**
     * Brings CurrentLocation up to the newest fix the platform holds.
     */
    public void requestCurrentLocation() {
        if (mLocationManager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location loc = mLocationManager.getLastKnownLocation(provider);
                if (isBetterLocation(loc)) {
                    CurrentLocation = loc;
                }
            } catch (SecurityException e) {
                Rec.log("web", "Location " + provider + " not allowed");
            } catch (Exception e) {
                // A provider that the device does not have.
            }
        }
    }

    /**
     * Latitude of the vehicle: the TaxiLinQ fix when it is good, else the platform fix, else 0.
     */
    public double getCurrentLat() {
        if (TaxiLinQGPS.status.Qual > 1) {
            return TaxiLinQGPS.position.Lat;
        }
        requestCurrentLocation();
        return (CurrentLocation != null) ? CurrentLocation.getLatitude() : 0.0;
    }

    public double getCurrentLon() {
        if (TaxiLinQGPS.status.Qual > 1) {
            return TaxiLinQGPS.position.Lng;
        }
        requestCurrentLocation();
        return (CurrentLocation != null) ? CurrentLocation.getLongitude() : 0.0;
    }

    /**
     * Speed for the header, in mph or km/h as the unit is set; "" without a moving fix.
     */
    public String getCurrentSpeed() {
        double kmh = -1;
        if (TaxiLinQGPS.status.Qual > 1) {
            kmh = TaxiLinQGPS.movement.Speed;
        } else if (CurrentLocation != null && CurrentLocation.hasSpeed()
                && System.currentTimeMillis() - CurrentLocation.getTime() < FIX_MAX_AGE) {
            kmh = CurrentLocation.getSpeed() * 3.6;
        }
        if (kmh < 0) {
            return "";
        }
        if (set.isEnabled2(1073741824L)) {
            return String.format(Locale.getDefault(), "%.0f mph", kmh * 0.621371192);
        }
        return String.format(Locale.getDefault(), "%.0f km/h", kmh);
    }

    public boolean hasFix() {
        if (TaxiLinQGPS.status.Qual > 1) {
            return true;
        }
        return CurrentLocation != null && System.currentTimeMillis() - CurrentLocation.getTime() < FIX_MAX_AGE;
    }

    /**
     * GPS watchdog (every 6 s from Status): a new TaxiLinQ fix is kept as the previous one and
     * handed to comms; a lost fix is logged once. Returns the time of the newest fix.
     */
    public long checkGPS(long lastFix) {
        long fix = 0;
        if (TaxiLinQGPS.status.Qual > 1 && TaxiLinQGPS.TimeStamp != null) {
            fix = TaxiLinQGPS.TimeStamp.toMillis(false);
            long last = (lastTaxiLinQGPS.TimeStamp != null) ? lastTaxiLinQGPS.TimeStamp.toMillis(false) : 0;
            if (fix > 0 && fix != last) {
                copyGPS(TaxiLinQGPS, lastTaxiLinQGPS);
                GPS copy = new GPS();
                copyGPS(TaxiLinQGPS, copy);
                sendToComms(DriveLinQCommsService.MSG_TAXILINQ_GPS, 0, copy);
            }
        }
        if (fix <= 0) {
            requestCurrentLocation();
            if (CurrentLocation != null) {
                fix = CurrentLocation.getTime();
            }
        }
        if (fix > lastFix) {
            if (lastFix != 0 && System.currentTimeMillis() - lastFix > FIX_MAX_AGE) {
                Rec.log("web", "GPS fix back");
            }
            return fix;
        }
        if (lastFix != 0 && System.currentTimeMillis() - lastFix > FIX_MAX_AGE
                && System.currentTimeMillis() - lastFix <= FIX_MAX_AGE + 6000L) {
            Rec.log("web", "GPS fix lost since " + lastFix);
        }
        return lastFix;
    }


    /**
     * Looks up the street address of the vehicle (off the UI thread; the HERE map looks it up
     * itself, for onAddress) and stores it on the current job: 1024 for the drop-off, any other
     * type for the pick-up.
     */
    public void getAddress(final int type) {
        final double lat = getCurrentLat();
        final double lon = getCurrentLon();
        if (lat == 0 && lon == 0) {
            Rec.log("web", "getAddress(" + type + "): no position");
            return;
        }
        if (mMap != null && mMap.Provider() == MapControl.MAP_PROVIDER_HERE) {
            mMap.getAddress(type, lat, lon); // answered to onAddress
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                try {
                    if (Geocoder.isPresent()) {
                        List<Address> found = new Geocoder(web.this, Locale.getDefault()).getFromLocation(lat, lon, 1);
                        if (found != null && found.size() > 0) {
                            Address a = found.get(0);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(a.getAddressLine(i));
                            }
                            text = sb.toString();
                        }
                    }
                } catch (Exception e) {
                    Rec.log("web", "getAddress error:" + e.getMessage());
                }
                if (text.length() == 0) {
                    text = String.format(Locale.US, "%.5f, %.5f", lat, lon);
                }
                final String address = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (st.fares.getCurrent() == null) {
                            return;
                        }
                        if (type == 1024) {
                            st.fares.updateDropOff(address, (float) lat, (float) lon);
                        } else {
                            st.fares.updateOnBoard(address, (float) lat, (float) lon);
                        }
                        Rec.log("web", "Address " + type + ": " + address);
                    }
                });
            }
        }, "getAddress").start();
    }

    /**
     * The city grid record of a zone, or null.
     */
    public CityGridItem getZone(int zone) {
        if (zones != null && zones.City != null && zones.City.Items != null) {
            for (CityGridItem item : zones.City.Items) {
                if (item.ID == zone) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The zone's alias from the city grid, else its number.
     */
    public String getZoneAlias(int zone) {
        CityGridItem item = getZone(zone);
        if (item != null && item.Alias != null && item.Alias.length() > 0) {
            return item.Alias;
        }
        return String.valueOf(zone);
    }

    /**
     * The current zone and queue position as lines separated by "\r\n".
     */
    public String getZoneDescription() {
        inZonePosition zp = st.now.lastZonePosition;
        if (zp == null) {
            return "";
        }
        if (zp.PrimaryZoneNumber == 999 || st.now.OutOfCar) {
            return string(R.string.OUT_OF_CAR);
        }
        String text = "";
        if (zp.PrimaryZoneNumber > 0) {
            CityGridItem item = getZone(zp.PrimaryZoneNumber);
            text = getZoneAlias(zp.PrimaryZoneNumber);
            if (item != null && item.Description != null && item.Description.length() > 0) {
                text += " " + item.Description;
            }
            text += "\r\n#" + zp.PrimaryQueuePosition;
        }
        if (zp.Use2nd && zp.SecondaryZoneNumber > 0) {
            text += "\r\n" + getZoneAlias(zp.SecondaryZoneNumber) + " #" + zp.SecondaryQueuePosition;
        }
        if (zp.TextAppended && zp.Text.length() > 0) {
            text += "\r\n" + zp.Text;
        }
        return text;
    }

    /* ---------------- location listener and motion sensor ---------------- */

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location)) {
                CurrentLocation = location;
            }
            if (!mSunSet)
                setSunAlarms(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderEnabled(String provider) {
            Rec.log("web", "Location provider on: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Rec.log("web", "Location provider off: " + provider);
        }
    };

    /**
     * A newer fix wins unless it is much less accurate than a recent one.
     */
    private boolean isBetterLocation(Location loc) {
        if (loc == null) {
            return false;
        }
        if (CurrentLocation == null) {
            return true;
        }
        long delta = loc.getTime() - CurrentLocation.getTime();
        if (delta > FIX_MAX_AGE) {
            return true;
        }
        if (delta < -FIX_MAX_AGE) {
            return false;
        }
        float accDelta = loc.getAccuracy() - CurrentLocation.getAccuracy();
        if (delta > 0 && accDelta <= 50) {
            return true;
        }
        return accDelta < 0;
    }

    private void startLocation() {
        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                return;
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    mLocationManager.requestLocationUpdates(provider, 5000L, 0f, mLocationListener);
                } catch (SecurityException e) {
                    Rec.log("web", "Location " + provider + " not allowed");
                } catch (Exception e) {
                    Rec.log("web", "Location " + provider + ": " + e.getMessage());
                }
            }
            requestCurrentLocation();
        } catch (Exception e) {
            Rec.log("web", "Location start error:" + e.getMessage());
        }
    }




    /* ---------------- dispatch, jobs, requests, status ---------------- */

    /**
     * A request to dispatch (book, cbook, update, query, code, arro:…); a non-empty text is asked
     * for confirmation first. True when it was sent or put up for confirmation.
     */
    public boolean Request(String type, String value, String text) {
        if (type == null || type.length() == 0) {
            return false;
        }
        if (value == null) {
            value = "";
        }
        if (text == null) {
            text = "";
        }
        // Signing off without a link is done here, since the host cannot answer.
        if (!isConnected() && type.equalsIgnoreCase("book") && value.equals(Com.CODE_LOGOFF)) {
            logoff();
            return true;
        }
        if (!isConnected()) {
            Note = string(R.string.NOTE_NOT_CONNECTED);
        }
        boolean sent = comm.Request(type, value, text) > 0;
        Rec.log("web", "Request " + type + " '" + value + "'" + (text.length() > 0 ? " to confirm" : "") + (sent ? "" : " not sent"));
        return sent;
    }

    public void postRequest(final String type, final String data, final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Request(type, data, text);
            }
        });
    }

    /**
     * The driver's answer to a job offer ("accept", "reject", "timedout"); id is the job number, or
     * "0" for the offer on screen. Returns the page to go to next, or "" to stay with home.
     */
    public String jobResponse(String action, String id) {
        JobState job = findOffer(id);
        set.stopSound();
        if (job == null || job.Job == null) {
            Rec.log("web", "Job response " + action + " " + id + ": no offer");
            showHome();
            return "";
        }
        long jobNum = job.Job.JobNumberAppended ? job.Job.JobNumber : 0;
        Rec.log("web", "Job response " + action + " job " + job.Job.JobNumber);
        if (mMap != null)
            mMap.hideOffer();
        if (action.equalsIgnoreCase("accept")) {
            boolean accepted;
            if (job.Job.ManifestJob) {
                st.manifest.setAccepted();
                accepted = true;
            } else if (job.Job.AllowMultiTrips) {
                accepted = st.fares.setAccepted(job.Job);
            } else {
                accepted = st.fares.setAccepted();
            }
            if (!accepted) {
                Rec.log("web", "Job " + job.Job.JobNumber + " cannot be accepted here");
                showHome();
                return "";
            }
            // A new trip: the meter's last fare and extras are the previous trip's.
            if (p != null)
                p.clearMeterData();
            int eta = (st.offerETA > 0) ? st.offerETA : (job.Job.ETAAppended ? (int) job.Job.ETA : 0);
            comm.sendJobResponse(jobNum, "accept", eta);
            st.setOfferETA(0);
            if (eta > 0) {
                st.setETA(String.valueOf(eta));
            }
            if (job.Job.AllowMultiTrips) {
                // The offer page gives way to the job's page, as a single accept's new status does.
                int status = st.getStatus();
                st.fares.setActiveJob(job);
                if (st.getStatus() == status)
                    showHome();
            } else {
                setJobIdInComms((int) job.Job.JobNumber);
                showJobMarkers();
                st.setCurrent(Constants.STATUS_ENROUTE);
            }
            return set.getURL() + (job.Job.ManifestJob ? Constants.PAGE_MANIFEST : Constants.PAGE_JOB);
        }
        if (action.equalsIgnoreCase("reject")) {
            comm.sendJobResponse(jobNum, "reject", Com.REJECT_USER);
        } else {
            comm.sendJobResponse(jobNum, "timedout", 0);
        }
        st.setOfferETA(0);
        showHome();
        return "";
    }

    /**
     * The offer an answer is for: by job number among the active jobs, else the current job or the
     * last offer.
     */
    public JobState findOffer(String id) {
        if (st == null) {
            return null;
        }
        if (isNumber(id) && Long.parseLong(id) != 0) {
            long num = Long.parseLong(id);
            JobState job = st.fares.getFromActive(num);
            if (job != null) {
                return job;
            }
            JobState cur = st.fares.getCurrent();
            if (cur != null && cur.Job != null && cur.Job.JobNumber == num) {
                return cur;
            }
        }
        JobState cur = getCurrentJob();
        if (cur != null && cur.Accepted.TimeStamp == 0) {
            return cur;
        }
        if (st.lastJobOffer != null && st.lastJobOffer.Job != null) {
            JobState active = st.fares.getFromActive(st.lastJobOffer.Job);
            return (active != null) ? active : cur;
        }
        return cur;
    }

    /**
     * The job being worked: the current fare, else the manifest leg or trip.
     */
    public JobState getCurrentJob() {
        if (st == null) {
            return null;
        }
        JobState job = st.fares.getCurrent();
        if (job == null && st.manifest != null) {
            job = (st.manifest.currLeg != null) ? st.manifest.currLeg : st.manifest.currJob;
        }
        return job;
    }

    /**
     * Closes a job that is paid (or needs no payment) and makes the driver available again. False
     * while a payment is still due.
     */
    public boolean JobFinished(JobState job) {
        if (job == null) {
            return true;
        }
        boolean noPayment = job.Job != null && (job.Job.ThirdPartyPayment || job.Job.NoPaymentButAmountReport
                || job.Job.AmountType == inJobOffer.AMT_TYPE_PRE_PAID);
        if (!hasBeenPaid(job) && !noPayment) {
            Rec.log("web", "Job " + (job.Job != null ? job.Job.JobNumber : job.Number) + " not paid yet");
            return false;
        }
        if (job.Job != null && job.Job.ManifestJob) {
            st.JobeDone(job);
        } else if (job == st.fares.getCurrent()) {
            st.fares.setJobDone(job);
        } else {
            job.State |= JobState.JOB_STATE_DONE;
            st.fares.Save(job);
        }
        Rec.log("web", "Job " + (job.Job != null ? job.Job.JobNumber : job.Number) + " finished");
        st.clearETA();
        st.clearPaymentTimeOut();
        st.now.inPayment = false;
        setJobIdInComms(0);
        st.ReadyForFare();
        showHome();
        PostStatusUpdate();
        return true;
    }

    public boolean hasBeenPaid(JobState job) {
        return job != null && ((job.State & JobState.JOB_STATE_PAID) != 0 || job.Paid.TimeStamp != 0);
    }

    /**
     * Drops the current job after the driver rejected it (Com, on a reject of that job).
     */
    public void clearJob() {
        JobState job = st.fares.getCurrent();
        if (job != null) {
            job.State |= JobState.JOB_STATE_REJECTED;
            Rec.log("web", "Job " + job.Job.JobNumber + " cleared");
            st.fares.currJob = null;
        }
        st.clearETA();
        setJobIdInComms(0);
        clearJobMarkers();
        int state = st.getStatus();
        if (state >= Constants.STATUS_ENROUTE && state <= Constants.STATUS_PAYMENT) {
            st.ReadyForFare();
        }
    }

    /**
     * The driver is free again (logged in or booked in): the offer sound stops and the widget no
     * longer shows a fare.
     */
    public void clearFareInView(String reason) {
        Rec.log("web", "Clear fare in view: " + reason);
        JobState job = st.fares.getCurrent();
        if (job == null || job.Accepted.TimeStamp != 0) {
            set.stopSound();
        }
        if (job == null) {
            st.updateMainWidget(getApplicationContext(), "");
        }
    }

    /**
     * On site pressed (code 8, onscene): marks the job and tells the meter.
     */
    public void setOnSite(boolean on) {
        st.setFlag(Status.PRESSED_ONSITE, on ? 1L : 0L);
        JobState job = getCurrentJob();
        boolean leg = (job != null && st.fares.getCurrent() == null);
        if (on) {
            if (leg) {
                st.manifest.setOnScene();
            } else {
                st.fares.setOnScene();
            }
            st.clearETA();
            if (p != null && st.getStatus() == Constants.STATUS_ENROUTE) {
                p.meterDriverState(APR.DRIVER_STATE_ARRIVED_PICK_UP);
            }
        } else if (!leg && job != null && job.Job.ServiceLocations != null) {
            st.fares.clearOnScene();
        }
        Rec.log("web", "On site: " + on);
        PostStatusUpdate();
    }

    /**
     * En route and not on site: starts the ETA timer from the offer, or asks the driver when the
     * job wants an ETA.
     */
    public void checkETA() {
        JobState job = getCurrentJob();
        if (job == null || job.Job == null || st.currentETA > 0) {
            return;
        }
        int eta = (st.offerETA > 0) ? st.offerETA : (job.Job.ETAAppended ? (int) job.Job.ETA : 0);
        if (eta > 0) {
            st.setETA(String.valueOf(eta));
        } else if (job.Job.EtaRequired) {
            showPage(set.getURL() + "ETA.htm");
        }
    }

    /**
     * The ETA page's answer. On board it is the soon-to-clear time (form type 10), en route the
     * time to the pick-up.
     */
    public void sendETA(final String data, final String eta) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyETA(data, eta);
            }
        });
    }

    private void applyETA(String data, String eta) {
        Rec.log("web", "ETA " + data + ": " + eta);
        if (st.getStatus() == Constants.STATUS_HIRED || "stc".equalsIgnoreCase(data)) {
            if (!comm.sendSoonToClear(data, eta)) {
                st.setETA(eta);
            }
        } else {
            st.setETA(eta);
            JobState job = getCurrentJob();
            if (job != null && job.Job != null && job.Job.EtaRequired && isNumber(eta)) {
                comm.sendJobResponse(job.Job.JobNumberAppended ? job.Job.JobNumber : 0, "accept", Integer.parseInt(eta));
            }
        }
        showHome();
    }

    /**
     * The ETA timer ran out: the driver is reminded, and asked again when the job wants an ETA.
     */
    public void processSTC() {
        int state = st.getStatus();
        st.clearETA();
        Rec.log("web", "ETA elapsed in state " + state);
        if (state == Constants.STATUS_ENROUTE && !st.getFlag(Status.PRESSED_ONSITE)) {
            Notify(string(R.string.WEB_ETA_ELAPSED), 10);
            JobState job = getCurrentJob();
            if (job != null && job.Job != null && job.Job.EtaRequired) {
                showPage(set.getURL() + "ETA.htm");
            }
        } else if (state == Constants.STATUS_HIRED) {
            Notify(string(R.string.WEB_STC_ELAPSED), 10);
        }
    }

    /**
     * Seconds the bid page may wait, from the last bid offer; 0 for the default.
     */
    public int getBidTimeout() {
        inBidOffer bid = (st != null) ? st.now.lastBidOffer : null;
        if (bid != null && bid.TimeOutAppended && bid.TimeOut > 0) {
            return (int) bid.TimeOut;
        }
        return 0;
    }

    /**
     * On site is allowed only within the job's pick-up radius, when it has one and the position is
     * known.
     */
    public boolean IsCloseEnough(String id, String val) {
        boolean onSite = id.equalsIgnoreCase("onscene") || id.equalsIgnoreCase("onsite")
                || (id.equalsIgnoreCase("code") && val != null && val.trim().equals("8"));
        if (!onSite) {
            return true;
        }
        JobState job = st.fares.getCurrent();
        if (job == null || job.Job == null || !job.Job.PickupRadiusAppended || job.Job.PickupRadius <= 0) {
            return true;
        }
        requestCurrentLocation();
        float distance = st.fares.HowClose(CurrentLocation, TaxiLinQGPS, true);
        Rec.log("web", "On site at " + distance + " m, radius " + job.Job.PickupRadius);
        return distance < 0 || distance <= job.Job.PickupRadius;
    }

    /**
     * Extended requests: a stop (code 5, data = stop id) is reported only within the job's radius.
     */
    public boolean IsCloseEnough(int code, int job, long reqData, long reqData2) {
        if (code != outGeneralExtReq.REQ_TYPE_SBR) {
            return true;
        }
        JobState cur = st.fares.getCurrent();
        if (cur == null || cur.Job == null || !cur.Job.PickupRadiusAppended || cur.Job.PickupRadius <= 0) {
            return true;
        }
        requestCurrentLocation();
        float distance = st.fares.HowClose(CurrentLocation, TaxiLinQGPS, reqData);
        Rec.log("web", "Stop " + reqData + " at " + distance + " m, radius " + cur.Job.PickupRadius);
        return distance < 0 || distance <= cur.Job.PickupRadius;
    }

    /**
     * The unit may take trips: signed on, connected, free, not suspended and with a position.
     */
    public boolean CanBeAvailable() {
        if (st.getDriverID() == 0 || !isConnected() || st.isSuspended() || st.getPanic()) {
            return false;
        }
        if (st.fares.getCurrent() != null) {
            return false;
        }
        int state = st.getStatus();
        return (state == Constants.STATUS_LOGGED_IN || state == Constants.STATUS_BOOKED_IN) && hasFix();
    }

    /**
     * With ARRO on, keeps the host's availability in step with CanBeAvailable.
     */
    public void postCheckIfItCanBeAvailableForTrips(final boolean force) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!set.isEnabled5(1L)) {
                    return;
                }
                boolean can = CanBeAvailable();
                if (can && set.isEnabled5(64L) && (force || !st.now.ArroAvailable)) {
                    Request("arro:available", "0", "");
                } else if (!can && (force || st.now.ArroAvailable)) {
                    Request("arro:unavailable", "0", "");
                }
            }
        });
    }

    /**
     * The state changed: the widget and the page follow, on the UI thread.
     */
    public void PostStatusUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (st == null) {
                    return;
                }
                st.updateStatusWidget(getApplicationContext(), getStatusDescription());
                refresh();
            }
        });
    }

    public void sendStatus() {
        Rec.log("web", "Status to host, zone " + (st.now.lastZonePosition != null ? st.now.lastZonePosition.PrimaryZoneNumber : 0));
        comm.sendStatus(false);
    }

    /**
     * Link state and driver state as lines separated by "\r\n".
     */
    public String getStatusDescription() {
        if (st == null) {
            return "";
        }
        String text;
        if (st.isConnected()) {
            text = string(R.string.CONNECTED);
        } else {
            text = string(R.string.DISCONNECTED);
            if (mConnNote.length() > 0) {
                text += "\r\n" + mConnNote;
            } else if (mFailedAttempts > 0) {
                text += " (" + mFailedAttempts + ")";
            }
        }
        int cur = st.getCurrent();
        if (status != null && cur >= Constants.STATUS_IDLE && cur < status.length) {
            text += "\r\n" + status[cur];
        }
        return text;
    }

    public boolean isConnected() {
        return st != null && st.isConnected();
    }

    public FormConfig getFormByType(int type) {
        return (forms != null) ? forms.getFormByType(type) : null;
    }

    /**
     * Auto payment by cash when the driver stays in payment: the fare goes in the amount field.
     */
    public void sendAutoPay(FormConfig form) {
        JobState job = getCurrentJob();
        if (form == null || job == null) {
            return;
        }
        HashMap<Integer, String> values = new HashMap<Integer, String>();
        values.put(19, String.valueOf(job.getAmount(false, false)));
        Rec.log("web", "Auto pay form " + form.Number + " amount " + values.get(19));
        comm.sendForm(formXml(form, values));
    }

    /**
     * Auto trip charges: the job's charges go in their fields.
     */
    public void sendAutoTripCharge(FormConfig form) {
        JobState job = getCurrentJob();
        if (form == null || job == null) {
            return;
        }
        HashMap<Integer, String> values = new HashMap<Integer, String>();
        int fare = job.TripCharges.Fare();
        values.put(19, String.valueOf(fare > 0 ? fare : job.getAmount(true, true)));
        values.put(45, String.valueOf(job.TripCharges.Extras()));
        values.put(44, String.valueOf(job.TripCharges.Tax()));
        values.put(43, String.valueOf(job.TripCharges.Fee()));
        values.put(23, String.valueOf(job.TripCharges.Tolls()));
        values.put(55, String.valueOf(job.TripCharges.Discount()));
        values.put(20, String.valueOf(job.TripCharges.Tip()));
        Rec.log("web", "Auto trip charges form " + form.Number + " fare " + values.get(19));
        comm.sendForm(formXml(form, values));
    }

    /**
     * The form record Com.sendForm takes, with values by field fill type.
     */
    private String formXml(FormConfig form, HashMap<Integer, String> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Form id=\"").append(form.Number).append("\" ver=\"").append(form.Version)
                .append("\" flds=\"").append(form.NumberOfFields).append("\" type=\"").append(form.Type).append("\">");
        if (form.Fields != null) {
            for (int x = 0; x < form.Fields.size(); x++) {
                FormField fld = form.Fields.get(x);
                String v = values.get(fld.Fill);
                sb.append("<Field id=\"").append(x).append("\" type=\"").append(fld.Type).append("\" value=\"")
                        .append(v != null ? v.replace("\"", "'") : "").append("\" />");
            }
        }
        sb.append("</Form>");
        return sb.toString();
    }

    /**
     * Distance from the vehicle, in miles or km as the unit is set; "" without a position.
     */
    public String getDistanceTo(Double lat, Double lng) {
        if (lat == null || lng == null || (lat == 0 && lng == 0)) {
            return "";
        }
        double myLat = getCurrentLat();
        double myLon = getCurrentLon();
        if (myLat == 0 && myLon == 0) {
            return "";
        }
        float[] result = new float[1];
        Location.distanceBetween(myLat, myLon, lat, lng, result);
        if (set.isEnabled2(1073741824L)) {
            return String.format(Locale.getDefault(), "%.1f mi", result[0] * 0.000621371192);
        }
        return String.format(Locale.getDefault(), "%.1f km", result[0] / 1000.0);
    }

    /**
     * Odometer and position for the trip report: 64 accepted, 128 on board, 256 dropped off.
     */
    public void updateTripReport(int flags) {
        JobState job = getCurrentJob();
        if (job == null) {
            return;
        }
        int odo = (int) st.now.Reading.VehOdo;
        float lat = (float) getCurrentLat();
        float lon = (float) getCurrentLon();
        if ((flags & 64) != 0) {
            job.Report.AcceptOdo = odo;
        }
        if ((flags & 128) != 0) {
            job.Report.PickUpOdo = odo;
            if (job.Report.AcceptOdo > 0 && odo >= job.Report.AcceptOdo) {
                job.Report.EnrouteDist = odo - job.Report.AcceptOdo;
            }
            if (job.OnBoard.Lattitude == 0 && job.OnBoard.Longitude == 0) {
                job.OnBoard.Lattitude = lat;
                job.OnBoard.Longitude = lon;
            }
        }
        if ((flags & 256) != 0) {
            job.Report.DropOffOdo = odo;
            if (job.Report.PickUpOdo > 0 && odo >= job.Report.PickUpOdo) {
                job.Report.TripDistance = odo - job.Report.PickUpOdo;
            } else {
                job.Report.TripDistance = job.trip.paidDist;
            }
            if (job.DropOff.Lattitude == 0 && job.DropOff.Longitude == 0) {
                job.DropOff.Lattitude = lat;
                job.DropOff.Longitude = lon;
            }
        }
        Rec.log("web", "Trip report " + flags + ": odometer " + odo + " at " + lat + "," + lon);
    }

    /**
     * Uploads a signature image (off the UI thread): through the service API when it is set up,
     * else as a report file; then marks it sent.
     */
    public void sendSignature(final String job, final String file, final String path, final int servType, final Boolean isNew, final boolean main) {
        final double lat = getCurrentLat();
        final double lon = getCurrentLon();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    if (arcus != null && arcus.token.length() > 0 && set.getAPIurl().length() > 0) {
                        int id = signatureId(file);
                        JobState rec = st.fares.find(job);
                        int amount = (rec != null) ? rec.getAmount(false, false) : 0;
                        arcus.postSignature(apiBase(), job, file, path, main ? -1 : servType, isNew, id, lat, lon, System.currentTimeMillis(), amount);
                    } else {
                        reporter.upload(set.getMediaInURL(), new File(path).getParent(), file);
                    }
                    sent = true;
                } catch (Exception e) {
                    Rec.log("web", "Signature " + file + " error:" + e.getMessage());
                }
                if (sent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            markSignatureSent(job, file, main);
                        }
                    });
                }
            }
        }, "sendSignature").start();
    }

    /** The signature's id from "<Number>-<id>.jpg"; 0 for the main one. */
    private int signatureId(String file) {
        int dash = file.indexOf('-');
        int dot = file.lastIndexOf('.');
        if (dash > 0 && dot > dash && isNumber(file.substring(dash + 1, dot))) {
            return Integer.parseInt(file.substring(dash + 1, dot));
        }
        return 0;
    }

    private void markSignatureSent(String job, String file, boolean main) {
        JobState rec = st.fares.find(job);
        if (rec == null) {
            return;
        }
        if (main) {
            st.fares.sentSignature(rec.Job.JobNumber);
        } else if (rec.signTakens != null) {
            int id = signatureId(file);
            for (mkc.drivelinq.fares.SignTaken s : rec.signTakens) {
                if (s.id == id) {
                    s.State = mkc.drivelinq.fares.SignTaken.STATE_SENT;
                }
            }
            st.fares.Save(rec);
        }
        Rec.log("web", "Signature " + file + " of job " + job + " sent");
    }

    /**
     * Shared ride: the driver taps a passenger at a stop. At a pick-up the passenger is picked up
     * (or back to on site), at a drop-off dropped off; the host is told (ext. request 6).
     */
    public void postSBRPassenger(final int onStop, final int act) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Customer c = findPassenger(act);
                serviceLocation stop = findStop(onStop);
                if (c == null || stop == null) {
                    Rec.log("web", "Passenger " + act + " at stop " + onStop + " not found");
                    return;
                }
                if (stop.Type == serviceLocation.TYPE_DROPOFF) {
                    c.State = (c.State == Customer.STATE_DROPOFF) ? Customer.STATE_PICKUP : Customer.STATE_DROPOFF;
                } else {
                    c.State = (c.State == Customer.STATE_PICKUP) ? Customer.STATE_ONSITE : Customer.STATE_PICKUP;
                }
                updatePassenger(c, stop);
            }
        });
    }

    /**
     * Shared ride: calls a passenger (the phone's dialer) and marks the call-out.
     */
    public void postCallSBRPassenger(final int onStop, final int act, final String phone) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Customer c = findPassenger(act);
                serviceLocation stop = findStop(onStop);
                String number = (phone != null && phone.length() > 0) ? phone : (c != null ? c.PhoneNumber : "");
                if (c != null && stop != null && c.State != Customer.STATE_PICKUP && c.State != Customer.STATE_DROPOFF) {
                    c.State = Customer.STATE_CALLOUT;
                    updatePassenger(c, stop);
                }
                if (number.length() > 0) {
                    try {
                        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                        dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dial);
                    } catch (Exception e) {
                        Rec.log("web", "Dial " + number + " error:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shared ride: a stop tapped on the job page. act 1 arrives (on site), 3 completes it; the
     * passengers there follow and the host is told (ext. request 5).
     */
    public void postStopAct(final int stopId, final int act) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JobState job = st.fares.getCurrent();
                serviceLocation stop = findStop(stopId);
                if (job == null || stop == null) {
                    Rec.log("web", "Stop " + stopId + " not found");
                    return;
                }
                if (!comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_SBR, act, stopId, 0)) {
                    return;
                }
                stop.Status = (act == 3) ? serviceLocation.STATUS_DONE : serviceLocation.STATUS_ONSITE;
                if (job.Job.passengers != null) {
                    for (Customer c : job.Job.passengers) {
                        if (stop.Type == serviceLocation.TYPE_DROPOFF && c.dropoffId == stopId && act == 3) {
                            c.State = Customer.STATE_DROPOFF;
                        } else if (stop.Type != serviceLocation.TYPE_DROPOFF && c.pickupId == stopId) {
                            if (act == 3 && c.State != Customer.STATE_NOSHOW) {
                                c.State = Customer.STATE_PICKUP;
                            } else if (act == 1 && c.State == Customer.STATE_ENROUTE) {
                                c.State = Customer.STATE_ONSITE;
                            }
                        }
                    }
                }
                st.fares.Save(job);
                Rec.log("web", "Stop " + stopId + " action " + act);
                refresh();
            }
        });
    }

    private Customer findPassenger(int id) {
        JobState job = st.fares.getCurrent();
        if (job != null && job.Job != null && job.Job.passengers != null) {
            for (Customer c : job.Job.passengers) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private serviceLocation findStop(int id) {
        JobState job = st.fares.getCurrent();
        if (job != null && job.Job != null && job.Job.ServiceLocations != null) {
            for (serviceLocation s : job.Job.ServiceLocations) {
                if (s.id == id) {
                    return s;
                }
            }
        }
        return null;
    }

    private void updatePassenger(Customer c, serviceLocation stop) {
        JobState job = st.fares.getCurrent();
        comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_PASSENGER, c.State, c.id, stop.id);
        if (job != null) {
            st.fares.Save(job);
        }
        Rec.log("web", "Passenger " + c.id + " at stop " + stop.id + " now " + c.State);
        refresh();
    }

    /**
     * A trip paired with the passenger's app ends: the app has paid, so the job is closed.
     */
    public void tripEndPairing(JobState job) {
        if (job == null) {
            return;
        }
        int tip = (job.PS != null) ? job.PS.autoTipAmount : 0;
        int amount = job.getAmount(false, false);
        Rec.log("web", "Paired trip " + job.Job.JobNumber + " paid by the app: " + amount + " tip " + tip);
        if (job == st.fares.getCurrent()) {
            st.fares.setPaidWith(JobState.PAY_TYPE_OTHER, amount, job.Job.iTagFareAmount, tip);
        } else {
            job.State |= JobState.JOB_STATE_PAID;
            job.Paid.TimeStamp = System.currentTimeMillis();
            job.PaymentType = JobState.PAY_TYPE_OTHER;
        }
        JobFinished(job);
    }

    /**
     * The current job's pick-up, stops and drop-off on the mMap.
     */
    public void showJobMarkers() {
        JobState job = getCurrentJob();
        if (mMap == null || job == null || job.Job == null) {
            return;
        }
        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        if (job.Job.PickUpCoordAppended && (job.Job.PickLat != 0 || job.Job.PickLon != 0)) {
            markers.add(marker(MapMarker.TYPE_PICKUP, job.Job.PickAddr, job.Job.PickLat, job.Job.PickLon));
        }
        if (job.Job.ServiceLocations != null) {
            for (serviceLocation s : job.Job.ServiceLocations) {
                if (s.Lat != 0 || s.Lon != 0) {
                    int type = (s.Type == serviceLocation.TYPE_PICKUP) ? MapMarker.TYPE_PICKUP
                            : (s.Type == serviceLocation.TYPE_DROPOFF) ? MapMarker.TYPE_DROPOFF : MapMarker.TYPE_VIA;
                    markers.add(marker(type, s.Address, s.Lat, s.Lon));
                }
            }
        }
        if (job.Job.DropOffCordAppended && (job.Job.DropLat != 0 || job.Job.DropLon != 0)) {
            markers.add(marker(MapMarker.TYPE_DROPOFF, job.Job.DestAddr, job.Job.DropLat, job.Job.DropLon));
        }
        mMap.showJobMarkers(markers);
    }

    private MapMarker marker(int type, String title, double lat, double lon) {
        MapMarker m = new MapMarker();
        m.Type = type;
        m.Title = (title != null) ? title : "";
        m.Description = m.Title; // the backends label a marker with its Description
        m.ImageId = R.drawable.bubble; // and draw it with this image
        m.Lat = lat;
        m.Lon = lon;
        return m;
    }

    public void clearJobMarkers() {
        if (mMap != null) {
            mMap.clearJobMarkers();
        }
    }

    /**
     * A destination chosen on a page: it becomes the job's drop-off (and goes to the host through
     * the form that carries an address), and the map navigates there.
     */
    public void destinationTo(final String name, final float lat, final float lon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDestination(name, lat, lon);
            }
        });
    }

    private void setDestination(String name, float lat, float lon) {
        Rec.log("web", "Destination '" + name + "' " + lat + "," + lon);
        JobState job = getCurrentJob();
        if (job != null && job.Job != null) {
            job.Job.DestAddr = name;
            job.Job.DropLat = lat;
            job.Job.DropLon = lon;
            job.Job.DropOffCordAppended = true;
            st.fares.Save(job);
            FormConfig form = formWithFill(FormField.FILL_ADDRESS);
            if (form != null) {
                comm.sendDestinationViaForm(form, name, lat, lon, job.getAmount(false, false));
            }
        }
        if (mMap != null) {
            mMap.NavigateTo(name, lat, lon);
        }
        if (mapFactor != null) {
            mapFactor.NavigateTo(name, lat, lon);
        }
        showJobMarkers();
    }

    private FormConfig formWithFill(int fill) {
        if (forms != null && forms.Items != null) {
            for (FormConfig f : forms.Items) {
                if (f.Fields != null) {
                    for (FormField fld : f.Fields) {
                        if (fld.Fill == fill) {
                            return f;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * What a page hands back with Response(collector, text): registration entries, service API
     * answers for the job lists and the driver and vehicle details, or a configuration.
     */
    public void processHTTPResponse(final String collector, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleHTTPResponse(collector, text);
            }
        });
    }

    private void handleHTTPResponse(String collector, String text) {
        String c = (collector != null) ? collector.trim().toLowerCase(Locale.US) : "";
        Rec.log("web", "Page response '" + c + "' " + text.length() + " chars");
        try {
            if (c.equals("verify")) {
                showVerify(text.trim());
            } else if (c.equals("register")) {
                String[] parts = text.split("\\|", 2);
                registerUnit(parts[0].trim(), (parts.length > 1) ? parts[1].trim() : "");
            } else if (c.equals("vehicle")) {
                String[] parts = text.split("\\|", 2);
                validateVehicleID(parts[0].trim(), (parts.length > 1) ? parts[1].trim() : "");
            } else if (c.equals("unassigned")) {
                st.Unassigned = new JSONObject(text);
            } else if (c.equals("nexthours")) {
                st.nextHours = new JSONObject(text);
            } else if (c.equals("nextday")) {
                st.nextDay = new JSONObject(text);
            } else if (c.equals("preassigned")) {
                st.preAssigned = new JSONObject(text);
            } else if (c.equals("closest")) {
                st.closestAddresses = new JSONObject(text);
            } else if (c.equals("driver")) {
                st.processDriverDetails(jsonResult(text));
            } else if (c.equals("vehicleinfo")) {
                st.processVehicleDetails(jsonResult(text));
            } else if (c.equals("config")) {
                cfg.response(collector, "", text);
                PostShowMainInterface();
            } else {
                Rec.log("web", "Page response '" + c + "' not used: " + text);
                return;
            }
        } catch (Exception e) {
            Rec.log("web", "Page response '" + c + "' error:" + e.getMessage());
        }
        refresh();
    }

    private JSONObject jsonResult(String text) throws org.json.JSONException {
        JSONObject json = new JSONObject(text);
        return json.has("result") ? json.getJSONObject("result") : json;
    }

    /* ---------------- registration, login, vehicle, lifecycle ---------------- */

    /**
     * Disclaimer accepted: remembered, and the unit goes on line.
     */
    public void acceptDisclaimer() {
        Rec.log("web", "Disclaimer accepted");
        getPrefs().edit().putLong("DisclaimerAccepted", System.currentTimeMillis()).apply();
        viewBottomBar(true);
        StartComms();
        showHome();
    }

    /**
     * The disclaimer, the start panel or the driver/vehicle choice was refused or timed out: the
     * app closes, keeping its state for the next start.
     */
    public void rejectDisclaimer() {
        Rec.log("web", "Refused or timed out at start; closing");
        hidePanels();
        if (st != null) {
            st.Save();
        }
        StopComms();
        finish();
    }

    /**
     * The driver/vehicle choice took "driver": the fleets near the vehicle are listed to enrol with.
     */
    public void RegisterAsDriver() {
        Rec.log("web", "Register as driver");
        PostLoading(true, string(R.string.LOADING));
        requestCurrentLocation();
        mUpdater.getCompaniesList(getCurrentLat(), getCurrentLon(), set.getSN());
    }

    /**
     * The driver/vehicle choice took "vehicle": the vehicle number is checked, or asked for first.
     */
    public void showVehRegistration(String vehicle) {
        if (vehicle != null && vehicle.trim().length() > 0) {
            validateVehicleID(vehicle.trim(), set.getTag());
        } else {
            showPage(set.getURL() + "VehicleID.htm");
        }
    }

    /**
     * Registration of the unit with a company and its registration code (Register.htm, which
     * answers through Response('register', 'company|code')).
     */
    public void showRegister() {
        showPage(set.getURL() + "Register.htm");
    }

    /**
     * Verification of the driver's code with the service; without a code Verify.htm asks for it
     * (and answers through Response('verify', code)).
     */
    public void showVerify(String code) {
        if (code == null || code.trim().length() == 0) {
            showPage(set.getURL() + "Verify.htm");
            return;
        }
        Rec.log("web", "Verify code " + code);
        Note = "";
        PostLoading(true, string(R.string.LOADING));
        mUpdater.verify(code.trim(), set.getSN(), fireBaseRegId, true);
    }

    /**
     * The start panel's switch: after delayMs the driver/vehicle choice is shown.
     */
    public void postRegister(int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mVehDrvSelect == null) {
                    mVehDrvSelect = new VehDrvSelect(web.this);
                }
                if (!showPanel(mVehDrvSelect)) {
                    showPage(set.getURL() + "VehicleID.htm");
                }
            }
        }, delayMs);
    }

    /**
     * Registration failed at the service (from updater's thread).
     */
    public void postRegisterFailed(final int httpCode, final String msg) {
        Rec.log("web", "Registration failed: " + httpCode + " " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Note = String.format(string(R.string.WEB_REG_FAILED), httpCode, msg);
                showRegister();
            }
        });
    }

    /**
     * Verification failed (from updater's thread): the message shows on Verify.htm.
     */
    public void postVerify(final String msg) {
        Rec.log("web", "Verify: " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Note = msg;
                showPage(set.getURL() + "Verify.htm");
            }
        });
    }

    /**
     * The service has new configuration: it is fetched after delayMs.
     */
    public void postConfigCheck(int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConfigFiles(1);
            }
        }, delayMs);
    }

    /**
     * Makes sure the configuration files are in ConfigLocal (the shipped defaults fill gaps).
     * With mode > 0 the service's list (ConfigFiles.aspx, &lt;File name url/&gt; elements) is
     * fetched too and each listed file is downloaded; the catalogues are then reloaded.
     */
    public void checkConfigFiles(final int mode) {
        Rec.log("web", "Config files check, mode " + mode);
        if (mode <= 0) {
            if (!new File(ConfigLocal, "City.xml").exists() || !new File(ConfigLocal, "strings.xml").exists()) {
                loadConfig();
                MyCRC = ConfigCRC();
            }
            return;
        }
        final String url = set.onService(Constants.getServiceURL()) + Constants.PAGE_CONFIG_FILES + "?sn=" + enc(set.getSN())
                + "&company=" + enc(set.getCompany()) + "&fleet=" + enc(set.getFleet()) + "&vehicle=" + enc(set.getVehicleID())
                + "&crc=" + MyCRC;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String[]> files = new ArrayList<String[]>();
                int loaded = 0;
                try {
                    String list = httpGet(url);
                    Xml.parse(list, new DefaultHandler() {
                        @Override
                        public void startElement(String uri, String localName, String qName, Attributes atts) {
                            String tag = (localName != null && localName.length() > 0) ? localName : qName;
                            if (tag.equalsIgnoreCase("File") && atts.getValue("name") != null && atts.getValue("url") != null) {
                                files.add(new String[]{atts.getValue("name"), atts.getValue("url")});
                            }
                        }
                    });
                    for (String[] f : files) {
                        String name = new File(f[0]).getName();
                        String body = httpGet(f[1]);
                        FileOutputStream out = new FileOutputStream(new File(ConfigLocal, name));
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                        loaded++;
                    }
                } catch (Exception e) {
                    Rec.log("web", "Config files from " + url + ": " + e.getMessage());
                }
                final int count = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            loadConfig();
                            MyCRC = ConfigCRC();
                            reporter.notify(Reporter.OTA_TYPE_DYNAMIC, Reporter.OTA_REPORT_STAT_DOWNLOAD_APPLIED);
                            refresh();
                        }
                        Rec.log("web", "Config files: " + count + " downloaded, CRC " + MyCRC);
                    }
                });
            }
        }, "checkConfigFiles").start();
    }

    /**
     * Registration brought a configuration: the catalogues reload, the service API gets its token
     * and the unit goes on line.
     */
    public void PostShowMainInterface() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Rec.log("web", "Main interface, registered:" + isRegistered());
                loadConfig();
                MyCRC = ConfigCRC();
                initArcusAPI();
                hidePanels();
                if (isRegistered() && !showDisclaimerIfNeeded()) {
                    StartComms();
                }
                showHome();
            }
        });
    }

    /**
     * The fleets near the vehicle (HTML list from updater) on the companies page.
     */
    public void showCompaniesList(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PostLoading(false, "");
                String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Companies</title></head><body>"
                        + data + "</body></html>";
                webView.loadDataWithBaseURL(set.getURL() + Constants.PAGE_COMPANIES, html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * The driver is verified and the fleet's hosts are known: the link starts and the driver signs
     * on with a vehicle.
     */
    public void showtSignInWithVehicleForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePanels();
                PostLoading(false, "");
                StartComms();
                showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
            }
        });
    }

    /**
     * The service no longer knows this unit: its registration is removed and it goes back to the
     * start panel; with remove the app also leaves the home screen.
     */
    public void Decomission(final boolean remove) {
        Rec.log("web", "Decommission, remove:" + remove);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor e = getPrefs().edit();
                for (String key : new String[]{Constants.VEHICLE, Constants.PHONE, Constants.HOST_1, Constants.HOST_PORT_1,
                        Constants.HOST_2, Constants.HOST_PORT_2, Constants.HOST_3, Constants.HOST_PORT_3,
                        Constants.HOST_4, Constants.HOST_PORT_4, "gates"}) {
                    e.remove(key);
                }
                e.apply();
                st.setDriverID("0");
                st.deleteTermConfig();
                StopComms();
                st.setCurrent(Constants.STATUS_DISCONNECTED);
                if (remove) {
                    startActivity(new Intent(web.this, exit.class));
                    finish();
                } else {
                    showRegistration();
                }
            }
        });
    }

    /**
     * The service API client: built once, and asked for a token with the fleet's key when the
     * API is set up (registration stores "api" and "key").
     */
    public void initArcusAPI() {
        if (arcus == null) {
            arcus = new Arcus(this);
        }
        String url = set.getAPIurl();
        if (url.length() == 0) {
            Rec.log("web", "Service API not set up");
            return;
        }
        String key = getPrefs().getString(Constants.ARCUS_KEY, "");
        Rec.log("web", "Service API token from " + url);
        arcus.post(apiBase(), Arcus.GET_TOKEN, "key=" + enc(key) + "&uuid=" + enc(set.getSN()));
    }

    /**
     * A company page (its arcus_url) the pages may open.
     */
    public void addToPermittedList(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        String host = Uri.parse(url).getHost();
        synchronized (mPermittedUrls) {
            if (host != null && !mPermittedUrls.contains(host)) {
                mPermittedUrls.add(host);
                Rec.log("web", "Permitted: " + host);
            }
        }
    }

    /**
     * For the WebView client: pages in the page folder, the service's pages, links within the
     * page shown, and pages on the permitted hosts may open.
     */
    protected boolean isPermittedUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(set.getURL()) || url.startsWith(set.onService(Constants.getServiceURL()))
                || url.startsWith("file:") || url.startsWith("javascript:")) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        if (host != null && mCurrentURL != null && host.equals(Uri.parse(mCurrentURL).getHost())) {
            return true;
        }
        synchronized (mPermittedUrls) {
            return host != null && mPermittedUrls.contains(host);
        }
    }

    /** Set by NewVehicleID, so a check that got no answer can be reported. */
    private volatile boolean mVehicleAnswered = false;

    /**
     * The vendor's answer about a vehicle number (from Vendor's thread): an allowed vehicle is
     * stored with its phone, fleet and tag, and the link restarts with it.
     */
    public void NewVehicleID(final String allowed, final String vehId, final String phone, final String fleet, final String tag, final String desc) {
        mVehicleAnswered = true;
        Rec.log("web", "Vehicle " + vehId + " allowed:" + allowed + " " + desc);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean ok = allowed != null && (allowed.equalsIgnoreCase("true") || allowed.equals("1") || allowed.equalsIgnoreCase("yes"));
                if (ok && isNumber(vehId)) {
                    SharedPreferences.Editor e = getPrefs().edit();
                    e.putString(Constants.VEHICLE, vehId.trim());
                    if (phone != null && phone.length() > 0) {
                        e.putString(Constants.PHONE, phone);
                    }
                    if (fleet != null && fleet.length() > 0) {
                        e.putString(Constants.FLEET, fleet);
                    }
                    if (tag != null && tag.length() > 0) {
                        e.putString(Constants.TAG, tag);
                    }
                    e.commit();
                    Note = (desc != null && desc.length() > 0) ? desc : String.format(string(R.string.WEB_VEHICLE_SET), vehId);
                    hidePanels();
                    if (isRegistered()) {
                        reConnect(vehId.trim());
                    }
                    showHome();
                } else {
                    Note = (desc != null && desc.length() > 0) ? desc : String.format(string(R.string.WEB_VEHICLE_REFUSED), vehId);
                    showPage(set.getURL() + "VehicleID.htm");
                }
            }
        });
    }

    /**
     * JS setVehicleID: the vehicle number goes to the vendor check (Vehicle.aspx); the answer comes
     * back through NewVehicleID.
     */
    public void validateVehicleID(final String id, final String tag) {
        if (id == null || id.trim().length() == 0) {
            Note = String.format(string(R.string.WEB_VEHICLE_REFUSED), "");
            showPage(set.getURL() + "VehicleID.htm");
            return;
        }
        final String url = set.onService(Constants.getServiceURL()) + Constants.PAGE_VEHICLE_VALIDATION + "?id=" + enc(id.trim())
                + "&tag=" + enc(tag) + "&sn=" + enc(set.getSN()) + "&company=" + enc(set.getCompany()) + "&fleet=" + enc(set.getFleet());
        mVehicleAnswered = false;
        PostLoading(true, string(R.string.LOADING));
        new Thread(new Runnable() {
            @Override
            public void run() {
                vendor.get(url);
                if (!mVehicleAnswered) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PostLoading(false, "");
                            Note = String.format(string(R.string.WEB_VEHICLE_REFUSED), id);
                            showPage(set.getURL() + "VehicleID.htm");
                        }
                    });
                } else {
                    PostLoading(false, "");
                }
            }
        }, "validateVehicleID").start();
    }

    /**
     * JS LoginWithVehicle: another vehicle is checked first (service API) or taken as it is,
     * then the driver signs on.
     */
    public void checkVehicleForDriver(final String driver, final String pin, final String veh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vehicleForDriver(driver, pin, veh);
            }
        });
    }

    private void vehicleForDriver(String driver, String pin, String veh) {
        Rec.log("web", "Sign on driver " + driver + " vehicle '" + veh + "'");
        if (driver == null || driver.trim().length() == 0) {
            Note = String.format(string(R.string.WEB_LOGIN_DENIED), string(R.string.DRIVER));
            showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
            return;
        }
        driver = driver.trim();
        pin = (pin != null) ? pin.trim() : "";
        if (veh != null && veh.trim().length() > 0 && !veh.trim().equals(set.getVehicleID())) {
            veh = veh.trim();
            if (arcusReady()) {
                mPendingVehicle = veh;
                mPendingDriver = driver;
                mPendingPIN = pin;
                arcus.checkVehicleAvailability(apiBase(), companyId(), veh, driver, pin);
                st.setWaiting(Status.WAITNG_VEH_SET, set.getTimeout("approval", 60));
                return;
            }
            if (!isNumber(veh)) {
                Note = String.format(string(R.string.WEB_VEHICLE_REFUSED), veh);
                showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                return;
            }
            getPrefs().edit().putString(Constants.VEHICLE, veh).commit();
            reConnect(veh);
        }
        signOn(driver, pin);
    }

    /**
     * Sends the sign-on and waits for the host's logon response.
     */
    private void signOn(String driver, String pin) {
        st.LogoffRequested(false);
        st.Loginning(true);
        st.now.NewDriverID = driver;
        st.now.NewDriverPIN = pin;
        set.setDriverID(driver);
        set.setPIN(pin);
        if (!isConnected()) {
            // The sign-on waits in comms until the link is up.
            Note = string(R.string.NOTE_NOT_CONNECTED);
            StartComms();
        }
        comm.sendSignOnRequest(driver, pin);
        st.setWaiting(Status.WAITNG_RESPONSE, set.getTimeout("approval", 60));
    }

    /**
     * The driver takes the vehicle out of service: the service API is told when it is set up, and
     * for a time in minutes the unit stays unavailable. Returns what was done.
     */
    public String suspendVehicle(String veh, String reason, String time, String driverId, String chg) {
        Rec.log("web", "Suspend vehicle " + veh + " reason '" + reason + "' time " + time + " driver " + driverId + " charge " + chg);
        String result = "";
        if (arcusReady()) {
            arcus.post(apiBase(), Arcus.POST_VEHICLES_ACTION, "vehicle=" + enc(veh) + "&action=suspend&reason=" + enc(reason)
                    + "&time=" + enc(time) + "&driver=" + enc(driverId) + "&charge=" + enc(chg));
            result = string(R.string.WEB_SUSPEND_SENT);
        }
        if (isNumber(time) && Integer.parseInt(time) > 0) {
            st.setUnavailable(time);
            result += (result.length() > 0 ? " " : "") + String.format(string(R.string.WEB_SUSPEND_LOCAL), time);
        }
        return result;
    }

    /**
     * The driver is signed on (logon approved, or the ePIN login form): available for fares, with
     * the driver's details and job lists fetched from the service API.
     */
    public void loggedIn() {
        Rec.log("web", "Driver " + st.getDriverID() + " logged in");
        st.Loginning(false);
        st.LogoffRequested(false);
        Note = "";
        if (st.now.ShiftUuid == null || st.now.ShiftUuid.length() == 0) {
            st.setShiftUUid();
        }
        if (st.getStatus() <= Constants.STATUS_IDLE) {
            st.ReadyForFare();
        }
        st.Shift.OpenShift(st.getDriverID());
        fetchDetails();
        checkFutureJobs();
        PostStatusUpdate();
        mUpdater.report(set.getSN(), fireBaseRegId, set, st);
    }

    /**
     * The driver signs off (the host approved it, or there is no link to ask).
     */
    public void logoff() {
        Rec.log("web", "Driver " + st.getDriverID() + " logged off");
        st.LogoffRequested(false);
        st.Loginning(false);
        if (!set.getKeepCredentials()) {
            set.setPIN("");
        }
        st.Shift.CloseShift();
        st.setDriverID("0");
        st.now.ShiftUuid = "";
        st.now.lastZonePosition = null;
        st.clearETA();
        if (pEPIN != null) {
            pEPIN.EPINClear();
        }
        st.Unassigned = null;
        st.nextHours = null;
        st.nextDay = null;
        st.preAssigned = null;
        st.setCurrent(Constants.STATUS_IDLE);
        st.Save();
        PostStatusUpdate();
    }

    /**
     * Local reset (no link to ask the host): the terminal configuration is dropped and the link
     * starts over with a new power-up; full also signs the driver off.
     */
    public void Reset(boolean full) {
        Rec.log("web", "Reset, full:" + full);
        st.setWaiting(Status.WAITNG_NONE, 0);
        st.deleteTermConfig();
        st.now.Events.reset();
        st.MDTInfoSent = false;
        if (full) {
            logoff();
        }
        comm.isPowerUpSent = false;
        if (mBound) {
            comm.Disconnect();
        }
        StartComms();
        showHome();
    }

    /**
     * Connects again (JS sendPowerUp while disconnected), with this vehicle number.
     */
    public void reConnect(String vehicleId) {
        Rec.log("web", "Reconnect as vehicle " + vehicleId);
        if (isNumber(vehicleId) && !vehicleId.trim().equals(set.getVehicleID())) {
            getPrefs().edit().putString(Constants.VEHICLE, vehicleId.trim()).commit();
        }
        comm.isPowerUpSent = false;
        if (mBound) {
            comm.Disconnect();
        }
        StartComms();
    }

    /**
     * The supervisor's ePIN was entered: technician screens and port details are open.
     */
    public boolean Validated() {
        return pEPIN != null && pEPIN.EPINEntered();
    }

    /**
     * Whether a page action fits the current state (driver, link, job, suspension).
     */
    public boolean isActionAllowed(String action) {
        if (action == null || st == null) {
            return false;
        }
        String a = action.trim().toLowerCase(Locale.US);
        int state = st.getCurrent();
        boolean driver = st.getDriverID() != 0;
        if (a.equals("panic") || a.equals("emergency")) {
            return true;
        }
        if (a.equals("config") || a.equals("peripherals") || a.equals("software") || a.equals("reset")) {
            return Validated() || st.fares.getCurrent() == null;
        }
        if (a.equals("logoff") || a.equals("signoff") || a.equals(Com.CODE_LOGOFF)) {
            return driver && st.fares.getCurrent() == null;
        }
        if (a.equals("book") || a.equals("cbook") || a.equals("xdscbook") || a.equals("stand") || a.equals("bid") || a.equals("xdsbid")) {
            return isConnected() && driver && !st.isSuspended() && (state == Constants.STATUS_LOGGED_IN || state == Constants.STATUS_BOOKED_IN);
        }
        if (a.equals("dbook")) {
            return isConnected() && driver && !st.isSuspended() && (state == Constants.STATUS_LOGGED_IN || state == Constants.STATUS_BOOKED_IN || state == Constants.STATUS_HIRED);
        }
        if (a.equals("query") || a.equals("update") || a.equals("info") || a.equals("code") || a.equals("callout")
                || a.equals("noshow") || a.equals("voice") || a.equals("mail")) {
            return isConnected() && driver;
        }
        if (a.equals("meter") || a.equals("payment") || a.equals("shift")) {
            return driver;
        }
        if (a.equals("login") || a.equals("signon")) {
            return !driver;
        }
        return true;
    }

    /* ---------------- callbacks: TaxiLinQ web requests and the service API ---------------- */

    /**
     * TLsetup.Process: a TaxiLinQ web request ended. TLsetup hands over (its request's module id,
     * event, request id, web request id, bytes or error code, file or error text); the answer goes
     * back to the box, Result 200 for a saved file and -1 for a failure.
     */
    @Override
    public void onDone(int dequeueid, long timeIndex, int requestModuleId, int polltype, int bytesIn, String path) {
        boolean saved = path != null && new File(path).isFile();
        Rec.log("web", "TaxiLinQ web request " + polltype + (saved ? " saved " + bytesIn + " bytes" : " failed: " + bytesIn + " " + path));
        if (p != null && p.taxilinq != null) {
            p.taxilinq.WebResponse(requestModuleId, timeIndex, dequeueid, polltype, saved ? 200 : -1,
                    saved ? bytesIn : 0, saved ? path : "");
        }
    }

    @Override
    public void onError(int dequeueid, long timeIndex, int requestModuleId, int polltype, int errorCode, String errorText) {
        Rec.log("web", "TaxiLinQ web request " + polltype + " error " + errorCode + ": " + errorText);
        if (p != null && p.taxilinq != null) {
            p.taxilinq.WebResponse(requestModuleId, timeIndex, dequeueid, polltype, -1, 0, "");
        }
    }

    /**
     * Arcus.Process: a service API answer (OkHttp thread); handled on the UI thread.
     */
    @Override
    public void onDone(final String url, final String data, final String response, long length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processArcus(url, response);
            }
        });
    }

    @Override
    public void onError(final String url, final String data, final String error, final int httpCode) {
        Rec.log("web", "Service API " + url + " error " + httpCode + ": " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url != null && url.contains("check-usage") && mPendingDriver.length() > 0) {
                    st.setWaiting(Status.WAITNG_NONE, 0);
                    Note = String.format(string(R.string.WEB_VEHICLE_REFUSED), mPendingVehicle) + "\n" + error;
                    mPendingVehicle = "";
                    mPendingDriver = "";
                    mPendingPIN = "";
                    showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                }
            }
        });
    }

    private void processArcus(String url, String response) {
        if (url == null || response == null) {
            return;
        }
        try {
            if (url.contains(Arcus.GET_TOKEN)) {
                Rec.log("web", "Service API token received");
                if (st.getDriverID() != 0) {
                    fetchDetails();
                    checkFutureJobs();
                }
                return;
            }
            if (url.contains("check-usage")) {
                int result = st.processVehicleCheck(url, jsonResult(response));
                st.setWaiting(Status.WAITNG_NONE, 0);
                String veh = mPendingVehicle, drv = mPendingDriver, pin = mPendingPIN;
                mPendingVehicle = "";
                mPendingDriver = "";
                mPendingPIN = "";
                if (result == Status.VEH_ALLOWED && drv.length() > 0) {
                    getPrefs().edit().putString(Constants.VEHICLE, veh).commit();
                    reConnect(veh);
                    signOn(drv, pin);
                } else {
                    Note = String.format(string(R.string.WEB_VEHICLE_REFUSED), veh) + " (" + result + ")";
                    showPage(set.getURL() + Constants.PAGE_LOGIN_WITH_VEH);
                }
                return;
            }
            if (url.contains("/unaccepted")) {
                st.Unassigned = new JSONObject(response);
            } else if (url.contains("/next-hours")) {
                st.nextHours = new JSONObject(response);
            } else if (url.contains("/zone-bookings")) {
                st.nextDay = new JSONObject(response);
            } else if (url.contains("/preassigned")) {
                st.preAssigned = new JSONObject(response);
            } else if (url.contains("closest-addresses")) {
                st.closestAddresses = new JSONObject(response);
            } else if (url.contains("part=info")) {
                st.processDriverDetails(jsonResult(response));
                if (set.getVehicleID().length() > 0) {
                    arcus.get(apiBase(), String.format(Arcus.GET_VEHICLE_INFO, companyId(), set.getVehicleID()), "");
                }
            } else if (url.contains("part=general_info")) {
                st.processVehicleDetails(jsonResult(response));
            } else {
                Rec.log("web", "Service API " + url + ": " + response.length() + " chars");
                return;
            }
            refresh();
        } catch (Exception e) {
            Rec.log("web", "Service API " + url + " answer error:" + e.getMessage());
        }
    }

    /**
     * The driver's and vehicle's details from the service API.
     */
    private void fetchDetails() {
        if (!arcusReady() || st.getDriverID() == 0) {
            return;
        }
        // The vehicle's follow the driver's (processArcus asks for them on the driver's answer).
        arcus.get(apiBase(), String.format(Arcus.GET_DRIVER_INFO, companyId(), String.valueOf(st.getDriverID())), "");
    }

    /**
     * The job lists of the job pages (unassigned, next hours, the next day's zone bookings, preassigned).
     */
    private void checkFutureJobs() {
        if (!arcusReady() || st.getDriverID() == 0) {
            return;
        }
        String drv = String.valueOf(st.getDriverID());
        double lat = getCurrentLat();
        double lon = getCurrentLon();
        arcus.checkUnassignedJobs(apiBase(), companyId(), drv, NEXT_HOURS_DELTA, 1, 20, lat, lon);
        arcus.checkNextHoursJobs(apiBase(), companyId(), drv, NEXT_HOURS_DELTA, 1, 20, lat, lon);
        arcus.checkZoneBookings(apiBase(), companyId(), drv, 1, 20);
        arcus.checkPreAssignedJobs(apiBase(), companyId(), drv, NEXT_DAY_DELTA, 1, 20);
    }

    private boolean arcusReady() {
        return arcus != null && arcus.token != null && arcus.token.length() > 0 && set.getAPIurl().length() > 0;
    }

    /** The service API base, ending in "/". */
    private String apiBase() {
        String url = set.getAPIurl();
        return url.endsWith("/") ? url : url + "/";
    }

    /** The company id of the terminal configuration, else the registered company. */
    private String companyId() {
        String id = st.getCompanyId();
        return (!id.equals("0") || set.getCompany().length() == 0) ? id : set.getCompany();
    }

    /**
     * TLDownload that keeps the configuration registration returns: the XML is saved as
     * Config.xml in ConfigLocal, and its settings (elements named after a preference key, or
     * &lt;Item name= value=/&gt;) go to the preferences.
     */
    private class ConfigDownload extends TLDownload {
        ConfigDownload(Object callback) {
            super(callback);
        }

        @Override
        public void response(String url, String data, String response) {
            super.response(url, data, response);
            if (response == null || !response.contains("<")) {
                return;
            }
            try {
                File file = new File(ConfigLocal, Constants.CONFIG_XML);
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(response.getBytes("UTF-8"));
                out.close();
                final SharedPreferences.Editor editor = getPrefs().edit();
                final int[] count = {0};
                Xml.parse(response.substring(response.indexOf('<')), new DefaultHandler() {
                    private String key = null;
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes atts) {
                        String tag = (localName != null && localName.length() > 0) ? localName : qName;
                        String name = atts.getValue("name");
                        String value = atts.getValue("value");
                        if (name != null && value != null && isConfigKey(name)) {
                            editor.putString(name, value);
                            count[0]++;
                        }
                        key = isConfigKey(tag) ? tag : null;
                        text.setLength(0);
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (key != null) {
                            text.append(ch, start, length);
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        if (key != null && text.toString().trim().length() > 0) {
                            editor.putString(key, text.toString().trim());
                            count[0]++;
                        }
                        key = null;
                    }
                });
                editor.commit();
                Rec.log("web", "Registration configuration from " + url + ": " + count[0] + " settings");
            } catch (Exception e) {
                Rec.log("web", "Registration configuration error:" + e.getMessage());
            }
        }
    }

    private boolean isConfigKey(String name) {
        for (String k : CONFIG_KEYS) {
            if (k.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- helpers ---------------- */

    /** The preferences named after the package, shared with Settings, updater and Reporter. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    /** A number preference stored as a long or as text. */
    private long getPrefLong(String key, long def) {
        Object v = getPrefs().getAll().get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && isNumber((String) v)) {
            return Long.parseLong(((String) v).trim());
        }
        return def;
    }

    private static boolean isNumber(String s) {
        if (s == null || s.trim().length() == 0 || s.trim().length() > 18) {
            return false;
        }
        for (char c : s.trim().toCharArray()) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Registered: a numeric vehicle number and a dispatch host. */
    private boolean isRegistered() {
        return isNumber(set.getVehicleID()) && getPrefs().getString(Constants.HOST_1, "").trim().length() > 0;
    }

    /**
     * CRC16 of the configuration files (names and contents, in name order); sent with the version.
     */
    private int ConfigCRC() {
        File[] files = new File(ConfigLocal).listFiles();
        if (files == null || files.length == 0) {
            return 0;
        }
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            sb.append(f.getName());
            try {
                FileInputStream in = new FileInputStream(f);
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    for (int i = 0; i < n; i++) {
                        sb.append((char) (buf[i] & 0xFF));
                    }
                }
                in.close();
            } catch (IOException e) {
                Rec.log("web", "CRC of " + f.getName() + ": " + e.getMessage());
            }
        }
        char[] all = sb.toString().toCharArray();
        return new CRC16().GetCrc16(all, 0, all.length) & 0xFFFF;
    }

    private static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "Android DriveLinQ OTAU");
        try {
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
            in.close();
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Not registered: the start panel offers verify and register; without the panel's layout the
     * registration page opens.
     */
    private void showRegistration() {
        Rec.log("web", "Unit not registered");
        if (mInitPanel == null) {
            mInitPanel = new initPanel(this);
        }
        if (!showPanel(mInitPanel)) {
            showRegister();
        }
    }

    /**
     * Shows the disclaimer when ConfigLocal has one (disclaimer.txt, first line the caption) that
     * was not accepted since it changed. False when none is shown.
     */
    private boolean showDisclaimerIfNeeded() {
        File file = new File(ConfigLocal, "disclaimer.txt");
        if (!file.isFile() || getPrefs().getLong("DisclaimerAccepted", 0L) > file.lastModified()) {
            return false;
        }
        String caption = "";
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            caption = in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            in.close();
        } catch (IOException e) {
            Rec.log("web", "Disclaimer: " + e.getMessage());
            return false;
        }
        if (mDisclaimer == null) {
            mDisclaimer = new Disclaimer(this);
        }
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putString("Caption", (caption != null) ? caption : "");
        b.putString("Description", text.toString().trim());
        b.putString("Image", "");
        b.putLong("TimeOut", 60);
        b.putBoolean("AllowSayNo", true);
        msg.setData(b);
        try {
            mDisclaimer.show(msg);
            if (mDisclaimer.getVisibility() == View.VISIBLE) {
                viewBottomBar(false);
                return true;
            }
        } catch (Exception e) {
            Rec.log("web", "Disclaimer panel: " + e.getMessage());
        }
        return false;
    }

    /** Shows a registration panel; false when its views are not in the layout. */
    private boolean showPanel(Object panel) {
        try {
            if (panel instanceof initPanel) {
                ((initPanel) panel).show(null);
                return ((initPanel) panel).getVisibility() == View.VISIBLE;
            }
            if (panel instanceof VehDrvSelect) {
                ((VehDrvSelect) panel).show(null);
                return ((VehDrvSelect) panel).getVisibility() == View.VISIBLE;
            }
        } catch (Exception e) {
            Rec.log("web", "Panel: " + e.getMessage());
        }
        return false;
    }

    private void hidePanels() {
        try {
            if (mInitPanel != null) {
                mInitPanel.hide();
            }
        } catch (Exception e) {
            Rec.log("web", "Start panel: " + e.getMessage());
        }
        try {
            if (mVehDrvSelect != null) {
                mVehDrvSelect.hide();
            }
        } catch (Exception e) {
            Rec.log("web", "Driver/vehicle panel: " + e.getMessage());
        }
        try {
            if (mDisclaimer != null) {
                mDisclaimer.hide();
            }
        } catch (Exception e) {
            Rec.log("web", "Disclaimer panel: " + e.getMessage());
        }
    }

    /**
     * JS Response('register', …): the company and registration code go to the registration service.
     */
    private void registerUnit(String company, String phone) {
        Rec.log("web", "Register with '" + company + "' code '" + phone + "'");
        getPrefs().edit().putString(Constants.PHONE, phone).commit();
        Note = "";
        mUpdater.register(set.getSN(), fireBaseRegId, company, phone);
    }

    /* ---------------- meter, payment, POS, passenger terminal, peripherals ---------------- */

    /** The peripheral hub (meter, printer, TaxiLinQ box, OBD, card reader); built for every link type. */
    public Peripherals p;
    /** The passenger terminal and pinpad flow. */
    public Passenger passenger;
    /** Payment processors #1 (posconfig.xml) and #2 (posconfig2.xml). */
    public Payment pay, pay2;
    /** The card-payment SDK wrappers; null unless the POS config names them (5 CardEase, 6 Core). */
    public CCall ccall;
    public BribeTix wnetpay;
    /** USB link to the Ingenico pinpad of the CMT processor (POS config 4); null otherwise. */
    public UsbCommunicationManager usbMan;
    /** The MCP2221 bridge board (panic, battery, roof light, receipt printer) of the CardEase pinpad (POS config 5). */
    public com.peltanex.Bridge bridge;
    /** Client of the software taximeter app; null unless the meter type is "Software". */
    public ITaximeter taximeter;
    /** CURB unit, rooflight relay, passenger information monitor; null when not configured. */
    public CURB curb;
    public Rooflight rlc;
    public PIMHandler pim;
    /** Bluetooth TaxiLinQ discovery; only with Bluetooth peripherals. */
    public TaxiLinQList myTaxiLinQs;
    /** TCP pass-through of the OBD link; only with an OBD configured. */
    public PassThrough passThrough;
    /** The card payment in progress; Payment writes it when it hands a request to a pinpad. */
    public TransReqInfo transReq;
    public EventsReporter pReporter;
    public EventsRecorder pRecorder;
    /** The trip service and its settings; null unless the CardEase POS config gives a trip-service host. */
    public TripService tripService;
    public TSConfig tsConfig;
    /** NMEA logger of an external GPS; only when Peripherals names one. */
    public ReceiverNMEAMessage NMEA;

    /** The POS config that named the pinpad SDK (ccall, wnetpay or usbMan). */
    private POSConfig posConfig;
    /** Meter type index of the software taximeter in CMI.meterNames. */
    private static final int METER_TYPE_SOFTWARE = 16;
    /** Port of the passenger information monitor when the PIMHost setting names none. */
    private static final int PIM_DEFAULT_PORT = 10001;
    /** Percent a meter amount may differ from the agreed price before the driver has to confirm it. */
    private static final int AMOUNT_TOLERANCE = 20;

    /**
     * Builds the peripherals, the passenger flow, both payment processors and whatever device the
     * settings name. Each optional part stays null when its setting is off; a part that fails to
     * start is logged and left null, so the others still start.
     */
    /** The OBD adapter's link copies each answer to the pass-through, so it starts with an adapter chosen. */
    private void startPassThrough() {
        try {
            if (passThrough == null && getSharedPreferences(Peripherals.PERIPHERALS, Context.MODE_PRIVATE).getLong("OBDType", 0) != 0)
                passThrough = new PassThrough(this);
        } catch (Exception e) {
            Rec.log("web", "Pass-through start error:" + e.getMessage());
        }
    }

    protected void initDevices() {
        String with = set.getWithPeripherals();
        int commType = with.contains("bluetooth") ? Peripherals.COMM_TYPE_BLUETOOTH
                : (with.contains("net") ? Peripherals.COMM_TYPE_NET : Peripherals.COMM_TYPE_NONE);
        SharedPreferences prefs = getSharedPreferences(Peripherals.PERIPHERALS, Context.MODE_PRIVATE);

        pReporter = new EventsReporter(this);
        pRecorder = new EventsRecorder(this);
        startPassThrough(); // before the peripherals
        p = new Peripherals(this, with);
        pay = new Payment(this, Payment.PAYMENT_PROC_1);
        pay2 = new Payment(this, Payment.PAYMENT_PROC_2);
        passenger = new Passenger(this);

        // The pinpad SDKs are chosen by the POS configs, read here because the processors load
        // theirs on their own threads.
        POSConfig pos1 = new POSConfig(this, POSConfig.POS_XML_FILE_1);
        POSConfig pos2 = new POSConfig(this, POSConfig.POS_XML_FILE_2);
        posConfig = (pos1.POSid == Payment.PROCESSOR_MIURA || pos1.POSid == Payment.PROCESSOR_BRIBETIX
                || pos1.POSid == Payment.PROCESSOR_CMT) ? pos1 : pos2;
        try {
            if (posConfig.POSid == Payment.PROCESSOR_MIURA) {
                ccall = new CCall(this, posConfig, hPayment);
                bridge = new com.peltanex.Bridge(this);
                hRefresh.post(mBridgeCheck);
                // The trip service is reported the CardEase sales; its host and keys are the
                // processor config's.
                if (posConfig.host.length() > 0) {
                    tsConfig = new TSConfig();
                    tsConfig.enabled = true;
                    tsConfig.OperatorId = posConfig.AccountID;
                    tsConfig.ConsumerKey = posConfig.user;
                    tsConfig.ConsumerSecretKey = posConfig.pwd;
                    tsConfig.BaseUrl = posConfig.host;
                    tsConfig.SandboxBaseUrl = posConfig.host;
                    tsConfig.IsSandbox = !posConfig.isLive;
                    tripService = new TripService(this);
                }
            } else if (posConfig.POSid == Payment.PROCESSOR_BRIBETIX) {
                wnetpay = new BribeTix(this, posConfig, hPayment);
            } else if (posConfig.POSid == Payment.PROCESSOR_CMT) {
                usbMan = new UsbCommunicationManager(this);
                usbMan.connect();
            }
        } catch (Exception e) {
            Rec.log("web", "POS " + posConfig.POSid + " start error:" + e.getMessage());
        }

        try {
            if (p.MeterType == METER_TYPE_SOFTWARE)
                taximeter = new ITaximeter(this);
        } catch (Exception e) {
            Rec.log("web", "Taximeter start error:" + e.getMessage());
        }
        try {
            if (commType != Peripherals.COMM_TYPE_NONE || set.getCurbType() != 0)
                curb = new CURB(this, commType);
            if (commType != Peripherals.COMM_TYPE_NONE || prefs.getLong(Rooflight.TYPE, 0) != 0)
                rlc = new Rooflight(this, commType);
        } catch (Exception e) {
            Rec.log("web", "CURB/RLC start error:" + e.getMessage());
        }
        String pimHost = set.getPIMHost();
        if (pimHost.length() > 0) {
            int port = PIM_DEFAULT_PORT;
            int colon = pimHost.lastIndexOf(':');
            if (colon > 0) {
                try {
                    port = Integer.parseInt(pimHost.substring(colon + 1).trim());
                    pimHost = pimHost.substring(0, colon);
                } catch (NumberFormatException e) {
                    Rec.log("web", "PIM port:" + e.getMessage());
                }
            }
            try {
                pim = new PIMHandler(this, pimHost, port);
            } catch (Exception e) {
                Rec.log("web", "PIM start error:" + e.getMessage());
            }
        }
        try {
            if (commType == Peripherals.COMM_TYPE_BLUETOOTH) {
                myTaxiLinQs = new TaxiLinQList(this, with);
                myTaxiLinQs.init();
            }
        } catch (Exception e) {
            Rec.log("web", "TaxiLinQ list start error:" + e.getMessage());
        }
        if (p.GPSType == Peripherals.GPS_TYPE_EXTERNAL)
            startNMEA();
        Rec.log("web", "Devices: with " + with + ", meter " + p.MeterType + ", POS " + posConfig.POSid
                + (taximeter != null ? ", taximeter" : "") + (curb != null ? ", CURB" : "")
                + (rlc != null ? ", RLC" : "") + (pim != null ? ", PIM " + pimHost : ""));
    }

    /** Starts logging the NMEA sentences of the external GPS that Peripherals names. */
    private void startNMEA() {
        try {
            SharedPreferences gps = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean external = gps.getBoolean("useGPS", false);
            String device = (p.CommType == Peripherals.COMM_TYPE_NET) ? p.GPSHost : gps.getString("bluetoothDevice", "");
            int rate = 1;
            try {
                rate = Integer.parseInt(p.GPSPort.trim());
            } catch (NumberFormatException e) {
                // A Bluetooth receiver has no port number; channel 1 is used.
            }
            NMEA = new ReceiverNMEAMessage(getApplicationContext(), external, p.CommType, device, rate);
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null)
                lm.addNmeaListener(NMEA, hPayment);
        } catch (Exception e) {
            Rec.log("web", "NMEA start error:" + e.getMessage());
        }
    }

    /** Level of the bridge board's panic input at its last reading. */
    private int bridgePanic = 0;
    /**
     * Reads the bridge board's panic input every second: a press (the level going to 1) is the
     * driver's panic, as the TaxiLinQ box's PIO panic is.
     */
    private final Runnable mBridgeCheck = new Runnable() {
        @Override
        public void run() {
            int panic = bridge.isEmergency();
            if (panic == 1 && bridgePanic != 1)
                st.sendPanic(true);
            bridgePanic = panic;
            hRefresh.postDelayed(this, 1000);
        }
    };

    /** Stops every device link that initDevices started. */
    protected void closeDevices() {
        hRefresh.removeCallbacks(mBridgeCheck);
        try {
            if (NMEA != null) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null)
                    lm.removeNmeaListener(NMEA);
                NMEA.close();
            }
            if (usbMan != null) {
                usbMan.release();
                usbMan.stop();
            }
            if (taximeter != null)
                taximeter.close();
            if (pim != null)
                pim.close();
            if (curb != null)
                curb.close();
            if (rlc != null)
                rlc.close();
            if (passThrough != null)
                passThrough.stop();
            if (myTaxiLinQs != null)
                myTaxiLinQs.clear();
            if (ccall != null)
                ccall.stop();
            if (bridge != null)
                bridge.stop();
            if (wnetpay != null)
                wnetpay.stop();
            if (tripService != null)
                tripService.close();
            if (p != null)
                p.close();
            if (net != null)
                net.stop();
        } catch (Exception e) {
            Rec.log("web", "closeDevices:" + e.getMessage());
        }
    }

    /* ==================== meter ==================== */

    /** Id of the soft-meter rate (POS config Rates) used when no meter gives the tariff; 0 = first. */
    private int softRateId = 0;
    /** Type of the meter that last went on (Com event codes), -1 when off. */
    private int meterOnType = -1;
    /** Distance run on the current trip, in metres, from successive fixes. */
    private double runDistance = 0;
    private Location runLastLocation = null;
    private long runJobNumber = -1;

    /**
     * Enables or suspends the meter for one reason bit (2 PIM login, 4 booked or on a job, 16 on
     * scene). The TaxiLinQ box keeps one suspension per reason; the PIM and the software meter
     * follow the last call.
     */
    public void setMeterEnabled(boolean on, int reasonBit) {
        Rec.log("web", "Meter " + (on ? "enabled" : "suspended") + ", reason " + reasonBit);
        if (p != null)
            p.meterEnable(on, reasonBit);
        if (pim != null && pim.pim.ngp != null)
            pim.pim.ngp.meterEnable(on);
        if (taximeter != null)
            taximeter.suspend(!on, "reason " + reasonBit);
    }

    /** The meter went on: records it, hires the software meter for a soft key and starts the run distance. */
    public void setMeterOn(int meterType) {
        Rec.log("web", "Meter on, type " + meterType);
        meterOnType = meterType;
        st.now.iMtrState = CmiInterface.METER_ON;
        if (taximeter != null && meterType != 16 && taximeter.GetStatus() == ITaximeter.STATE_FOR_HIRE)
            taximeter.Hired();
        runDistance = 0;
        runLastLocation = CurrentLocation;
        runJobNumber = (st.fares.currJob != null) ? st.fares.currJob.Number : -1;
        // The meter going on during a job is the passenger on board, as its going off is the drop-off.
        if (st.fares.currJob != null && st.fares.currJob.OnBoard.TimeStamp == 0) {
            if (CurrentLocation != null)
                st.fares.setOnBoard(meterType, CurrentLocation.getLatitude(), CurrentLocation.getLongitude());
            else
                st.fares.setOnBoard(meterType);
            st.setCurrent(Constants.STATUS_HIRED);
            // A trip in a pricing zone shows no amount until it leaves the zones.
            if (st.fares.currJob.inPricingZone)
                st.startPricingZoneCheck(set.getTimeout("pricingzone", 10));
        } else if (st.fares.currJob != null) {
            // The meter on again after a drop-off: the trip goes on.
            st.fares.clearDropOff();
        } else {
            // No job: a street hail, as clean as an accepted job: no earlier fare, extras or payment.
            if (p != null)
                p.clearMeterData();
            st.transactions.clear();
            st.fares.newStreetJob(meterType);
            st.setCurrent(Constants.STATUS_HIRED);
        }
        if (curb != null)
            curb.setStatusInfo(Constants.STATUS_HIRED, 0);
        if (rlc != null)
            rlc.setStatus(1, false); // hired: the roof light goes off
        if (bridge != null)
            bridge.roofLight(false);
        refresh();
    }

    /** True while a meter is on: the software meter hired or stopped, or the last meter event "on". */
    public boolean onMeter() {
        if (taximeter != null) {
            int state = taximeter.GetStatus();
            return state == ITaximeter.STATE_HIRED || state == ITaximeter.STATE_STOPPED;
        }
        return st.now.iMtrState == CmiInterface.METER_ON || st.now.iMtrState == CmiInterface.METER_TIME_ON;
    }

    /**
     * After a trip is done the meter must be off: the software meter goes back for hire, a
     * hardware meter is asked for its state, and a meter left on is reported to the driver.
     */
    public void checkMeterState() {
        boolean wasOn = onMeter();
        meterOnType = -1;
        runLastLocation = null;
        if (taximeter != null && taximeter.GetStatus() != ITaximeter.STATE_FOR_HIRE)
            taximeter.ForHire();
        if (p != null && p.MeterType != 0) {
            p.meterCheck();
            p.getMeterState();
            if (p.CMIHandle != null && p.CMIHandle.isMeterOn()) {
                showInternalMessage(string(R.string.USE_METER), 5, 5);
                return;
            }
        }
        st.now.iMtrState = CmiInterface.METER_OFF;
        if (curb != null)
            curb.setStatusInfo(Constants.STATUS_LOGGED_IN, 0);
        if (rlc != null)
            rlc.setStatus(1, true); // for hire again: the roof light goes on
        if (bridge != null)
            bridge.roofLight(true);
        Rec.log("web", "Meter state checked after trip, was " + (wasOn ? "on" : "off"));
    }

    /** The soft-meter rate selected, or null when the POS config has none. */
    private Rate softRate() {
        if (pay == null || pay.config == null || pay.config.Rates == null || pay.config.Rates.size() == 0)
            return null;
        for (Rate r : pay.config.Rates)
            if (r.ID == softRateId)
                return r;
        return pay.config.Rates.get(0);
    }

    /** Current tariff: the software meter's, else the soft-meter rate, else the job's. */
    public String meterRate() {
        if (taximeter != null)
            return taximeter.GetRate();
        Rate r = softRate();
        if (r != null)
            return r.Name != null && r.Name.length() > 0 ? r.Name : String.valueOf(r.ID);
        JobState j = st.fares.currJob;
        return (j != null) ? j.getRate() : "";
    }

    /** The tariff chooser: a select of the rates with raw (a rate id) selected. */
    public String meterRateSelection(String raw) {
        if (taximeter != null)
            return taximeter.getRatesSelection(raw);
        String html = "<select id='rates' onchange='switchRate(this.id);' >";
        if (pay != null && pay.config != null && pay.config.Rates != null) {
            for (Rate r : pay.config.Rates) {
                String id = String.valueOf(r.ID);
                html += "<option value='" + id + "' " + (raw.equals(id) ? "selected" : "") + " >" + id + " - "
                        + (r.Name != null ? r.Name : "") + "</option>";
            }
        }
        return html + "</select>";
    }

    /** Selects the tariff whose id is raw; false when the meter refuses it or no such rate exists. */
    public boolean meterRateSet(String raw) {
        Rec.log("web", "Rate:" + raw);
        if (taximeter != null)
            return taximeter.SetRate(raw);
        if (pay == null || pay.config == null || pay.config.Rates == null)
            return false;
        for (Rate r : pay.config.Rates) {
            if (String.valueOf(r.ID).equals(raw.trim())) {
                softRateId = r.ID;
                JobState j = st.fares.currJob;
                if (j != null)
                    j.Rate = r.ID;
                return true;
            }
        }
        return false;
    }

    private String meterCurrency(int cents) {
        return set.getCurrency() + AmountData.IntToCurrency(cents);
    }

    /** Extras of the running trip as text; " " when there are none. */
    public String meterExtras() {
        if (taximeter != null)
            return taximeter.GetExtras();
        if (p != null) {
            CmiInterface.FareUpdateData f = p.getFareUpdate();
            if (f != null && f.extras > 0)
                return meterCurrency(f.extras);
        }
        JobState j = st.fares.currJob;
        if (j != null && j.TripCharges.Extras() > 0)
            return meterCurrency(j.TripCharges.Extras());
        return " ";
    }

    /** Adds one extras increment to the running trip; false when there is no trip or no increment. */
    public boolean meterExtrasUpdate() {
        if (taximeter != null)
            return taximeter.ExtrasUpdate(taximeter.getExtrasIncValue());
        JobState j = st.fares.currJob;
        if (j == null)
            return false;
        double inc = set.getExtraInc();
        Rate r = softRate();
        if (inc <= 0 && r != null)
            inc = r.ExtrasInc;
        int cents = (int) Math.round(inc * 100);
        if (cents <= 0)
            return false;
        int extras = j.TripCharges.Extras() + cents;
        j.TripCharges.Extras(extras);
        j.trip.extras = extras;
        if (p != null)
            p.meterSetExtras(String.valueOf(extras));
        if (curb != null)
            curb.setMeterInfo(j.trip);
        st.fares.write(j);
        return true;
    }

    /** Fare of the running trip as text; " " when there is none. */
    public String meterFare() {
        if (taximeter != null)
            return taximeter.GetFare();
        if (p != null) {
            CmiInterface.FareUpdateData f = p.getFareUpdate();
            if (f != null && f.fare > 0)
                return meterCurrency(f.fare);
        }
        JobState j = st.fares.currJob;
        if (j != null && j.getAmount(true, true) > 0)
            return meterCurrency(j.getAmount(true, true));
        return " ";
    }

    /** One meter statistic for a form field fill code (26..32), from the meter or the software meter. */
    public String getMeterStatsItem(int field) {
        CmiInterface.StatsData s = (p != null && p.MeterType != 0 && p.MeterType != METER_TYPE_SOFTWARE)
                ? p.getMeterStats() : getSWTaximeterStats();
        if (s == null)
            return "";
        switch (field) {
            case FormField.FILL_TOTAL_FARES:
                return String.valueOf(s.totalFares);
            case FormField.FILL_TOTAL_TAX:
                return String.valueOf(s.totalTax);
            case FormField.FILL_TOTAL_EXTRAS:
                return String.valueOf(s.totalExtras);
            case FormField.FILL_TRIPS:
                return String.valueOf(s.totalTrips);
            case FormField.FILL_UNITS:
                return String.valueOf(s.totalSurcharges);
            case FormField.FILL_PAID_DISTANCE:
                return String.valueOf(s.totalPaidDistance);
            case FormField.FILL_TOTAL_DISTANCE:
                return String.valueOf(s.totalDistance);
        }
        return "";
    }

    /**
     * Asks the meter for its statistics for the given purpose bits (64, 128, 256 trip report, 16/32
     * shift). A hardware meter answers later; the software meter's totals are sent at once.
     */
    public void postMeterStatsRequest(final int flags) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (p != null && p.MeterType != 0 && p.MeterType != METER_TYPE_SOFTWARE) {
                    p.meterStatsRequest(flags);
                } else if (taximeter != null) {
                    CmiInterface.StatsData s = getSWTaximeterStats();
                    if (s != null && comm != null)
                        comm.sendMeterStats(s);
                }
                Rec.log("web", "Meter stats requested:" + flags);
            }
        });
    }

    /** Shift totals of the software meter, amounts in cents and distances in metres; null when it does not answer. */
    public CmiInterface.StatsData getSWTaximeterStats() {
        if (taximeter == null || !taximeter.isAppRunning())
            return null;
        taximeter.getSystemTotals();
        CmiInterface.StatsData s = new CmiInterface.StatsData();
        s.totalTrips = taximeter.totals.Hires;
        s.totalFares = (int) Math.round(taximeter.totals.Fares * 100);
        s.totalExtras = (int) Math.round(taximeter.totals.Extras * 100);
        s.totalTax = (int) Math.round(taximeter.totals.Taxes * 100);
        s.totalSurcharges = (int) taximeter.totals.ExtrasCount;
        s.totalDistance = (int) Math.round(taximeter.totals.Distance);
        s.totalPaidDistance = s.totalDistance;
        return s;
    }

    /**
     * Periodic price check (every 21 s): the software meter's fare is copied to the current job,
     * and without any meter the soft-meter price of the distance run is applied.
     */
    public void VerifyAmount() {
        JobState j = st.fares.currJob;
        if (j == null || !st.fares.getOnBoard())
            return;
        if (taximeter != null && taximeter.GetStatus() != ITaximeter.STATE_FOR_HIRE) {
            CmiInterface.TripData d = new CmiInterface.TripData();
            d.fare = (int) taximeter.GetFareAmount();
            d.extras = (int) taximeter.GetExtrasAmount();
            d.tax = (int) taximeter.GetTaxAmount();
            d.rate = (taximeter.CurrentRate != null) ? taximeter.CurrentRate.ID : 0;
            d.paidDist = (int) Math.round(runDistance);
            j.setTripInfo(d);
            if (curb != null)
                curb.setMeterInfo(d);
            st.fares.write(j);
        } else if ((p == null || p.MeterType == 0) && softRate() != null) {
            getRunningDistance();
            applySoftMeter(j, runDistance);
        }
    }

    /**
     * Plausibility check of the amount a meter-off reports. True when the driver must confirm it
     * first (the trip-charges form is shown): no amount for a trip that moved, or an amount off the
     * agreed price by more than the tolerance.
     */
    public boolean VerifyAmount(int Amount, int Distance) {
        JobState j = st.fares.currJob;
        if (j == null || forms == null)
            return false;
        int expected = 0;
        if (j.Job != null && j.Job.AmountLocked && j.Job.TotalAmount() > 0)
            expected = j.Job.TotalAmount();
        else if (j.priceEstimate != null && j.priceEstimate.Price > 0)
            expected = (int) Math.round(j.priceEstimate.Price * 100);
        boolean check = (Amount <= 0 && Distance > 0)
                || (expected > 0 && Math.abs(Amount - expected) * 100L > (long) expected * AMOUNT_TOLERANCE);
        if (!check)
            return false;
        FormConfig form = forms.getFormByType(FormConfig.TYPE_TRIP_CHARGES);
        if (form == null)
            return false;
        Rec.log("web", "Amount " + Amount + " to verify, expected " + expected + ", distance " + Distance);
        return showFormById(form.Number) == form.Number;
    }

    /** The amount may show again (the trip left its pricing zone): the displays get the meter amount. */
    public void AmountUpdate() {
        JobState j = st.fares.currJob;
        if (j != null) {
            Rec.log("web", "Amount update, job " + j.Number + ", amount " + j.getAmount(false, false)
                    + (j.inPricingZone ? " (in pricing zone)" : ""));
            if (curb != null)
                curb.setMeterInfo(j.trip);
        }
        refresh();
    }

    /**
     * Distance run on the current trip, in miles or km as the units setting says; 0 without a
     * trip on board. Each call adds the way from the last fix.
     */
    public double getRunningDistance() {
        JobState j = st.fares.currJob;
        if (j == null || (j.State & JobState.JOB_STATE_ON_BOARD) == 0 || (j.State & JobState.JOB_STATE_DROPPED_OFF) != 0) {
            runLastLocation = null;
            return 0;
        }
        if (j.Number != runJobNumber) {
            runJobNumber = j.Number;
            runDistance = 0;
            runLastLocation = null;
        }
        Location here = CurrentLocation;
        if (here != null) {
            if (runLastLocation != null && here.getTime() != runLastLocation.getTime())
                runDistance += runLastLocation.distanceTo(here);
            runLastLocation = here;
        }
        return set.isEnabled2(1073741824L) ? runDistance * 0.000621371 : runDistance * 0.001;
    }

    /** Prices the distance the page reports (miles or km) with the soft-meter rate. */
    public void checkPriceForRunningDistance(double distance) {
        JobState j = st.fares.currJob;
        if (j == null || taximeter != null || (p != null && p.MeterType != 0))
            return;
        double metres = set.isEnabled2(1073741824L) ? distance / 0.000621371 : distance / 0.001;
        applySoftMeter(j, metres);
    }

    /** Sets the job's fare to the soft-meter price of the distance, unless the fare is locked. */
    private void applySoftMeter(JobState j, double metres) {
        Rate r = softRate();
        if (r == null || (j.Job != null && j.Job.AmountLocked) || j.TripCharges.AmountLocked(AmountData.FLD_LOCKED_FARE))
            return;
        int price = r.InitValue;
        if (metres > r.InitDist && r.Dist > 0)
            price += (int) Math.ceil((metres - r.InitDist) / r.Dist) * r.Increment;
        if (price == j.TripCharges.Fare())
            return;
        j.TripCharges.Fare(price);
        j.trip.fare = price;
        j.trip.rate = r.ID;
        j.trip.paidDist = (int) Math.round(metres);
        j.Amount = price + j.trip.extras + j.trip.tax;
        st.fares.write(j);
        if (curb != null)
            curb.setMeterInfo(j.trip);
        Rec.log("web", "Soft meter: " + Math.round(metres) + " m at rate " + r.ID + " = " + price);
    }

    /** Bluetooth switched on (the taximeter watchdog resets it when off). */
    public boolean isBTEnabled() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        return bt != null && bt.isEnabled();
    }

    /* ==================== payment / POS / passenger ==================== */

    /** The job a payment belongs to: the manifest's current leg or job, else the current fare. */
    private JobState payJob() {
        JobState job = st.fares.currJob;
        if (st.manifest != null) {
            if (st.manifest.currLeg != null)
                job = st.manifest.currLeg;
            else if (st.manifest.currJob != null)
                job = st.manifest.currJob;
        }
        return job;
    }

    /** The processor (pay or pay2) of the given type, or null. */
    private Payment payProcessor(int type) {
        if (pay != null && pay.Type == type)
            return pay;
        if (pay2 != null && pay2.Type == type)
            return pay2;
        return null;
    }

    /**
     * Routes a card authorisation. kind is the processor (Payment.PROCESSOR_*): -1 the TaxiLinQ
     * passenger terminal, 0 whichever processor is configured (or the payment page), 1 Adelante,
     * 4 CMT (the USB pinpad reads the card first), 5 CardEase, 6 Core. sub is the passenger pay
     * type: 0 sale, 1 pre-auth, 2 pre-auth completion.
     */
    public void payAuth(int kind, int sub, TransReqInfo t) {
        if (t == null)
            return;
        Rec.log("web", "payAuth kind:" + kind + " sub:" + sub + " amount:" + t.AmountToApprove() + " ref:" + t.ReferenceId);
        t.iTransSubType = sub;
        JobState job = payJob();
        if (job != null && t.JobIdInternal.length() == 0) {
            t.JobIdInternal = String.valueOf(job.Number);
            if (job.Job != null)
                t.JobId = String.valueOf(job.Job.JobNumber);
        }
        if (t.DriverId == 0)
            t.DriverId = st.getDriverID();
        if (t.Terminal == null || t.Terminal.length() == 0)
            t.Terminal = set.getVehicleID();
        if (pRecorder != null) {
            pRecorder.Init(job);
            if (job != null)
                pRecorder.currentTransaction = job;
            pRecorder.transactionUuid = t.ReferenceId;
            pRecorder.AddEventForData(EventsRecorder.EventIDs.PaymentStart);
        }

        if (kind == Payment.PROCESSOR_TAXILINQ) {
            if (p == null || p.taxilinq == null) {
                showInternalMessage(string(R.string.PAY_NO_TERMINAL), 5, 5);
                return;
            }
            transReq = t;
            String xml = (sub == Passenger.PAY_TYPE_PRE_AUTH) ? passenger.pre_auth(t) : passenger.payment(sub, t);
            p.taxilinq.send(p.taxilinq.request(APR.MODULE_PASS, Passenger.PAYMENT_START, xml));
            st.setWaiting(mkc.drivelinq.status.Status.WAITNG_POS_RESPONSE, pay.AttemptTimeOut);
            return;
        }

        Payment proc = (kind == Payment.PROCESSOR_NONE) ? (pay.Type != Payment.PROCESSOR_NONE ? pay
                : (pay2.Type != Payment.PROCESSOR_NONE ? pay2 : null)) : payProcessor(kind);
        if (kind == Payment.PROCESSOR_CMT && usbMan != null && Ingenico.Connected
                && t.Track2Data().length() == 0 && t.CardNumber.length() == 0) {
            // The USB pinpad reads the card; its swipe comes back through passenger.processSwipe.
            transReq = t;
            Ingenico.startPayment(t, this);
            return;
        }
        if (proc == null) {
            if (kind == Payment.PROCESSOR_NONE) {
                // No processor: the payment page takes the card and answers in processPayment.
                transReq = t;
                showJobPayment();
            } else {
                Rec.log("web", "payAuth: no processor of type " + kind);
                showInternalMessage(string(R.string.PAY_NO_PROCESSOR), 5, 5);
            }
            return;
        }
        transReq = t;
        proc.AuthRequest(t);
    }

    public void payAuth(int kind, TransReqInfo t) {
        payAuth(kind, 0, t);
    }

    /**
     * A payment taken outside the processors (subType 0 card or 1 debit on an external terminal,
     * 10 cash) is recorded as approved, attached to the job and reported to the host.
     */
    public void payComplete(TransReqInfo t, int subType) {
        if (t == null)
            return;
        Transaction trans = st.transactions.create();
        fillTransaction(trans, t);
        trans.Source = Transaction.SOURCE_EXTERNAL;
        trans.POSResp = Transaction.RESP_APPROVED;
        trans.TransType = Transaction.TRANS_TYPE_SALE;
        trans.TransSubType = subType;
        trans.ApprovedAmount = trans.Total;
        trans.AuthCode = t.PreAuthCode;
        Rec.log("web", "payComplete:" + t.Provider + " sub:" + subType + " total:" + trans.Total);
        finishPayment(trans, "");
    }

    /** Copies the amounts and references of a request into a transaction and stamps it now. */
    private void fillTransaction(Transaction trans, TransReqInfo t) {
        Time now = new Time();
        now.setToNow();
        trans.TimeStamp = now.toMillis(false);
        trans.TransRecordId = String.valueOf(trans.TimeStamp);
        trans.TransDate = now.format("%Y-%m-%d");
        trans.TransTime = String.format(Locale.US, "%02d:%02d", now.hour, now.minute);
        trans.Fare = t.Fare;
        trans.Extras = t.Extras;
        trans.Tax = t.Tax;
        trans.Surcharge = t.Surcharge;
        trans.Fee = t.Fee;
        trans.Tolls = t.Tolls;
        trans.Charges = t.Charges;
        trans.Discount = t.Discount;
        trans.Tip = t.Tip;
        trans.Total = t.AmountToApprove();
        trans.TripId = t.JobId;
        trans.InternalTripId = t.JobIdInternal;
        trans.ReferenceId = t.ReferenceId;
        trans.JobGuid = t.JobGuid;
        trans.ShiftUUid = t.ShiftUUid;
        trans.Provider = t.Provider;
        trans.NoTrip = t.bNoTrip;
        trans.DriverId = st.getDriverID();
        trans.Terminal = set.getVehicleID() + ((pay.Type > 0 && pay.getECR().length() > 0) ? "/" + pay.getECR() : "");
        trans.User = st.getDriverName();
        if (t.CardNumber.length() > 4)
            trans.CardNumber = "************" + t.CardNumber.substring(t.CardNumber.length() - 4);
        trans.CardType = t.CardType();
    }

    /**
     * Completes a payment result: reports it, keeps the receipt, attaches it to the job, and
     * shows the result on the passenger screen and the payment page.
     */
    private void finishPayment(final Transaction trans, final String receipt) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    boolean approved = trans.POSResp == Transaction.RESP_APPROVED;
                    if (pReporter != null)
                        pReporter.PaymentDoneEvent(trans);
                    if (receipt != null && receipt.length() > 0)
                        st.transactions.save(trans.TransRecordId, receipt);
                    st.transactions.update(trans);
                    setJobPayment(payJob(), trans);
                    st.transactions.save();
                    if (pRecorder != null) {
                        pRecorder.AddEventForData(EventsRecorder.EventIDs.PaymentDone);
                        pRecorder.AddReceipt();
                    }
                    passenger.done();
                    passenger.setScreen(approved ? Passenger.NODE_PAYMENT_APPROVED : Passenger.NODE_PAYMENT_DECLINED, "");
                    if (usbMan != null && Ingenico.Connected)
                        Ingenico.setWelcome(web.this);
                    transReq = null;
                    st.setWaiting(mkc.drivelinq.status.Status.WAITNG_NONE, 0);
                    showJobPayment();
                } catch (Exception e) {
                    Rec.log("web", "finishPayment:" + e.getMessage());
                }
            }
        });
    }

    /** The processor's HTTP answer (Adelante): its parsed fields make the transaction of the pending request. */
    public void PaymentResponse(int procId, String json) {
        Payment proc = (procId == Payment.PAYMENT_PROC_2) ? pay2 : pay;
        TransReqInfo t = transReq;
        Rec.log("web", "PaymentResponse[" + procId + "] status:" + proc.PAY_Status + " auth:" + proc.PAY_AuthCode
                + " error:" + proc.PAY_ErrCode);
        if (t == null) {
            Rec.log("web", "PaymentResponse without a pending request");
            return;
        }
        Transaction trans = st.transactions.create();
        fillTransaction(trans, t);
        trans.Source = Transaction.SOURCE_GATEWAY;
        trans.TransType = Transaction.TRANS_TYPE_SALE;
        trans.TransSubType = Transaction.TRANS_SUB_TYPE_CREDIT;
        String status = proc.PAY_Status.toLowerCase(Locale.US);
        boolean approved = proc.PAY_AuthCode.length() > 0
                && (proc.PAY_ErrCode.length() == 0 || proc.PAY_ErrCode.equals("0"))
                && !status.contains("decline") && !status.contains("fail") && !status.contains("error");
        trans.POSResp = approved ? Transaction.RESP_APPROVED : Transaction.RESP_DECLINED;
        trans.AuthCode = proc.PAY_AuthCode;
        trans.RespCode = proc.PAY_ErrCode;
        trans.DeclinedReason = approved ? "" : proc.PAY_Response;
        if (proc.PAY_MposID.length() > 0)
            trans.TransRecordId = proc.PAY_MposID;
        if (proc.PAY_CardNO.length() > 0)
            trans.CardNumber = proc.PAY_CardNO;
        trans.ApprovedAmount = approved ? trans.Total : 0;
        trans.Provider = proc.getProvider() != null ? proc.getProvider() : t.Provider;
        trans.XMLResponse = json;
        finishPayment(trans, "");
    }

    /** Reconnects the Core pinpad; the pending sale is sent again once it reports connected (setPOSInfo). */
    public void payReinit() {
        Rec.log("web", "Reinit Core pinpad");
        if (wnetpay != null)
            wnetpay.connect();
    }

    /**
     * Reconnects the CardEase pinpad, and asks again for its bridge board where the app may not use
     * it yet; the pending sale is sent again when the pinpad connects (ccallState).
     */
    public void ccalReinit() {
        Rec.log("web", "Reinit CardEase pinpad");
        if (ccall != null)
            ccall.check();
        if (bridge != null)
            bridge.check();
    }

    /** Sends a sale that waited for the pinpad to reconnect. */
    private void resendPendingPayment() {
        Payment proc = (pay != null && pay.pendingPOSReq != null) ? pay : ((pay2 != null && pay2.pendingPOSReq != null) ? pay2 : null);
        if (proc != null) {
            TransReqInfo pending = proc.pendingPOSReq;
            proc.pendingPOSReq = null;
            Rec.log("web", "Pinpad ready, resending payment " + pending.ReferenceId);
            proc.AuthRequest(pending);
        }
    }

    /** The CardEase pinpad connected. */
    public void ccallState(final int state, final int status) {
        runOnUiThread(new Runnable() {
            public void run() {
                Rec.log("web", "CCall state:" + state + " status:" + status);
                if (ccall != null && ccall.pinpadName != null)
                    st.MDTInfo.POSID = ccall.pinpadName;
                if (status == CCall.STATUS_CONNECTED) {
                    if (passenger.current == Passenger.NODE_PAYMENT_PROCESSING)
                        passenger.setScreen(Passenger.NODE_WELCOME, "");
                    resendPendingPayment();
                }
            }
        });
    }

    /** Pinpad state of the CardEase or Core SDK: the POS status flag and the status icons follow it. */
    public void PostPinpadStatusUpdate(final int state, final int status) {
        runOnUiThread(new Runnable() {
            public void run() {
                Rec.log("web", "Pinpad state:" + state + " status:" + status);
                st.setFlag(mkc.drivelinq.status.Status.REASON_POS, status == CCall.STATUS_CONNECTED ? 1L : 0L);
                if (status == CCall.STATUS_ERROR)
                    postWarning(true);
                refresh();
            }
        });
    }

    /** The Core pinpad connected: its details go into the MDT info and a waiting sale is sent. */
    public void setPOSInfo() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (wnetpay != null) {
                    st.MDTInfo.POSID = wnetpay.getDeviceDetails();
                    Rec.log("web", "POS:" + st.MDTInfo.POSID);
                }
                resendPendingPayment();
                refresh();
            }
        });
    }

    /**
     * The passenger terminal's setup does not match the processor: it gets the processor's setup
     * again and is re-initialised.
     */
    public void resetPassenger() {
        runOnUiThread(new Runnable() {
            public void run() {
                Rec.log("web", "Reset passenger terminal");
                passenger.done();
                passenger.setScreen(Passenger.NODE_WELCOME, "");
                if (p != null && p.taxilinq != null) {
                    p.taxilinq.send(p.taxilinq.request(APR.MODULE_PASS, Passenger.PASS_SETUP, passenger.setup()));
                    p.taxilinq.send(p.taxilinq.request(APR.MODULE_PASS, Passenger.PASS_COMMAND, passenger.force_init()));
                }
                if (usbMan != null && Ingenico.Connected)
                    Ingenico.init(web.this);
            }
        });
    }

    /** Cancels the card payment in progress on every terminal that may hold it. */
    public void cancelTransaction() {
        Rec.log("web", "Cancel transaction " + (transReq != null ? transReq.ReferenceId : ""));
        transReq = null;
        passenger.done();
        passenger.setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, "");
        if (p != null && p.taxilinq != null)
            p.taxilinq.send(p.taxilinq.request(APR.MODULE_PASS, Passenger.PAYMENT_DECLINED, passenger.rejected(string(R.string.PAY_CANCELLED))));
        if (ccall != null)
            ccall.cancelTransaction();
        if (wnetpay != null)
            wnetpay.cancel();
        if (usbMan != null && Ingenico.Connected)
            Ingenico.setWelcome(this);
        st.setWaiting(mkc.drivelinq.status.Status.WAITNG_NONE, 0);
        showInternalMessage(string(R.string.PAY_CANCELLED), 5, 5);
    }

    /**
     * The passenger page of screen id finished: a finished payment returns the terminal to
     * welcome and shows the payment page; a stuck one resets the pinpad.
     */
    public void checkPassenger(int id) {
        Rec.log("web", "Passenger screen done:" + id);
        switch (id) {
            case Passenger.NODE_PAYMENT_APPROVED:
            case Passenger.NODE_PAYMENT_DECLINED:
            case Passenger.NODE_PAYMENT_VOID:
            case Passenger.NODE_PAYMENT_SWIPE_CANCELLED:
            case Passenger.NODE_PAYMENT_TRANS_COMPLETE:
                passenger.setScreen(Passenger.NODE_WELCOME, "");
                showJobPayment();
                break;
            case Passenger.NODE_PAYMENT_PROCESSING:
            case Passenger.NODE_PAYMENT_RETRYING:
                if (p != null && p.taxilinq != null)
                    p.taxilinq.resetPOS(Passenger.PINPAD_RESET_CYCLE);
                if (ccall != null)
                    ccall.check();
                if (wnetpay != null)
                    wnetpay.connect();
                break;
            default:
                refresh();
                break;
        }
    }

    /**
     * Called at the end of the Passenger constructor, before web holds it: the terminal type comes
     * from the Peripherals POS setting, and the TaxiLinQ terminal is asked for its config.
     */
    public void checkPassengerConfig() {
        hPayment.post(new Runnable() {
            public void run() {
                if (passenger == null || p == null)
                    return;
                passenger.type = (p.POSType >= 0 && p.POSType < Passenger.Names.length) ? p.POSType : Passenger.TYPE_NONE;
                passenger.name = Passenger.Names[passenger.type];
                Rec.log("web", "Passenger terminal:" + passenger.name);
                if (p.taxilinq != null && p.POSType != 0)
                    p.taxilinq.send(p.taxilinq.request(APR.MODULE_PASS, Passenger.CONFIG, passenger.config(set.getVehicleID())));
            }
        });
    }

    /** Shows a passenger screen on the terminal and the pinpad. */
    public void setPassengerScreen(int screen) {
        passenger.setScreen(screen, "");
        if (screen == Passenger.NODE_WELCOME && usbMan != null && Ingenico.Connected)
            Ingenico.setWelcome(this);
    }

    /** The rating the driver gave the passenger is kept with the last job. */
    public void postPassengerRating(int rating) {
        JobState job = st.fares.currJob != null ? st.fares.currJob : st.fares.getLastJob();
        Rec.log("web", "Passenger rating:" + rating + (job != null ? " job:" + job.Number : ""));
        if (job != null) {
            job.Comments = (job.Comments.length() > 0 ? job.Comments + " " : "") + "Rating:" + rating;
            st.fares.write(job);
        }
        Toast.makeText(this, String.format(string(R.string.PAY_RATING), rating), Toast.LENGTH_SHORT).show();
    }

    /**
     * Meter off while in payment with auto-pay on: the job's meter-off form (or the type 8 cash
     * form) is sent as a cash payment; off cancels a pending auto-pay.
     */
    public void setAutoPayment(JobState job, boolean on) {
        if (!on || job == null) {
            st.clearPaymentTimeOut();
            return;
        }
        FormConfig form = null;
        if (job.Job != null && job.Job.MeterOffFormAppended)
            form = forms.getFormById(job.Job.MeterOffForm);
        if (form == null && job.Job != null && job.Job.DefaultMeterOffFormAppended)
            form = forms.getFormById(job.Job.DefaultMeterOffForm);
        if (form == null || form.Collection)
            form = forms.getFormByType(FormConfig.TYPE_CASH);
        Rec.log("web", "Auto payment, job " + job.Number + (form != null ? " form " + form.Number : " no form"));
        if (form != null)
            sendAutoPay(form);
        else
            showJobPayment();
    }

    /**
     * A payment from the passenger terminal: attached to the job (manifest legs included) and,
     * when approved, reported to the host.
     */
    public void setJobPayment(JobState job, Transaction t) {
        if (t == null)
            return;
        inPos pos = getTransactionToInPos(t);
        st.setJobPayment(job, pos);
        if (job != null && t.POSResp == Transaction.RESP_APPROVED) {
            job.PaymentType = (t.TransSubType == Transaction.TRANS_SUB_TYPE_CASH) ? JobState.PAY_TYPE_CASH
                    : (t.TransSubType == Transaction.TRANS_SUB_TYPE_DEBIT ? JobState.PAY_TYPE_DEBIT_CARD
                    : (t.TransSubType == Transaction.TRANS_SUB_TYPE_ACCOUNT ? JobState.PAY_TYPE_ACCOUNT : JobState.PAY_TYPE_CREDIT_CARD));
            job.Tip = (int) t.Tip;
        }
        if (t.POSResp == Transaction.RESP_APPROVED && com_2 != null && !t.bCompleteSent) {
            com_2.sendPaymentComplete(t);
            if (t == st.transactions.get())
                st.transactions.CompleteSent();
            else
                t.bCompleteSent = true;
        }
        Rec.log("web", "Job payment:" + (job != null ? job.Number : 0) + " resp:" + t.POSResp + " total:" + t.Total);
    }

    /** Opens the payment page. */
    public void showJobPayment() {
        // A dropped-off job is in payment, as selectActiveJob puts it.
        if (st.getStatus() == Constants.STATUS_HIRED && st.fares.currJob != null && st.fares.currJob.DropOff.TimeStamp > 0)
            st.setCurrent(Constants.STATUS_PAYMENT);
        // An unpaid job's page shows no result of an earlier job's transaction.
        JobState job = getCurrentJob();
        Transaction last = st.transactions.get();
        if (job != null && job.Job != null && !hasBeenPaid(job) && last != null
                && !String.valueOf(job.Job.JobNumber).equals(last.TripId))
            st.transactions.clear();
        showPage(pageUrl(paymentPage()));
    }

    /**
     * The payment page: for a job still unpaid, with a processor that takes cards on its host's
     * page (Moneris: Payment has no sale of its own for it), that page for the job's amount, whose
     * answer comes back in processPayment; else Payment.htm.
     */
    private String paymentPage() {
        Payment proc = payProcessor(Payment.PROCESSOR_MONERIS);
        JobState job = payJob();
        if (proc == null || proc.getHost().length() == 0 || job == null || job.PaymentType != JobState.PAY_TYPE_NOT_DONE)
            return Constants.PAGE_POS;
        return Uri.parse(proc.getHost()).buildUpon().appendQueryParameter("store", proc.getToken())
                .appendQueryParameter("key", proc.getProfileID())
                .appendQueryParameter("order", st.getDriverID() + "-" + (job.Job != null ? job.Job.JobNumber : job.Number))
                .appendQueryParameter("amount", AmountData.IntToCurrency(job.getAmount(false, false) + job.Tip)).toString();
    }

    /**
     * Asks the passenger to sign for the current job on the signature screen; its picture comes
     * back as an "Activity" = com.image.Imagine intent.
     */
    public void requestSignature(boolean required, String text) {
        JobState job = st.fares.currJob;
        if (!required || job == null) {
            Rec.log("web", "Signature not needed");
            return;
        }
        Intent i = new Intent(this, Imagine.class);
        i.putExtra(Imagine.TAG_ACCOUNT_NUMBER, ""); // the screen draws these texts: a job without them gives none
        i.putExtra(Imagine.TAG_NAME, "");
        i.putExtra(Imagine.TAG_DRIVER_ID, String.valueOf(st.getDriverID()));
        i.putExtra(Imagine.TAG_JOB_NUMBER, String.valueOf(job.Job != null ? job.Job.JobNumber : job.Number));
        i.putExtra(Imagine.TAG_AMOUNT, meterCurrency(job.getAmount(false, false) + job.Tip));
        i.putExtra(Imagine.TAG_TEXT, text.length() > 0 ? text : string(R.string.SIGN_MESSAGE));
        i.putExtra(Imagine.TAG_RECEIPT, getReceipt(false));
        if (job.Job != null) {
            i.putExtra(Imagine.TAG_ACCOUNT_NUMBER, job.Job.AccountNumber);
            i.putExtra(Imagine.TAG_NAME, job.Job.PassengerName);
        }
        Rec.log("web", "Signature requested for job " + job.Number);
        startActivity(i);
    }

    /**
     * Result of the card page (JS processPayment): becomes the transaction of the pending request
     * or of the current job's amount.
     */
    public void processHTTPPaymentResponse(String code, String approval, String reference, String method, String cardNumber,
            String cardDate, String cardholder, String zip, String result, String amount) {
        TransReqInfo t = transReq;
        if (t == null) {
            t = new TransReqInfo();
            JobState job = payJob();
            t.bNoTrip = (job == null);
            if (job != null) {
                t.Fare = job.getAmount(false, false);
                t.Tip = job.Tip;
                t.JobIdInternal = String.valueOf(job.Number);
                t.JobId = job.Job != null ? String.valueOf(job.Job.JobNumber) : "";
                t.ReferenceId = job.sJobUuid;
                t.JobGuid = job.sJobUuid;
            }
        }
        Transaction trans = st.transactions.create();
        fillTransaction(trans, t);
        trans.Source = Transaction.SOURCE_GATEWAY;
        trans.TransType = Transaction.TRANS_TYPE_SALE;
        trans.TransSubType = (method != null && method.toLowerCase(Locale.US).contains("debit"))
                ? Transaction.TRANS_SUB_TYPE_DEBIT : Transaction.TRANS_SUB_TYPE_CREDIT;
        String r = (result != null ? result : "").toLowerCase(Locale.US);
        boolean approved = (r.contains("approv") && !r.contains("not") && !r.contains("unapprov") && !r.contains("disapprov"))
                || r.equals("a") || r.equals("1") || r.equals("ok")
                || ((code != null && (code.equals("0") || code.equals("00"))) && approval != null && approval.length() > 0);
        trans.POSResp = approved ? Transaction.RESP_APPROVED : Transaction.RESP_DECLINED;
        trans.RespCode = code;
        trans.AuthCode = approval;
        trans.SeqNum = reference;
        if (reference != null && reference.length() > 0)
            trans.TransRecordId = reference;
        if (cardNumber != null && cardNumber.length() > 4)
            trans.CardNumber = "************" + cardNumber.substring(cardNumber.length() - 4);
        trans.ExpiryDate = cardDate;
        trans.AccountNumber = cardholder;
        trans.DeclinedReason = approved ? "" : result;
        if (amount != null && amount.length() > 0) {
            trans.ApprovedAmount = approved ? AmountData.CurrencyToInt(amount) : 0;
            if (approved && trans.ApprovedAmount > 0)
                trans.Total = trans.ApprovedAmount;
        }
        trans.Provider = "WEB";
        Rec.log("web", "Web payment:" + code + " " + (approved ? "approved" : "declined") + " " + amount + " zip:" + zip);
        finishPayment(trans, "");
    }

    /**
     * The CMT processor answered (Payment thread): the transaction is finished on the UI thread; a
     * stored sale settled at a later attempt goes to the transactions of the driver who took it.
     */
    public void processPaymentApprovalAsCMT(final Transaction transaction) {
        if (transaction == null)
            return;
        if (transaction.bStoredForward) { // a sale approved offline, settled now: kept with the transactions of its driver
            runOnUiThread(new Runnable() {
                public void run() {
                    Rec.log("web", "Stored sale settled:" + transaction.TransRecordId + " " + transaction.AuthCode + " driver " + transaction.DriverId
                            + " saved:" + st.transactions.StoreForwardTransaction(transaction));
                }
            });
            return;
        }
        if (transaction.Terminal == null || transaction.Terminal.length() == 0)
            transaction.Terminal = set.getVehicleID();
        transaction.User = st.getDriverName();
        transaction.DriverId = st.getDriverID();
        if (transReq != null) {
            transaction.ReferenceId = transReq.ReferenceId;
            transaction.JobGuid = transReq.JobGuid;
            if (transaction.TripId == null || transaction.TripId.length() == 0)
                transaction.TripId = transReq.JobId;
        }
        finishPayment(transaction, "");
    }

    /**
     * Receipt of the current transaction (merchant or customer copy), or the templated receipt of
     * the current job; "" when there is neither.
     */
    public String getReceipt(boolean merchant) {
        try {
            Transaction t = st.transactions.get();
            JobState job = payJob();
            if (t != null) {
                String text = st.transactions.getReceipt(t, merchant);
                if (text.length() > 0)
                    return text;
                return new Template(this, ConfigLocal).format(t, job);
            }
            if (job != null)
                return new Template(this, ConfigLocal).format(job);
        } catch (Exception e) {
            Rec.log("web", "getReceipt:" + e.getMessage());
        }
        return "";
    }

    /**
     * A stored processor receipt with the trip details of the receipt template before it; without
     * a job the stored receipt stays as it is.
     */
    public String getReceiptWithTemplates(Transaction transaction, JobState job, String receipt) {
        if (job == null || transaction == null)
            return receipt;
        String trip = new Template(this, ConfigLocal).format(transaction, job);
        return trip + "\r\n" + receipt;
    }

    /** The POS packet the host would send for this transaction (trip report payments). */
    public inPos getTransactionToInPos(Transaction t) {
        inPos pos = new inPos();
        boolean approved = t.POSResp == Transaction.RESP_APPROVED;
        boolean account = t.TransSubType == Transaction.TRANS_SUB_TYPE_ACCOUNT;
        pos.TimeStamp = t.TimeStamp;
        if (t.TransSubType == Transaction.TRANS_SUB_TYPE_CASH)
            pos.SubType = inPos.CASH_APPROVED;
        else if (account)
            pos.SubType = approved ? inPos.ACCOUNT_APPROVED : inPos.ACCOUNT_DENIED;
        else
            pos.SubType = approved ? inPos.CARD_APPROVED : inPos.CARD_DENIED;
        pos.Approved = approved;
        pos.Reason = t.DeclinedReason;
        pos.AuthNumber = t.AuthCode;
        pos.AccountNumber = t.AccountNumber;
        pos.CardType = t.CardType;
        pos.CardNumber = t.CardNumber;
        pos.ExpiryDate = t.ExpiryDate;
        pos.TransactionDate = t.TransDate;
        pos.TransactionTime = t.TransTime;
        pos.TransactionId = t.TransRecordId;
        pos.SequenceNumber = t.SeqNum;
        pos.AmountApproved = AmountData.IntToCurrency((int) (t.ApprovedAmount > 0 ? t.ApprovedAmount : (approved ? t.Total : 0)));
        pos.AmountToCollect = AmountData.IntToCurrency((int) t.Collect);
        pos.BalanceRemaining = AmountData.IntToCurrency((int) t.Balance);
        pos.Tip = AmountData.IntToCurrency((int) t.Tip);
        pos.Fare = AmountData.IntToCurrency((int) t.Fare);
        pos.Extras = AmountData.IntToCurrency((int) t.Extras);
        pos.Tax = AmountData.IntToCurrency((int) t.Tax);
        pos.Surcharge = AmountData.IntToCurrency((int) t.Surcharge);
        pos.Tolls = AmountData.IntToCurrency((int) t.Tolls);
        pos.Discount = AmountData.IntToCurrency((int) t.Discount);
        pos.Fee = AmountData.IntToCurrency((int) t.Fee);
        pos.Source = (t.Source == Transaction.SOURCE_EXTERNAL) ? inPos.SOURCE_EXTERNAL : inPos.SOURCE_HOST;
        pos.ShiftUUid = t.ShiftUUid;
        pos.ReferenceId = t.ReferenceId;
        pos.JobNumber = t.TripId;
        pos.TransTimeUtcEpoch = t.TransTimeUtcEpoch;
        switch (t.TransSubType) {
            case Transaction.TRANS_SUB_TYPE_CASH:
                pos.PaymentType = inPos.PAYMENT_TYPE_CASH;
                break;
            case Transaction.TRANS_SUB_TYPE_ACCOUNT:
                pos.PaymentType = inPos.PAYMENT_TYPE_ACCOUNT;
                break;
            case Transaction.TRANS_SUB_TYPE_DEBIT:
                pos.PaymentType = inPos.PAYMENT_TYPE_DEBIT;
                break;
            default:
                pos.PaymentType = inPos.PAYMENT_TYPE_CREDIT_PLC;
                break;
        }
        return pos;
    }

    /** Tells the PIM that payment is blocked for this trip type. */
    public void paymentBlock(String paymentType, String tripType) {
        Rec.log("web", "PIM payment block:" + paymentType + " " + tripType);
        if (pim != null && pim.pim.ngp != null)
            pim.pim.ngp.paymentBlock(paymentType, tripType);
    }

    /**
     * Whether the PIM must not take the payment of this job, and why: 0 prepaid, 1 account,
     * 2 paid in the passenger app or by a third party; -1 when the PIM may take it.
     */
    public int isPaymentBlockedOnPIM(inJobOffer job) {
        if (job == null)
            return -1;
        if (job.AmountType == inJobOffer.AMT_TYPE_PRE_PAID)
            return 0;
        if (job.AccountNumber != null && job.AccountNumber.length() > 0)
            return 1;
        if (job.ThirdPartyPayment || job.ArroAutoPay)
            return 2;
        return -1;
    }

    /**
     * The built-in card reader swiped a card (p.setSwipe holds it): with a CMT processor the card
     * pays the current job at once, otherwise the form on show is refilled from the swipe.
     */
    public void processSwipeEvent() {
        CmiInterface.SwipeData swipe = (p != null) ? p.getSwipe() : null;
        if (swipe == null || !swipe.track2Valid) {
            Rec.log("web", "Swipe without track 2");
            return;
        }
        Rec.log("web", "Card swiped, type " + swipe.swipeType);
        JobState job = payJob();
        if (payProcessor(Payment.PROCESSOR_CMT) != null && job != null) {
            TransReqInfo t = transReq != null ? transReq : new TransReqInfo();
            if (transReq == null) {
                t.Fare = job.getAmount(false, false);
                t.Tip = job.Tip;
                t.ReferenceId = job.sJobUuid;
                t.JobGuid = job.sJobUuid;
            }
            try {
                passenger.processSwipe(t, TransReqInfo.CARD_READER_MDT_SWIPE, swipe.track2Data, false);
            } catch (Exception e) {
                // A track 2 without its '=' separator cannot be read.
                Rec.log("web", "Swipe error:" + e.getMessage());
                showInternalMessage(string(R.string.PAY_BAD_SWIPE), 5, 5);
            }
            p.clearSwipe(false); // spent: the next card form is not charged to it
        } else if (currForm != -1) {
            showFormById(currForm);
        }
    }

    /** Prints on the first printer there is: the peripherals' printer, the CURB unit, or the PIM. */
    public void Printing(String text) {
        if (text == null || text.length() == 0)
            return;
        if (p != null && (p.PrinterType != 0 || p.printWidth() > 0)) {
            p.print(text);
        } else if (curb != null && curb.Device.length() > 0) {
            curb.print(text);
        } else if (pim != null && pim.pim.ngp != null) {
            pim.pim.ngp.printStart("");
            for (String line : text.split("\r?\n"))
                pim.pim.ngp.print(line, "");
        } else {
            Rec.log("web", "Printing: no printer");
            showInternalMessage(string(R.string.PAY_NO_PRINTER), 5, 5);
        }
    }

    /**
     * Results of the pinpad SDKs: 1018 a finished sale (CCall, BribeTix), 1019 a signature the
     * driver has to check (CCall). Also the looper of the NMEA listener.
     */
    public Handler hPayment = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1018:
                    processPinpadSale(msg.getData());
                    break;
                case 1019:
                    checkSignature(msg.getData());
                    break;
            }
        }
    };

    /** A sale the pinpad SDK finished: its result bundle makes the transaction of the pending request. */
    private void processPinpadSale(Bundle b) {
        TransReqInfo t = transReq != null ? transReq : new TransReqInfo();
        Transaction trans = st.transactions.create();
        fillTransaction(trans, t);
        int resp = b.getInt("POSResp", Transaction.RESP_ERROR);
        trans.Source = Transaction.SOURCE_GATEWAY;
        trans.POSResp = resp;
        trans.TransType = Transaction.TRANS_TYPE_SALE;
        String type = b.getString("transType", "");
        trans.TransSubType = type.toUpperCase(Locale.US).contains("DEBIT") ? Transaction.TRANS_SUB_TYPE_DEBIT : Transaction.TRANS_SUB_TYPE_CREDIT;
        trans.RespCode = b.getString("Result", "");
        trans.AuthCode = b.getString("authCode", "");
        trans.SeqNum = b.getString("seqNum", b.getString("transactionId", ""));
        String id = b.getString("transactionId", "");
        if (id.length() > 0)
            trans.TransRecordId = id;
        String card = b.getString("maskedCardNum", b.getString("maskedAccountNumber", ""));
        if (card.length() > 0)
            trans.CardNumber = card;
        String name = b.getString("cardName", "");
        if (name.length() > 0)
            trans.CardType = name;
        String tip = b.getString("tip", "");
        if (tip.length() > 0)
            trans.Tip = AmountData.CurrencyToInt(tip);
        String amount = b.getString("amount", b.getString("transTotal", ""));
        trans.ApprovedAmount = (resp == Transaction.RESP_APPROVED)
                ? (amount.length() > 0 ? AmountData.CurrencyToInt(amount) : trans.Total) : 0;
        trans.DeclinedReason = (resp == Transaction.RESP_APPROVED) ? "" : b.getString("state", "");
        trans.bStoredForward = b.getBoolean("storeAndForward", false);
        trans.ReceiptMerchant = b.getString("ReceiptMerchant", "");
        trans.ReceiptCustomer = b.getString("ReceiptCustomer", "");
        trans.XMLResponse = b.getString("rawResponseXML", "");
        trans.Provider = (posConfig != null && posConfig.POSid < Payment.Name.length && posConfig.POSid > 0)
                ? Payment.Name[posConfig.POSid] : t.Provider;
        Rec.log("web", "Pinpad sale:" + trans.RespCode + " " + trans.TransRecordId + " " + trans.ApprovedAmount);
        if (tripService != null && tsConfig != null && resp == Transaction.RESP_APPROVED) {
            PaymentEvent ev = new PaymentEvent();
            ev.operatorId = tsConfig.OperatorId;
            ev.transactionIdGuid = String.valueOf(b.getLong("transactionIdGuid", 0L));
            ev.storeAndForward = trans.bStoredForward;
            tripService.postEvent(ev);
        }
        // The bridge board's printer gives the passenger the sale's receipt.
        if (bridge != null && bridge.isReady())
            bridge.print(b.getString("receipt"));
        finishPayment(trans, b.getString("receipt", ""));
    }

    /** The CardEase pinpad asks the driver to compare the signature on the merchant receipt. */
    private void checkSignature(Bundle b) {
        if (ccall == null)
            return;
        String text = b.getString("receipt", "");
        String total = b.getString("total", "");
        new AlertDialog.Builder(this)
                .setTitle(string(R.string.PAY_SIGNATURE_CHECK) + (total.length() > 0 ? " " + total : ""))
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(string(R.string.PAY_SIGNATURE_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        ccall.signatureApproved(true);
                    }
                })
                .setNegativeButton(string(R.string.PAY_SIGNATURE_BAD), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        ccall.signatureApproved(false);
                    }
                })
                .show();
    }

    /* ==================== peripherals ==================== */

    /** Bytes of an Ingenico frame being received (STX .. ETX LRC). */
    private ByteArrayOutputStream usbFrame = new ByteArrayOutputStream();
    private boolean usbInFrame = false;
    private boolean usbWantLrc = false;

    /** A USB serial event of source src: its data is taken like data from the serial runner. */
    public void postUSBEvent(final int src, final int event, final byte[] data) {
        Rec.log("web", "USB event src:" + src + " event:" + event + " bytes:" + (data != null ? data.length : 0));
        if (data != null && data.length > 0)
            onNewData(data);
        else
            runOnUiThread(new Runnable() {
                public void run() {
                    refresh();
                }
            });
    }

    /** The serial runner of the USB pinpad stopped: the pinpad counts as gone and is asked for again later. */
    @Override
    public void onRunError(Exception e) {
        Rec.log("web", "USB pinpad link error:" + (e != null ? e.getMessage() : ""));
        Ingenico.Connected = false;
        Ingenico.Responded = false;
        Ingenico.status = Peripherals.COMM_OFF;
        hPayment.postDelayed(new Runnable() {
            public void run() {
                if (usbMan != null)
                    usbMan.connect();
            }
        }, Ingenico.WAIT_RETRY);
    }

    /** The serial runner is up: the pinpad start-up queries are sent. */
    @Override
    public void onReady() {
        Rec.log("web", "USB pinpad link ready");
        Ingenico.Connected = true;
        Ingenico.status = Peripherals.COMM_TRY;
        hPayment.post(new Runnable() {
            public void run() {
                if (usbMan != null)
                    Ingenico.init(web.this);
            }
        });
    }

    /**
     * Bytes from the USB pinpad. ACK and NAK stand alone; a frame runs from STX to ETX and its LRC
     * (XOR of all bytes after STX up to ETX). A good frame is acknowledged and handed to the
     * Ingenico driver on the UI thread, a bad one is refused with NAK.
     */
    @Override
    public void onNewData(byte[] data) {
        for (byte b : data) {
            if (usbWantLrc) {
                usbWantLrc = false;
                usbInFrame = false;
                final byte[] frame = usbFrame.toByteArray();
                usbFrame.reset();
                if (Ingenico.lrcCalc(java.util.Arrays.copyOfRange(frame, 1, frame.length), frame.length - 1) != b) {
                    Rec.log("web", "USB pinpad frame LRC error");
                    if (usbMan != null)
                        usbMan.send(new byte[] { (byte) Ingenico.ING_NAK });
                    continue;
                }
                if (usbMan != null)
                    usbMan.send(new byte[] { (byte) Ingenico.ING_ACK });
                Ingenico.Responded = true;
                Ingenico.lastReceived = System.currentTimeMillis();
                Ingenico.status = Peripherals.COMM_ON;
                hPayment.post(new Runnable() {
                    public void run() {
                        Ingenico.processPkt(frame, web.this);
                    }
                });
            } else if (usbInFrame) {
                usbFrame.write(b);
                if (b == Ingenico.ING_ETX)
                    usbWantLrc = true;
            } else if (b == Ingenico.ING_STX) {
                usbInFrame = true;
                usbFrame.reset();
                usbFrame.write(b);
            } else if (b == Ingenico.ING_ACK) {
                Ingenico.processAck();
            } else if (b == Ingenico.ING_NAK) {
                Rec.log("web", "USB pinpad refused the last frame");
            }
        }
    }

    /** USB permission granted: the port is opened once the pinpad had time to settle. */
    @Override
    public void onGranted() {
        Rec.log("web", "USB permission granted");
        hPayment.postDelayed(new Runnable() {
            public void run() {
                if (usbMan != null)
                    usbMan.setup();
            }
        }, Ingenico.WAIT_AFTER_GRANTED);
    }

    /** A USB device was plugged in: permission is asked once the pinpad has booted. */
    @Override
    public void onAttached() {
        Rec.log("web", "USB device attached");
        hPayment.postDelayed(new Runnable() {
            public void run() {
                if (usbMan != null)
                    usbMan.connect();
            }
        }, Ingenico.WAIT_AFTER_ATTACHED);
    }

    /**
     * The TaxiLinQ box asks for an HTTP request: TLsetup makes it, keeps the body in
     * files/taxilinqs/<RequestId> (the box then reads it in parts), and onDone answers the box.
     */
    public void processAPRWebRequest(final int event, final int tx, final int reqId, final webRequest request) {
        Rec.log("web", "TaxiLinQ web request " + request.Id + ":" + request.HostUrl);
        tlSetup.request(tx, reqId, event, request);
    }

    /**
     * Connects the device the list page picked: a paired Bluetooth TaxiLinQ becomes the peripherals'
     * box, otherwise address is a Wi-Fi network (TaxiLinQ, PIM) to join.
     */
    public void connectTo(String address, boolean newDevice) {
        Rec.log("web", "Connect to " + address);
        if (set.getPIMHost().length() == 0 && set.getWithPeripherals().contains("bluetooth")) {
            String name = address;
            if (myTaxiLinQs != null)
                for (int i = 0; i < myTaxiLinQs.mPairedDevices.size(); i++)
                    if (myTaxiLinQs.mPairedDevices.get(i).Address.equalsIgnoreCase(address))
                        name = myTaxiLinQs.mPairedDevices.get(i).Name;
            SharedPreferences.Editor ed = getSharedPreferences(Peripherals.PERIPHERALS, Context.MODE_PRIVATE).edit();
            ed.putLong(APR.TYPE, APR.TYPE_TAXILINQ);
            ed.putString(APR.DEVICE, name);
            ed.putString(APR.PORT, address);
            ed.putLong(APR.PORT_ID, set.getPeripheralsChannel());
            ed.commit();
            if (p != null)
                p.reinit();
        } else if (net != null) {
            net.connectTo(address, newDevice);
        }
        refresh();
    }

    /* ---- PIM ---- */

    /** What the PIM screen shows: its last prompt, diagnostic text and note; screen 0 when none. */
    private String pimPrompt = "";
    private String pimDiag = "";
    private String pimNote = "";
    private int pimScreen = 0;
    /** When the diagnostics were last asked for, so a polling page asks at most every 5 s. */
    private long pimDiagAsked = 0;

    /**
     * PIM notices posted to hRefresh (1030): connected, disconnected, or a packet with command
     * type and text data. Prompts open the PIM page, a diagnostic page the PIM diagnostics page.
     */
    public void processPIMEvent(int event, int type, String data) {
        NGP ngp = (pim != null) ? pim.pim.ngp : null;
        if (ngp == null)
            return;
        switch (event) {
            case PIMInterface.CONNECTED:
                pimNote = string(R.string.PIM_CONNECTED);
                ngp.driverid(st.getDriverID());
                break;
            case PIMInterface.DISCONNECTED:
                pimNote = string(R.string.PIM_DISCONNECTED);
                break;
            case PIMInterface.PACKET:
                String text = (data != null) ? data : "";
                switch (type) {
                    case NGP.PKT_DF:
                        ngp.driverid(st.getDriverID());
                        break;
                    case NGP.PKT_DR:
                        pimDiag = text;
                        showPage(set.getURL() + Constants.PAGE_PIMDIAG);
                        break;
                    case NGP.PKT_PR:
                    case NGP.PKT_PI:
                    case NGP.PKT_PT:
                    case NGP.PKT_PC:
                    case NGP.PKT_PD:
                    case NGP.PKT_PP:
                        pimPrompt = text.replace(NGP.PIM_SEPARATOR, "\r\n");
                        pimScreen = type;
                        showPage(set.getURL() + Constants.PAGE_PIM);
                        break;
                    case NGP.PKT_DM:
                        pimScreen = 0;
                        pimPrompt = "";
                        showHome();
                        break;
                    case NGP.PKT_PW:
                        pimNote = string(R.string.PIM_POWER_UP);
                        ngp.driverid(st.getDriverID());
                        break;
                    default:
                        break;
                }
                break;
        }
        Rec.log("web", "PIM event " + event + " type " + Integer.toHexString(type));
        refresh();
    }

    /** The PIM page was answered with key s (yes, no, void, exit or a diagnostic key). */
    public void donePIMScreen(String s) {
        Rec.log("web", "PIM screen done:" + s);
        if (pim == null || pim.pim.ngp == null)
            return;
        String key = s.toLowerCase(Locale.US);
        if (key.contains("yes"))
            pim.pim.ngp.yes(pimPrompt);
        else if (key.contains("no"))
            pim.pim.ngp.no(pimPrompt);
        else if (key.contains("void"))
            pim.pim.ngp.voidIt(pimPrompt);
        else if (key.contains("diag:"))
            pim.pim.ngp.diag(s.substring(key.indexOf("diag:") + 5));
        else
            pim.pim.ngp.exit(pimPrompt);
        if (!key.contains("diag:")) {
            pimScreen = 0;
            pimPrompt = "";
        }
    }

    /** HTML of the PIM diagnostics page; asks the PIM for it while there is none. */
    public String getPIMDiag(String s) {
        long now = System.currentTimeMillis();
        if (pimDiag.length() == 0 && pim != null && pim.pim.ngp != null && now - pimDiagAsked > 5000) {
            pimDiagAsked = now;
            pim.pim.ngp.diag("");
        }
        String text = pimDiag.length() > 0 ? pimDiag : pimNote;
        return "<div id='screen'>" + text.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replace(NGP.PIM_SEPARATOR, "<br />")
                + "</div>";
    }

    /** One soft key calling donePIMScreen(action). */
    private String screenKey(String action, String caption, String function) {
        return "<li onclick=\"DriveLinQ." + function + "('" + action + "');\" id=\"" + action + "\"><div>" + caption + "</div></li>";
    }

    /** Keys of the PIM page: yes/no/void/exit for a prompt, refresh/exit for the diagnostics. */
    public String getPIMKeys(String s) {
        String keys = "<ul>";
        if (s.toLowerCase(Locale.US).contains("diag")) {
            keys += screenKey("diag:", string(R.string.PIM_REFRESH), "donePIMScreen");
            keys += screenKey("exit", string(R.string.PIM_EXIT), "donePIMScreen");
        } else {
            keys += screenKey("yes", string(R.string.PIM_YES), "donePIMScreen");
            keys += screenKey("no", string(R.string.PIM_NO), "donePIMScreen");
            keys += screenKey("void", string(R.string.PIM_VOID), "donePIMScreen");
            keys += screenKey("exit", string(R.string.PIM_EXIT), "donePIMScreen");
        }
        return keys + "</ul>";
    }

    /** Note line for the PIM items: the link state and what the PIM last said. */
    public String getPIMNote(String id) {
        if (pim == null)
            return "";
        boolean on = pim.State().contains(Peripherals.COMM_ON);
        return (on ? string(R.string.PIM_CONNECTED) : string(R.string.PIM_DISCONNECTED))
                + (pimNote.length() > 0 && !pimNote.equals(string(R.string.PIM_CONNECTED))
                        && !pimNote.equals(string(R.string.PIM_DISCONNECTED)) ? " " + pimNote : "");
    }

    /** Prompt the PIM page shows. */
    public String getPIMPrompt(String s) {
        return pimPrompt;
    }

    /** Command of the PIM prompt on show, 0 when none. */
    public int getPIMScreen() {
        return pimScreen;
    }

    /* ---- CURB ---- */

    /** The CURB page was answered: "reset" clears the CURB payment, any key returns home. */
    public void doneCURBScreen(String s) {
        Rec.log("web", "CURB screen done:" + s);
        if (curb != null && s.toLowerCase(Locale.US).contains("reset"))
            curb.resetPayment();
        showHome();
    }

    /** Keys of the CURB page. */
    public String getCURBKeys(String s) {
        String keys = "<ul>";
        if (curb != null && curb.Device.length() > 0)
            keys += screenKey("reset", string(R.string.CURB_RESET), "doneCURBScreen");
        keys += screenKey("ok", string(R.string.PIM_EXIT), "doneCURBScreen");
        return keys + "</ul>";
    }

    /**
     * The vehicle inspection page finished: the answers go to the host as the inspection form
     * (FormConfig.ID_VEH_INSPECTION), field by field, the inspection name first.
     */
    public void doneInspection(String insp, String result) {
        Rec.log("web", "Inspection " + insp + ":" + result);
        FormConfig form = (forms != null) ? forms.getFormById(FormConfig.ID_VEH_INSPECTION) : null;
        if (form != null && comm != null) {
            String[] values = (insp + "|" + result).split("\\|");
            String xml = "<Form id=\"" + form.Number + "\" ver=\"" + form.Version + "\" flds=\"" + form.NumberOfFields
                    + "\" type=\"" + form.Type + "\">";
            for (int i = 0; i < form.Fields.size(); i++) {
                FormField f = form.Fields.get(i);
                String v = (i < values.length) ? values[i] : "";
                v = v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                xml += "<Field id=\"" + i + "\" type=\"" + f.Type + "\" value=\"" + v + "\" />";
            }
            xml += "</Form>";
            comm.sendForm(xml);
            Toast.makeText(this, string(R.string.INSPECTION_SENT), Toast.LENGTH_SHORT).show();
        } else {
            showInternalMessage(string(R.string.INSPECTION_NO_FORM), 5, 5);
        }
        showHome();
    }

// ================================================================================================
// Components around web: the services it binds, the receiver of push messages, the sun alarms,
// the overlays shown while web is away and the intents that bring it forward ("Activity").
// ================================================================================================

    /**
     * A bound service: its Messenger (the GPS logger gives its own binder), null while unbound.
     * web registers as a client of the hub only; the overlays are only told what to show.
     */
    public class Bound implements ServiceConnection {
        public Messenger to = null;
        private boolean bound = false;
        private final Class<?> service;
        private final int register;

        Bound(Class<?> service, int register) {
            this.service = service;
            this.register = register;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null || name == null || !name.getClassName().equals(this.service.getName()))
                return;
            if (service instanceof GPSLogger.GPSLoggerBinder) {
                gpsLogger = ((GPSLogger.GPSLoggerBinder) service).getService();
                return;
            }
            to = new Messenger(service);
            if (register != 0)
                send(register, 0, 0, null);
            Rec.log("web", "Bound " + name.getShortClassName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            to = null;
        }

        /** A message with web's inbox to answer to; false while unbound. */
        public boolean send(int what, int arg1, int arg2, Bundle data) {
            if (to == null)
                return false;
            Message m = Message.obtain(null, what, arg1, arg2);
            if (data != null)
                m.setData(data);
            m.replyTo = mHubInbox;
            try {
                to.send(m);
                return true;
            } catch (RemoteException e) {
                to = null;
                return false;
            }
        }
    }

    /** The GPS logger (odometer, lock speed and tracks), null while unbound. */
    public GPSLogger gpsLogger = null;
    public final Bound gpsLink = new Bound(GPSLogger.class, 0), hub = new Bound(LocalService.class, LocalService.MSG_REGISTER_CLIENT),
            meterView = new Bound(MeterViewService.class, 0), shortcutView = new Bound(ShortcutService.class, 0),
            inputView = new Bound(InputService.class, 0);
    /** The form EntryActivity is filling, null when none. */
    private FormConfig mEntryForm = null;

    /** LocalService's notices: the GPS odometer advanced (metres). */
    private final Messenger mHubInbox = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LocalService.MSG_ODO_CHANGE)
                setVehOdometer(String.valueOf((long) msg.getData().getDouble("VehicleOdometer")));
        }
    });

    /** A push message while web runs (GcmIntentService's broadcast). */
    private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pushMessage(intent.getStringExtra("type"), intent.getStringExtra("message"));
        }
    };

    /**
     * Binds the GPS logger and the message hub, and the overlays when the app may draw over
     * others; registers the push-message receiver.
     */
    protected void startComponents() {
        for (Bound b : new Bound[] { gpsLink, hub, meterView, shortcutView, inputView })
            if (b == gpsLink || b == hub || Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(this))
                b.bound = bindService(new Intent(this, b.service), b, Context.BIND_AUTO_CREATE);
        IntentFilter push = new IntentFilter(GcmIntentService.DISPLAY_MESSAGE_ACTION);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mPushReceiver, push, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mPushReceiver, push);
    }

    protected void stopComponents() {
        unregisterReceiver(mPushReceiver);
        for (Bound l : new Bound[] { gpsLink, hub, meterView, shortcutView, inputView })
            if (l.bound) {
                unbindService(l);
                l.bound = false;
            }
    }

    /**
     * web leaves the screen (away) or comes back: while away the floating meter shows the fare
     * of a running meter, with the bring-to-front button over it, and the shortcut shows the
     * state otherwise; back in front, all three hide.
     */
    protected void showOverlays(boolean away) {
        boolean meter = away && st != null && onMeter();
        Bundle b = new Bundle();
        for (String key : new String[] { "caption", "total", "caption1", "value1", "caption2", "value2", "caption3",
                "value3", "caption4", "value4", "preset", "version" })
            b.putString(key, "");
        if (meter) {
            b.putString("caption", string(R.string.JOB_FARE));
            b.putString("total", meterFare());
            b.putString("caption1", string(R.string.JOB_EXTRAS));
            b.putString("value1", meterExtras());
            b.putBoolean("show", true);
        }
        meterView.send(MeterViewService.MSG_SET_VALUE, 0, 0, b);
        meterView.send(MeterViewService.MSG_SHOW, meter ? 1 : 0, MeterViewService.VIEW_AS_IS, null);
        meterView.send(away ? MeterViewService.MSG_PAUSED : MeterViewService.MSG_RESUMED, 0, 0, null);
        Bundle fare = new Bundle();
        fare.putString("farecaption", string(R.string.JOB_FARE));
        fare.putString("fare", meter ? meterFare() : "");
        inputView.send(InputService.MSG_SET_VALUE, 0, 0, fare);
        inputView.send(InputService.MSG_SHOW, meter ? 1 : 0, 0, null);
        Bundle state = new Bundle();
        state.putString("caption", string(R.string.app_name));
        state.putString("value", st != null && status != null ? status[Math.min(Math.max(st.getStatus(), 0), status.length - 1)] : "");
        if (away && !meter)
            shortcutView.send(ShortcutService.MSG_SET_VALUE, 0, 0, state);
        shortcutView.send(ShortcutService.MSG_SHOW, away && !meter ? 1 : 0, 0, null);
    }

    /**
     * Numeric entry of a form on its own screen (EntryActivity); the virtual amount form 200
     * has one money field. The text comes back to entryDone.
     */
    public void showEntry(int id) {
        FormConfig form = forms != null ? forms.getFormById(id) : null;
        if (form == null && id == FormConfig.ID_AMOUNT_REPORT_FORM) {
            form = new FormConfig();
            form.Number = FormConfig.ID_AMOUNT_REPORT_FORM;
            form.Title = string(R.string.FRM_AMOUNT_REPORT);
            form.NumberOfFields = 1;
            form.Type = FormConfig.TYPE_AMOUNT_REPORT_FORM;
            FormField field = new FormField();
            field.Length = 5;
            field.Fill = FormField.FILL_FARE_AMOUNT;
            field.Type = FormField.TYPE_COST;
            field.Title = string(R.string.FRM_FARE_AMOUNT);
            form.Fields = new ArrayList<>();
            form.Fields.add(field);
        }
        if (form == null) {
            Notify(string(R.string.WEB_NO_FORM), Toast.LENGTH_SHORT);
            return;
        }
        mEntryForm = form;
        startActivity(new Intent(this, EntryActivity.class).putExtra(EntryActivity.TAG_FORM, form));
    }

    /**
     * EntryActivity's fields, joined: each field but the last takes its length (the keyboard
     * moves on when a field is full), the last the rest; the form goes to the host.
     */
    private void entryDone(String text) {
        FormConfig form = mEntryForm;
        mEntryForm = null;
        if (form == null || text == null || comm == null)
            return;
        String xml = "<Form id=\"" + form.Number + "\" ver=\"" + form.Version + "\" flds=\""
                + form.NumberOfFields + "\" type=\"" + form.Type + "\">";
        for (int i = 0, at = 0; i < form.Fields.size(); i++) {
            FormField f = form.Fields.get(i);
            int end = i == form.Fields.size() - 1 ? text.length() : Math.min(text.length(), at + f.Length);
            String v = text.substring(Math.min(at, end), end).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            if (f.Type == FormField.TYPE_COST) // an amount as the form page sends it: the currency sign dropped
                v = v.replaceAll("[^0-9.]", "");
            at = end;
            xml += "<Field id=\"" + i + "\" type=\"" + f.Type + "\" value=\"" + v + "\" />";
        }
        Rec.log("web", "Entry of form " + form.Number + ": " + text.length() + " chars");
        comm.sendForm(xml + "</Form>");
    }

    /** Dispatch keyed the mic: the driver's voice message is recorded for the granted seconds. */
    private void recordVoice(int seconds) {
        if (!rec.record()) {
            Rec.log("web", "Voice message: the microphone could not be opened");
            return;
        }
        Rec.log("web", "Recording a voice message for " + seconds + " s");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File message = rec.stop();
                Rec.log("web", "Voice message " + (message != null ? message.getName() + " recorded" : "empty"));
            }
        }, seconds * 1000L);
    }

    /** The voice request went out: the push-to-talk screen says which and the driver talks. */
    public void showTalk(String value) {
        String text = value;
        for (mkc.drivelinq.config.requests.Request r : voiceReq != null && voiceReq.List != null ? voiceReq.List.Items
                : new ArrayList<mkc.drivelinq.config.requests.Request>())
            if (String.valueOf(r.Id).equals(value))
                text = r.Text;
        startActivity(new Intent(this, TTSActivity.class).putExtra(TTSActivity.TAG_TEXT, text));
    }

    /**
     * Sunrise and sunset for a position: alarms at both times (ReceiverAlarm brings the code
     * back), and the map's style for now.
     */
    public void setSunAlarms(double lat, double lon) {
        if (!Watcher.sun(lat, lon))
            return;
        Watcher.AlarmTimeSet(this, ReceiverAlarm.REQ_SUNRISE, Watcher.h_up, Watcher.m_up);
        Watcher.AlarmTimeSet(this, ReceiverAlarm.REQ_SUNSET, Watcher.h_down, Watcher.m_down);
        mSunSet = true;
        if (mMap != null)
            mMap.setNightStyle(Watcher.isNight());
        Rec.log("web", String.format("Sunrise %02d:%02d, sunset %02d:%02d", Watcher.h_up, Watcher.m_up, Watcher.h_down, Watcher.m_down));
    }

    private boolean mSunSet = false;

    /** A push message: a toast, and a line in the log. */
    public void pushMessage(String type, String message) {
        Rec.log("web", "Push " + type + ": " + message);
        Notify(message, Toast.LENGTH_LONG);
    }

    /** What brings web forward with an "Activity" extra (the picture is handled by NewIntent). */
    protected void componentIntent(Intent intent, String activity) {
        if (activity == null)
            return;
        if (activity.equals("com.mk.activities.EntryActivity")) {
            entryDone(intent.getStringExtra(EntryActivity.TAG_FORM));
        } else if (activity.equals("com.image.Imagine")) {
            if (st != null && st.fares != null)
                st.fares.SaveSignature(st.getDriverName(), intent.getStringExtra(Imagine.TAG_JOB_NUMBER),
                        intent.getStringExtra(Imagine.TAG_FULL_PATH), intent.getIntExtra(Imagine.TAG_SERV_TYPE_ID, -1),
                        intent.getStringExtra(Imagine.TAG_SERV_TYPE), intent.getBooleanExtra(Imagine.TAG_ADD_VIA, false));
            Rec.log("web", "Signature " + intent.getStringExtra(Imagine.TAG_FILE_NAME));
            if (st != null && st.fares != null)
                st.fares.CheckSF();
        } else if (activity.equals("android.alarm")) {
            int code = intent.getIntExtra("Code", 0);
            Rec.log("web", code == ReceiverAlarm.REQ_SUNSET ? "Sunset: night" : "Sunrise: day");
            if (mMap != null)
                mMap.setNightStyle(code == ReceiverAlarm.REQ_SUNSET);
            if (CurrentLocation != null)
                setSunAlarms(CurrentLocation.getLatitude(), CurrentLocation.getLongitude());
        } else if (activity.equals("android.sms")) {
            Rec.log("web", "SMS from " + intent.getStringExtra("source") + " (" + intent.getStringExtra("phone") + ")");
            Notify(intent.getStringExtra("source") + ": " + intent.getStringExtra("body"), Toast.LENGTH_LONG);
        } else if (activity.equals(GcmIntentService.DISPLAY_MESSAGE_ACTION)) {
            pushMessage(intent.getStringExtra("type"), intent.getStringExtra("message"));
        } else if (activity.equals("HostComm")) {
            String page = intent.getStringExtra("Page");
            Rec.log("web", "Brought to front" + (page != null && page.length() > 0 ? " on " + page : ""));
            if (page != null && page.length() > 0)
                showPage(pageUrl(page));
        } else if (activity.equals("TomTomControl")) {
            processSearch(intent.getStringExtra("text"), "", intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
        }
    }

}
