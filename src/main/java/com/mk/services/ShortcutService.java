/*
 * Floats a draggable button over other apps through WindowManager and lets bound clients drive it
 * with Messenger messages handled by IncomingHandler. Each message either updates the caption and
 * value, picks one of four display modes, toggles visibility or relays a notification to every
 * registered client. A display mode fixes the button's size, colors and saved screen position.
 * Drags store the new position for the current mode in SharedPreferences, and a tap opens the web
 * activity. onCreate must succeed first, because the handlers and setView use the viewLoc,
 * mainView and overlayedButton it creates.
 */
package com.mk.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.mk.activities.QRCodeEncoder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import mkc.drivelinq.R;
import mkc.drivelinq.drivelinq;
import mkc.drivelinq.web;

/**
 * As a Service it is both the touch and click listener of the overlay button, so drags and taps on
 * it arrive in onTouch and onClick.
 */
public class ShortcutService extends Service implements View.OnTouchListener, View.OnClickListener {
	private View topLeftView;
    public static final int ACTIVITY_WEB  = 0;
    public static final int ACTIVITY_MAP  = 1;

    /**
     * Index into viewLoc for the active display mode; it picks which saved position setView
     * applies and which slot a drag updates and persists.
     */
    private int currView = 0;

    /**
     * Display mode indexes 0 to 3 into viewLoc; MIN modes draw small with wrapped width, MAX modes
     * draw large at full width.
     */
    public  static int VIEW_DL_MIN        = 0;
    public  static int VIEW_DL_MAX        = 1;
    public  static int VIEW_ALONE_MIN     = 2;
    public  static int VIEW_ALONE_MAX     = 3;
    /**
     * Size of viewLoc; passing it to setView means the mode is picked from the application state
     * instead of being named.
     */
    public  static int VIEW_COUNT         = 4;

    NotificationManager mNM;
    private Button overlayedButton;
    private int lastX = 0;
    private int lastY = 0;
    private int lastMaxX = 0;
    private int lastMaxY = 0;
    private String mCaption = "";
    private String mValueText = "";
    private String mValueLink = "";
    private Drawable mDraw = null;
    /**
     * Relative text size of the value, set to SMALL_SIZE or MAX_SIZE by setView for the current
     * mode.
     */
    private float mValueSize = SMALL_SIZE;

    /**
     * One saved top-left screen position of the overlay, in pixels, for one display mode.
     */
    public class ViewLocation {
        public int x = 0;
        public int y = 0;
    }
    private ViewLocation[] viewLoc;

    long touchDown = 0;
    /**
     * ArrayList.add accepts the same Messenger twice, and remove drops only its first occurrence.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients

    /**
     * Values of Message.what accepted by IncomingHandler; clients set arg1 for MSG_SHOW and
     * MSG_SET_VIEW and a data Bundle for MSG_SET_VALUE.
     */
    public static final int MSG_REGISTER_CLIENT     = 1001;
    public static final int MSG_UNREGISTER_CLIENT   = 1002;
    public static final int MSG_SET_VALUE           = 1003;
    public static final int MSG_SHOW                = 1004;
    public static final int MSG_NOTIFY              = 1005;
    public static final int MSG_UI_ALLOWED          = 1006;
    public static final int MSG_MOVE_TO             = 1007;
    public static final int MSG_SHRINK              = 1008;
    public static final int MSG_SET_VIEW            = 1009;
    public static final int MSG_PAUSED              = 1010;
    public static final int MSG_RESUMED             = 1011;

    int mValue = 0;

    static public String  EXTRA_LINK     = "link";
    static public String  EXTRA_CAPTION  = "caption";
    static public String  EXTRA_VALUE    = "value";

    /**
     * Relative text size multipliers for the value in the large and small modes; drawText lowers
     * them by 0.5 for values over 30 characters.
     */
    static public float   MAX_SIZE  = 5.0f;
    static public float   SMALL_SIZE  = 1.5f;

    /**
     * Results of getScreenOrientation, decided only by comparing display width and height.
     */
    static public int   ORIENTATION_UNDEFINED = -1;
    static public int   ORIENTATION_PORTRAIT = 1;
    static public int   ORIENTATION_LANDSCAPE = 2;
    static public int   ORIENTATION_SQUARE = 0;


    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Any exception thrown by a case is printed and swallowed, so one bad message does not
         * stop the handler from processing later ones.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        mClients.add(msg.replyTo);
                        break;

