/*
 * Runs a floating overlay window that shows a running total and, in a larger layout, up to four
 * captioned values plus preset and version lines, all fed by Messages sent to a bound Messenger.
 * Clients bind, register a reply Messenger and push values with MSG_SET_VALUE; ValueUpdate stores
 * them in fields, and setView picks one of four layouts, places the window from viewLoc and
 * redraws the buttons through drawText and drawOneLineText. Dragging any button moves the window
 * and, on release, saves that layout's position to shared preferences, which loadViewLocations
 * reads back in onCreate. A click toggles between the small and large layouts and then starts the
 * web activity.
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
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import mkc.drivelinq.R;
import mkc.drivelinq.drivelinq;
import mkc.drivelinq.web;

public class MeterViewService extends Service implements View.OnTouchListener, View.OnClickListener {

    /**
     * Counts intents handled by handleCommand; it goes back to 0 once past 10000, so the logged
     * count stays small.
     */
    public int countIntent = 0;
    /**
     * Time in milliseconds of the last intent that handleCommand accepted; intents arriving less
     * than 1000 ms later are dropped.
     */
    public long calledIntent = 0;

	static public final String MeterView_SERVICE = "com.mk.services.MeterViewService";
	
			
	static public final int ACTIVITY_WEB = 0;
	static public final int ACTIVITY_MAP = 1;
	
	/**
	 * Index constants into viewLoc and the layout codes that setView takes. VIEW_AS_IS tells
	 * MSG_SHOW to keep the current layout. VIEW_COUNT is both the array size and, passed to
	 * setView, the request to choose a layout from the app state.
	 */
	static public int VIEW_AS_IS = -1;
	static public int VIEW_DL_MIN = 0;
	static public int VIEW_DL_MAX = 1;
	static public int VIEW_ALONE_MIN = 2;
	static public int VIEW_ALONE_MAX = 3;
	static public int VIEW_COUNT = 4; 

	
	static public final int MSG_SET_VIEW = 1009;
	static public final int MSG_SHRINK = 1008;
	static public final int MSG_SHOW = 1004;
	static public final int MSG_NOTIFY = 1005;
	static public final int MSG_UI_ALLOWED = 1006;
	static public final int MSG_MOVE_TO = 1007;
	
	static public final int MSG_PAUSED = 1010;
	static public final int MSG_RESUMED = 1011;

	static public final int MSG_REGISTER_CLIENT = 1001;
	static public final int MSG_UNREGISTER_CLIENT = 1002;	
	static public final int MSG_SET_VALUE = 1003;
	
	/**
	 * Bundle keys that ValueUpdate reads from MSG_SET_VALUE messages.
	 */
	static public String EXTRA_TO_SHOW = "show";
	static public String EXTRA_CAPTION = "caption";
	static public String EXTRA_TOTAL = "total";
	static public String EXTRA_VALUE1 = "value1";
	static public String EXTRA_CAPTION1 = "caption1";
	static public String EXTRA_VALUE2 = "value2";
	static public String EXTRA_CAPTION2 = "caption2";
	static public String EXTRA_VALUE3 = "value3";
	static public String EXTRA_CAPTION3 = "caption3";
	static public String EXTRA_EXPAND = "expandable";
	static public String EXTRA_VALUE4 = "value4";
	static public String EXTRA_CAPTION4 = "caption4";	
	static public String EXTRA_PRESET = "preset";	
	static public String EXTRA_VERSION = "version";	
	
	
	/**
	 * Saved top-left window position, in pixels, for one layout.
	 */
	public class ViewLocation {
		public int x = 0;
		public int y = 0;
	}
	/**
	 * Values returned by getScreenOrientation, found by comparing the display width with its
	 * height.
	 */
	public static int ORIENTATION_UNDEFINED = -1;
	public static int ORIENTATION_PORTRAIT = 1;
	public static int ORIENTATION_SQUARE = 0;
	public static int ORIENTATION_LANDSCAPE = 2;

	/**
	 * One position per layout, indexed by VIEW_DL_MIN through VIEW_ALONE_MAX. It is filled by
	 * loadViewLocations and updated while the window is dragged.
	 */
	private ViewLocation[] viewLoc;
	
	NotificationManager mNM;
	/**
	 * Difference between the window origin and the raw touch point, taken at ACTION_DOWN so that
	 * moves keep the grab point under the finger.
	 */
	private float offsetX, offsetY;
	private int originalXPos;
	private int originalYPos;
    private boolean moving;
    /**
     * Zero-sized overlay window at the screen origin. It is added in onCreate and removed with
     * mainView in onDestroy.
     */
    private View topLeftView;
    private View mainView;
    private Button buttonFARE;
    private Button buttonEXTRAS;
    private Button buttonTAX;
    private Button buttonRATE;
    private Button buttonVER;
    private Button buttonPRESET;
    private WindowManager wm;
    /**
     * Layout shown now. setView, shrink and expand change it, and onTouch uses it to decide which
     * saved position to update.
     */
    private int currView = VIEW_DL_MIN;
    
    /**
     * Fallback positions from older preference keys, used to fill any view location still saved as
     * zero.
     */
    private int lastX = 0;
    private int lastY = 0;
    private int lastMaxX = 0;
    private int lastMaxY = 0;
    
    /**
     * Once set to true by setView it is never cleared, so the large layouts stay reachable from
     * then on.
     */
    private Boolean mExpandable = false;
    
	private String mCaption1 = "";
	private String mValueText1 = ""; 
	private String mCaption2 = "";
	private String mValueText2 = "";
	private String mCaption3 = "";
	private String mValueText3 = "";
	private String mCaption4 = "";
	private String mValueText4 = "";
	private String mCaption = "";
	private String mValueTotal = "";
	private String mPreset = "";
	private String mVersion = "";
	private Drawable mDraw = null;
    /**
     * Relative text sizes: MAX_SIZE marks the large layouts and SMALL_SIZE the small ones.
     * mValueSize holds whichever was last applied, and onClick and onConfigurationChanged test it
     * to learn the current mode.
     */
    public float MAX_SIZE = 3.3f;
    public float SMALL_SIZE = 5.5f;
    private float mValueSize = MAX_SIZE;
    /**
     * Target width in pixels for the main value text; setView recomputes it from the screen width
     * on every layout.
     */
    private float mFareSize = 400.0f;
	/**
	 * When true, setView keeps the preset relative sizes instead of fitting the text to mFareSize.
	 * It is read from preferences by getFixedSize.
	 */
	private boolean isFixedSize = false;
    
    /**
     * Time of the last ACTION_DOWN, used by onTouch to tell a drag apart from a quick tap.
     */
    long touchDown = 0;

    /**
     * Dispatches client Messages. mMessenger creates it in a field initializer, so it runs on the
     * looper of the thread that builds the service.
     */
    class IncomingHandler extends Handler {
        @Override 
        public void handleMessage(Message msg) {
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
                case MSG_PAUSED:
                	// VIEW_COUNT is out of range on purpose: setView then picks the small or large
                	// layout from the active activity and the current size.
                	setView(VIEW_COUNT, mExpandable);
                	break;
                case MSG_RESUMED:
                	setView(VIEW_COUNT, mExpandable);
                	break;
                case MSG_SHOW:
            		final int valueShow = msg.arg1;
            		if (mainView != null) {
                		Log.i("MeterViewService", "MSG_SHOW:" + valueShow);
            			// The window is shown only when arg1 is positive and a total is already
            			// drawn; otherwise it is hidden.
            			if (valueShow > 0 && buttonFARE.getText().length() > 0) {
            	    		Log.i("MeterViewService", "SHOW");
            				mainView.setVisibility(View.VISIBLE);
            	    		// arg2 chooses the layout to switch to; VIEW_AS_IS keeps the current
            	    		// one and skips setView.
            	    		if (msg.arg2 != VIEW_AS_IS) {
           						setView(msg.arg2, mExpandable);
            				}
            			} else {
            	    		Log.i("MeterViewService", "HIDE");
            				mainView.setVisibility(View.GONE);
            			}
            		}
            		break;
				case MSG_NOTIFY:
					// Sends each live client its own copy, because a Message cannot be sent twice.
					for (int i = mClients.size()-1; i >= 0; i--) {
						try {
							Message msgN = new Message();
							msgN.copyFrom(msg);
							mClients.get(i).send(msgN);
						} catch (RemoteException e) {
							// The client is dead.  Remove it from the list;
							// we are going through the list from back to front
							// so this is safe to do inside the loop.
							mClients.remove(i);
						}
					}
					break;
                case MSG_MOVE_TO:
                	final int x2 = msg.arg1;
                	final int y2 = msg.arg2;
                    break; 
                case MSG_SHRINK:
                	shrink();
                	break;
                case MSG_SET_VIEW:
                	// A non-zero arg2 turns on expandability before the layout in arg1 is applied;
                	// otherwise the current setting stays.
                	if (msg.arg2 != 0) {
                		setView(msg.arg1, true);
                	} else {
                		setView(msg.arg1, mExpandable);
                	}
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Moves to the front every running task whose base activity's short name contains the given
     * text. Only API 11 and above run it, because moveTaskToFront starts at that level.
     */
    protected void moveToFront(String _package) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    	List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
	    	for(int i=0; i < taskInfo.size(); i++) {
	    		
	    		Log.d("DriveLinQ", "Application executed : " +taskInfo.get(i).baseActivity.toShortString() + "\t\t ID: "+taskInfo.get(i).id+"");
	    		if  (taskInfo.get(i).baseActivity.toShortString().indexOf(_package)>-1) {
		    		am.moveTaskToFront(taskInfo.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
	    		}
	    	}
    	}
    }
    
    /**
     * Starts the web activity with the page and a caller tag as extras. The flags reuse an
     * existing instance and start it from this service, since a service has no task of its own.
     * Afterwards any matching running task is also moved to the front.
     */
    public void bringToFront(String page){
    	String _package = "drivelinq";
        
    	Intent ci = new Intent(this.getApplicationContext(), web.class);
        ci.putExtra("Activity", "HostComm");
        ci.putExtra("Page", page);
        int iFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | 
        		  Intent.FLAG_ACTIVITY_NEW_TASK |
        		  Intent.FLAG_ACTIVITY_CLEAR_TOP |
        		  Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
        		  Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
        		  Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
        		  Intent.FLAG_FROM_BACKGROUND;
        ci.setFlags(iFlags);
        startActivity(ci);
    	
    	moveToFront(_package);
	}
    	
    /**
     * Logs the packages seen in usage stats over the last 1,000,000 ms, which is about 16.7
     * minutes, and then logs the one used most recently. It needs API 21 and returns nothing.
     */
    public void checkFront(){
    	
    	if (Build.VERSION.SDK_INT < 21) return ;

    	    final UsageStatsManager usm = (UsageStatsManager) this.getSystemService("usagestats");
    	    long time = System.currentTimeMillis();
    	    // We get usage stats for the last 1000 seconds
    	    final List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*1000, time);

    	    if ((stats != null) && (stats.size() > 0)) {
    	        // Sort the stats by the last time used
    	        final SortedMap<Long, UsageStats> statsMap = new TreeMap<Long, UsageStats>();
    	        for (final UsageStats usageStats : stats) {
    	            Log.d("MeterView", "UsageStats:" + usageStats.getPackageName());

    	            statsMap.put(usageStats.getLastTimeUsed(), usageStats);
    	        }

    	        if (!statsMap.isEmpty()) {
    	        	Log.d("MeterView", "Top App:" + statsMap.get(statsMap.lastKey()).getPackageName());
    	        }
    	    }
    	}
    	    
	/**
	 * Returns the status bar height in pixels from the platform dimension resource, but only when
	 * hasOnScreenSystemBar finds no on-screen bar; in every other case it returns 0.
	 */
	public int getStatusBarHeight() { 
	      if (!hasOnScreenSystemBar()) {
	          int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	          if (resourceId > 0) {
	              return getResources().getDimensionPixelSize(resourceId);
	          }
	      }
	      return 0;
	}
	
	/**
	 * Compares the raw display height, read by reflection, with the height available to the app. A
	 * positive gap means system bars take up room on the screen. If the reflection call fails the
	 * raw height stays 0, so the result is false. It also resets wm as a side effect.
	 */
	private boolean hasOnScreenSystemBar()
	{
	    Display display = null;

	    wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);		
	    display = wm.getDefaultDisplay();
	    int rawDisplayHeight = 0;
	    
    	try {
	        Method getRawH = Display.class.getMethod("getRawHeight");
	        rawDisplayHeight = (Integer) getRawH.invoke(display);
    	} catch (Exception ex) {
    		
    	}
	    
	    int UIRequestedRealHeight = display.getHeight();

	    // the difference between Display.getHeight() and real height of Display can
	    // be considered as the space occupied by OnScreenSystem Bar
	    return (rawDisplayHeight - UIRequestedRealHeight) > 0?true:false;
	}
	
	/**
	 * Builds viewLoc from preferences. A zero coordinate counts as unset and takes the legacy
	 * fallback, so a window saved exactly at x=0 or y=0 comes back at the fallback. wm must be set
	 * first, because the default position needs the display metrics.
	 */
	private void loadViewLocations() {

		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		viewLoc = new ViewLocation[VIEW_COUNT];
		for (int i = 0; i < VIEW_COUNT; i++ ) {
			viewLoc[i] = new ViewLocation();
		}
		Log.i("MeterViewService", "Views:" + viewLoc.length);
		viewLoc[VIEW_DL_MIN].x = prefs.getInt("MVIEW_DL_MIN_X", 0);
		viewLoc[VIEW_DL_MIN].y = prefs.getInt("MVIEW_DL_MIN_Y", 0);

		viewLoc[VIEW_DL_MAX].x = prefs.getInt("MVIEW_DL_MAX_X", 0);
		viewLoc[VIEW_DL_MAX].y = prefs.getInt("MVIEW_DL_MAX_Y", 0);		

		viewLoc[VIEW_ALONE_MIN].x = prefs.getInt("MVIEW_ALONE_MIN_X", 0);
		viewLoc[VIEW_ALONE_MIN].y = prefs.getInt("MVIEW_ALONE_MIN_Y", 0);

		viewLoc[VIEW_ALONE_MAX].x = prefs.getInt("MVIEW_ALONE_MAX_X", 0);
		viewLoc[VIEW_ALONE_MAX].y = prefs.getInt("MVIEW_ALONE_MAX_Y", 0);		

	    lastX = prefs.getInt("MTopViewX", 0);
	    lastY = prefs.getInt("MTopViewY", 0);
	    lastMaxX = prefs.getInt("MMaxViewX", 0);
	    lastMaxY = prefs.getInt("MMaxViewY", 0);
	    
	    // First run: on a 1080x1920 screen, lastX = 1080*3/4 = 810 and lastY = 1920/3 = 640, and
	    // lastMaxY copies 640. lastMaxX keeps its stored value.
	    if (lastX == 0 && lastY == 0) {
	    	DisplayMetrics metrics = new DisplayMetrics();

	        wm.getDefaultDisplay().getMetrics(metrics);
	        int width = metrics.widthPixels;
	        int height = metrics.heightPixels;
	        
	        lastX = width * 3 / 4;
	        lastY = height / 3;
	        
	        lastMaxY = lastY;
	        Log.i("MeterViewService", "Default location:" + lastX + " " + lastY);
	    }
	    if (viewLoc[VIEW_DL_MIN].x == 0) {
	    	viewLoc[VIEW_DL_MIN].x = lastX;
	    }
	    if (viewLoc[VIEW_DL_MIN].y == 0) {
	    	viewLoc[VIEW_DL_MIN].y = lastY;
	    }
	    if (viewLoc[VIEW_DL_MAX].x == 0) {
	    	viewLoc[VIEW_DL_MAX].x = lastMaxX;
	    }
	    if (viewLoc[VIEW_DL_MAX].y == 0) {
	    	viewLoc[VIEW_DL_MAX].y = lastMaxY;
	    }
	    
	    if (viewLoc[VIEW_ALONE_MIN].x == 0) {
	    	viewLoc[VIEW_ALONE_MIN].x = lastX;
	    }
	    if (viewLoc[VIEW_ALONE_MIN].y == 0) {
	    	viewLoc[VIEW_ALONE_MIN].y = lastY;
	    }
	    if (viewLoc[VIEW_ALONE_MAX].x == 0) {
	    	viewLoc[VIEW_ALONE_MAX].x = lastMaxX;
	    }
	    if (viewLoc[VIEW_ALONE_MAX].y == 0) {
	    	viewLoc[VIEW_ALONE_MAX].y = lastMaxY;
	    }
	    
	    isFixedSize = getFixedSize();
	    
	}

	/**
	 * Builds a transparent, hidden fare button that uses this service as its touch and click
	 * listener. It is not added to any layout here.
	 */
	private Button getFareButton(){
		
		Button buttonFARE = new Button(this);
		
		buttonFARE.setText("");

		buttonFARE.setAlpha(0f);
    	
		buttonFARE.setOnTouchListener(this);
		buttonFARE.setOnClickListener(this);
		buttonFARE.setGravity(Gravity.RIGHT);
		buttonFARE.setVisibility(View.GONE);
		
		return buttonFARE;
	}
	
	/**
	 * Rotation changes the screen width used for text fitting, so the same mode is redrawn: the
	 * small layout if mValueSize is not MAX_SIZE, otherwise the large one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		isFixedSize = getFixedSize();
		
	    if (mValueSize != MAX_SIZE) {
	    	shrink();
	    } else {
	    	expand();
	    }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
		    wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);		
		    Display display = wm.getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();

	        display.getMetrics(metrics);
	        int wmBy2 = metrics.widthPixels / 2;	
		    
		    loadViewLocations();

			android.view.WindowManager.LayoutParams params;
			int windowFlags = 0;
			windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// TYPE_SYSTEM_ALERT cannot be used for overlays from API 26, so
			// TYPE_APPLICATION_OVERLAY takes its place there.
			int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} 
			// NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the meter reach the app
			// underneath, while the meter's own buttons still get theirs.
			windowFlags = windowFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			windowFlags = windowFlags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			windowFlags = windowFlags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			windowFlags = windowFlags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

			params = new android.view.WindowManager.LayoutParams(
	        		WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.WRAP_CONTENT,
	                type,
	                windowFlags,
	                PixelFormat.TRANSLUCENT);

			params.gravity = Gravity.TOP | Gravity.LEFT;
			// The window starts at the saved position of the default layout, VIEW_DL_MIN.
			params.x = viewLoc[currView].x;
			params.y = viewLoc[currView].y;
			
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    
			mainView = inflater.inflate(R.layout.ctrl_meter, null);
			
			wm.addView(mainView, params);

			buttonFARE = (Button) mainView.findViewById(R.id.fare);
			buttonFARE.setOnTouchListener(this);
			buttonFARE.setOnClickListener(this);

			buttonEXTRAS = (Button) mainView.findViewById(R.id.extras);
			
			buttonEXTRAS.setOnTouchListener(this);
			buttonEXTRAS.setOnClickListener(this);
		
			buttonRATE = (Button) mainView.findViewById(R.id.tariff);
			buttonRATE.setOnTouchListener(this);
			buttonRATE.setOnClickListener(this);

			// The tax, preset and version buttons may be missing from a layout variant, so each is
			// wired only when found. The fare, extras and rate buttons are assumed to exist.
			buttonTAX = (Button) mainView.findViewById(R.id.tax);
			if (buttonTAX != null) {
				buttonTAX.setOnTouchListener(this);
				buttonTAX.setOnClickListener(this);
			}

			buttonPRESET = (Button) mainView.findViewById(R.id.preset);
			if (buttonPRESET != null) {
				buttonPRESET.setOnTouchListener(this);
				buttonPRESET.setOnClickListener(this);
			}
			
			buttonVER = (Button) mainView.findViewById(R.id.version);
			if (buttonVER != null) {
				buttonVER.setOnTouchListener(this);
				buttonVER.setOnClickListener(this);
			}
			
			topLeftView = new View(this);
			
		    WindowManager.LayoutParams paramsTopLeftView = new WindowManager.LayoutParams(
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            type,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
		            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		            PixelFormat.TRANSLUCENT
		    );
		    paramsTopLeftView.gravity = Gravity.TOP | Gravity.LEFT;
		    paramsTopLeftView.x = 0;
		    paramsTopLeftView.y = 0;
		    paramsTopLeftView.width = 0;
		    paramsTopLeftView.height = 0;
		    wm.addView(topLeftView, paramsTopLeftView);
		    
			Log.i("MeterViewService", "lastX:" + lastX + " lastY:" + lastY);

		} catch (Exception e) {
			e.printStackTrace();
			// A window that could not be added is not removed at destroy.
			if ((mainView != null) && (mainView.getParent() == null))
				mainView = null;
		}
		
	}
	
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
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    event.getPointerCount();
	    
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	touchDown = System.currentTimeMillis();
	    	float x = event.getRawX();
	    	float y = event.getRawY();

	    	moving = false;

	    	int[] location = new int[2];
	    	mainView.getLocationOnScreen(location);

	    	originalXPos = location[0];
	    	originalYPos = location[1];

	    	offsetX = originalXPos - x;
	    	offsetY = originalYPos - y;

	    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	int[] topLeftLocationOnScreen = new int[2];
	    	topLeftView.getLocationOnScreen(topLeftLocationOnScreen);
	    	

	    	float x = event.getRawX();
	    	float y = event.getRawY();

	    	WindowManager.LayoutParams params = (WindowManager.LayoutParams) mainView.getLayoutParams();

	    	int newX = (int) (offsetX + x);
	    	int newY = (int) (offsetY + y);

	    	// A move of less than one pixel on both axes, before any drag has started, counts as
	    	// jitter and leaves the window in place.
	    	if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
	    		return false;
	    	}

	    	params.x = newX;
	    	params.y = newY;

	    	// Keeps the in-memory location current, so a setView call during the drag does not
	    	// send the window back.
	    	viewLoc[currView].x = params.x;
	    	viewLoc[currView].y = params.y;

	    	wm.updateViewLayout(mainView, params);
	    	moving = true;
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			int[] location = new int[2];
	    	mainView.getLocationOnScreen(location);
	    	viewLoc[currView].x = location[0];
	    	viewLoc[currView].y = location[1];
	    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
	    	
			// The cases 0 to 3 match VIEW_DL_MIN, VIEW_DL_MAX, VIEW_ALONE_MIN and VIEW_ALONE_MAX,
			// and they are the same keys loadViewLocations reads.
			switch (currView) {
		    	case 0: editor.putInt("MVIEW_DL_MIN_X", location[0]); editor.putInt("MVIEW_DL_MIN_Y", location[1]); break;
		    	case 1: editor.putInt("MVIEW_DL_MAX_X", location[0]); editor.putInt("MVIEW_DL_MAX_Y", location[1]); break;
		    	case 2: editor.putInt("MVIEW_ALONE_MIN_X", location[0]); editor.putInt("MVIEW_ALONE_MIN_Y", location[1]); break;
		    	case 3: editor.putInt("MVIEW_ALONE_MAX_X", location[0]); editor.putInt("MVIEW_ALONE_MAX_Y", location[1]); break;
			}
			editor.commit();
	    	Log.i("MeterViewService", "onTouch lastX=" + location[0] + " lastY=" + location[1]);
	        if (moving && (System.currentTimeMillis() - touchDown > 200)) {
	        	// a drag consumes the event so no click follows
	        	return true;
	        }
	    }
	    
	    return false;

	}
	
	@Override
	public void onClick(View v) {
		if (mValueSize == MAX_SIZE) {
			shrink();
		} else {
			if (mExpandable) {
				expand();
			}
		}
		
		bringToFront("");
		
	}
	
	public int getScreenOrientation() {
	    int orientation;

	    Display display = wm.getDefaultDisplay();
	    int width = display.getWidth();
	    int height = display.getHeight();

	    if(width == height) {
	        orientation = ORIENTATION_SQUARE;
	    } else {
	        if(width < height) {
	            orientation = ORIENTATION_PORTRAIT;
	        } else {
	            orientation = ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	
	/**
	 * Draws a caption line over a value line as one spanned string. An empty caption shows as
	 * TOTAL. Example: caption FARE and value 12.50 build FARE, newline, 12.50; the caption span
	 * covers 0 to 5, including the newline, and the value span covers 5 to 10. Portrait also
	 * switches both parts to a condensed font.
	 */
	public void drawText(Button button, String _caption, float _sizeCaption, String _value, float _sizeValue, int _bgColor, Drawable _draw) {
		String text = _caption;
		if (_caption == null || _caption.length() == 0) {
			text = "TOTAL";
		}
		
		// caption length including the line break
		int CAPTION_SIZE = text.length() + 1;
		int VALUE_SIZE = _value != null ? _value.length() : 0;
		RectF textRect = new RectF();
		Rect rect = new Rect();

		button.getDrawingRect(rect);
		textRect.offset(rect.left,  rect.top);
		textRect.bottom = rect.bottom; 
	    textRect.right = rect.right;
	    
	    // With no value, the whole overlay is hidden rather than just this button, so an empty
	    // fare hides the meter.
	    if (_value != null && _value.length() > 0) {
		    button.setBackgroundColor(_bgColor);
			final SpannableStringBuilder sb = new SpannableStringBuilder(text);
	        sb.append("\n");
	        
			sb.append(_value);
	
			String fontPath = "sans-serif";
	
			if (getScreenOrientation() == ORIENTATION_PORTRAIT) {
				fontPath = "sans-serif-condensed";
	
				int SIZE1 = CAPTION_SIZE;
				int SIZE2 = SIZE1 + VALUE_SIZE;
		        
				CharacterStyle span1 = CharacterStyle.wrap(new RelativeSizeSpan(_sizeCaption));
				CharacterStyle span2 = CharacterStyle.wrap(new TypefaceSpan(fontPath));
				sb.setSpan(span1, 0, SIZE1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(span2, 0, SIZE1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				CharacterStyle span3 = CharacterStyle.wrap(new RelativeSizeSpan(_sizeValue));
				CharacterStyle span4 = CharacterStyle.wrap(new TypefaceSpan(fontPath));
				sb.setSpan(span3, SIZE1, SIZE2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(span4, SIZE1, SIZE2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			} else {
				CharacterStyle span1 = CharacterStyle.wrap(new RelativeSizeSpan(_sizeCaption));
				sb.setSpan(span1, 0, CAPTION_SIZE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				CharacterStyle span2 = CharacterStyle.wrap(new RelativeSizeSpan(_sizeValue));
				int LENGTH = CAPTION_SIZE + VALUE_SIZE;
				sb.setSpan(span2, CAPTION_SIZE, LENGTH, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			}

		    button.setText(sb);	    	
	    } else {
		    mainView.setBackgroundColor(_bgColor);
	    	button.setText("");
	    	mainView.setVisibility(View.GONE);
	    }
	    
	}
    /**
     * Draws one line at a relative size, condensed in portrait. Unlike drawText, empty text hides
     * only this button.
     */
    public void drawOneLineText(Button button, String _text, float _textSize, int _bgColor) {
		if (_text != null && _text.length() > 0) {
			int TEXT_SIZE = _text.length();
			button.setBackgroundColor(_bgColor);
			final SpannableStringBuilder sb = new SpannableStringBuilder(_text);
	
			String fontPath = "sans-serif";
			
			CharacterStyle span1 = CharacterStyle.wrap(new RelativeSizeSpan(_textSize));
			sb.setSpan(span1, 0, TEXT_SIZE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (getScreenOrientation() == ORIENTATION_PORTRAIT) {
				fontPath = "sans-serif-condensed";
				CharacterStyle span2 = CharacterStyle.wrap(new TypefaceSpan(fontPath));
				sb.setSpan(span2, 0, TEXT_SIZE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
		    button.setText(sb);	    	
	    } else {
		    mainView.setBackgroundColor(_bgColor);
	    	button.setText("");
	    	button.setVisibility(View.GONE);
	    }
	    
	}
	
	
    /**
     * Picks the small layout for the current context: the standalone one when the application
     * reports no active activity, otherwise the other one.
     */
    public void shrink() {
		if (((drivelinq) getApplication()).getActiveActivity() == null) {
			currView = VIEW_ALONE_MIN;
		} else {
			currView = VIEW_DL_MIN;
		}
		setView(currView, mExpandable);
    }
    /**
     * Same choice as shrink, but for the large layouts; setView still turns the choice back into
     * the small one unless expandability is on.
     */
    public void expand() {
    	if (((drivelinq) getApplication()).getActiveActivity() == null) {
			currView = VIEW_ALONE_MAX;
		} else {
			currView = VIEW_DL_MAX;
		}
    	setView(currView, mExpandable);
    }

	/**
	 * Copies every string from the message bundle into the fields and redraws. Bundle.getString
	 * returns null for a missing key, so a null total or first value makes the length checks
	 * throw; the catch logs it, and the fields set before that point keep their new values.
	 */
	public void ValueUpdate(Message msgN) {
		try {
			final Bundle NavUpdate = msgN.getData();
			
			final boolean _show = NavUpdate.getBoolean(EXTRA_TO_SHOW);            		
			mCaption = NavUpdate.getString(EXTRA_CAPTION);
			final String _total = NavUpdate.getString(EXTRA_TOTAL);
			mCaption1 = NavUpdate.getString(EXTRA_CAPTION1);
			mValueText1 = NavUpdate.getString(EXTRA_VALUE1);
			mCaption2 = NavUpdate.getString(EXTRA_CAPTION2);
			mValueText2 = NavUpdate.getString(EXTRA_VALUE2);
			mCaption3 = NavUpdate.getString(EXTRA_CAPTION3);
			mValueText3 = NavUpdate.getString(EXTRA_VALUE3);
			mCaption4 = NavUpdate.getString(EXTRA_CAPTION4);
			mValueText4 = NavUpdate.getString(EXTRA_VALUE4);
			mPreset = NavUpdate.getString(EXTRA_PRESET);
			mVersion = NavUpdate.getString(EXTRA_VERSION);
			
			// First total after an empty one: store it, and if there is no first value, drop a
			// large layout to its small version, since the large one would have nothing to show.
			if (mValueTotal.length() == 0 && _total.length() > 0) {
				
				mValueTotal = _total;
				
				if (_show) {
					mainView.setVisibility(View.VISIBLE);
				}
				if (mValueText1.length() == 0) {
					if (currView == VIEW_ALONE_MAX) {
						currView = VIEW_ALONE_MIN;
					} else if (currView == VIEW_DL_MAX) {
						currView = VIEW_DL_MIN;
					}
				}
				setView(currView, mExpandable);
			} else if (mValueTotal.length() == 0 && mValueText1.length() > 0) {
				setView(currView, mExpandable);
			} else {
				// Every other case overwrites the total, even with an empty string. That empties
				// the small layout, and drawText then hides the window.
				mValueTotal = _total;
				setView(currView, mExpandable);
			}
			if (_show) {
				mainView.setVisibility(View.VISIBLE);
			}
		
			Log.i("MeterViewService", "ValueUpdate:" + mCaption1 + " " + mValueText1 + " Show:" + _show); 
		
		} catch (Exception e) {
			Log.e("MeterViewService", "ValueUpdate:" + mCaption1 + " " + mValueText1 + " Error:" + e.getMessage()); 
			e.printStackTrace();
		}
	}
	
	/**
	 * Scales the button's current text size so the text would fill maxWidth. Example: a text size
	 * of 40 px, text 200 px wide and maxWidth 720 give 720/200*40 = 144 px. An empty text measures
	 * 0, and the float division then gives infinity.
	 */
	public static float getFitTextSize(Button button, float maxWidth, String text){
		Paint paint = button.getPaint();
		float textSize = paint.getTextSize();
		float textWidth = paint.measureText(text);
		float desiredTextSize = maxWidth/textWidth*textSize;

		return desiredTextSize;
	}
	private int onTestSize(String text, float size, Paint cPaint, RectF targetRect) {

			final RectF mTextRect = new RectF();
	        
	        mTextRect.bottom = cPaint.getFontSpacing(); 
	        mTextRect.right = cPaint.measureText(text);
	        mTextRect.offsetTo(0, 0);
	
	        if(targetRect.contains(mTextRect)){
	                return -1;
	        } else {
	                return 1;
	        }
	}
    /**
     * Chooses the layout and then redraws and moves the window. An index below VIEW_COUNT is used
     * directly, but large layouts fall back to small ones until expandability is on. VIEW_COUNT or
     * higher picks standalone-small without an active activity, otherwise large only if already
     * large and expandable. The index must not be negative, because it reads viewLoc.
     */
    private void setView(int newView, Boolean _expandable) {
    	if (_expandable) {
    		mExpandable = true;
    	}
    	if (newView < VIEW_COUNT) {
    		currView = newView;
    		if (!mExpandable) {
    			if (currView == VIEW_DL_MAX) {
    				currView = VIEW_DL_MIN;
    			}
        		if (currView == VIEW_ALONE_MAX) {
        			currView = VIEW_ALONE_MIN;
        		}
    		}
    	} else {
    		
    		if (((drivelinq) getApplication()).getActiveActivity() == null) {
    			currView = VIEW_ALONE_MIN;
    		} else {
		    	if (mValueSize == MAX_SIZE && mExpandable) {
		    		currView = VIEW_DL_MAX;
		    	} else {
		    		currView = VIEW_DL_MIN;
		    	}
    		}
    	}

    	int x = viewLoc[currView].x;
    	int y = viewLoc[currView].y;
    	
		if (mainView != null && buttonFARE != null) {
			android.view.WindowManager.LayoutParams params = (WindowManager.LayoutParams) mainView.getLayoutParams();
			params.x = x;
			params.y = y;

			DisplayMetrics metrics = new DisplayMetrics();

			wm.getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;	 
			
			if (currView == VIEW_ALONE_MIN || currView == VIEW_DL_MIN) {

				mValueSize = SMALL_SIZE;
				
				// The main value may take 2/3 of the width in portrait and 1/2 in landscape. On a
				// 1080-pixel-wide portrait screen that is 720 px.
				if (height > width) {
					mFareSize = width*2/3; 
				} else {
					mFareSize = width/2;
				}
				
				float size = mValueSize;
				
				if (!isFixedSize) {
					// The trailing space keeps the measured width above zero and leaves a margin.
					// Dividing by the current text size turns pixels into the relative factor the
					// span needs: 144/40 = 3.6.
					size = getFitTextSize(buttonFARE, mFareSize, mValueTotal + " ") / buttonFARE.getTextSize();
				}
				Log.i("MeterViewService", "SetView:" + x + " "
					+ ""+y+" New Layout:" + newView + " Size:" + mFareSize + " ButtonWidth:" + buttonFARE.getWidth() +
					" TextSize:" + buttonFARE.getTextSize() + " * " + size);

				drawText(buttonFARE, mCaption, 1.2f, mValueTotal, size, 0x88881111, mDraw);
				buttonEXTRAS.setVisibility(View.GONE);
				buttonTAX.setVisibility(View.GONE);
				buttonRATE.setVisibility(View.GONE);
				if (buttonPRESET != null) {
					buttonPRESET.setVisibility(View.GONE);
				}
				if (buttonVER != null) {
					buttonVER.setVisibility(View.GONE);
				}
				
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				
			} else {
				
				mValueSize = MAX_SIZE;
				// Large layouts give the first value only 1/3 of the width in portrait or 1/4 in
				// landscape, because the other buttons share the row.
				if (height > width) {
					mFareSize = width/3;
				} else {
					mFareSize = width/4;
				}

				float size = MAX_SIZE;
				if (!isFixedSize) {
					size = getFitTextSize(buttonFARE, mFareSize, mValueText1 + " ") / buttonFARE.getTextSize();
				}
				
				Log.i("MeterViewService", "SetView:" + x + " "
						+ ""+y+" New Layout:" + newView + " Size:" + mFareSize + " ButtonWidth:" + buttonFARE.getWidth() +
						" TextSize:" + buttonFARE.getTextSize() + " * " + size);

				// With no first value the fitted size would come from a single space, so the fixed
				// MAX_SIZE is used instead.
				if (mValueText1.length() == 0) {
					size = MAX_SIZE;
				}
				
				float captionSize = 1.2f;
				if (getScreenOrientation() == ORIENTATION_PORTRAIT) {
					captionSize = 0.8f;
				}

				// When a fourth value exists, captionSize is lowered before the fare, extras and
				// rate calls below, so all their captions shrink too.
				float taxSize = size - 0.5f;
				if (mValueText4 != null && mValueText4.length() > 0) {
					taxSize = size - 0.2f;
					captionSize = captionSize - 0.2f;
					drawText(buttonTAX, mCaption4, captionSize, mValueText4, taxSize, 0xCC881111, mDraw);	
					buttonTAX.setVisibility(View.VISIBLE);
				} else {
					buttonTAX.setVisibility(View.GONE);
				}

				drawText(buttonFARE, mCaption1, captionSize, mValueText1, size, 0xCC881111, mDraw);
				drawText(buttonEXTRAS, mCaption2, captionSize, mValueText2, taxSize, 0xCC881111, mDraw);
				drawText(buttonRATE, mCaption3, captionSize, mValueText3, taxSize, 0xCC881111, mDraw);
				buttonEXTRAS.setVisibility(View.VISIBLE);
				buttonRATE.setVisibility(View.VISIBLE);
				
				if (buttonPRESET != null) {
					if (mPreset == null) {
						mPreset = "";
					}
					drawOneLineText(buttonPRESET, mPreset, 0.7f, 0xCC881111);	
					buttonPRESET.setVisibility(View.VISIBLE);
				}
				if (buttonVER != null) {
					if (mVersion == null) {
						mVersion = "";
					}
					drawOneLineText(buttonVER, mVersion, 0.7f, 0xCC881111);	
					buttonVER.setVisibility(View.VISIBLE);
				}

				params.width = WindowManager.LayoutParams.MATCH_PARENT;
			}
			
			// The window manager uses params.x and params.y to place the window; setLeft and
			// setTop also move the view's own bounds to the same point.
			wm.updateViewLayout(mainView, params);
			mainView.setLeft(x);
			mainView.setTop(y);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MeterViewService", "onStartCommand");

	    handleCommand(intent);
	    return START_STICKY;
	}
	
	/**
	 * Rate-limits start commands. An intent is accepted only when at least 1000 ms have passed
	 * since the last accepted one; it is then logged, with no further action taken.
	 */
	private void handleCommand(Intent intent) {
		try {
			// Resetting to 0 before the increment makes the count wrap to 1 after it passes 10000.
			if (countIntent > 10000)
				countIntent = 0;

			countIntent ++;
			String fromActivity = intent.getStringExtra("Activity");
			
			// ignore intents arriving within one second of the last accepted one
			if ((System.currentTimeMillis() - calledIntent) >= 1000) {
				calledIntent = System.currentTimeMillis();
				Log.d("DriveLinQ", "New Intent[" + countIntent  + "-" + (calledIntent) + "]... " + fromActivity);
 			} else {
				Log.d("DriveLinQ", "IGNORE New Intent[" + countIntent  + "-" + (calledIntent) + "]... " + fromActivity);
				return;
			}
			
		} catch (Exception e) {
			Log.e("DriveLinQ", "NewIntent Error:" + e.getMessage());
		}
		
	}
    @Override
    public IBinder onBind(Intent intent) {
    	Log.i("MeterViewService", "onBind");
        return mMessenger.getBinder();
    }
    
    /**
     * Reply Messengers of registered clients. MSG_NOTIFY walks the list and drops any client whose
     * send fails.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    int mValue = 0;
    final Messenger mMessenger = new Messenger(new IncomingHandler());


	/**
	 * Reads bit 15 (value 32768) of the long setting SetItems6. For example, 0x8000 gives true and
	 * 0x7FFF gives false. A missing setting reads as 0, and an error is printed and treated as
	 * false.
	 */
	private Boolean getFixedSize() {
		boolean fixedSize = false;
		try {
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			long SA = prefs.getLong("SetItems6", 0);
			// fixed text size flag
			fixedSize = ((SA & (1<<15)) != 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fixedSize;
	}
}
