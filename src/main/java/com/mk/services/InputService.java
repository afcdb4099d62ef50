/*
 * Keeps a floating button drawn over other apps that shows a caption and a fare. The button can be
 * dragged, and a tap brings the web activity forward. Bound clients talk to the service through a
 * Messenger: they register, push value updates that restyle the button and are echoed to every
 * registered client, relay notifications and toggle the button's visibility. The drag position is
 * saved to shared preferences on release and restored in onCreate. Start commands are only logged,
 * throttled to one per second.
 */
package com.mk.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.web;

public class InputService extends Service implements View.OnTouchListener,View.OnClickListener {
	
	//Class name of this service
	public static final String DRIVELINQ_SERVICE ="com.mk.services.InputService";

	/**
	 * A zero-size window pinned at the top-left corner; onTouch reads its screen location while
	 * dragging.
	 */
	private View topLeftView;       
    private Button overlayedButton;    
    /**
     * Gap between the touch point and the button's corner, captured on ACTION_DOWN so the button
     * keeps the same spot under the finger while dragging.
     */
    private float offsetX;    
    private float offsetY;   
    private int originalXPos;  
    private int originalYPos;
    /**
     * Set once a drag has actually moved the button; ACTION_UP uses it to decide whether to
     * consume the event and suppress the click.
     */
    private boolean moving;   
    private WindowManager wm;
    public static final int ACTIVITY_WEB = 0; 
    public static final int ACTIVITY_MAP = 1;    
    
    
	 public void bringToFront(String aPage) {
		Intent i = new Intent(getApplicationContext(), web.class);
	    i.putExtra("Activity", "HostComm");
	    i.putExtra("Page", aPage);
	    // These flags reuse an existing web activity and bring it forward instead of stacking a
	    // new one. NEW_TASK is required when starting from a service.
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
	            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
	    startActivity(i);
	    // Also moves forward any running task whose base activity name contains "drivelinq".
	    moveToFront("drivelinq");
	}

	@SuppressWarnings("deprecation")
	protected void moveToFront(String classname)
	{		
		if (Build.VERSION.SDK_INT >= 11) {
			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			// Every running task is logged, and each match is moved to the front with
			// MOVE_TASK_WITH_HOME, so more than one task can be moved.
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
			for (int i = 0; i < taskList.size(); i++) {
				Log.d("DriveLinQ", "Application executed : " + taskList.get(i).baseActivity.toShortString() + "\t\t ID: "
								+ taskList.get(i).id);
				if (taskList.get(i).baseActivity.toShortString().indexOf(classname) > -1) {
					am.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
		}
	}
	
	/**
	 * Returns the platform status_bar_height dimension in pixels, but 0 when the display reports a
	 * raw height larger than the app height. For example, a raw height of 1920 against 1794 counts
	 * as an on-screen bar, and 0 is returned.
	 */
	public int getStatusBarHeight() {
        if (!hasOnScreenSystemBar()) {
            int resourceId = getResources().getIdentifier("status_bar_height","dimen", "android");
            if (resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
	}

    private boolean hasOnScreenSystemBar() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display rawDisplay = wm.getDefaultDisplay();
        int rawDisplayHeight = 0;
        try {
            // Display.getRawHeight is called through reflection. If that fails, rawDisplayHeight
            // stays 0, the difference is negative, and the method returns false.
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) getRawHeight.invoke(rawDisplay);
        } catch (Exception ex) {
        }
        int UIRequestedHeight = rawDisplay.getHeight();
        return (rawDisplayHeight - UIRequestedHeight) > 0;
    }				
	
    /**
     * The button's window position, restored from preferences in onCreate and updated on each drag
     * step.
     */
    private int lastX = 0;
    private int lastY = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
	   // These preferences are keyed by the package name; onTouch writes TopViewX and TopViewY on
	   // ACTION_UP.
	   SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	   lastX = prefs.getInt("TopViewX", 0);
	   lastY = prefs.getInt("TopViewY", 0);
	   
       // The button starts with empty text and hidden. ValueUpdate fills it, and MSG_SHOW reveals
       // it.
       overlayedButton = new Button(this);
       overlayedButton.setText("");
       overlayedButton.setOnTouchListener(this);
       overlayedButton.setAlpha(0);
       overlayedButton.setOnClickListener(this);
       overlayedButton.setGravity(Gravity.RIGHT);
       overlayedButton.setVisibility(View.GONE);

       int windowType;
       // TYPE_APPLICATION_OVERLAY is the overlay window type on API 26 and later; older releases
       // use TYPE_SYSTEM_ALERT.
       if (Build.VERSION.SDK_INT >= 26) {
       	windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
       } else {
       	windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
       }

       WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
               windowType,
               // Not focusable, not Touch modal
		       WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				       WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

       // With TOP|LEFT gravity, params.x and params.y are offsets from the top-left corner,
       // matching the saved coordinates.
       params.gravity = Gravity.TOP | Gravity.LEFT;

       params.x = lastX;
       params.y = lastY;

       //add the view to the window
       wm.addView(overlayedButton, params);

       //layout params for the top left view
       topLeftView = new View(this);
       // Zero width and height keep this window invisible and untouchable, while it still reports
       // its on-screen position.
       WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                       WindowManager.LayoutParams.WRAP_CONTENT,
                       WindowManager.LayoutParams.WRAP_CONTENT,
                       windowType,
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                       | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                       PixelFormat.TRANSLUCENT);
       params2.gravity = Gravity.TOP | Gravity.LEFT;

       params2.x = 0;
       params2.y = 0;
       params2.width = 0;
       params2.height = 0;
       wm.addView(topLeftView, params2);
       System.out.println("lastX=" + lastX);
       System.out.println("lastY=" + lastY);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
       //on destroy, remove the views from the window manager
       if (overlayedButton != null) {   
               // Both views are removed together, guarded only by the button field. Nulling the
               // fields prevents a second removal.
               wm.removeView(overlayedButton);
               wm.removeView(topLeftView);
   
               overlayedButton = null;
               topLeftView = null;
       }
    }

