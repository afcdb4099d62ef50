package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mk.activities.EntryActivity;
import com.mk.activities.PictureActivity;
import com.mk.activities.RequestManager;
import com.mk.activities.TTSActivity;
import com.mk.receivers.ReceiverAlarm;
import com.mk.receivers.ReceiverNMEAMessage;
import com.mk.services.AudioService;
import com.mk.services.InputService;
import com.mk.services.LocalService;
import com.mk.services.MeterViewService;
import com.mk.services.ShortcutService;
import com.mk.tracker.Tracker;
import com.mk.tracker.service.gps.GPSLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The components around web as it starts and binds them: the GPS logger, the message hub and
 * the overlays get their binders, the screens web opens are built from the intents it sends,
 * and what they send back goes to web as a new intent. The phone's surface, camera and OBB
 * mounting are Start's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Start.HostSurface.class, Start.HostCamera.class, Start.HostObb.class })
public class ComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ActivityController<web> screen;
    private web w;

    @Before
    public void start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        ShadowSettings.setCanDrawOverlays(true);
        for (Class<? extends Service> c : List.of(GPSLogger.class, LocalService.class, MeterViewService.class,
                ShortcutService.class, InputService.class)) {
            ServiceController<? extends Service> s = Robolectric.buildService(c).create();
            services.add(s);
            Intent i = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, c), s.get().onBind(i));
        }
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
        idle(2000);
    }

    @After
    public void stop() {
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services)
            s.destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "config/logs/drivelinq.log").toPath()),
                StandardCharsets.ISO_8859_1);
    }

    /** The next screen web (or a screen it opened) started. */
    private Intent next() {
        idle(100);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    @Test
    public void amountTypedOnTheEntryScreenGoesOutAsACode() throws Exception {
        w.getItem("entry:200", "");
        EntryActivity e = Robolectric.buildActivity(EntryActivity.class, next()).setup().get();
        idle(100);
        // Each key is a cent, so the leading 0 adds nothing.
        for (char ch : "0950".toCharArray())
            e.findViewById(e.getResources().getIdentifier("keyboard_cell_" + ch, "id", e.getPackageName())).performClick();
        e.findViewById(R.id.entry_continue_button).performClick();
        Intent back = next();
        assertEquals("com.mk.activities.EntryActivity", back.getStringExtra("Activity"));
        screen.newIntent(back);
        assertTrue(log(), log().contains("Sending Code message:950"));
    }

    @Test
    public void amountKeyedDigitByDigitCountsEachDigitAsACent() throws Exception {
        w.getItem("entry:200", "");
        EntryActivity e = Robolectric.buildActivity(EntryActivity.class, next()).setup().get();
        idle(100);
        TextView amount = e.findViewById(R.id.entry1);
        for (char ch : "950".toCharArray())
            e.findViewById(e.getResources().getIdentifier("keyboard_cell_" + ch, "id", e.getPackageName())).performClick();
        assertEquals("$9.50", amount.getText().toString());
        e.findViewById(R.id.keyboard_cell_delete).performClick();
        assertEquals("$0.95", amount.getText().toString());
    }

    @Test
    public void pictureFromTheCameraIsKeptByWeb() throws Exception {
        w.TakeAPicture("receipt", "");
        ActivityController<RequestManager> asker = Robolectric.buildActivity(RequestManager.class, next()).setup();
        Intent forPicture = shadowOf(asker.get()).getNextStartedActivityForResult().intent;
        PictureActivity p = Robolectric.buildActivity(PictureActivity.class, forPicture).setup().get();
        SurfaceView preview = p.findViewById(R.id.preview);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceChanged(preview.getHolder(), 0, 640, 480);
        java.lang.reflect.Field f = PictureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        shadowOf((android.hardware.Camera) f.get(p)).invokePreviewCallback(new byte[16]);
        idle(1100);
        for (long end = System.currentTimeMillis() + 5000; !p.isFinishing() && System.currentTimeMillis() < end; )
            idle(50);
        shadowOf(asker.get()).receiveResult(forPicture, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        screen.newIntent(next());
        File[] kept = new File(app.getFilesDir(), "config/logs").listFiles((d, n) -> n.startsWith("receipt_"));
        assertEquals(1, kept.length);
        assertTrue(kept[0].length() > 0);
    }

    @Test
    public void voiceRequestOpensPushToTalkThatSaysIt() {
        w.comm.sendVoiceRequest("1");
        Intent talk = next();
        assertEquals("Talk to office", talk.getStringExtra(TTSActivity.TAG_TEXT));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ActivityController<TTSActivity> t = Robolectric.buildActivity(TTSActivity.class, talk).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Talk to office", shadowOf(tts).getLastSpokenText());
        // Released, the push-to-talk button closes the screen.
        t.get().findViewById(R.id.pushToTalk).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(t.get().isFinishing());
    }

    /** The overlay windows the services added, with the texts they show. */
    private String overlays() {
        StringBuilder sb = new StringBuilder();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                sb.append(shown(v)).append('|');
        return sb.toString();
    }

    private static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += shown(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void awayFromWebTheShortcutShowsTheStateAndItsTapBringsWebBack() {
        screen.pause();
        idle(100);
        assertTrue(overlays(), overlays().contains("DriveLinQ"));
        ((ShortcutService) services.get(3).get()).onClick(null);
        Intent back = next();
        assertEquals("HostComm", back.getStringExtra("Activity"));
        screen.newIntent(back).resume();
        idle(100);
        assertFalse(overlays(), overlays().contains("DriveLinQ"));
    }

    @Test
    public void awayWithTheMeterOnTheFloatingMeterShowsTheFare() {
        w.st.now.iMtrState = mkc.drivelinq.cmi.CmiInterface.METER_ON;
        screen.pause();
        idle(100);
        assertTrue(overlays(), overlays().contains(w.string(R.string.JOB_FARE)));
        assertFalse(overlays(), overlays().contains("DriveLinQ"));
    }

    @Test
    public void gpsLoggerTracksTheTripAndTheOdometerReachesWeb() throws Exception {
        Intent track = new Intent(Tracker.INTENT_START_TRACKING).setPackage(app.getPackageName()).putExtra("track_id", 7L);
        app.sendBroadcast(track);
        idle(100);
        assertTrue(w.gpsLogger.isTracking());
        for (double lat : new double[] { 51.5000, 51.5010, 51.5020 }) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(-0.12);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            w.gpsLogger.onLocationChanged(l);
            Thread.sleep(1100); // the logger takes a fix a second (wall clock)
        }
        assertEquals(222, w.gpsLogger.getRunningDistance(), 2);
        // The logger starts the hub with the odometer; the hub tells web, which keeps it.
        Intent odo = shadowOf(app).getNextStartedService();
        while (!odo.getComponent().getClassName().equals(LocalService.class.getName()) || !odo.hasExtra("VehicleOdometer"))
            odo = shadowOf(app).getNextStartedService();
        ((ServiceController<LocalService>) services.get(1)).withIntent(odo).startCommand(0, 1);
        idle(100);
        assertEquals(111, w.st.now.Reading.VehOdo, 2);
    }

    @Test
    public void sunAlarmsSetAtTheFirstFixComeBackAsDayAndNight() throws Exception {
        w.setSunAlarms(51.5, -0.12);
        ShadowAlarmManager clock = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, clock.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : clock.getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            new ReceiverAlarm().onReceive(app, fired);
            screen.newIntent(next());
        }
        assertTrue(log().contains("Sunrise: day") && log().contains("Sunset: night"));
    }

    @Test
    public void smsFromAListedNumberReachesWebAndOthersDoNot() throws Exception {
        Files.write(new File(app.getFilesDir(), "config/sms.xml").toPath(),
                "<List type=\"sms\"><Phone number=\"5550100\" text=\"Office\"/></List>".getBytes(StandardCharsets.UTF_8));
        for (String from : new String[] { "+15550199", "+15550100" }) {
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(app.getPackageName())
                    .putExtra("pdus", new Object[] { Start.smsPdu(from, "Call the office") }).putExtra("format", "3gpp");
            app.sendOrderedBroadcast(sms, null);
            idle(100);
        }
        Intent in = next();
        assertEquals("Office", in.getStringExtra("source"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        screen.newIntent(in);
        idle(100);
        assertEquals("Office: Call the office", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageWhileWebIsInFrontIsShownThere() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, web.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "note").putExtra("message", "Road closed"), null);
        idle(100);
        Intent work = shadowOf(app).getNextStartedService();
        while (!work.getComponent().getClassName().equals(com.mk.services.GcmIntentService.class.getName()))
            work = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(com.mk.services.GcmIntentService.class, work).create().handleIntent();
        idle(100);
        assertEquals("Road closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootUnlockAndScreenOffOpenTheLockScreenSplash() {
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF }) {
            app.sendBroadcast(new Intent(action));
            Intent splash = next();
            assertEquals(sneakpreview.class.getName(), splash.getComponent().getClassName());
            assertEquals(action, splash.getStringExtra("action"));
        }
    }

    @Test
    public void tripReportIsZippedAndUploadedSigned() throws Exception {
        stubs.services.ServiceHost host = new stubs.services.ServiceHost(0, new File(app.getCacheDir(), "services"));
        host.start();
        try {
            app.getSharedPreferences(app.getPackageName(), 0).edit().putString("UrlEventRecording", host.url() + "events/")
                    .putString("Company", "Start Cabs")
                    .putLong("SetItems3", 0x100000L).commit(); // every report is kept, not only card payments
            w.pReporter.TripStartEvent(1001, 7);
            w.pReporter.TripDoneEvent();
            File stored = new File(host.data, "events");
            for (long end = System.currentTimeMillis() + 15000; stored.list() == null && System.currentTimeMillis() < end; )
                Thread.sleep(200);
            String[] zips = stored.list();
            assertEquals(1, zips.length);
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.FileInputStream(new File(stored, zips[0])))) {
                assertTrue(zip.getNextEntry().getName().startsWith(w.set.getDriverID() + "_"));
                String report = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(report, report.contains("id=\"trip\"") && report.contains("\"start\"") && report.contains("\"done\""));
            }
            // With only card payments kept, a card payment's report is kept, also when it is read
            // back from its backup after a restart.
            app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("SetItems3", 0).commit();
            mkc.drivelinq.transactions.Transaction card = new mkc.drivelinq.transactions.Transaction();
            card.TransSubType = mkc.drivelinq.transactions.Transaction.TRANS_SUB_TYPE_CREDIT;
            card.POSResp = mkc.drivelinq.transactions.Transaction.RESP_APPROVED;
            w.pReporter.TripStartEvent(1002, 8);
            w.pReporter.PaymentDoneEvent(card);
            new com.mk.events.EventsReporter(w).TripDoneEvent();
            for (long end = System.currentTimeMillis() + 15000; stored.list().length < 2 && System.currentTimeMillis() < end; )
                Thread.sleep(200);
            assertEquals(2, stored.list().length);
        } finally {
            host.stop();
        }
    }

    @Test
    public void soundPlaysThroughTheAudioServiceUntilStopped() throws Exception {
        File offer = new File(app.getFilesDir(), "config/view/sounds/offer.wav"); // a custom sound goes to the service
        offer.getParentFile().mkdirs();
        Files.write(offer.toPath(), new byte[44]);
        JavaScriptInterface js = (JavaScriptInterface) shadowOf(w.webView).getJavascriptInterface("DriveLinQ");
        js.playSound("FareOffer");
        Intent play = shadowOf(app).getNextStartedService();
        while (!"com.mk.action.PLAY".equals(play.getAction())) // a stop of what played before comes first
            play = shadowOf(app).getNextStartedService();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("FILE")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.withIntent(play).startCommand(0, 1);
        idle(100);
        java.lang.reflect.Field f = AudioService.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) f.get(audio.get());
        assertTrue(player.isPlaying() && player.isLooping());
        audio.withIntent(new Intent(app, AudioService.class).setAction("com.mk.action.STOP")).startCommand(0, 2);
        assertFalse(player.isPlaying());
    }

    @Test
    public void widgetShowsTheStatusTheAppSends() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(com.mk.widgets.Widget.class, R.layout.widget);
        w.st.updateStatusWidget(app, "Logged in");
        idle(100);
        assertEquals("Logged in", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_top)).getText().toString());
    }

    @Test
    public void localWebServesTheContentFolderAndNothingAboveIt() throws Exception {
        File page = new File(app.getFilesDir(), "config/view/en/Menu.htm");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>menu</html>".getBytes(StandardCharsets.UTF_8));
        try (java.io.InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://mkc.drivelinq.localweb/en/Menu.htm"))) {
            assertEquals("<html>menu</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            app.getContentResolver().openInputStream(Uri.parse("content://mkc.drivelinq.localweb/../drivelinq.log"));
            throw new AssertionError("a parent folder was served");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void nmeaSentencesAreLoggedAndTheLogRotatesAt4MiB() throws Exception {
        ReceiverNMEAMessage nmea = new ReceiverNMEAMessage(app, false, mkc.drivelinq.peripherals.Peripherals.COMM_TYPE_NONE, "", 1);
        File log = new File(android.os.Environment.getExternalStorageDirectory(), "nmea.txt");
        nmea.onNmeaMessage("$GPGGA,050000,5130.43,N,00007.65,W,1,08,0.9,10,M,,,,*47\r\n", 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII).startsWith("$GPGGA,050000"));
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(log, "rw")) {
            big.setLength(4 * 1024 * 1024);
        }
        nmea.onNmeaMessage("$GPRMC,050001\r\n", 0);
        assertEquals("$GPRMC,050001\r\n".length(), log.length());
        assertTrue(new File(log.getParentFile(), "old_nmea.txt").length() >= 4 * 1024 * 1024);
    }

    @Test
    public void numberPadTypesAndDeletesDigits() throws Exception {
        com.mk.utils.NumberPad pad = Robolectric.buildService(com.mk.utils.NumberPad.class).create().get();
        assertNotNull(pad.onCreateInputView());
        android.widget.EditText field = new android.widget.EditText(w);
        java.lang.reflect.Field started = android.inputmethodservice.InputMethodService.class.getDeclaredField("mStartedInputConnection");
        started.setAccessible(true); // the input connection the phone hands the keyboard for the field in focus
        started.set(pad, field.onCreateInputConnection(new android.view.inputmethod.EditorInfo()));
        for (int code : new int[] { '1', '2', '3', android.inputmethodservice.Keyboard.KEYCODE_DELETE, '5' })
            pad.onKey(code, null);
        assertEquals("125", field.getText().toString());
    }

    @Test
    public void exitTakesTheLauncherOffTheHomeScreen() {
        Robolectric.buildActivity(exit.class).setup();
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".launcher")));
    }

    @Test
    public void mainMountsTheObbAndShowsItsLogo() throws Exception {
        File obb = new File(android.os.Environment.getExternalStorageDirectory(), "drivelinq.obb");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(obb))) {
            for (String name : new String[] { "Images/logo.png", "css/common.css", "other/skip.txt" }) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(name.endsWith(".png") ? Files.readAllBytes(new File("src/main/obb/Images/logo.png").toPath()) : name.getBytes(StandardCharsets.UTF_8));
            }
        }
        main m = Robolectric.buildActivity(main.class).setup().get(); // permissions and overlays granted
        android.graphics.drawable.Drawable logo = ((android.widget.ImageView) m.findViewById(R.id.logo)).getDrawable();
        assertEquals(96, ((android.graphics.drawable.BitmapDrawable) logo).getBitmap().getWidth());
        File view = new File(app.getFilesDir(), "config/view");
        assertTrue(new File(view, "css/common.css").isFile());
        assertFalse(new File(view, "other").exists());
    }

    @Test
    public void signatureForTheJobComesBackToWeb() throws Exception {
        w.saveMap(null, com.map.MapControl.SNAPSHOT_FOR_SIGN, 5, "Pickup", false, "1 Main St");
        com.image.Imagine pad = Robolectric.buildActivity(com.image.Imagine.class, next()).setup().get();
        idle(600);
        View done = Start.sign(pad);
        done.performClick();
        idle(3000);
        done.performClick(); // now Accept
        Intent back = next();
        assertEquals("com.image.Imagine", back.getStringExtra("Activity"));
        assertTrue(new File(back.getStringExtra(com.image.Imagine.TAG_FULL_PATH)).length() > 0);
        screen.newIntent(back);
        assertTrue(log().contains("Signature " + back.getStringExtra(com.image.Imagine.TAG_FILE_NAME)));
    }

    @Test
    public void messageBeamedByAnotherPhoneIsShown() {
        android.nfc.NdefMessage msg = new android.nfc.NdefMessage(new android.nfc.NdefRecord[] {
                android.nfc.NdefRecord.createMime("application/com.example.android.beam", "Beam me up!".getBytes(StandardCharsets.UTF_8)) });
        Intent beam = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.example.android.beam")
                .putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] { msg });
        assertEquals(com.mk.activities.Beam.class.getName(), app.getPackageManager().resolveActivity(beam, 0).activityInfo.name);
        com.mk.activities.Beam b = Robolectric.buildActivity(com.mk.activities.Beam.class, beam).setup().get();
        assertEquals("Beam me up!", ((TextView) b.findViewById(R.id.textView)).getText().toString());
    }
}
