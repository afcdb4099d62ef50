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

/**
 * The central screen. Its WebView shows the driver's pages; main and the other screens open it
 * with the page to show in the "url" extra.
 */
public class web extends Activity {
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
            String toast = msg.getData().getString("toast");
            if (toast != null && toast.length() > 0)
                Toast.makeText(web.this, toast, Toast.LENGTH_SHORT).show();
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
        webView.setWebViewClient(new WebViewClient());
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
        String url = intent.getStringExtra("url");
        if (url != null && url.length() > 0)
            webView.loadUrl(url);
    }
}