	//drag the button around
   @Override
   public boolean onTouch(View v, MotionEvent event) {
       if (event.getAction() == MotionEvent.ACTION_DOWN) {
           //get the touch location
           float x = event.getRawX();
           float y = event.getRawY();
   
           moving = false;

           int[] location = new int[2];
           overlayedButton.getLocationOnScreen(location);

           originalXPos = location[0];
           originalYPos = location[1];

           // For example, with the button at x=100 and a touch at rawX=130, offsetX is -30. When
           // the finger reaches 180, newX becomes 150.
           offsetX = originalXPos - x;
           offsetY = originalYPos - y;

       } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
           int[] topLeftLocationOnScreen = new int[2];
           topLeftView.getLocationOnScreen(topLeftLocationOnScreen);
   
           System.out.println("topLeftY="+topLeftLocationOnScreen[1]);
           System.out.println("originalY="+originalYPos);

           float x = event.getRawX();
           float y = event.getRawY();

           WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();

           int newX = (int) (offsetX + x);
           int newY = (int) (offsetY + y);
   
           // Movement under one pixel on both axes before any drag returns false, so a still tap
           // is left to click handling.
           if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
               return false;
           }
   
           params.x = newX;
           params.y = newY;
   
           lastX = params.x;
           lastY = params.y;
   
