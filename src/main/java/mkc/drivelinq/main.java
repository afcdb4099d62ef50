/*
 * Serves as the launch screen that secures runtime and overlay permissions, records the device
 * identity, mounts the view content, shows a logo and then hands off to the web activity. onCreate
 * calls checkAllPermissions, whose results arrive in onRequestPermissionsResult, either from the
 * system, from onActivityResult for the overlay screen, or by a direct call when nothing is
 * missing. initialize runs only once both generalPerms and overlayPerms are true. onResume starts
 * a one-second MyCount, and onPause cancels it. When the timer finishes or the logo is tapped,
 * SelectWebView opens the web activity and this activity finishes. If the web activity already
 * heads a running task, the splash is skipped.
 */
package mkc.drivelinq;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mk.utils.Constants;
import com.mk.utils.OBBMount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mkc.drivelinq.config.Identity;

public class main extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds the "Restart" extra. Only bit 0x1 is tested: it triggers a garbage collection in
     * onCreate and forwards to the web view in NewIntent.
     */
    private long flags = 0;
    private CountDownTimer countDownTimer;
    private TextView info;
    private ImageView img;
    public static String PrevUpdate;
    public static final int OVERLAY_PERMISSION_REQ_CODE = 2;
    public static final Object[] sDataLock = new Object[]{};
    /**
     * Created on first use by ShowWebView and reused afterwards, so every call replaces the "url"
     * extra on the same Intent object.
     */
    private Intent webApp;

    /**
     * Registered on the "DriveLinQ" preferences in onResume and removed in onPause. It rebuilds
     * the status message whichever key changed and sets it through runOnUiThread.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            final String newMessage = getUpdateMessage(main.this, sharedPreferences);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is looked up again here because the info field is assigned only in
                    // initialize, which may not have run yet.
                    TextView info = (TextView) findViewById(R.id.info);
                    info.setText(newMessage);
                }
            });
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NewIntent(intent);
    }

    /**
     * Reads "Restart" into flags. Bundle.getLong gives 0 for a missing key, so only an intent that
     * sets bit 0x1 forwards to the web view and closes this screen. Any exception is swallowed and
     * leaves the activity as it is.
     */
    protected void NewIntent(Intent intent) {
        try { // Get restart flag
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (((flags = extras.getLong("Restart")) & 0x1L) != 0) {
                    System.gc();
                    Log.d("DriveLinQ", "............Main View Starting............");
                    SelectWebView();
                    finish();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A set is used because one process can list several packages and several processes can share
     * one, so each package name appears once. Example: two foreground processes that both list
     * package P yield a single P.
     */
    String[] getActivePackages() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final Set<String> activePackages = new HashSet<>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    /**
     * Compares case-insensitively against the base activity of each task only, so a matching
     * activity that sits above another activity in its task is not found.
     */
    protected Boolean isActivityRunning(String activityClassName) {
        Log.d("DriveLinQ.main", "isActivityRunning: " + activityClassName );
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClassName.equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }
        return false;
    }

    /* Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is built as "<web.PACKAGE_NAME>.web" so it matches the web activity's full
        // class name.
        if (isActivityRunning( String.format( "%s.web", web.PACKAGE_NAME)) ){
            Log.d( "DriveLinQ.main", "Already running ... skip splash screen" );
            SelectWebView();
            finish();
        }
        else {
            // The layout must be set before initialize can find the info and logo views.
            setContentView(R.layout.main);
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                flags = extras.getLong("Restart");
            if ((flags & 0x1L) != 0)
                System.gc();
            setResult(0);
            // When every permission is already held, this can reach initialize synchronously,
            // before onCreate returns.
            checkAllPermissions();
            // The returned count is discarded; the call only writes the permission table to the
            // log.
            getPermissionsByPackageName(getApplicationContext().getPackageName());
        }
    }

    /**
     * Expects the layout to be set. Init stores the identity first. The OBB is mounted under
     * files/config/view before the logo is read from that same directory. If the logo file cannot
     * be opened, the tap listener is never attached, and only the timer leads on.
     */
    private void initialize(){
        try {
            info = (TextView) findViewById(R.id.info);
            img = (ImageView) findViewById(R.id.logo);
            Init();
            new OBBMount(this).mount(getBaseContext().getFilesDir().getAbsolutePath() + "/config/view"); // the OBB's view content
            try { // Load image
                String imageInSD = getBaseContext().getFilesDir().getAbsolutePath() + "/config/view/Images/" + "logo.png"; // Get PNG image
                File f = new File(imageInSD);
                FileInputStream fs;
                fs = new FileInputStream(f);
                img.setImageBitmap(BitmapFactory.decodeStream(fs)); // Set view image
                fs.close();
                img.setOnClickListener(new View.OnClickListener() { // Tap to continue
                    public void onClick(View v) {
                        // Cancelling first keeps MyCount.onFinish from opening the web view a
                        // second time.
                        countDownTimer.cancel();
                        SelectWebView();
                        finish();
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        SharedPreferences prefs = getSharedPreferences(
                "DriveLinQ", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        countDownTimer.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs = getSharedPreferences("DriveLinQ",
                Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // With a total of 1000 ms and a 1000 ms interval, onFinish fires about one second after
        // each resume.
        countDownTimer = new MyCount(1000, 1000).start();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // Handle menu activity
        // Opening the menu stops the countdown so the splash waits while an item is chosen. It is
        // not restarted until the next onResume.
        countDownTimer.cancel();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.init, menu);
        return true;
    }

    /**
     * Fills the resource format with the current update and the last check time, using "N/A" for
     * either key that is absent.
     */
    public static String getUpdateMessage(Context context, SharedPreferences pref) {
        String format = context.getResources()
                .getString(R.string.message_format);
        return String.format(format, pref.getString("PREFS_CUR_UPDATE", "N/A"),
                pref.getString("LAST_CHECK", "N/A"));
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            SelectWebView();
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * The settings items open bundled asset pages. Registration opens the service page returned by
     * Settings.onService.
     */
    public boolean onOptionsItemSelected(MenuItem item) { // Handle menu
        // selections
        switch (item.getItemId()) {
            case R.id.gps: // Show GPS settings page
                ShowWebView("file:///android_asset/GPS.htm");
                break;
            case R.id.view:
                Toast.makeText(this, "Interface", Toast.LENGTH_SHORT).show();
                break;

            case R.id.network: // Show Network settings page
                ShowWebView("file:///android_asset/Network.htm");
                break;

            case R.id.registration: // Show Web Activity
                ShowWebView(mkc.drivelinq.config.Settings.onService(getSharedPreferences(getPackageName(), MODE_PRIVATE), Constants.getServiceURL() + "Registration.aspx"));
                break;

            case R.id.ident: // Show Vehicle page
                ShowWebView("file:///android_asset/Vehicle.htm");
                break;
            default:
                // An unknown item without a submenu just shows its title. One with a submenu
                // returns false so the framework handles it.
                if (!item.hasSubMenu())
                    Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
                else
                    return false;
        }
        return true;
    }

    /**
     * A DeviceUUID is generated only while none is stored, so it stays the same across launches.
     * "Model" and "Manufacturer" are rewritten on every call; "Model" holds Build.FINGERPRINT.
     * commit writes synchronously. The method always returns true.
     */
    public boolean Init() {
        SharedPreferences Prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String DevUUID = Prefs.getString("DeviceUUID", "");
        SharedPreferences.Editor prEditor = Prefs.edit();
        if (DevUUID.length() == 0) {// If no device UUID stored yet do new Identification
            DevUUID = new Identity(getBaseContext(), getContentResolver()).deviceUUID.toString();
            prEditor.putString("DeviceUUID", DevUUID);
        }
        prEditor.putString("Model", Build.FINGERPRINT);
        prEditor.putString("Manufacturer", Build.MANUFACTURER);
        prEditor.commit();
        return true;
    }

    public void ShowWebView(String uri) { // Display embedded web browser window
        Bundle extras = new Bundle();
        extras.putString("url", uri);
        if (webApp == null)
            webApp = new Intent(getApplicationContext(), web.class);
        webApp.putExtras(extras);
        // setFlags replaces any earlier flags on the reused Intent. REORDER_TO_FRONT brings an
        // existing web activity forward instead of stacking a new one, and addFlags then adds the
        // no-animation flag.
        webApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        webApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (webApp != null)
            startActivity(webApp);
    }

    /**
     * A non-empty "Company" selects the local caution page. Otherwise the environment code is set
     * before the service URL is built.
     */
    public void SelectWebView() { // If unregistered load registration form from
        // WEB, if registered load caution page
        SharedPreferences Prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE); // Get preferences
        if (Prefs.getString("Company", "").length() > 0) // Show caution if license exists
            ShowWebView("file:///android_asset/Caution.htm");
        else {
            String env = Prefs.getString("Environment", "PROD"); // Set environment code
            // The order of the checks matters: a value containing both "LIVE" and "INSTALL" maps
            // to 0. The default "PROD" contains neither and maps to 2.
            if (env.contains("LIVE"))
                Constants.setEnvironment(0);
            else if (env.contains("INSTALL"))
                Constants.setEnvironment(1);
            else
                Constants.setEnvironment(2);
            ShowWebView(mkc.drivelinq.config.Settings.onService(getSharedPreferences(getPackageName(), MODE_PRIVATE), Constants.getServiceURL() + "Registration.aspx"));
        }
    }

    /**
     * Maps the package name to the label of each launcher activity. A package with several
     * launcher activities keeps the label of the last one seen.
     */
    protected HashMap<String, String> getInstalledPackages() {
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
        HashMap<String, String> installedPackages = new HashMap<>();

        for (ResolveInfo resolve : pkgAppsList){
            ActivityInfo ainfo = resolve.activityInfo;
            installedPackages.put( ainfo.applicationInfo.packageName, (String)pm.getApplicationLabel( ainfo.applicationInfo));
        }
        return installedPackages;
    }

    /**
     * Logs a numbered table such as "1. [ + ] perm" or "2. [ - ] perm". denied starts at -1 and
     * rises for each denied permission matching location, phone state or storage read. It returns
     * -1 when none is denied, and 1 when two are. After an exception the count reached so far is
     * returned.
     */
    protected int getPermissionsByPackageName(String packageName){
        PackageManager pm = getPackageManager();
        StringBuilder result = new StringBuilder();
        int perms = 1;
        int denied = -1;
        PackageInfo pi = null;
        try {

            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pi.requestedPermissions.length; i++) {
                String permission = pi.requestedPermissions[i];
                result.append( (perms++) + ". ");
                if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    result.append( "[ + ]" );
                } else {
                    result.append( "[ - ]" );

                    if( permission.contains(  "android.permission.ACCESS_FINE_LOCATION") ||
                        permission.contains( "android.permission.READ_PHONE_STATE") ||
                        permission.contains( "android.permission.READ_EXTERNAL_STORAGE"))
                            denied++;
                }
                result.append( " " + permission + "\n");
            }
            Log.d( "Permissions", result.toString() );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return( denied );
    }

    private void tryToShowAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

    /**
     * These nine permissions are both checked and requested. Any one missing leads to a request,
     * and any denial closes the activity.
     */
    String[] itemsToAsk =
            {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.USE_SIP
            };

    /**
     * Stops at the first missing permission but then requests the whole list, and returns false
     * whenever a request goes out. Below Android M it always returns true.
     */
    private boolean checkPermissions(){
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int i=0;
            for(; i<itemsToAsk.length;i++){
                if( !checkPermission( itemsToAsk[i])){
                    granted = false;
                    break;
                }
            }
            if(i!=itemsToAsk.length) {
                Log.d("DriveLinQ", "requestPermissions: " + itemsToAsk[i]);
                ActivityCompat.requestPermissions(this, itemsToAsk, PERMISSION_REQUEST_CODE);
                granted = false;
            }
        }
        else
            granted = true;
        return( granted);
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    boolean generalPerms = false;
    boolean overlayPerms = false;

    /**
     * On API 23+ without overlay rights, the settings screen opens and its answer arrives through
     * onActivityResult. Meanwhile the runtime request can also be pending, since both requests go
     * out in this one call.
     */
    protected void checkAllPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        for (final String perm : itemsToAsk) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(perm);
        }
        if (Build.VERSION.SDK_INT >= 23)
            if (!Settings.canDrawOverlays(this))
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
            else
                overlayPerms = true;
        else
            overlayPerms = true;

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
        }
        else {
            // With nothing missing, an all-granted result is fed to onRequestPermissionsResult so
            // that initialize is reached by the same path. Zero equals
            // PackageManager.PERMISSION_GRANTED.
            int[] perms = new int[itemsToAsk.length];
            Arrays.fill( perms, 0);
            onRequestPermissionsResult( PERMISSION_REQUEST_CODE, itemsToAsk, perms);
        }
    }

    /**
     * The overlay settings screen answers here; its answer joins the permission results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored. Whether the grant happened is read fresh
        // from canDrawOverlays.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE)
            onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    new int[]{Settings.canDrawOverlays(this) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // One denied entry is enough to show its name, finish and return before either
                // flag is set.
                for (int i = permissions.length - 1; i >= 0; --i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText( this, "Required permission '" + permissions[i]
                                                                      + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                generalPerms = true;
                break;

            case OVERLAY_PERMISSION_REQ_CODE:
                // A refused overlay leaves overlayPerms false, so initialize never runs.
                if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    overlayPerms = true;
                break;
        }
        // Either result may arrive first. The second to arrive sets the remaining flag and
        // triggers initialize.
        if( generalPerms && overlayPerms ){
            initialize();
        }
    }
}
