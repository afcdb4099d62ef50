package mkc.drivelinq;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.location.*;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.*;
import android.webkit.*;
import android.widget.ListView;
import android.widget.TextView;

import com.mk.utils.Constants;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Starts the app the way a phone does, with Robolectric as the host, and prints what it shows.
 * It does the host's part only: it starts the dispatch server and GPS feed stand-ins on this
 * machine and provisions the unit as an installer would, creates the Application, grants what
 * main asks for as a user would on first start, launches main, then starts each activity and
 * service the app asks for, binds each service it binds, plays the scripts of each page the
 * WebView loads and runs the main looper. Then it plays the user's steps of the scenario file
 * (the first argument, else src/test/resources/start.txt). Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.ServiceHost.class, Start.HostSurface.class, Start.HostCamera.class, PaymentTest.PinpadUsb.class, Start.HostObb.class, Start.HostMicrophone.class })
public class Start {
    static final String DRIVER = "1234", PIN = "5678", VEHICLE = "101", COMPANY = "Start Cabs", REGISTRATION_CODE = "R-101";
    static final File SERVICE_DATA = new File("target/start-services");
    private static final Pattern CALL = Pattern.compile("DriveLinQ\\.(\\w+)\\(([^()]*)\\)");
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script[^>]*>(.*?)</script>");
    private static final Pattern FUNCTION = Pattern.compile("function\\s*(\\w*)\\s*\\([^)]*\\)\\s*\\{|=>\\s*\\{");
    private static final Pattern LITERAL = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\""
            + "|(-?\\d+(?:\\.\\d+)?)|(true|false|null))\\s*(,|$)");
    private static final String ASSET = "file:///android_asset/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ActivityController<? extends Activity>> running = new LinkedHashMap<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Services by class name, created once and kept while started or bound; their start ids. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    /** Each bound connection and the intent it was bound with, its component set. */
    private final Map<ServiceConnection, Intent> bound = new HashMap<>();
    /** The page each WebView showed when last looked at. */
    private final Map<WebView, String> pages = new IdentityHashMap<>();
    /** The service page each WebView shows, for its form. */
    private final Map<WebView, String> shownHtml = new IdentityHashMap<>();
    /** Results of bridge calls, for the calls that take them as arguments. */
    private final List<Object> results = new ArrayList<>();
    private final List<Process> standIns = new ArrayList<>();
    private Writer dispatchInput, feedInput;
    /** The web services stand-in's base URL. */
    private String serviceUrl;
    private int toasts;
    private long clock;

    public static void main(String[] args) {
        System.setProperty("start.scenario", args.length > 0 ? args[0] : "src/test/resources/start.txt");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    @Config(shadows = HostGLSurface.class) // the TomTom map's GL surface, a SurfaceView with HostSurface's holder
    public void run() throws Exception {
        int dispatchPort, feedPort, servicePort;
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0);
                ServerSocket http = new ServerSocket(0)) {
            dispatchPort = tcp.getLocalPort();
            feedPort = udp.getLocalPort();
            servicePort = http.getLocalPort();
        }
        serviceUrl = "http://localhost:" + servicePort + "/";
        try {
            dispatchInput = standIn("dispatch", "stubs.dispatch.DispatchServer", "" + dispatchPort, DRIVER, PIN);
            feedInput = standIn("feed", "stubs.gpsfeed.FeedServer", "" + feedPort);
            operate(servicePort, dispatchPort);
            devices.put("services", standIn("services", "stubs.services.ServiceHost", "" + servicePort, SERVICE_DATA.getPath()));
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100))
                try (Socket up = new Socket("localhost", servicePort)) {
                    break;
                } catch (IOException notYet) {
                }
            provision(servicePort, feedPort);
            provisionPayments(servicePort);
            provisionSecondProcessor(servicePort);
            peripherals();
            provisionMoreComponents();
            provisionObb();
            provisionShifts();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock is set
            Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // the phone logs a crash, then the app's handler runs
                fault("thread " + t.getName() + " (the app stops)", e);
                if (crash != null)
                    crash.uncaughtException(t, e);
            });
            System.out.println("application: " + app.getClass().getName());
            ShadowSettings.setCanDrawOverlays(false);
            clock = System.nanoTime();
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            run(8000);
            File scenario = new File(System.getProperty("start.scenario", "src/test/resources/start.txt"));
            for (String line : scenario.isFile() ? Files.readAllLines(scenario.toPath()) : new ArrayList<String>())
                play(line.trim());
            printLogs();
        } finally {
            for (Process p : standIns)
                p.destroy();
        }
    }

    // ---- the unit as an installer provisions it, and the stand-ins it talks to ----

    /**
     * The service's operator enters the company: its fleet with the dispatch stand-in as its gate,
     * a registration code for vehicle 101 and the driver the dispatch stand-in knows.
     */
    private void operate(int servicePort, int dispatchPort) throws Exception {
        deleteAll(SERVICE_DATA);
        SERVICE_DATA.mkdirs();
        String api = "http://localhost:" + servicePort + "/api/";
        Files.write(new File(SERVICE_DATA, "fleets.json").toPath(), ("[{\"id\": 1, \"name\": \"" + COMPANY
                + "\", \"description\": \"" + COMPANY + ", London\", \"city\": \"London\", \"lat\": 51.5, \"lon\": -0.12,"
                + " \"gates\": \"localhost:" + dispatchPort + "\", \"arcus_url\": \"" + api + "\","
                + " \"arcus_api\": {\"url\": \"" + api + "\", \"key\": \"start-fleet-key\"},"
                + " \"codes\": {\"" + REGISTRATION_CODE + "\": \"" + VEHICLE + "\"},"
                + " \"drivers\": [{\"code\": \"" + DRIVER + "\", \"id\": " + DRIVER + "}]}]\n").getBytes(StandardCharsets.UTF_8));
        operateArcus();
        new File(SERVICE_DATA, "config").mkdirs();
        Files.copy(Paths.get("src/main/assets/config/codes.xml"), new File(SERVICE_DATA, "config/codes.xml").toPath());
        System.out.println("operator: company " + COMPANY + ", vehicle " + VEHICLE + " with registration code "
                + REGISTRATION_CODE + ", driver " + DRIVER + ", gate localhost:" + dispatchPort);
    }

    private static void deleteAll(File f) {
        for (File c : f.isDirectory() ? f.listFiles() : new File[0])
            deleteAll(c);
        f.delete();
    }

    /** Points the new unit at this machine's service (its "ServiceURL" setting), the feed host in its config file. */
    private void provision(int servicePort, int feedPort) throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("ServiceURL", "http://localhost:" + servicePort + "/").commit();
        File config = new File(app.getFilesDir(), "config");
        config.mkdirs();
        Files.write(new File(config, "GPSFeedCfg.xml").toPath(), ("<GPSFeed>\n<Host Name=\"localhost\" Port=\""
                + feedPort + "\"/>\n<Timers Enabled=\"true\" LoggedOff=\"5\" LoggedOn=\"5\" Booked=\"5\" Enroute=\"5\""
                + " Pickup=\"5\" Suspended=\"5\" Emergency=\"5\"/>\n</GPSFeed>\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("installer: service http://localhost:" + servicePort + "/, GPS feed localhost:" + feedPort
                + " every 5 s");
        provisionMaps(servicePort);
    }

    /** The installer puts the app's expansion file (drivelinq.obb, a zip of src/main/obb) on the phone's storage. */
    private void provisionObb() throws Exception {
        File obb = new File(android.os.Environment.getExternalStorageDirectory(), "drivelinq.obb");
        obb.getParentFile().mkdirs();
        List<String> names = new ArrayList<>();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(obb));
                java.util.stream.Stream<Path> files = Files.walk(Paths.get("src/main/obb"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                names.add(Paths.get("src/main/obb").relativize(f).toString());
                zip.putNextEntry(new java.util.zip.ZipEntry(names.get(names.size() - 1)));
                Files.copy(f, zip);
            }
        }
        System.out.println("installer: puts the app's expansion file " + obb.getName() + " (" + String.join(", ", names) + ") on the phone's storage");
    }

    /**
     * The fleet's service API data (ArcusApi): the fleet's key, the driver, the vehicle and fares
     * near the start's GPS fix (from now on).
     */
    private void operateArcus() throws Exception {
        java.time.LocalDateTime now = java.time.LocalDateTime.now().withSecond(0).withNano(0);
        String[] fares = { "5001,25,,West,1 Main St,51.509,-0.128", "5002,50,,West,10 Strand,51.511,-0.121",
                "5003,600,,East,5 Mile End Rd,51.522,-0.046", "5004,90," + DRIVER + ",West,3 Park Ln,51.507,-0.153" };
        StringBuilder fleet = new StringBuilder("{\"key\":\"start-fleet-key\",\"drivers\":[{\"company\":\"" + COMPANY
                + "\",\"number\":\"" + DRIVER + "\",\"pin\":\"" + PIN + "\",\"name\":\"Sam Driver\",\"email\":\"sam@startcabs\","
                + "\"phone\":\"5550101\"}],\"vehicles\":[{\"company\":\"" + COMPANY + "\",\"number\":\"" + VEHICLE
                + "\",\"manufacturer\":\"Toyota\",\"model\":\"Prius\",\"colour\":\"black\",\"plate\":\"ST 101\"}],\"fares\":[");
        for (String f : fares) {
            String[] v = f.split(",");
            fleet.append(fleet.charAt(fleet.length() - 1) == '[' ? "" : ",").append("{\"fare_number\":").append(v[0])
                    .append(",\"company\":\"").append(COMPANY).append("\",\"zone\":").append(v[3].equals("West") ? 1 : 2)
                    .append(",\"zone_alias\":\"").append(v[3]).append("\",\"pick_up_time\":\"")
                    .append(now.plusMinutes(Integer.parseInt(v[1]))).append(":00\",\"driver\":\"").append(v[2])
                    .append("\",\"vehicle_types\":[],\"passengers\":[{\"name\":\"Rider ").append(v[0])
                    .append("\"}],\"stops\":[{\"stop_type\":\"Pickup\",\"address\":\"").append(v[4]).append("\",\"lat\":")
                    .append(v[5]).append(",\"lng\":").append(v[6]).append("},{\"stop_type\":\"Dropoff\",\"address\":\"Airport\","
                    + "\"lat\":51.47,\"lng\":-0.454}]}");
        }
        Files.write(new File(SERVICE_DATA, "arcus.json").toPath(), fleet.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("operator: service API key start-fleet-key, " + fares.length + " fares in " + SERVICE_DATA + "/arcus.json");
    }

    // ---- payments: the CMT host, the POS config and the card reader, as an installer sets them up ----

    /**
     * Provisions the unit for card payments (the CMT host is the services stand-in, under /cmt): posconfig.xml names CMT (with the soft-meter rates, auto-approve up to 20.00 when
     * the host is down), the CmtURL setting points at the stand-in, and the Peripherals settings
     * name a ZCS01 card reader.
     */
    private void provisionPayments(int port) throws Exception {
        Files.write(new File(app.getFilesDir(), "config/posconfig.xml").toPath(), ("<POS id=\"4\" text=\"CMT\">\n"
                + "<Config cmtFleetToken=\"FLEET1\" user=\"key\" pwd=\"secret\" cmtVersion=\"v2\" cmtIsSandbox=\"true\"/>\n"
                + "<Timeouts Global=\"600\" Attempt=\"600\" Signature=\"15\"/>\n"
                + "<Auto-Approve MaxOutstanding=\"3\" MaxFloorLimit=\"20.00\"/>\n<Rates>\n"
                + "<Item id=\"1\" Name=\"Day\" InitValue=\"300\" InitDist=\"200\" InitTime=\"60\" Increment=\"20\" Dist=\"100\" Time=\"30\"/>\n"
                + "</Rates>\n</POS>\n").getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("CmtURL", "http://localhost:" + port + "/cmt").commit();
        app.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).edit()
                .putLong("ReaderType", com.lorrerex.reader.READER_TYPE_ZCS).putString("ReaderDevice", "ZCS01").putString("ReaderPort", "00:0B:CE:0A:0B:0C").commit();
        System.out.println("installer: payments by CMT at localhost:" + port + "/cmt, ZCS01 card reader 00:0B:CE:0A:0B:0C");
    }

    /**
     * more payments: posconfig2.xml names a second processor, the Adelante gateway (the services
     * stand-in, under /adelante), which takes the sales of the POS credit form.
     */
    private void provisionSecondProcessor(int port) throws Exception {
        Files.write(new File(app.getFilesDir(), "config/posconfig2.xml").toPath(), ("<POS id=\"1\" text=\"Adelante\">\n"
                + "<Config account=\"ACC1\" profile=\"PRF1\" user=\"unit101\" pwd=\"secret\" host=\"http://localhost:" + port
                + "/adelante\" port=\"" + port + "\"/>\n<Timeouts Global=\"600\" Attempt=\"600\" Signature=\"15\"/>\n</POS>\n")
                .getBytes(StandardCharsets.UTF_8));
        System.out.println("installer: second processor Adelante at localhost:" + port + "/adelante");
    }

    /** swipe <pan> <YYMM> <name>: the passenger swipes a card through the card reader. */
    private void swipe(String[] card) {
        System.out.println("passenger: swipes card ****" + card[0].substring(card[0].length() - 4) + " through the reader");
        stubs.cards.Swipes.swipe(card[0], card[1], card.length > 2 ? card[2] : "");
    }

    /**
     * submit name=value&amp;...: the user fills in the form of the service page on screen (its
     * other fields as the page set them) and presses its button: the WebView loads the form's action.
     */
    private void submit(String fields) throws Exception {
        for (Map.Entry<WebView, String> page : shownHtml.entrySet()) {
            Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page.getValue());
            if (!form.find())
                continue;
            Map<String, String> values = new LinkedHashMap<>();
            for (Matcher in = Pattern.compile("<input[^>]*?name=\"(\\w+)\"(?:[^>]*?value=\"([^\"]*)\")?").matcher(page.getValue()); in.find(); )
                values.put(in.group(1), in.group(2) == null ? "" : in.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
            values.putAll(stubs.services.ServiceHost.form(fields));
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> v : values.entrySet())
                query.append(query.length() == 0 ? "?" : "&").append(v.getKey()).append('=').append(URLEncoder.encode(v.getValue(), "UTF-8"));
            System.out.println("user: fills in " + fields + " on the page and sends it");
            page.getKey().loadUrl(new URL(new URL(pages.get(page.getKey())), form.group(1) + query).toString());
            shownHtml.remove(page.getKey());
            return;
        }
        System.out.println("scenario: no page with a form on screen");
    }

    /** Starts a stand-in on this machine; its lines are echoed with its name. Returns its input. */
    private Writer standIn(String name, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        standIns.add(p);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy)); // also when the run is broken off
        Thread echo = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; )
                    System.out.println(name + "| " + line);
            } catch (IOException ended) {
            }
        }, name + " echo");
        echo.setDaemon(true);
        echo.start();
        return new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
    }

    // ---- peripherals: a meter, a printer and the TaxiLinQ box on this machine ----

    /** Inputs of the device stand-ins, by the name a scenario line types into. */
    private final Map<String, Writer> devices = new HashMap<>();

    /**
     * Starts a Centrodyne S620 meter, an S160 receipt printer and a TaxiLinQ box on free ports and
     * saves them in the "Peripherals" preferences as the setup screen does for network devices
     * (DeviceList's address and port, type by CMI's numbers), with the app's peripherals link set
     * to "net".
     */
    private void peripherals() throws Exception {
        int[] port = new int[3];
        for (int i = 0; i < port.length; i++)
            try (ServerSocket s = new ServerSocket(0)) {
                port[i] = s.getLocalPort();
            }
        devices.put("meter", standIn("meter", "stubs.devices.CentrodyneMeter", "" + port[0]));
        devices.put("printer", standIn("printer", "stubs.devices.ReceiptPrinter", "" + port[1], "s160"));
        devices.put("taxilinq", standIn("taxilinq", "stubs.devices.TaxiLinQBox", "" + port[2], "pos"));
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(Constants.PERIPHERALS, "net").commit();
        app.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).edit()
                .putLong("MeterType", mkc.drivelinq.cmi.CMI.METER_TYPE_CENTRODYNE_S620).putString("MeterDevice", "").putString("MeterPort", "localhost")
                .putLong("MeterPortId", port[0]).putLong("MeterPinId", 0)
                .putLong("PrinterType", mkc.drivelinq.cmi.CMI.PRINTER_TYPE_S160).putString("PrinterDevice", "").putString("PrinterPort", "localhost")
                .putLong("PrinterPortId", port[1]).putLong("PrinterPinId", 0)
                .putLong("TaxiLinQType", mkc.drivelinq.peripherals.APR.TYPE_TAXILINQ).putString("TaxiLinQDevice", "").putString("TaxiLinQPort", "localhost")
                .putLong("TaxiLinQPortId", port[2]).putLong("TaxiLinQPinId", 0).commit();
        System.out.println("installer: peripherals over the network: Centrodyne S620 meter localhost:" + port[0]
                + ", Centrodyne S160 printer localhost:" + port[1] + ", TaxiLinQ box with passenger terminal localhost:" + port[2]);
        Thread.sleep(1500); // the stand-ins listen
    }

    /** A line typed into a device stand-in. */
    private void typeInto(String device, String line) throws IOException {
        System.out.println(device + "> " + line);
        devices.get(device).write(line + "\n");
        devices.get(device).flush();
    }

    // ---- the user's steps ----

    private void play(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        } else if (words[0].equals("wait")) {
            run(Long.parseLong(rest));
            return;
        } else if (words[0].equals("launch")) {
            System.out.println("user: taps the app's icon");
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        } else if (words[0].equals("host") || words[0].equals("feed")) {
            System.out.println(words[0] + "> " + rest);
            Writer in = words[0].equals("host") ? dispatchInput : feedInput;
            in.write(rest + "\n");
            in.flush();
        } else if (devices.containsKey(words[0])) {
            typeInto(words[0], rest);
        } else if (words[0].equals("gps")) {
            String[] at = rest.split("\\s+");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(at[0]));
            fix.setLongitude(Double.parseDouble(at[1]));
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("phone: GPS fix " + rest);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        } else if (words[0].equals("swipe")) {
            swipe(rest.split("\\s+", 3));
        } else if (words[0].equals("submit")) {
            submit(rest);
        } else if (words[0].equals("tap") && bridge() != null && CALL.matcher(rest).find()) {
            playCalls(bridge(), "user: taps ", rest);
        } else if (words[0].equals("item")) {
            tapItem(Integer.parseInt(rest.trim()));
        } else if (words[0].equals("map")) {
            playMap(rest);
        } else if (component(words[0], rest)) {
            // a step of the components block below
        } else if (moreComponent(words[0], rest)) {
            // a step of the more components block below
        } else if (cardTerminal(words[0], rest)) {
            // a step of the card terminals block below
        } else if (chosenPeripheral(words[0], rest)) {
            // a step of the chosen peripherals block below
        } else {
            System.out.println("scenario: cannot play '" + line + "'" + (bridge() == null ? ", no bridge yet" : ""));
            return;
        }
        run(500);
    }

    private static final Pattern ITEM = Pattern.compile("(?is)<li[^>]*onclick=\"([^\"]*)\"[^>]*>(.*?)</li>");

    /** The user taps item n of the last list a page showed: its onclick's bridge call is made. */
    private void tapItem(int n) {
        for (int i = results.size() - 1; i >= 0; i--) {
            Matcher m = ITEM.matcher(String.valueOf(results.get(i)));
            for (int k = 0; m.find(); k++)
                if (k == n) {
                    System.out.println("user: taps item " + n + " of the list, '" + shorten(m.group(2)) + "'");
                    playCalls(bridge(), "user: taps ", m.group(1).replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&")
                            .replaceAll("(?<![.\\w])(\\w+)\\s*\\(", "DriveLinQ.$1("));
                    return;
                }
        }
        System.out.println("scenario: no item " + n + " in the page's lists");
    }

    /** The installer turns on shifts (SetItems3 0x1000): a shift opens at sign-on and closes at sign-off. */
    private void provisionShifts() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putLong(Constants.FLAGS3, prefs.getLong(Constants.FLAGS3, 0) | 0x1000L).commit();
        System.out.println("installer: shift reports on");
    }

    // ---- maps ----

    /**
     * The map's part of the installer: the Google web services stand-in on this machine (its base
     * URL in "GoogleMapsURL"), the zone layer (SetItems 0x100), the map in offers (SetItems 0x100000)
     * and job routes (SetItems5 0x10000).
     */
    private void provisionMaps(int port) throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putLong(Constants.FLAGS, prefs.getLong(Constants.FLAGS, 0) | 0x100100L)
                .putLong(Constants.FLAGS5, prefs.getLong(Constants.FLAGS5, 0) | 0x10000L)
                .putString("GoogleMapsURL", "http://localhost:" + port + "/maps/api").commit();
        System.out.println("installer: map zone layer, offer map and job routes on, Google web services at localhost:" + port);
        int navigatorPort;
        try (ServerSocket free = new ServerSocket(0)) {
            navigatorPort = free.getLocalPort();
        }
        standIn("navigator", "stubs.navigator.Navigator", "" + navigatorPort);
        ComponentName navigator = new ComponentName("com.mapfactor.navigator", "com.mapfactor.navigator.Navigator");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigator, launcher);
        prefs.edit().putString("MapFactorHost", "localhost").putInt("MapFactorPort", navigatorPort)
                .putString("TripServiceURL", "http://localhost:" + port + "/").commit();
        System.out.println("installer: MapFactor navigator on the phone, its link at localhost:" + navigatorPort
                + "; trip service at localhost:" + port);
        app.onCreate(); // the app starts after the installer: it reads the routes option once, at start
        app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
    }

    /**
     * map: prints what the map shows; map search TEXT: typed into its search field, then Done;
     * map longpress: the user holds a finger on the map's centre.
     */
    private void playMap(String rest) throws Exception {
        Activity web = running.containsKey(web.class.getName()) ? running.get(web.class.getName()).get() : null;
        com.google.android.gms.maps.MapView view = web == null ? null : web.findViewById(R.id.gmap);
        String[] w = rest.split("\\s+", 2);
        if (w[0].equals("provider")) {
            playMapProvider(w[1]);
        } else if (web != null && w[0].isEmpty() && ((mkc.drivelinq.web) web).mMap != null
                && ((mkc.drivelinq.web) web).mMap.Provider() != com.map.MapControl.MAP_PROVIDER_GOOGLE) {
            printOtherMap(web);
        } else if (view == null) {
            System.out.println("scenario: no Google map to play '" + rest + "'");
        } else if (w[0].equals("search") && web.findViewById(R.id.autocomplete_places).isShown()) {
            android.widget.AutoCompleteTextView field = web.findViewById(R.id.autocomplete_places);
            field.setText(w[1]);
            ((android.widget.Filterable) field.getAdapter()).getFilter().filter(w[1]);
            run(1000);
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < field.getAdapter().getCount(); i++)
                offered.add(((com.google.android.libraries.places.api.model.AutocompletePrediction) field.getAdapter().getItem(i))
                        .getFullText(null).toString());
            System.out.println("user: types '" + w[1] + "' in the map's search field; it offers " + offered
                    + (offered.isEmpty() ? "" : "; the user picks the first"));
            if (!offered.isEmpty())
                field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        } else if (w[0].equals("search")) {
            System.out.println("user: types '" + w[1] + "' in the map's search field, then Done");
            TextView field = web.findViewById(R.id.et_place);
            field.setText(w[1]);
            field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        } else if (w[0].equals("longpress")) {
            float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
            System.out.println("user: long-presses the map at its centre");
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            run(ViewConfiguration.getLongPressTimeout() + 300);
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        } else {
            com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
            view.getMapAsync(m -> map[0] = m);
            shadowOf(Looper.getMainLooper()).idle();
            com.google.android.gms.maps.model.CameraPosition c = map[0].getCameraPosition();
            System.out.println(String.format(Locale.US, "map: %s %dx%d, camera %.4f,%.4f zoom %.1f%s",
                    view.isShown() ? "shown" : "hidden", view.getWidth(), view.getHeight(), c.target.latitude,
                    c.target.longitude, c.zoom, map[0].style != null ? ", night style" : ""));
            for (com.google.android.gms.maps.model.Marker m : map[0].markers)
                System.out.println(String.format(Locale.US, "  marker '%s' at %.4f,%.4f%s", m.getTitle(),
                        m.getPosition().latitude, m.getPosition().longitude, m.isVisible() ? "" : " (hidden)"));
            for (com.google.android.gms.maps.model.Polygon p : map[0].polygons)
                System.out.println("  polygon of " + p.getPoints().size() + " points from " + at(p.getPoints().get(0)));
            for (com.google.android.gms.maps.model.Circle o : map[0].circles)
                System.out.println("  circle of " + (int) o.getRadius() + " m round " + at(o.getCenter()));
            for (com.google.android.gms.maps.model.Polyline l : map[0].polylines)
                System.out.println("  line of " + l.getPoints().size() + " points from " + at(l.getPoints().get(0)) + " to "
                        + at(l.getPoints().get(l.getPoints().size() - 1)));
        }
    }

    /**
     * map provider google|tomtom|here: the installer chooses the map (the "MapProvider" setting;
     * the NavApp runs on a TomTom unit) and has drop-off addresses looked up (SetItems 0x1); the
     * app takes them at its next start.
     */
    private void playMapProvider(String name) {
        int provider = Arrays.asList("google", "tomtom", "here").indexOf(name);
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putInt(mkc.drivelinq.web.PREF_MAP_PROVIDER, provider)
                .putLong(Constants.FLAGS, prefs.getLong(Constants.FLAGS, 0) | 0x1L).commit();
        if (provider == com.map.MapControl.MAP_PROVIDER_TOMTOM && stubs.navapp.NavApp.running() == null)
            new stubs.navapp.NavApp().start();
        System.out.println("installer: map provider " + name + (provider == com.map.MapControl.MAP_PROVIDER_TOMTOM
                ? ", the TomTom NavApp running" : "") + ", drop-off addresses looked up");
    }

    /** map, on TomTom or HERE: what the map shows. */
    private void printOtherMap(Activity web) throws Exception {
        View here = web.findViewById(R.id.mapcontainer);
        com.obsatro.pnd.maplib.MapView tomTom = web.findViewById(R.id.mapview);
        if (tomTom == null) {
            for (int i = 0; i < ((ViewGroup) here).getChildCount(); i++)
                if (((ViewGroup) here).getChildAt(i) instanceof com.here.android.mpa.mapping.MapView)
                    System.out.println("map: " + ((ViewGroup) here).getChildAt(i));
            return;
        }
        List<com.obsatro.pnd.maplib.MapController> controller = new ArrayList<>();
        tomTom.getMapControllerAsync(new com.obsatro.pnd.maplib.MapEventCallbacks() {
            public void onMapConnected(com.obsatro.pnd.maplib.MapController c) {
                controller.add(c);
            }

            public void onMapDisconnected() {
            }
        });
        for (long end = System.currentTimeMillis() + 3000; controller.isEmpty() && System.currentTimeMillis() < end; )
            run(100);
        if (controller.isEmpty()) {
            System.out.println("map: TomTom, not connected to its renderer");
            return;
        }
        com.obsatro.pnd.maplib.MapController c = controller.get(0);
        System.out.println(String.format(Locale.US, "map: TomTom %s %dx%d, centre %.4f,%.4f zoom %d, %d zone shapes",
                tomTom.isShown() ? "shown" : "hidden", tomTom.getWidth(), tomTom.getHeight(), c.getMapCenter().getLatitude(),
                c.getMapCenter().getLongitude(), c.getZoomLevel(), c.getRenderableLayer().size()));
        for (com.obsatro.pnd.maplib.MarkerLayer layer : c.getLayers())
            for (com.obsatro.pnd.maplib.Marker m : layer.getMarkers())
                if (m.getTag() instanceof com.map.MapMarker)
                    System.out.println(String.format(Locale.US, "  marker '%s' at %.4f,%.4f", ((com.map.MapMarker) m.getTag()).Title,
                            m.getLocation().getLatitude(), m.getLocation().getLongitude()));
    }

    private static String at(com.google.android.gms.maps.model.LatLng p) {
        return String.format(Locale.US, "%.4f,%.4f", p.latitude, p.longitude);
    }

    // ---- the host ----

    /**
     * Runs the main looper for ms of real time, its clock kept with the real one (the comms
     * threads use real time) in steps of at most 50 ms, doing the host's part after each step.
     */
    private void run(long ms) throws Exception {
        for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; ) {
            Thread.sleep(50);
            for (long now = System.nanoTime(), step; clock < now; clock += step) {
                step = Math.min(50000000, now - clock);
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(step));
                } catch (RuntimeException e) {
                    fault("main looper", e);
                }
                host();
            }
        }
    }

    private void host() throws Exception {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        answerPermissions();
        hostComponents();
        synchronized (PaymentTest.PinpadUsb.pinpad) {
            for (List<String> shown = PaymentTest.PinpadUsb.pinpad.shown; pinpadShown < shown.size(); pinpadShown++)
                System.out.println("pinpad: " + shown.get(pinpadShown));
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            start(next);
        running.values().removeIf(c -> {
            if (!c.get().isFinishing())
                return false;
            c.pause().stop().destroy();
            pages.keySet().removeIf(w -> w.getContext() == c.get()); // its pages and their bridge go with it
            System.out.println("closed: " + c.get().getClass().getName());
            return true;
        });
        while ((next = shadowOf(app).getNextStartedService()) != null)
            startService(next);
        while ((next = shadowOf(app).getNextStoppedService()) != null)
            stopService(serviceOf(next), true);
        bindServices();
        for (ActivityController<? extends Activity> c : new ArrayList<>(running.values()))
            playPages(c.get().getWindow().getDecorView());
    }

    /** Starts the activity an intent names, or hands the intent to the one already running. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            System.out.println("user: allows drawing over other apps");
            ShadowSettings.setCanDrawOverlays(true);
            for (ActivityController<? extends Activity> c : running.values())
                try {
                    shadowOf(c.get()).receiveResult(intent, Activity.RESULT_OK, null);
                    System.out.println("screen: " + c.get().getClass().getName());
                    print(c.get().getWindow().getDecorView(), "  ");
                } catch (RuntimeException notAsker) {
                }
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            return; // the permission dialog, which answerPermissions answers
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("outside the app: " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> c = running.get(name);
        try {
            if (c != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                c.newIntent(intent).resume();
            } else {
                c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
                running.put(name, c);
                if (c.create().get().isFinishing()) { // one that finishes in onCreate goes no further
                    running.remove(name).destroy();
                    System.out.println("screen: " + name + " (finished at once)");
                    return;
                }
                c.start().postCreate(null).resume().visible();
            }
        } catch (RuntimeException e) {
            fault("starting " + name, e);
        }
        if (c == null)
            return;
        System.out.println("screen: " + name);
        print(c.get().getWindow().getDecorView(), "  ");
        answerPermissions(); // the dialog is up at once
    }

    /** The user grants each runtime permission an activity asks for. */
    private void answerPermissions() {
        for (ActivityController<? extends Activity> c : running.values()) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked == null || c.get().isFinishing() || !answered.add(asked))
                continue;
            System.out.println("user: grants " + String.join(", ", asked.requestedPermissions));
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    // ---- services ----

    /** The class of this app's service an intent resolves to, or null (said when outside the app). */
    private String serviceOf(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri != null && ri.serviceInfo != null && app.getPackageName().equals(ri.serviceInfo.packageName))
            return ri.serviceInfo.name;
        System.out.println("outside the app: service " + intent);
        return null;
    }

    /** The running instance of a service class, created (onCreate) when it is not running. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name, Intent intent) throws Exception {
        if (!services.containsKey(name))
            services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
        return services.get(name);
    }

    private void startService(Intent intent) throws Exception {
        String name = serviceOf(intent);
        if (name == null)
            return;
        System.out.println("service: " + name + " (started)");
        try {
            service(name, intent).withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
        } catch (RuntimeException e) {
            fault("service " + name, e);
        }
    }

    /** Destroys a service once it is neither started nor bound. */
    private void stopService(String name, boolean stopped) {
        if (name == null || !services.containsKey(name)
                || (stopped ? startIds.remove(name) == null : startIds.containsKey(name))
                || bound.values().stream().anyMatch(i -> i.getComponent().getClassName().equals(name)))
            return;
        System.out.println("service: " + name + " (destroyed)");
        services.remove(name).destroy();
    }

    /** Hands each pending bindService the binder of its service, and does each pending unbindService. */
    private void bindServices() throws Exception {
        List<Object[]> binds;
        synchronized (ServiceHost.pending) {
            binds = new ArrayList<>(ServiceHost.pending);
            ServiceHost.pending.clear();
        }
        for (Object[] b : binds) {
            ServiceConnection conn = (ServiceConnection) b[1];
            Intent intent = (Intent) b[0], had = bound.remove(conn);
            if (intent != null && otherApps.containsKey(intent.getComponent())) { // a service of another app on the phone
                System.out.println("service: " + intent.getComponent().getClassName() + " (bound, another app)");
                conn.onServiceConnected(intent.getComponent(), otherApps.get(intent.getComponent()));
                continue;
            }
            String name = intent != null ? serviceOf(intent) : had != null ? had.getComponent().getClassName() : null;
            if (name == null)
                continue;
            System.out.println("service: " + name + (intent != null ? " (bound)" : " (unbound)"));
            try {
                if (intent == null) {
                    services.get(name).get().onUnbind(had);
                    stopService(name, false);
                } else {
                    bound.put(conn, new Intent(intent).setClassName(app, name));
                    conn.onServiceConnected(new ComponentName(app, name), service(name, intent).get().onBind(intent));
                }
            } catch (RuntimeException e) {
                fault("binding " + name, e);
            }
        }
    }

    /**
     * The phone's bindService and unbindService: a bind waits for the runner, which creates the
     * service and hands its binder over (Robolectric would answer at once with no binder).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {
        /** {intent, connection} to bind; {null, connection} to unbind. */
        static final List<Object[]> pending = new ArrayList<>();

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null) {
                System.out.println("outside the app: bind " + intent + ", which nothing on the phone provides");
                return false;
            }
            synchronized (pending) {
                pending.add(new Object[] { intent, conn });
            }
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            synchronized (pending) {
                pending.add(new Object[] { null, conn });
            }
        }
    }

    // ---- the WebView's part: pages and their scripts ----

    /** The bridge web gave its WebView as "DriveLinQ", or null before that. */
    private Object bridge() {
        for (WebView w : pages.keySet())
            if (shadowOf(w).getJavascriptInterface("DriveLinQ") != null)
                return shadowOf(w).getJavascriptInterface("DriveLinQ");
        return null;
    }

    /** Plays each page a WebView of this view tree has loaded since last looked at. */
    private void playPages(View view) throws Exception {
        if (view instanceof WebView) {
            WebView w = (WebView) view;
            String url = shadowOf(w).getLastLoadedUrl();
            if (url == null && shadowOf(w).getLastLoadDataWithBaseURL() != null)
                url = shadowOf(w).getLastLoadDataWithBaseURL().baseUrl;
            if (url != null && !url.equals(pages.put(w, url)))
                playPage(w, url);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                playPages(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Loads a page: the client hears of it, and its scripts make their bridge calls of the load. */
    private void playPage(WebView w, String url) throws Exception {
        System.out.println("page: " + url);
        try {
            shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        } catch (RuntimeException e) {
            fault("page load callbacks", e);
        }
        String name = url.startsWith(ASSET) ? url.substring(ASSET.length()) : url.startsWith("http:") ? url : null;
        if (shadowOf(w).getJavascriptInterface("DriveLinQ") == null)
            return;
        if (name == null || (name != url && !new File("src/main/assets", name).isFile())) {
            System.out.println("  " + (name == null ? "remote page, not played" : "no such asset, not played"));
            return;
        }
        String html;
        try (InputStream in = name == url ? new URL(url).openStream() : new FileInputStream(new File("src/main/assets", name))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8); // the WebView fetches it
            shownHtml.put(w, name == url ? html : ""); // a service page's form can be sent
        } catch (IOException e) {
            System.out.println("  " + e);
            return;
        }
        for (Matcher s = SCRIPT.matcher(html); s.find(); ) {
            Map<String, String> functions = new HashMap<>();
            String js = onLoad(s.group(1), functions);
            for (int depth = 0; depth < 3; depth++)
                for (Map.Entry<String, String> f : functions.entrySet())
                    js = js.replaceAll("(?<![.\\w])" + f.getKey() + "\\s*\\(\\s*\\)\\s*;?", // the page's own
                            Matcher.quoteReplacement(f.getValue()));                // functions it calls
            playCalls(shadowOf(w).getJavascriptInterface("DriveLinQ"), "page " + name + ": ", js);
        }
    }

    /** The part of a script run on load: without function bodies (run later), named ones kept in functions. */
    static String onLoad(String js, Map<String, String> functions) {
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (Matcher f = FUNCTION.matcher(js); f.find(at); ) {
            out.append(js, at, f.start());
            int depth = 1, i = f.end();
            for (char quote = 0; i < js.length() && depth > 0; i++) {
                char ch = js.charAt(i);
                if (quote != 0) {
                    if (ch == '\\') i++;
                    else if (ch == quote) quote = 0;
                } else if (ch == '\'' || ch == '"') quote = ch;
                else if (ch == '{') depth++;
                else if (ch == '}') depth--;
            }
            if (f.group(1) != null && !f.group(1).isEmpty())
                functions.put(f.group(1), onLoad(js.substring(f.end(), Math.max(f.end(), i - 1)), functions));
            at = i;
        }
        return out.append(js.substring(Math.min(at, js.length()))).toString();
    }

    /** Makes each DriveLinQ call of js in order on the UI thread, an argument's call first, its result passed on. */
    private void playCalls(Object bridge, String prefix, String js) {
        for (Matcher c = CALL.matcher(js); c.find(); c = CALL.matcher(js)) {
            results.add(call(bridge, prefix, c.group(1), c.group(2)));
            js = js.substring(0, c.start()) + "'\u0001" + (results.size() - 1) + "'" + js.substring(c.end());
        }
    }

    /** Calls one bridge method by reflection, prints "call -> result" and returns the result. */
    private Object call(Object bridge, String prefix, String method, String argText) {
        List<Object> args = jsArgs(argText);
        StringBuilder shown = new StringBuilder("DriveLinQ." + method + "(");
        for (Object a : args != null ? args : Collections.emptyList())
            shown.append(shown.charAt(shown.length() - 1) == '(' ? "" : ",").append(a instanceof String
                    ? "'" + shorten(a) + "'" : a instanceof Double && (Double) a == Math.rint((Double) a)
                    ? "" + ((Double) a).longValue() : "" + a);
        shown.append(args == null ? argText + ")" : ")");
        for (Method m : args == null ? new Method[0] : bridge.getClass().getMethods()) {
            Object[] values = m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == args.size() ? javaArgs(m.getParameterTypes(), args) : null;
            if (values == null)
                continue;
            try {
                Object result = m.invoke(bridge, values);
                System.out.println(prefix + shown + (m.getReturnType() == void.class ? "" : " -> " + shorten(result)));
                return result;
            } catch (InvocationTargetException e) {
                System.out.println(prefix + shown + " -> app fault: " + e.getCause());
                fault(shown.toString(), e.getCause());
                return null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println(prefix + shown + (args == null ? " -> not played: arguments are not literals"
                : " -> no such bridge method"));
        return null;
    }

    /** JS string, number, boolean and null literals separated by commas; null for anything else. */
    private List<Object> jsArgs(String text) {
        List<Object> args = new ArrayList<>();
        Matcher m = LITERAL.matcher(text);
        int at = 0;
        while (!text.trim().isEmpty() && at < text.length() && m.find(at) && m.start() == at) {
            String s = m.group(1) != null ? m.group(1) : m.group(2);
            if (s != null && s.startsWith("\u0001"))
                args.add(results.get(Integer.parseInt(s.substring(1))));
            else if (s != null)
                args.add(s.replaceAll("\\\\(.)", "$1"));
            else if (m.group(3) != null)
                args.add(Double.valueOf(m.group(3)));
            else
                args.add(m.group(4).equals("null") ? null : Boolean.valueOf(m.group(4)));
            at = m.end();
        }
        return at == text.length() || text.trim().isEmpty() ? args : null;
    }

    /** The JS values as the bridge converts them for a method's parameter types; null if they do not fit. */
    private static Object[] javaArgs(Class<?>[] types, List<Object> args) {
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object a = args.get(i);
            double d = a instanceof Number ? ((Number) a).doubleValue() : 0;
            if (types[i] == String.class && (a == null || a instanceof String)) out[i] = a;
            else if (types[i] == boolean.class && a instanceof Boolean) out[i] = a;
            else if (!(a instanceof Number)) return null;
            else if (types[i] == int.class) out[i] = (int) d;
            else if (types[i] == long.class) out[i] = (long) d;
            else if (types[i] == float.class) out[i] = (float) d;
            else if (types[i] == double.class) out[i] = d;
            else return null;
        }
        return out;
    }

    /** Text of a result as the page would show it: tags stripped, fields' values kept, at most about 200 characters. */
    private static String shorten(Object o) {
        String s = String.valueOf(o).replaceAll("<input[^>]*value=['\"]([^'\"]*)['\"][^>]*>", " $1 ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    // ---- output ----

    /** An exception in the app's code: what it stopped, the exception and its top frames in the app. */
    private static void fault(String during, Throwable e) {
        StringBuilder top = new StringBuilder();
        for (StackTraceElement f : e.getStackTrace())
            if (top.length() < 400 && (f.getClassName().startsWith("mkc.") || f.getClassName().startsWith("com.")))
                top.append("\n    at ").append(f);
        System.out.println("app fault during " + during + ": " + e + top);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView)
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "text: " + ((TextView) view).getText());
        else if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
            System.out.println(indent + "image: " + (view.getId() == R.id.logo ? "logo " : "") + b.getWidth() + "x" + b.getHeight());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    /** The app's event logs (files/config/logs), as a technician would read them off the device. */
    private void printLogs() throws Exception {
        String[] names = new File(app.getFilesDir(), "config/logs").list();
        for (String name : names == null ? new String[0] : new TreeSet<>(Arrays.asList(names)).toArray(new String[0]))
            for (String line : Files.readAllLines(new File(app.getFilesDir(), "config/logs/" + name).toPath(),
                    StandardCharsets.ISO_8859_1))
                System.out.println("log " + name + ": " + line);
    }

    // ---- components: the services stand-in, the phone's camera, broadcasts, alarm clock,
    //      speech engine, overlay windows and home screen; steps home, overlay, talk, sign, type,
    //      sms, push, phone, alarm, widget ----

    private boolean componentsInstalled;
    private final Set<Object> served = Collections.newSetFromMap(new IdentityHashMap<>());
    private int widgetId = 0;
    /** The app's task is in front (not after Home). */
    private boolean inFront = true;

    /**
     * The host's part for the components: the web services stand-in (events upload through the
     * "UrlEventRecording" setting) and the SMS senders the installer lists; the camera of a
     * picture screen (its surface, then preview frames); a result handed to the screen that
     * asked for it.
     */
    private void hostComponents() throws Exception {
        if (!componentsInstalled) {
            componentsInstalled = true;
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString("UrlEventRecording", serviceUrl + "events/").commit();
            File sms = new File(app.getFilesDir(), "config/sms.xml");
            sms.getParentFile().mkdirs();
            Files.write(sms.toPath(), "<List type=\"sms\"><Phone number=\"5550100\" text=\"Office\"/></List>\n"
                    .getBytes(StandardCharsets.UTF_8));
            File offer = new File(app.getFilesDir(), "config/view/sounds/offer.wav"); // a custom offer sound
            offer.getParentFile().mkdirs();
            Files.copy(Paths.get("src/main/res/raw/sound.wav"), offer.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(offer.getPath()),
                    new ShadowMediaPlayer.MediaInfo(2000, 0)); // the phone's player knows the file
            System.out.println("installer: events recording " + serviceUrl + "events/, SMS from 5550100 listed as Office,"
                    + " custom offer sound");
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the phone's task list
        task.baseActivity = task.topActivity = new ComponentName(app, inFront ? web.class.getName() : "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        List<ActivityController<? extends Activity>> open = new ArrayList<>(running.values());
        for (int i = open.size() - 1; i >= 0; i--) { // the newest first: a result can close the screen that asked for it
            Activity a = open.get(i).get(), asker = i > 0 ? open.get(i - 1).get() : null;
            if (a instanceof com.mk.activities.PictureActivity && !a.isFinishing()) {
                SurfaceView preview = a.findViewById(R.id.preview);
                if (served.add(a)) {
                    System.out.println("phone: camera preview on");
                    for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
                        cb.surfaceChanged(preview.getHolder(), android.graphics.PixelFormat.RGBA_8888, 640, 480);
                }
                Field f = com.mk.activities.PictureActivity.class.getDeclaredField("camera");
                f.setAccessible(true);
                android.hardware.Camera camera = (android.hardware.Camera) f.get(a);
                if (camera != null && shadowOf(camera).isPreviewing())
                    shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            }
            if (a instanceof com.mk.activities.TTSActivity && served.add(a)) { // the speech engine is ready
                ShadowTextToSpeech.addLanguageAvailability(Locale.US);
                android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
                System.out.println("phone: says '" + shadowOf(tts).getLastSpokenText() + "'");
            }
            if (a.isFinishing() && shadowOf(a).getResultIntent() != null && asker != null && served.add(shadowOf(a).getResultIntent())) {
                // the screen started before it asked for the result
                System.out.println("result: " + a.getClass().getSimpleName() + " -> " + asker.getClass().getSimpleName()
                        + " " + shadowOf(a).getResultIntent().getExtras());
                shadowOf(asker).receiveResult(new Intent(app, a.getClass()), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            } else if (a.isFinishing() && asker != null && served.add(a)) { // closed with no result: Cancelled, if it was asked for one
                try {
                    shadowOf(asker).receiveResult(new Intent(app, a.getClass()), Activity.RESULT_CANCELED, null);
                    System.out.println("result: " + a.getClass().getSimpleName() + " -> " + asker.getClass().getSimpleName() + " (none)");
                } catch (RuntimeException notAsked) {
                }
            }
        }
    }

    /** A step of the components; false when the line is not one. */
    private boolean component(String step, String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        if (step.equals("home")) { // the user leaves the app for the home screen
            System.out.println("user: presses Home");
            inFront = false;
            running.get(web.class.getName()).pause();
            run(500);
            printOverlays();
        } else if (step.equals("overlay")) { // the user taps the overlay button on screen
            for (View v : overlays())
                if (v.getVisibility() == View.VISIBLE && clickable(v) != null) {
                    System.out.println("user: taps the overlay " + shorten(texts(v)));
                    inFront = true;
                    clickable(v).performClick();
                    break;
                }
        } else if (step.equals("talk")) { // the driver holds push-to-talk, talks and lets go
            Activity a = running.get(com.mk.activities.TTSActivity.class.getName()).get();
            System.out.println("user: holds push-to-talk, talks, lets go");
            a.findViewById(R.id.pushToTalk).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (step.equals("sign")) { // a signature on the signature screen, Done, then Accept
            Activity a = running.get(com.image.Imagine.class.getName()).get();
            System.out.println("user: signs, taps " + a.getString(R.string.SIGN_DONE) + ", then " + a.getString(R.string.SIGN_ACCEPT));
            View done = sign(a);
            done.performClick();
            run(3500);
            done.performClick();
        } else if (step.equals("type")) { // digits on the numeric entry screen, then Continue
            Activity a = running.get(com.mk.activities.EntryActivity.class.getName()).get();
            System.out.println("user: types " + rest + " and taps Continue");
            for (char ch : rest.toCharArray())
                a.findViewById(a.getResources().getIdentifier("keyboard_cell_" + ch, "id", a.getPackageName())).performClick();
            a.findViewById(R.id.entry_continue_button).performClick();
        } else if (step.equals("sms")) { // a text message from a number reaches the phone
            System.out.println("phone: SMS from " + w[0] + ": " + w[1]);
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(app.getPackageName());
            sms.putExtra("pdus", new Object[] { smsPdu(w[0], w[1]) }).putExtra("format", "3gpp");
            app.sendOrderedBroadcast(sms, null);
        } else if (step.equals("push")) { // the push host delivers a message
            System.out.println("push host: message '" + rest + "'");
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("type", "note").putExtra("message", rest).putExtra("alert", "true"), null);
        } else if (step.equals("phone")) { // boot, unlock or screen-off
            String action = rest.equals("boot") ? Intent.ACTION_BOOT_COMPLETED : rest.equals("unlock")
                    ? Intent.ACTION_USER_PRESENT : Intent.ACTION_SCREEN_OFF;
            System.out.println("phone: " + action);
            app.sendBroadcast(new Intent(action));
        } else if (step.equals("alarm")) { // the phone's clock reaches the next alarm the app set
            ShadowAlarmManager clock = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm next = clock.peekNextScheduledAlarm();
            if (next == null) {
                System.out.println("phone: no alarm set");
                return true;
            }
            System.out.println("phone: alarm at " + new Date(next.triggerAtTime) + " (" + clock.getScheduledAlarms().size() + " set)");
            clock.fireAlarm(next);
        } else if (step.equals("widget")) { // the user places the status widget, or looks at it
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            if (widgetId == 0) {
                System.out.println("user: places the DriveLinQ widget on the home screen");
                widgetId = shadowOf(widgets).createWidget(com.mk.widgets.Widget.class, R.layout.widget);
            }
            System.out.println("widget: " + shorten(texts(shadowOf(widgets).getViewFor(widgetId))));
            return true;
        } else {
            return false;
        }
        run(500);
        return true;
    }

    /** The phone's display surface for a SurfaceView (Robolectric's holder has none). */
    @Implements(SurfaceView.class)
    public static class HostSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new android.graphics.SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** The GL surface a TomTom map draws on: HostSurface's holder, and GL threads paused and resumed as Robolectric's own shadow does. */
    @Implements(android.opengl.GLSurfaceView.class)
    public static class HostGLSurface extends HostSurface {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    /** The phone's camera: a picture is a JPEG of its sensor (a grey frame). */
    @Implements(android.hardware.Camera.class)
    public static class HostCamera extends ShadowCamera {
        @RealObject
        private android.hardware.Camera camera;

        @Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                android.hardware.Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF808080);
            frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
            System.out.println("phone: camera takes a picture (" + out.size() + " bytes)");
            if (jpeg != null)
                jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The phone's microphone: a recording is AMR-NB of the driver's voice (silent 20 ms frames) for as long as it ran. */
    @Implements(android.media.MediaRecorder.class)
    public static class HostMicrophone extends ShadowMediaRecorder {
        private long started;

        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            super.stop();
            long frames = (SystemClock.uptimeMillis() - started) / 20;
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                for (long i = 0; i < frames; i++)
                    out.write(new byte[] { 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("phone: the microphone recorded " + frames * 20 / 1000.0 + " s");
        }
    }

    /** The phone's OBB mounting: an .obb is a zip of folders here, mounted by unpacking it. */
    @Implements(android.os.storage.StorageManager.class)
    public static class HostObb extends ShadowStorageManager {
        private static final Map<String, File> mounted = new HashMap<>();

        @Implementation
        protected boolean mountObb(String path, String key, android.os.storage.OnObbStateChangeListener listener) throws IOException {
            File dir = Files.createTempDirectory("obb").toFile();
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new FileInputStream(path))) {
                for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    File f = new File(dir, e.getName());
                    f.getParentFile().mkdirs();
                    if (!e.isDirectory())
                        Files.copy(zip, f.toPath());
                }
            }
            mounted.put(path, dir);
            System.out.println("phone: mounts " + new File(path).getName());
            listener.onObbStateChange(path, android.os.storage.OnObbStateChangeListener.MOUNTED);
            return true;
        }

        @Implementation
        protected String getMountedObbPath(String path) {
            return mounted.containsKey(path) ? mounted.get(path).getPath() : null;
        }

        @Implementation
        protected boolean isObbMounted(String path) {
            return mounted.containsKey(path);
        }
    }

    /** A stroke on the signature screen's pad; returns its Done button. */
    static View sign(Activity a) {
        ViewGroup screen = a.findViewById(R.id.mainlayout);
        View pad = null, done = null;
        for (int i = 0; i < screen.getChildCount(); i++)
            if (screen.getChildAt(i) instanceof com.image.Imagine.MyView)
                pad = screen.getChildAt(i);
            else if (screen.getChildAt(i) instanceof TextView
                    && ((TextView) screen.getChildAt(i)).getText().toString().equals(a.getString(R.string.SIGN_DONE)))
                done = screen.getChildAt(i);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : i == 10
                    ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + 15 * i, 40 + (i % 2) * 30, 0));
        return done;
    }

    /** The windows services added over other apps. */
    private List<View> overlays() {
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                out.add(v);
        return out;
    }

    private void printOverlays() {
        for (View v : overlays())
            if (v.getVisibility() == View.VISIBLE && !texts(v).trim().isEmpty())
                System.out.println("  overlay: " + v.getClass().getSimpleName() + " " + shorten(texts(v)));
    }

    private static View clickable(View v) {
        if (v.isClickable())
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickable(((ViewGroup) v).getChildAt(i)) != null)
                return clickable(((ViewGroup) v).getChildAt(i));
        return null;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + " " : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A GSM SMS-DELIVER PDU from an international number, the text in the 7-bit alphabet. */
    static byte[] smsPdu(String number, String text) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        String digits = number.replace("+", "");
        p.write(0); // no service centre
        p.write(0x04); // SMS-DELIVER
        p.write(digits.length());
        p.write(0x91);
        for (int i = 0; i < digits.length(); i += 2)
            p.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
        p.write(0); // protocol
        p.write(0); // 7-bit alphabet
        for (int b : new int[] { 0x62, 0x21, 0x71, 0x40, 0x05, 0x00, 0x00 }) // 26-12-17 04:50:00 UTC
            p.write(b);
        p.write(text.length());
        int acc = 0, bits = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
                p.write(acc & 0xFF);
        }
        if (bits > 0)
            p.write(acc);
        return p.toByteArray();
    }

    // ---- more components: the lock-screen splash and an external GPS as the installer sets
    //      them, the device picker's buttons, the phone's NMEA sentences and an NFC beam; steps
    //      device, back, nmea, nfc ----

    /**
     * The installer turns on the lock-screen splash for boot, unlock and screen-off (SetItems
     * 1024, 2048, 4096) and names an external GPS in the Peripherals settings, so web logs the
     * receiver's NMEA sentences from its start.
     */
    private void provisionMoreComponents() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putLong(Constants.FLAGS, prefs.getLong(Constants.FLAGS, 0) | 0x1C00L).commit();
        app.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).edit().putLong("GPSType", mkc.drivelinq.peripherals.Peripherals.GPS_TYPE_EXTERNAL).commit();
        System.out.println("installer: lock-screen splash on boot, unlock and screen-off; external GPS, NMEA logged");
    }

    /** A step of the more components; false when the line is not one. */
    private boolean moreComponent(String step, String rest) throws Exception {
        if (step.equals("device")) { // the installer taps OK or Cancel on the device picker
            Activity a = running.get(mkc.drivelinq.peripherals.config.DeviceList.class.getName()).get();
            TextView button = a.findViewById(rest.equals("ok") ? R.id.buttonOk : R.id.buttonCancel);
            System.out.println("installer: taps " + button.getText() + " on the device picker");
            button.performClick();
        } else if (step.equals("back")) { // the user presses Back on the screen in front
            List<ActivityController<? extends Activity>> open = new ArrayList<>(running.values());
            Activity a = open.get(open.size() - 1).get();
            System.out.println("user: presses Back on " + a.getClass().getSimpleName());
            a.onBackPressed();
        } else if (step.equals("nmea")) { // the phone's GPS receiver reports a sentence
            System.out.println("phone: GPS receiver NMEA " + rest);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage(rest + "\r\n",
                    System.currentTimeMillis());
            run(500);
            File log = new File(android.os.Environment.getExternalStorageDirectory(), "nmea.txt");
            List<String> lines = log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
            System.out.println("  nmea.txt: " + lines.size() + " lines" + (lines.isEmpty() ? "" : ", last " + lines.get(lines.size() - 1)));
            return true;
        } else if (step.equals("nfc")) { // a phone running the app beams its message to this one
            android.nfc.NdefMessage msg = new android.nfc.NdefMessage(new android.nfc.NdefRecord[] {
                    android.nfc.NdefRecord.createMime("application/com.example.android.beam", rest.getBytes(StandardCharsets.UTF_8)),
                    android.nfc.NdefRecord.createApplicationRecord("com.example.android.beam") });
            Intent beam = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.example.android.beam")
                    .putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] { msg })
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo to = app.getPackageManager().resolveActivity(beam, 0);
            System.out.println("phone: NFC beam '" + rest + "' from another phone");
            if (to == null) {
                System.out.println("  nothing on the phone takes it");
                return true;
            }
            start(beam.setClassName(to.activityInfo.packageName, to.activityInfo.name));
        } else {
            return false;
        }
        run(500);
        return true;
    }

    // ---- card terminals: the pinpads the operator and the installer give the unit ----

    /** The pinpad's lines already printed. */
    private int pinpadShown;

    /** A step of the card terminals; false when the line is not one. */
    private boolean cardTerminal(String step, String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        if (step.equals("operator")) { // the operator puts a configuration file for the unit at the service
            w[1] = w[1].replace("{services}", serviceUrl); // a page of the services stand-in
            System.out.println("operator: puts " + w[0] + " for the unit at the service: " + w[1]);
            Files.write(new File(SERVICE_DATA, "config/" + w[0]).toPath(), (w[1] + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } else if (step.equals("restart")) { // the driver closes the app, then taps its icon
            System.out.println("user: closes the app");
            for (ActivityController<? extends Activity> c : running.values())
                c.get().finish();
            run(2000);
            System.out.println("user: taps the app's icon");
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        } else if (step.equals("usb")) { // the installer plugs the pinpad in; once asked, the user allows the app to use it
            android.hardware.usb.UsbManager usb = (android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE);
            android.hardware.usb.UsbDevice pinpad = PaymentTest.PinpadUsb.device();
            System.out.println("installer: plugs the " + pinpad.getManufacturerName() + " " + pinpad.getProductName()
                    + " pinpad into the phone's USB port");
            shadowOf(usb).addOrUpdateUsbDevice(pinpad, false);
            app.sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, pinpad));
            run(mkc.drivelinq.cmi.Ingenico.WAIT_AFTER_ATTACHED + 1000);
            System.out.println("user: allows DriveLinQ to use the pinpad");
            shadowOf(usb).addOrUpdateUsbDevice(pinpad, true);
            app.sendBroadcast(new Intent(com.peltanex.UsbCommunicationManager.ACTION_USB_PERMISSION)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, pinpad)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } else if (step.equals("pair")) { // the phone is paired with a Bluetooth device: pair <address> <name>
            android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            android.bluetooth.BluetoothDevice device = bt.getRemoteDevice(w[0]);
            shadowOf(device).setName(w[1]);
            shadowOf(bt).setBondedDevices(Collections.singleton(device));
            System.out.println("phone: paired with Bluetooth device " + w[1] + " " + w[0]);
        } else if (step.equals("wifi")) { // the phone's Wi-Fi scan sees a WPA2 network: wifi <ssid>
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            r.SSID = rest;
            r.BSSID = "02:00:00:00:01:01";
            r.capabilities = "[WPA2-PSK-CCMP][ESS]";
            r.level = -50;
            shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(r));
            System.out.println("phone: Wi-Fi scan sees " + rest);
        } else if (step.equals("pick")) { // the user picks an item of the list dialog on screen
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            int item = Integer.parseInt(rest);
            System.out.println("user: picks '" + d.getListView().getItemAtPosition(item) + "' from '" + shadowOf(d).getTitle() + "'");
            shadowOf(d).clickOnItem(item);
        } else if (step.equals("dialog")) { // the user answers the dialog on screen: ok (its positive button) or cancel (its negative one)
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            android.widget.Button b = d.getButton(rest.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            System.out.println("user: taps '" + b.getText() + "' on '" + shadowOf(d).getTitle() + "'");
            b.performClick();
        } else {
            return false;
        }
        run(500);
        return true;
    }

    // ---- chosen peripherals: the installer picks each device in the app's setup screens and the
    //      start runs its stand-in; steps choose, setting, passthrough, install ----

    /** The stand-in of each device type the installer picks: type, class in stubs.devices, its arguments. */
    private static final String[][] STAND_INS = { { "Centrodyne S620", "CentrodyneMeter" }, { "Pulsar 2030R", "PulsarMeter" },
            { "Pulsar 3x80", "Pulsar3x80Meter" }, { "Centrodyne S160", "ReceiptPrinter", "s160" },
            { "PortI SC30", "ReceiptPrinter", "porti" }, { "Mobile Pro Plus", "ReceiptPrinter", "escpos" },
            { "Blue Bamboo", "ReceiptPrinter", "bluebamboo" }, { "Epson", "ReceiptPrinter", "escpos" },
            { "Rongta", "ReceiptPrinter", "escpos" }, { "TaxiLinQ", "TaxiLinQBox", "meter", "printer" }, { "CURB", "CurbUnit" },
            { "LC Tech", "RelayBoard" }, { "ELM327", "ObdAdapter" }, { "PIM", "PassengerMonitor" } };
    /** Services of the other apps installed on the phone, by component. */
    private final Map<ComponentName, android.os.IBinder> otherApps = new HashMap<>();

    /** Runs the stand-in of a device type on a free localhost port, typed into as name; returns its port. */
    private int runStandIn(String name, String type) throws Exception {
        String[] s = Arrays.stream(STAND_INS).filter(t -> t[0].equals(type)).findFirst().get();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> args = new ArrayList<>(Arrays.asList(s).subList(2, s.length));
        args.add(0, "" + port);
        devices.put(name, standIn(name, "stubs.devices." + s[1], args.toArray(new String[0])));
        Thread.sleep(1500); // it listens
        return port;
    }

    /** A step of the chosen peripherals; false when the line is not one. */
    private boolean chosenPeripheral(String step, String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        if (step.equals("choose")) { // on the device picker: a type of its list, its link (this machine), OK
            Activity a = running.get(mkc.drivelinq.peripherals.config.DeviceList.class.getName()).get();
            ListView types = a.findViewById(R.id.device_types);
            for (int i = 0; i < types.getCount(); i++)
                if (types.getItemAtPosition(i).toString().equals(rest)) {
                    System.out.println("installer: picks '" + rest + "' on the device picker (" + a.getTitle() + ")");
                    types.performItemClick(types.getAdapter().getView(i, null, types), i, types.getItemIdAtPosition(i));
                }
            if (a.isFinishing()) // no device: the picker closes at once
                return true;
            String peripheral = a.getIntent().getStringExtra(mkc.drivelinq.peripherals.config.DeviceList.EXTRA_PERIPHERAL);
            int port = runStandIn(peripheral, rest);
            ((TextView) a.findViewById(R.id.Source)).setText("localhost");
            ((TextView) a.findViewById(R.id.SourcePort)).setText("" + port);
            System.out.println("installer: types the link localhost:" + port + ", taps OK");
            a.findViewById(R.id.buttonOk).performClick();
        } else if (step.equals("setting")) { // setting <name> <value>: the installer sets one of the app's settings
            SharedPreferences prefs = app.getSharedPreferences(w[0].startsWith("Peripherals.") ? "Peripherals"
                    : app.getPackageName(), Context.MODE_PRIVATE);
            String key = w[0].replace("Peripherals.", ""), value = w[1];
            if (value.startsWith("0x")) // flags are turned on
                prefs.edit().putLong(key, prefs.getLong(key, 0) | Long.decode(value)).commit();
            else if (value.matches("\\d+"))
                prefs.edit().putLong(key, Long.parseLong(value)).commit();
            else // a device on this machine: its stand-in's address
                prefs.edit().putString(key, value = "localhost:" + runStandIn(value.toLowerCase(), value)).commit();
            System.out.println("installer: sets " + key + " to " + value);
            return true;
        } else if (step.equals("passthrough")) { // an OBD program on the phone asks the adapter through the app
            long port = app.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).getLong("PassThroughPort", 35000);
            try (Socket client = new Socket("localhost", (int) port)) {
                client.getOutputStream().write((rest + "\r").getBytes(StandardCharsets.ISO_8859_1));
                StringBuilder got = new StringBuilder();
                for (int i = 0; i < 20 && got.indexOf(">") < 0; i++) { // the app forwards it while the phone runs
                    run(250);
                    while (client.getInputStream().available() > 0)
                        got.append((char) client.getInputStream().read());
                }
                System.out.println("OBD program: " + rest + " through the app -> " + got.toString().trim().replaceAll("\\s+", " "));
            }
        } else if (step.equals("install")) { // install taximeter: the software-taximeter app is on the phone
            ComponentName service = new ComponentName("com.welbenix.android.taximeter", "com.welbenix.android.taximeter.TaximeterService");
            android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
            pkg.packageName = service.getPackageName();
            pkg.applicationInfo = new android.content.pm.ApplicationInfo();
            pkg.applicationInfo.packageName = pkg.packageName;
            shadowOf(app.getPackageManager()).installPackage(pkg);
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(service.getClassName()));
            otherApps.put(service, new stubs.devices.TaximeterApp());
            System.out.println("phone: the software-taximeter app is installed");
            return true;
        } else if (step.equals("board")) { // board plug|allow|panic: the MCP2221 bridge board on the phone's USB port
            android.hardware.usb.UsbManager usb = (android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE);
            if (rest.equals("panic")) { // held 2 s (port A's GP1), then let go
                System.out.println("driver: presses the bridge board's panic button");
                stubs.devices.Mcp2221Chip.chip(BOARD[1]).pins[1] = 1;
                run(2000);
                stubs.devices.Mcp2221Chip.chip(BOARD[1]).pins[1] = 0;
            } else { // plugged in, or allowed once the app asked at its start
                System.out.println(rest.equals("plug") ? "installer: plugs the MCP2221 bridge board into the phone's USB port"
                        : "user: allows DriveLinQ to use the bridge board");
                for (String name : BOARD) // its two MCP2221s, vendor 1240, product 221
                    shadowOf(usb).addOrUpdateUsbDevice(PaymentTest.PinpadUsb.usbDevice(name, 1240, 221, "Microchip", "MCP2221", null),
                            rest.equals("allow"));
                app.sendBroadcast(new Intent(rest.equals("plug") ? android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
                        : "com.microchip.android.USB_PERMISSION").putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE,
                        usb.getDeviceList().get(BOARD[1])).putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
            }
        } else {
            return false;
        }
        run(500);
        return true;
    }

    /** The bridge board's MCP2221s by USB device name: port B, then port A (the higher number), whose GP1 is the panic button. */
    private static final String[] BOARD = { "/dev/bus/usb/001/05", "/dev/bus/usb/001/06" };
}