           wm.updateViewLayout(overlayedButton, params);
           moving = true;
       } else if (event.getAction() == MotionEvent.ACTION_UP) {

           // save the location of the overlay button
           int[] location = new int[2];
           overlayedButton.getLocationOnScreen(location);
   
           SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
           SharedPreferences.Editor editor = prefs.edit();

           // These are screen coordinates from getLocationOnScreen, not params.x and params.y.
           // onCreate reads them back as window params.
           editor.putInt("TopViewX", location[0]);
           editor.putInt("TopViewY", location[1]);
           editor.commit();
   
           // Consuming the UP after a drag prevents onClick; a tap without movement falls through
           // and fires it.
           if (moving) {
               return true;
           }
       }
   
       //otherwise let the event reach the button's click handling
       return false;
	}

	@Override
	public void onClick(View view) {
		// An empty page name is passed through as the Page extra.
		bringToFront("");
	}

	/**
	 * Values clients put in Message.what. MSG_UI_ALLOWED has no case in IncomingHandler and
	 * reaches the default branch.
	 */
	public static final int MSG_REGISTER_CLIENT = 101;
	public static final int MSG_UNREGISTER_CLIENT = 102;
	public static final int MSG_SET_VALUE = 103;
	public static final int MSG_SHOW = 104;
	public static final int MSG_NOTIFY = 105;
	public static final int MSG_MOVE_TO = 107;
	public static final int MSG_UI_ALLOWED = 106;

	/**
	 * The replyTo Messengers of registered clients. A client registered twice receives each
	 * message twice.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;
	/**
	 * The Handler is built during field initialisation, so it binds to the main looper, and
	 * mClients is touched only on that thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	NotificationManager mNM;

	class IncomingHandler extends Handler { // Handler of incoming messages
		// from clients.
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
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						Message msg2 = new Message();
						// Each client gets its own copy, because one Message instance can be sent
						// only once.
						msg2.copyFrom(msg);
						mClients.get(i).send(msg2);
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are
						// going through the list from back to front so this is
						// safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			case MSG_SHOW:
				// The button is shown only when arg1 is positive and ValueUpdate has set non-empty
				// text; any other case hides it.
				if ((msg.arg1>0)&&(overlayedButton.getText().length()>0)) {
					overlayedButton.setVisibility(View.VISIBLE);
					overlayedButton.bringToFront();
				} else {
					overlayedButton.setVisibility(View.GONE);
				}
				break;
			case MSG_NOTIFY:
				// Relays the message to every client without touching the button, dropping clients
				// whose send fails.
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						Message msg2 = new Message();
						msg2.copyFrom(msg);
						mClients.get(i).send(msg2);
					} catch (RemoteException e) {
						mClients.remove(i);
					}
				}
				break;
			case MSG_MOVE_TO:
				int x = msg.arg1;
				int y = msg.arg2;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Builds the text "caption\nfare" from the data bundle. For caption "TOTAL" and fare "12.50",
	 * captionLength is 6, so characters 0–5 (the caption plus the newline) are drawn at 0.8x and
	 * characters 6–10 at 4x. A missing or empty caption becomes "TOTAL". A missing or empty fare
	 * clears the text and background, so a later MSG_SHOW hides the button.
	 */
	public void ValueUpdate(Message msg) {
		Bundle data = msg.getData();
		String caption = data.getString("farecaption");
		String fare = data.getString("fare");
		if ((caption==null)||(caption.length()<=0)) {
			caption="TOTAL";
		}
		int captionLength=caption.length() + 1;
		int fareLength=(fare!=null) ? fare.length() : 0;
		if ((fare!=null)&&(fare.length()>0)) {
			overlayedButton.setAllCaps(false);
			overlayedButton.setBackgroundColor(0x55fe4444);

		    Spannable mixedFonts=new SpannableString(caption + "\n" + fare);
		    mixedFonts.setSpan(new RelativeSizeSpan(0.8f), 0, captionLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    mixedFonts.setSpan(new RelativeSizeSpan(4f), captionLength, captionLength+fareLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		    overlayedButton.setText(mixedFonts);
		} else {
			overlayedButton.setBackgroundColor(0x00000000);
			overlayedButton.setText("");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
	
	public int countIntent = 0;
	public long calledIntent = 0; 

	private void handleCommand(Intent intent) {
		try {
			// The counter wraps: at 10001 it resets to 0 and is then incremented to 1.
			if (countIntent > 10000) {
				countIntent = 0;
			}
			countIntent=countIntent+1;
			// After a sticky restart the intent may be null; the resulting exception is caught and
			// logged below.
			String message = intent.getStringExtra("Activity");
			// Intents arriving within 1000 ms of the last accepted one are only logged.
			// calledIntent moves only on acceptance, so with intents every 600 ms, those at 0 and
			// 1200 are accepted and the one at 600 is ignored.
			if (System.currentTimeMillis()-calledIntent<1000) {
				Log.d("DriveLinQ","IGNORE New Intent[" + countIntent + "-" + calledIntent + "]... " + message);
				return;
			} else {
				calledIntent = System.currentTimeMillis();
			}
			Log.d("DriveLinQ","New Intent[" + countIntent + "-" + calledIntent + "]... " + message);

		} catch (Exception e) {
			Log.e("DriveLinQ", "NewIntent Error:" + e.getMessage());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out the Messenger's binder, so clients reach the service only through
		// messages to IncomingHandler.
		return mMessenger.getBinder();
	}
}