                    case MSG_UNREGISTER_CLIENT:
                        mClients.remove(msg.replyTo);
                        break;

                    case MSG_SET_VALUE:
                        ValueUpdate(msg);
                        break;

                    // Both pause and resume pass VIEW_COUNT, so setView chooses the mode from
                    // whether the application has an active activity at that moment.
                    case MSG_PAUSED:
                        setView(VIEW_COUNT);
                        break;

                    case MSG_RESUMED:
                        setView(VIEW_COUNT);
                        break;

                    case MSG_SHRINK:
                        shrink();
                        break;

                    // arg1 above zero asks to show the overlay, but it appears only if there is
                    // text either stored from the last value update or still on the button;
                    // otherwise it is set GONE so it takes no layout space.
                    case MSG_SHOW:
                        int val = msg.arg1;
                        Log.i("ShortcutService", "MSG_SHOW:" + val + " Text:" + mValueText);
                        if ((val > 0) && ((mValueText.length() > 0) || (overlayedButton.getText().length() > 0))) {
                            mainView.setVisibility(View.VISIBLE);
                        } else {
                            mainView.setVisibility(View.GONE);
                        }
                        break;

                    case MSG_SET_VIEW:
                        setView(msg.arg1);
                        break;

                    // Each client is sent a fresh copy made with copyFrom, keeping what, arg1,
                    // arg2, obj and data, rather than the received message, which the handler
                    // still holds while handleMessage runs.
                    case MSG_NOTIFY:
                        for (int i=mClients.size()-1; i>=0; i--) {
                            try {
                                Message msg2 = new Message();
                                msg2.copyFrom(msg);
                                mClients.get(i).send(msg2);
                            } catch (RemoteException e) {
                                // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                                mClients.remove(i);
                            }
                        }
                        break;

                    case MSG_MOVE_TO: {
                        int moveX = msg.arg1;
                        int moveY = msg.arg2;
                        break;
                    }

                    // Unknown codes go to the base Handler.
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    private WindowManager wm;
    private View mainView;
    private boolean moving;
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;

    /**
     * countIntent counts start commands, wrapping above 10000, and calledIntent holds the
     * millisecond time of the last one accepted by handleCommand.
     */
    public int countIntent = 0;
    public long calledIntent = 0;


    public ShortcutService() {
        super();
    }

    /**
     * Starts the web activity with extras Activity=HostComm and Page=strPage, then raises any
     * running task whose base activity name contains "drivelinq".
     */
    public void bringToFront(String strPage)
    {
        Intent hndlr = new Intent(getApplicationContext(), web.class);
        hndlr.putExtra("Activity","HostComm");
        hndlr.putExtra("Page", strPage);
        // FLAG_ACTIVITY_NEW_TASK is needed because the call comes from a Service, which has no
        // activity task of its own; CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT let an existing
        // instance be reused and brought forward.
        hndlr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
                        Intent.FLAG_FROM_BACKGROUND);
        startActivity(hndlr);
        moveToFront("drivelinq");
    }


    /**
     * Acts only on API 11 and above; it lists running tasks and moves to front each one whose base
     * activity short name contains className as a substring, so more than one task can be moved.
     */
    protected void moveToFront(String className) {
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < recentTasks.size(); i++) {
                Log.d("DriveLinQ", "Application executed : " + recentTasks.get(i).baseActivity.toShortString()  + "\t\t ID: " + recentTasks.get(i).id);
                if(recentTasks.get(i).baseActivity.toShortString().indexOf(className) > -1){
                    activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        }
    }

    /**
     * Reads daily usage statistics for roughly the last 16.7 minutes (1000 * 1000 ms) and logs the
     * package with the latest last-used time; it returns nothing and changes no state.
     */
    public void checkFront() {
        UsageStatsManager usm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // Keying by last-used time makes lastKey the newest entry; two entries with the
                // same time overwrite each other and the later one in the list stays.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    Log.d("ShortcutService", "UsageStats:" + usageStats.getPackageName());
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    String topPackageName =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    Log.d("ShortcutService", "Top App:" + topPackageName);
                }
            }
        }
    }

    /**
     * Returns 0 when the raw display is taller than the reported height, otherwise the platform
     * status_bar_height dimension in pixels, or 0 if that resource is not found.
     */
    public int getStatusBarHeight() {
        if (hasOnScreenSystemBar()) {
            return 0;
        } else {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0)
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            return statusBarHeight;
        }
    }

    /**
     * Compares the physical height from getRawHeight, looked up by reflection, with the height
     * reported to apps; a positive difference means system bars take screen space. If reflection
     * fails the raw height stays 0, the difference is negative and the result is false. It also
     * assigns the wm field.
     */
    private boolean hasOnScreenSystemBar() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rawDisplayHeight = 0;
        try {
            Method	 mGetRawH = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception ex) { }
        int UIRequestedHeight = display.getHeight();
        int diff = rawDisplayHeight - UIRequestedHeight;
        return diff > 0;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}

    /**
     * Builds VIEW_COUNT positions and fills them from the package-named preferences file, with 0,0
     * for any mode never dragged, then resets currView to VIEW_ALONE_MIN; the keys must match
     * those written in onTouch on ACTION_UP.
     */
    private void loadViewLocations() {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        viewLoc = new ViewLocation[VIEW_COUNT];
        for (int i=0; i<VIEW_COUNT; i++)
            viewLoc[i] = new ViewLocation();
        Log.i("ShortcutService", "Views:" + viewLoc.length);
        viewLoc[VIEW_DL_MIN].x = prefs.getInt("SC_DL_MIN_X", 0);
        viewLoc[VIEW_DL_MIN].y = prefs.getInt("SC_DL_MIN_Y", 0);
        viewLoc[VIEW_DL_MAX].x = prefs.getInt("SC_DL_MAX_X", 0);
        viewLoc[VIEW_DL_MAX].y = prefs.getInt("SC_DL_MAX_Y", 0);
        viewLoc[VIEW_ALONE_MIN].x = prefs.getInt("SC_ALONE_MIN_X", 0);
        viewLoc[VIEW_ALONE_MIN].y = prefs.getInt("SC_ALONE_MIN_Y", 0);
        viewLoc[VIEW_ALONE_MAX].x = prefs.getInt("SC_ALONE_MAX_X", 0);
        viewLoc[VIEW_ALONE_MAX].y = prefs.getInt("SC_ALONE_MAX_Y", 0);
        currView = VIEW_ALONE_MIN;
    }

	
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            
        	// loadViewLocations overwrites this, so the overlay starts at the VIEW_ALONE_MIN
        	// position.
        	currView = VIEW_DL_MAX;
        	loadViewLocations();
        	
        	Log.i("ShortcutService", "onCreate: OS:" + Build.VERSION.SDK_INT);
        	
        	// API 26 and above require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        	// versions use TYPE_SYSTEM_ALERT.
        	int ovrLy = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        	if (Build.VERSION.SDK_INT >= 26)
        		ovrLy = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        	else
        		ovrLy = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        	// Full-width, content-height window that takes no focus and lets touches outside it
        	// pass to windows below, so apps under the overlay keep working.
        	WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.MATCH_PARENT, 
        		WindowManager.LayoutParams.WRAP_CONTENT, 
        		ovrLy,
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_FULLSCREEN |
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        		PixelFormat.TRANSLUCENT
        	);
        	// TOP|LEFT gravity makes x and y offsets from the screen's top-left corner, the same
        	// frame the saved positions use.
        	parameters.gravity = Gravity.TOP | Gravity.LEFT;
            parameters.x = viewLoc[currView].x;
            parameters.y = viewLoc[currView].y;
            
        	// Inflated with no parent because WindowManager.addView attaches it as its own window.
        	mainView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctrl_shortcut, null);
        	Log.i("ShortcutService", "onCreate: inflate");
            wm.addView(mainView, parameters);
            
        	// The button takes both touch and click so that onTouch can consume the release of a
        	// drag and leave plain taps to onClick.
        	overlayedButton = (Button) mainView.findViewById(R.id.main);
        	overlayedButton.setOnTouchListener(this);
        	overlayedButton.setOnClickListener(this);
        	
        	// A zero-size window pinned at 0,0 whose screen location onTouch reads while dragging.
        	topLeftView = new View(this);
        	WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
        			WindowManager.LayoutParams.WRAP_CONTENT,
        			WindowManager.LayoutParams.WRAP_CONTENT,
        			ovrLy,
        			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        			PixelFormat.TRANSLUCENT);
        	topLeftParams.gravity = Gravity.LEFT | Gravity.TOP;
        	topLeftParams.x = 0;
        	topLeftParams.y = 0;
        	topLeftParams.width = 0;
        	topLeftParams.height = 0;
        	topLeftView.setVisibility(View.VISIBLE);
        	wm.addView(topLeftView, topLeftParams);

        	Log.i("ShortcutService", "lastX:" + lastX + " lastY=" + lastY);
        
        } catch(Exception ex) {
    		ex.printStackTrace();
    		Log.i("ShortcutService", "onCreate: error:" + ex.getMessage());
    		// If inflation worked but addView failed, mainView has no parent; clearing it makes
    		// setView return early and onDestroy skip removal.
    		if ((mainView != null) && (mainView.getParent() == null))
    			mainView = null;
        }
    }

    /**
     * Both overlay windows are removed only when mainView exists, since a failed onCreate leaves
     * it null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainView != null) {
        	wm.removeView(mainView);
        	wm.removeView(topLeftView);
        	mainView = null;
        	topLeftView = null;
        }
    }

    /**
     * ACTION_DOWN records the finger-to-view offset, ACTION_MOVE repositions the window and
     * ACTION_UP saves the final position for the current mode. Returning true consumes the event,
     * so the button's click does not fire.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	
    	boolean propagate = false;
    	int np = event.getPointerCount();
    	
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = System.currentTimeMillis();
        	float curX = event.getRawX();
        	float curY = event.getRawY();

            moving = false;

		    int[] location = new int[2];
            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            mainView.getLocationOnScreen(location);
            
            // Initialize the originalX and originalY with the value obtained above
            originalXPos = location[0];
            originalYPos = location[1];

            // Offset from finger to view corner; e.g. a view at 100,450 and a finger at 300,500
            // give -200,-50, so a later finger at 350,520 places the view at 150,470.
            offsetX = originalXPos - curX;
            offsetY = originalYPos - curY;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    int[] topLeftLocationOnScreen = new int[2];
		    topLeftView.getLocationOnScreen(topLeftLocationOnScreen);

            float curX = event.getRawX();
            float curY = event.getRawY();

		    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mainView.getLayoutParams();

            int newX = (int) (offsetX + curX);
            int newY = (int) (offsetY + curY);

            // Both positions are whole pixels, so the view stays put only while the computed
            // position equals the original exactly; once it differs, moving stays true for the
            // rest of the gesture.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                propagate = false;
            } else {
                moving = true;
                params.x = newX;
                params.y = newY;
			    // Keeps the in-memory position of the current mode in step, so setView uses it
			    // even before ACTION_UP writes preferences.
			    viewLoc[currView].x = params.x;
			    viewLoc[currView].y = params.y;
                wm.updateViewLayout(mainView, params);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Takes the position from where the window actually landed rather than the last
            // computed one, and writes it to both viewLoc and the preference keys for currView.
            int[] location = new int[2];
            mainView.getLocationOnScreen(location);
			
			viewLoc[currView].x = location[0];
			viewLoc[currView].y = location[1];
			
        	SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = prefs.edit();
        	// 0..3: DL_MIN, DL_MAX, ALONE_MIN, ALONE_MAX
        	switch (currView) {
        	// Any currView outside 0 to 3 saves nothing to preferences.
        	case 0:
        		editor.putInt("SC_DL_MIN_X", location[0]);
        		editor.putInt("SC_DL_MIN_Y", location[1]);
        		break;
        	case 1:
        		editor.putInt("SC_DL_MAX_X", location[0]);
        		editor.putInt("SC_DL_MAX_Y", location[1]);
        		break;
        	case 2:
        		editor.putInt("SC_ALONE_MIN_X", location[0]);
        		editor.putInt("SC_ALONE_MIN_Y", location[1]);
        		break;
        	case 3:
        		editor.putInt("SC_ALONE_MAX_X", location[0]);
        		editor.putInt("SC_ALONE_MAX_Y", location[1]);
        		break;
        	}
        	// commit writes the preferences synchronously on this thread before returning.
        	editor.commit();

            // Only a drag that lasted over 200 ms since touch down consumes the release; a short
            // drag or a tap returns false, so the click handler can still run and open the web
            // activity.
            if (moving && (System.currentTimeMillis()-touchDown > 200)) {
            	propagate = true;
            }
        }

    	return propagate;
    }

	@Override
	public void onClick(View v) {
	    bringToFront("");
	}

	/**
	 * Uses the wm field set in onCreate; equal width and height count as square.
	 */
	public int getScreenOrientation() {
		Display display = wm.getDefaultDisplay();
		
		if (display.getWidth() == display.getHeight())
			return ORIENTATION_SQUARE;
		else if (display.getWidth() < display.getHeight())
			return ORIENTATION_PORTRAIT;
		else
			return ORIENTATION_LANDSCAPE;
	}

	
    /**
     * Formats caption and value into one Spannable on the button. A null or empty value clears the
     * button and hides the overlay. A null or empty caption shows as "..." above the value, while
     * a caption of only whitespace shows the value alone.
     */
    public void drawText(String caption, float captionSize, String mValueText, float mValueSizeL, int mBackColorL, Drawable mDrawable)
    {
        String caption_text = "...";
        if ((caption != null) && (caption.length() > 0)) {
            caption_text = caption;
        }

        // The extra 1 covers the newline, so caption spans run from 0 and value spans from
        // caption_len; e.g. caption "Speed" and value "42" give ranges 0 to 6 and 6 to 8.
        int caption_len = caption_text.length()+1;
        int value_len = (mValueText != null) ? mValueText.length() : 0;

        // if long text (more than 30 char) shorten size.
        if (value_len > 30) mValueSizeL = mValueSizeL - 0.5f;

        if ((mValueText == null) || (mValueText.length() <= 0)) 
        {
        	overlayedButton.setCompoundDrawables(null,null, null, null);
            overlayedButton.setBackgroundColor(0);
            overlayedButton.setText("");
            mainView.setVisibility(View.GONE);
        }
        else 
        {
        	overlayedButton.setAllCaps(false);
            overlayedButton.setBackgroundColor(mBackColorL);
            overlayedButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon, 0, 0, 0);
            
        	Spannable wordtoSpan;
        	// Only a non-null caption that trims to nothing takes this path; a null caption falls
        	// to the else branch and uses "...".
        	if ((caption != null) && (caption.trim().length() == 0))
        	{
        		wordtoSpan = new SpannableString(mValueText);
	            wordtoSpan.setSpan(new RelativeSizeSpan(mValueSizeL), 0, mValueText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	else
        	{
	        	wordtoSpan = new SpannableString(caption_text + "\n" + mValueText);
	            // The caption is aligned opposite in both branches; only portrait with a large
	            // value changes the sizes.
	            if (getScreenOrientation() == ORIENTATION_PORTRAIT) 
	            {
	            	wordtoSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, caption_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	// The 4.5 threshold catches MAX_SIZE 5.0 and its shortened 4.5, which drop the
	            	// caption to captionSize minus 0.5 and the value to 3.5 or 3.0; the small
	            	// sizes 1.5 or 1.0 are kept as given.
	            	if (mValueSizeL >= MAX_SIZE - 0.5f)
	            	{
                        wordtoSpan.setSpan(new RelativeSizeSpan(captionSize - 0.5f), 0, caption_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new RelativeSizeSpan(mValueSizeL - 1.5f), caption_len, caption_len + value_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	}
	            	else
	            	{
                        wordtoSpan.setSpan(new RelativeSizeSpan(captionSize), 0, caption_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            	wordtoSpan.setSpan(new RelativeSizeSpan(mValueSizeL), caption_len, caption_len + value_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
	            }
	            else 
	            {
	            	wordtoSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, caption_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new RelativeSizeSpan(captionSize), 0, caption_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	wordtoSpan.setSpan(new RelativeSizeSpan(mValueSizeL), caption_len, caption_len + value_len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
        	}
            
            overlayedButton.setText(wordtoSpan);

            // The button is made visible only when the application has no active activity;
            // otherwise its visibility is left as it was.
            if (((drivelinq) getApplication()).getActiveActivity() == null)
                overlayedButton.setVisibility(View.VISIBLE);
        }
    
    }

    /**
     * Encodes the text as a square QR bitmap half the smaller screen side, e.g. 540 px on a 1080
     * by 1920 display, using integer division that rounds odd sizes down; returns null if encoding
     * throws WriterException.
     */
    private Drawable createQRCode(String mValueText) {
        Drawable draw = null;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point ps = new Point();
        display.getSize(ps);
        int width = ps.x;
        int height = ps.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 1/2;
        
        //Encode with a QR Code image
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(mValueText, null,
                "TEXT_TYPE", 
                BarcodeFormat.QR_CODE.toString(), 
                smallerDimension);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            draw = new BitmapDrawable(this.getResources(), bitmap);
            draw.setBounds(0, 0, smallerDimension, smallerDimension);
		} catch (WriterException e1) {
			e1.printStackTrace();
		}
		return draw;
    }

    /**
     * Sets currView and then asks setView for the small standalone mode, which repositions and
     * redraws the overlay.
     */
    public void shrink() {
        setView(currView=VIEW_ALONE_MIN);
    }

    public void expand() {
        setView(currView=VIEW_ALONE_MAX);
    }
    
    /**
     * Reads caption and value from the message Bundle, loads the icon drawable and redraws in the
     * small standalone mode; an exception is printed, and fields assigned before it keep their new
     * values.
     */
    public void ValueUpdate(Message msg)
    {
        try {
            Bundle bundle = msg.getData();
            mCaption = bundle.getString(EXTRA_CAPTION);
            mValueText = bundle.getString(EXTRA_VALUE);

            mDraw = this.getResources().getDrawable(R.drawable.icon);

            shrink();

            Log.i("ShortcutService", "ValueUpdate:" + mCaption + " " + mValueText);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Picks the display mode, moves the overlay to that mode's saved position and redraws it small
     * or large. viewLoc is read before the mainView check, so loadViewLocations must have run.
     */
    private void setView(int viewCode) {
        drivelinq app = (drivelinq)getApplication();
        Log.d("ShortcutService", "app is on top:" + app.toString());
        // VIEW_COUNT or any larger code selects by application state: VIEW_ALONE_MIN with no
        // active activity, VIEW_DL_MIN otherwise.
        if (viewCode < VIEW_COUNT) 
            currView = viewCode;
        else
            currView = (app.getActiveActivity() == null) ? VIEW_ALONE_MIN : VIEW_DL_MIN;

		int viewX, viewY;
		viewX = viewLoc[currView].x;
		viewY = viewLoc[currView].y;

    	if (mainView == null)
    		return;
    	
    	Log.i("ShortcutService", "SetView[" + currView + "]:" + viewX + " " + viewY + " '" + mValueText + "' Draw:" + ((mDraw != null) ? mDraw.getBounds().toString() : "NULL"));
    	WindowManager.LayoutParams params = (WindowManager.LayoutParams) mainView.getLayoutParams();
    	params.x = viewX;
    	params.y = viewY;
    	// Small modes use a wrapped width and a translucent grey background with alpha AA; large
    	// modes span the full width with opaque black and larger text.
    	if ((currView == VIEW_ALONE_MIN) || (currView == VIEW_DL_MIN))
    	{
    		mValueSize = SMALL_SIZE;
    		drawText(mCaption, 1.0f, mValueText, mValueSize, 0xAA444444, mDraw);        	            
	    	params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    	}
    	else
    	{
    		mValueSize = MAX_SIZE;
    	    drawText(mCaption, 1.5f, mValueText, mValueSize, 0xFF000000, mDraw);
        	params.width = WindowManager.LayoutParams.MATCH_PARENT;
    	}
    	wm.updateViewLayout(mainView, params);
	
	Log.i("ShortcutService", "View:" + mainView.getLeft() + " " + mainView.getTop() + " " + mainView.getRight() + " " + mainView.getBottom());
	// Also moves the view's own bounds to the mode position after the window update.
	mainView.setLeft(viewX);
	mainView.setTop(viewY);

    }
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("ShortcutService", "onStartCommand");
        handleCommand(intent);
        return START_STICKY;
    }

    /**
     * Throttles start commands: one arriving within 1000 ms of the last accepted one is logged and
     * ignored, and calledIntent moves only when a command is accepted. Any exception, such as one
     * from reading extras, is logged.
     */
    private void handleCommand(final Intent intent) {
        try {
        	// The reset comes before the increment, so the count goes from 10001 back to 1.
        	if (countIntent > 10000)
        		countIntent = 0;

        	countIntent++;

        	String activity = intent.getStringExtra("Activity");

            if (System.currentTimeMillis() - calledIntent < 1000) {
                Log.d("ShortcutService", "IGNORE New Intent[" + countIntent + "-" + calledIntent + "]... " + activity);
                return;
            }
            calledIntent = System.currentTimeMillis();
            Log.d("ShortcutService", "New Intent[" + countIntent + "-" + calledIntent + "]... " + activity);
        	
        } catch (Exception e) {
            Log.e("ShortcutService", "NewIntent Error:" + e.getMessage());
		}
    }

    /**
     * Binding returns the Messenger's binder, so clients reach the service only through messages
     * to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ShortcutService", "onBind");
        return mMessenger.getBinder();
    }
}
