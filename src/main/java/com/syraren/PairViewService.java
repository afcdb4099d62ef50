/*
 * Draws a floating overlay button above other apps and updates it from messages that bound clients
 * send through a Messenger. IncomingHandler routes each message code to ValueUpdate, setView,
 * shrink or a visibility change. ValueUpdate stores the caption, value and link, builds a QR
 * drawable, and expands the button. The button can sit in four saved slots: a shrunk and an
 * expanded one for when the drivelinq application reports an active activity, and another pair for
 * when it does not. shrink, expand and setView pick the slot, and drags in onTouch move that slot
 * and save it to SharedPreferences. onCreate must complete first, since it creates the window
 * manager handle, the slot array and the button that all later calls use.
 */
package com.syraren;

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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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

import mkc.drivelinq.drivelinq;
import mkc.drivelinq.web;

public class PairViewService extends Service implements View.OnTouchListener, View.OnClickListener {

    /**
     * Values of Message.what that IncomingHandler switches on; a client must send these exact
     * numbers. MSG_UI_ALLOWED has no case there, so it reaches the default branch.
     */
    public static final int MSG_REGISTER_CLIENT = 1001;
    public static final int MSG_UNREGISTER_CLIENT = 1002;
    public static final int MSG_SET_VALUE = 1003;
    public static final int MSG_SHOW = 1004;
    public static final int MSG_NOTIFY = 1005;
    public static final int MSG_UI_ALLOWED = 1006;
    public static final int MSG_MOVE_TO = 1007;
    public static final int MSG_SHRINK = 1008;
    public static final int MSG_SET_VIEW = 1009;
    public static final int MSG_PAUSED = 1010;
    public static final int MSG_RESUMED = 1011;
    public static final String PAIRVIEW_SERVICE = "com.melrelio.arro.PairViewService";

    /**
     * mValueSize is compared with MAX_SIZE to tell the expanded state from the shrunk one, so
     * these values serve as state markers as well as text scales.
     */
    public static float MAX_SIZE = (float) 5.0;
    public static float SMALL_SIZE = (float) 2.5;

    /**
     * Bundle keys that ValueUpdate reads from a MSG_SET_VALUE message.
     */
    public static String EXTRA_CAPTION = "caption";
    public static String EXTRA_VALUE = "value";
    public static String EXTRA_LINK = "link";

    /**
     * Indices into viewLoc. The DL pair is chosen when the application has an active activity, and
     * the ALONE pair when it has none. VIEW_COUNT must equal the number of slots, and setView
     * treats any index at or above it as a request to choose a slot automatically.
     */
    public static int VIEW_DL_MIN = 0;
    public static int VIEW_DL_MAX = 1;
    public static int VIEW_ALONE_MIN = 2;
    public static int VIEW_ALONE_MAX = 3;

    public static final int ACTIVITY_WEB = 0;
    public static final int ACTIVITY_MAP = 1;

    /**
     * Codes returned by getScreenOrientation; only drawText compares against them.
     */
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_LANDSCAPE = 2;
    public static int ORIENTATION_SQUARE = 0;
    public static int ORIENTATION_UNDEFINED = -1;

    /**
     * Index of the viewLoc slot now shown; drags write their position into this slot.
     */
    private int currView = 0;
    public static int VIEW_COUNT = 4;

    private Button overlayedButton;
    private View topLeftView;
    /**
     * Set on ACTION_DOWN to the button's screen corner minus the raw touch point, so adding it to
     * later raw points keeps the finger at the same spot on the button.
     */
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;
    /**
     * True once ACTION_MOVE has moved the window in the current gesture; reset on each
     * ACTION_DOWN.
     */
    private boolean moving;

    private WindowManager wm;
    /**
     * Single-position preference values, used only as fallbacks for slots that have no saved
     * coordinate.
     */
    private int lastX = 0;
    private int lastY = 0;
    private int lastMaxX = 0;
    private int lastMaxY = 0;
    private String mCaption = "";
    private String mValueText = "";
    private String mValueLink = "";
    /**
     * Last QR drawable built; an update with an empty link keeps the previous one.
     */
    private Drawable mDraw = null;
    /**
     * MAX_SIZE while expanded and SMALL_SIZE while shrunk; only setView changes it.
     */
    private float mValueSize = MAX_SIZE;

    /**
     * Time of the last ACTION_DOWN in milliseconds, used for the 200 ms drag test on ACTION_UP.
     */
    long touchDown = 0;

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<>();
    /** Holds last value set by a client. */
    int mValue = 0;

    NotificationManager mNM;

    /**
     * Four slots, rebuilt by loadViewLocations and written by onTouch.
     */
    private ViewLocation[] viewLoc;

    /**
     * Opens the web activity with Activity set to HostComm and the given Page, then raises any
     * task whose base activity name contains drivelinq.
     */
    public void bringToFront(String page) {
        Intent resultIntent = new Intent(getApplicationContext(), web.class);
        resultIntent.putExtra("Activity", "HostComm");
        resultIntent.putExtra("Page", page);
        resultIntent.setFlags(893517828);
        startActivity(resultIntent);
        moveToFront("drivelinq");
    }

    /**
     * Does nothing below Honeycomb. Otherwise, each running task whose base activity short string
     * contains the text is moved to the front along with its home task. Because this is a
     * substring match, several tasks may match; they are moved in list order, so the last match is
     * moved last.
     */
    protected void moveToFront(String activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActivityManager mngr = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

            List< ActivityManager.RunningTaskInfo > taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

            for (int i = 0; i < taskList.size(); i++) {
                Log.d("DriveLinQ", "Application executed : "+taskList.get(i).baseActivity.toShortString()
                        +"\t\t ID: "+taskList.get(i).id+"");

                if (taskList.get(i).baseActivity.toShortString().indexOf(activity)>-1) {
                    mngr.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                }

            }
        }
    }

    /**
     * Only logs. It collects usage stats for the last 1000 * 1000 ms (about 16.7 minutes) and keys
     * them by last-used time in a TreeMap, so lastKey gives the most recent app, whose package
     * name is logged. Two apps with the same last-used time share a key, and the later one
     * replaces the earlier.
     */
    public void checkFront() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usage = (UsageStatsManager) getSystemService("usagestats");
            long currentTime = System.currentTimeMillis();
            List usageStats = usage.queryUsageStats(0, currentTime - 1000 * 1000, currentTime);
            if (usageStats != null && usageStats.size() > 0) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();

                for (UsageStats app : (List<UsageStats>) usageStats) {
                    Log.d("PairView", "UsageStats:" + app.getPackageName());
                    runningTask.put(app.getLastTimeUsed(), app);
                }

                if (!runningTask.isEmpty()) {
                    Log.d("PairView", "Top App:" + runningTask.get(runningTask.lastKey()).getPackageName());
                }
            }
        }
    }

    /**
     * Returns the platform status_bar_height dimension in pixels only when hasOnScreenSystemBar
     * reports no extra bar. It returns 0 when such a bar is found or when the resource id is not
     * found.
     */
    public int getStatusBarHeight() {
        if (!hasOnScreenSystemBar()) {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
                return result;
            }
        }
        return 0;
    }

    /**
     * Compares the raw display height, read by reflection through getRawHeight, with the height
     * the display reports to apps. A positive gap, such as 1920 raw against 1776, gives true. If
     * reflection fails the raw height stays 0, so the result is false. The method also reassigns
     * wm as a side effect.
     */
    private boolean hasOnScreenSystemBar() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rawDisplayHeight = 0;
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception e) {
        }
        int UIRequestedHeight = display.getHeight();

        return rawDisplayHeight - UIRequestedHeight > 0;
    }


    /**
     * Builds a new viewLoc array and reads each slot's saved x and y. A coordinate that is absent
     * or saved as 0 is replaced by a fallback: shrunk slots take PairTopViewX/Y and expanded slots
     * take PairMaxViewX/Y. For example, with no VIEW_DL_MIN_X and a PairTopViewX of 120, the DL
     * shrunk slot gets x 120. A slot dragged to x 0 also takes the fallback on the next load.
     */
    private void loadViewLocations() {

        SharedPreferences shared = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        viewLoc = new ViewLocation[VIEW_COUNT];
        for (int i=0; i < VIEW_COUNT; i++) {
            viewLoc[i] = new ViewLocation();
        }
        Log.i("PairViewService", "Views:" + viewLoc.length);


        viewLoc[VIEW_DL_MIN].x = shared.getInt("VIEW_DL_MIN_X", 0);
        viewLoc[VIEW_DL_MIN].y = shared.getInt("VIEW_DL_MIN_Y", 0);
        viewLoc[VIEW_DL_MAX].x = shared.getInt("VIEW_DL_MAX_X", 0);
        viewLoc[VIEW_DL_MAX].y = shared.getInt("VIEW_DL_MAX_Y", 0);

        viewLoc[VIEW_ALONE_MIN].x = shared.getInt("VIEW_ALONE_MIN_X", 0);
        viewLoc[VIEW_ALONE_MIN].y = shared.getInt("VIEW_ALONE_MIN_Y", 0);
        viewLoc[VIEW_ALONE_MAX].x = shared.getInt("VIEW_ALONE_MAX_X", 0);
        viewLoc[VIEW_ALONE_MAX].y = shared.getInt("VIEW_ALONE_MAX_Y", 0);

        lastX = shared.getInt("PairTopViewX", 0);
        lastY = shared.getInt("PairTopViewY", 0);
        lastMaxX = shared.getInt("PairMaxViewX", 0);
        lastMaxY = shared.getInt("PairMaxViewY", 0);

        if (viewLoc[VIEW_DL_MIN].x == 0) viewLoc[VIEW_DL_MIN].x = lastX;
        if (viewLoc[VIEW_DL_MIN].y == 0) viewLoc[VIEW_DL_MIN].y = lastY;
        if (viewLoc[VIEW_DL_MAX].x == 0) viewLoc[VIEW_DL_MAX].x = lastMaxX;
        if (viewLoc[VIEW_DL_MAX].y == 0) viewLoc[VIEW_DL_MAX].y = lastMaxY;

        if (viewLoc[VIEW_ALONE_MIN].x == 0) viewLoc[VIEW_ALONE_MIN].x = lastX;
        if (viewLoc[VIEW_ALONE_MIN].y == 0) viewLoc[VIEW_ALONE_MIN].y = lastY;
        if (viewLoc[VIEW_ALONE_MAX].x == 0) viewLoc[VIEW_ALONE_MAX].x = lastMaxX;
        if (viewLoc[VIEW_ALONE_MAX].y == 0) viewLoc[VIEW_ALONE_MAX].y = lastMaxY;
    }

    /**
     * Redraws at the current size so drawText can place the drawable for the new orientation:
     * above the text in portrait, left of it otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mValueSize != MAX_SIZE)
            shrink();
        else
            expand();
    }


    /**
     * loadViewLocations must run before the layout params are built, because they read
     * viewLoc[currView], the expanded DL slot, for the start position. The button starts GONE and
     * becomes visible only through drawText or MSG_SHOW.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);

            currView = VIEW_DL_MAX;

            loadViewLocations();

            overlayedButton = new Button(this);
            overlayedButton.setText("");
            overlayedButton.setOnTouchListener(this);
            overlayedButton.setAlpha(0.0f);
            overlayedButton.setOnClickListener(this);
            overlayedButton.setGravity(Gravity.RIGHT);

            overlayedButton.setVisibility(View.GONE);

            // From Android O on, overlay windows need TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_SYSTEM_ALERT.
            int TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // Full width and content height. FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets
            // keys, and touches outside the button, reach the app underneath.
            final WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    TYPE,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // TOP|LEFT makes x and y offsets from the screen's top-left corner, the same frame
            // getLocationOnScreen uses, so positions saved in onTouch can be fed straight back.
            localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            localLayoutParams.x = viewLoc[currView].x;
            localLayoutParams.y = viewLoc[currView].y;

            wm.addView(overlayedButton, localLayoutParams);

            // A zero-size window pinned at 0,0.
            topLeftView = new View(this);
            WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            topLeftParams.gravity = Gravity.TOP | Gravity.LEFT;
            topLeftParams.x = 0;
            topLeftParams.y = 0;
            topLeftParams.width = 0;
            topLeftParams.height = 0;
            wm.addView(topLeftView, topLeftParams);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each window is removed only when the button exists and that window is attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayedButton != null) {
            if (overlayedButton.getParent() != null)
                wm.removeView(overlayedButton);
            if (topLeftView != null && topLeftView.getParent() != null)
                wm.removeView(topLeftView);
            // Clearing the references makes later setView calls skip the update instead of
            // touching a removed view.
            overlayedButton = null;
            topLeftView = null;
        }
    }

    /**
     * Handles dragging. On ACTION_MOVE the new corner is the offset plus the pointer: a button at
     * 100,300 pressed at 150,320 gives an offset of -50,-20, so a pointer at 210,340 puts it at
     * 160,320. The method returns true only on an ACTION_UP that follows movement and comes more
     * than 200 ms after the press; that consumes the event, so no click fires. Every other event
     * returns false, so a tap, or a drag shorter than 200 ms, still reaches onClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        motion.getPointerCount();
        if (motion.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = System.currentTimeMillis();
            float x = motion.getRawX();
            float y = motion.getRawY();
            moving = false;

            int[] location = new int[2];
            overlayedButton.getLocationOnScreen(location);
            originalXPos = location[0];
            originalYPos = location[1];
            offsetX = originalXPos - x;
            offsetY = originalYPos - y;

        } else if (motion.getAction() == MotionEvent.ACTION_MOVE) {

            int[] topLeftLocationOnScreen = new int[2];
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen);

            float x = motion.getRawX();
            float y = motion.getRawY();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();
            int newX = (int) (offsetX + x);
            int newY = (int) (offsetY + y);

            // Until a drag has begun, a pointer that has moved less than 1 pixel on both axes
            // leaves the window where it is.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false;
            }

            params.x = newX;
            params.y = newY;
            // Writing the slot during the drag keeps it current even before ACTION_UP saves it.
            viewLoc[currView].x = params.x;
            viewLoc[currView].y = params.y;

            wm.updateViewLayout(overlayedButton, params);
            moving = true;

        } else if (motion.getAction() == MotionEvent.ACTION_UP) {

            int[] location = new int[2];
            overlayedButton.getLocationOnScreen(location);
            // The saved position is the button's actual on-screen location, not the requested
            // params.
            viewLoc[currView].x = location[0];
            viewLoc[currView].y = location[1];

            SharedPreferences.Editor shared = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            // The case labels are literals because the VIEW_* constants are not final, and Java
            // allows only constant expressions as case labels; the literals must stay equal to
            // those constants.
            switch (currView) {
                case 0: // VIEW_DL_MIN
                    shared.putInt("VIEW_DL_MIN_X", location[0]);
                    shared.putInt("VIEW_DL_MIN_Y", location[1]);
                    break;

                case 1: // VIEW_DL_MAX
                    shared.putInt("VIEW_DL_MAX_X", location[0]);
                    shared.putInt("VIEW_DL_MAX_Y", location[1]);
                    break;

                case 2: // VIEW_ALONE_MIN
                    shared.putInt("VIEW_ALONE_MIN_X", location[0]);
                    shared.putInt("VIEW_ALONE_MIN_Y", location[1]);
                    break;

                case 3: // VIEW_ALONE_MAX
                    shared.putInt("VIEW_ALONE_MAX_X", location[0]);
                    shared.putInt("VIEW_ALONE_MAX_Y", location[1]);
                    break;
            }
            // commit writes to storage synchronously on this thread before returning.
            shared.commit();

            if (!moving) {
            } else {
                if ((System.currentTimeMillis() - touchDown) > 200)
                    return true;
            }
        }

        return false;
    }

    /**
     * A click toggles between expanded and shrunk according to mValueSize, then opens the web
     * activity with an empty page.
     */
    @Override
    public void onClick(View view) {
        if (mValueSize == MAX_SIZE)
            shrink();
        else
            expand();
        bringToFront("");
    }

    /**
     * Uses the default display's width and height: equal gives SQUARE, narrower gives PORTRAIT,
     * and anything else gives LANDSCAPE, so UNDEFINED is never returned. Needs wm, which onCreate
     * sets.
     */
    public int getScreenOrientation(){
        Display getOrient = wm.getDefaultDisplay();
        int orientation = ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = ORIENTATION_PORTRAIT;
            }else {
                orientation = ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Builds the two-line text "caption\nvalue". tSize1 scales the caption and its newline, cs
     * characters; tSize2 scales the value from cs to cs + vs. For caption "Code" and value "1234",
     * cs is 5 and vs is 4, so the spans cover 0-5 and 5-9, the whole 9-character string. A null or
     * empty caption becomes "Pairing Code". A null or empty value hides the button and clears its
     * drawable, background and text.
     */
    public void drawText(String caption, float tSize1, String value, float tSize2, int color, Drawable dImage) {
        if (caption == null || caption.length() <= 0) {
            caption = "Pairing Code";
        }
        int cs = caption.length() + 1;
        int vs = value != null ? value.length() : 0;
        Spannable s;
        RelativeSizeSpan span1;
        RelativeSizeSpan span2;

        if (value != null && value.length() > 0) {
            overlayedButton.setAllCaps(false);

            overlayedButton.setBackgroundColor(color);
            s = new SpannableString(caption + "\n" + value);

            if (getScreenOrientation() == ORIENTATION_PORTRAIT) {
                // setCompoundDrawables uses the drawable's existing bounds, which createQRCode
                // sets; a null drawable shows nothing.
                overlayedButton.setCompoundDrawables(null, dImage, null, null);
                // Expanded text in portrait is scaled down further, so a caption size of 1.5
                // becomes 1.0 and a value size of 5.0 becomes 3.5.
                if (tSize2 == MAX_SIZE) {
                    span1 = new RelativeSizeSpan(tSize1 - 0.5f);
                    s.setSpan(span1, 0, cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span2 = new RelativeSizeSpan(tSize2 - 1.5f);
                    s.setSpan(span2, cs, vs + cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else {
                    span1 = new RelativeSizeSpan(tSize1);
                    s.setSpan(span1, 0, cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span2 = new RelativeSizeSpan(tSize2);
                    s.setSpan(span2, cs, vs + cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                overlayedButton.setCompoundDrawables(dImage, null, null, null);
                span1 = new RelativeSizeSpan(tSize1);
                s.setSpan(span1, 0, cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span2 = new RelativeSizeSpan(tSize2);
                s.setSpan(span2, cs, vs + cs, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            overlayedButton.setText(s);
            overlayedButton.setVisibility(View.VISIBLE);
        } else {
            overlayedButton.setCompoundDrawables(null, null, null, null);
            overlayedButton.setBackgroundColor(0);
            overlayedButton.setText("");
            overlayedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes a square QR image whose side is half the shorter screen dimension, for example 540
     * pixels on a 1080 by 1920 display. If encoding throws WriterException it returns null;
     * ValueUpdate then stores null, so the expanded view shows no image.
     */
    private Drawable createQRCode(String qrData) {
        Bitmap bm = null;
        Drawable dImage = null;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Evaluated left to right as (n * 1) / 2 in integer arithmetic, so an odd 1081 gives 540.
        smallerDimension = smallerDimension * 1/2;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null, "TEXT_TYPE",  BarcodeFormat.QR_CODE.toString(), smallerDimension);
        try {
            bm = qrCodeEncoder.encodeAsBitmap();
            dImage = new BitmapDrawable(getResources(), bm);
            dImage.setBounds(0, 0, smallerDimension, smallerDimension);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return dImage;
    }

    /**
     * Chooses the shrunk slot by whether the application object reports an active activity; the
     * cast requires the application to be a drivelinq instance.
     */
    public void shrink() {
        if ( ((drivelinq)getApplication()).getActiveActivity() == null )
            currView = VIEW_ALONE_MIN;
        else
            currView = VIEW_DL_MIN;
        setView(currView);
    }
    /**
     * Makes the same choice as shrink, for the expanded slots.
     */
    public void expand() {
        if ( ((drivelinq)getApplication()).getActiveActivity() == null )
            currView = VIEW_ALONE_MAX;
        else
            currView = VIEW_DL_MAX;
        setView(currView);
    }

    /**
     * Any of the three strings may be null. Only a non-empty link rebuilds the QR drawable. expand
     * then always redraws with the new text. Exceptions are caught and printed.
     */
    public void ValueUpdate(Message msg) {
        try {
            Bundle bundle = msg.getData();
            mCaption = bundle.getString(EXTRA_CAPTION);
            mValueText = bundle.getString(EXTRA_VALUE);
            mValueLink = bundle.getString(EXTRA_LINK);
            // create qr code on var change
            if (mValueLink != null && mValueLink.length() > 0)
                mDraw = createQRCode(mValueLink);
            expand();

            Log.i("PairViewService", "ValueUpdate:" + mCaption + " " + mValueText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An index below VIEW_COUNT is used as given. An index at or above it picks a slot: with no
     * active activity it always picks the shrunk alone slot; with one, it keeps the current size,
     * choosing DL_MAX when mValueSize is MAX_SIZE and DL_MIN otherwise. The rest runs only when
     * the button is attached, so mValueSize changes only there.
     */
    private void setView(int v) {
        if (v < VIEW_COUNT)
            currView = v;
        else {
            if (((drivelinq) getApplication()).getActiveActivity() == null)
                currView = VIEW_ALONE_MIN;
            else {
                if (mValueSize == MAX_SIZE)
                    currView = VIEW_DL_MAX;
                else
                    currView = VIEW_DL_MIN;
            }
        }

        int x = viewLoc[currView].x;
        int y = viewLoc[currView].y;

        if (overlayedButton != null && overlayedButton.getParent() != null) {
            Log.i("PairViewService", "SetView:" + x + " " + y);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayedButton.getLayoutParams();
            params.x = x;
            params.y = y;

            // Expanded slots draw on opaque black at full width with the QR image. Shrunk slots
            // use translucent grey, content width, a smaller caption and no image.
            if (currView != VIEW_ALONE_MIN && currView != VIEW_DL_MIN) {
                mValueSize = MAX_SIZE;
                drawText(mCaption, (float)1.5, mValueText, mValueSize, 0xFF000000, mDraw);
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                mValueSize = SMALL_SIZE;
                drawText(mCaption, 0.5f, mValueText, mValueSize, 0xAA444444, null);
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            wm.updateViewLayout(overlayedButton, params);

            overlayedButton.setLeft(x);
            overlayedButton.setTop(y);
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The restart may
     * pass a null intent, and handleCommand catches and logs the resulting exception.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PairViewService", "onStartCommand");
        handleCommand(intent);
        return START_STICKY;
    }

    public long calledIntent = 0;
    public int countIntent = 0;

    /**
     * Only counts and logs. countIntent is reset after passing 10000, so it runs from 1 to 10001.
     * An intent arriving within 1000 ms of the last accepted one is logged as ignored, and
     * calledIntent is updated only on accepted ones. With intents every 600 ms, those at 0 and
     * 1200 are accepted and the one at 600 is not.
     */
    private void handleCommand(Intent intent) {
        try {
            if (countIntent > 10000)
                countIntent = 0;
            countIntent++;

            String activity = intent.getStringExtra("Activity");
            if (System.currentTimeMillis() - calledIntent < 1000) {
                Log.d("DriveLinQ", "IGNORE New Intent[" + countIntent + "-" + calledIntent + "]... " + activity);
                return;
            } else {
                calledIntent = System.currentTimeMillis();
                Log.d("DriveLinQ", "New Intent[" + countIntent + "-" + calledIntent + "]... " + activity);
            }

        } catch (Exception ex1) {
            Log.e("DriveLinQ", "NewIntent Error:" + ex1.getMessage());
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Clients talk to the service only through mMessenger's binder. Its handler uses the looper of
     * the thread that built the service, the main thread, so messages run there and may touch the
     * overlay views.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("PairViewService", "onBind");
        return mMessenger.getBinder();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * MSG_REGISTER_CLIENT adds replyTo without a duplicate check, so a client registered twice
         * gets each notification twice. MSG_UNREGISTER_CLIENT removes only the first matching
         * entry.
         */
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
                case MSG_SHOW:
                    // Shows the button only when arg1 is positive and drawText has given it text;
                    // any other arg1 hides it.
                    if ( msg.arg1>0 && overlayedButton.getText().length() > 0)
                        overlayedButton.setVisibility(View.VISIBLE);
                    else
                        overlayedButton.setVisibility(View.GONE);
                    break;
                case MSG_NOTIFY:
                    for (int i=mClients.size()-1; i>=0; i--) {
                        try {
                            // Each client gets its own copy, because the message being handled is
                            // still in use and cannot be sent again.
                            Message newMsg = new Message();
                            newMsg.copyFrom(msg);
                            mClients.get(i).send(newMsg);
                        } catch (RemoteException e) {
                            // The client is dead. Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);

                        }
                    }
                    break;
                case MSG_MOVE_TO:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    break;
                case MSG_SHRINK:
                    shrink();
                    break;
                case MSG_SET_VIEW:
                    setView(msg.arg1);
                    break;
                // Both pass VIEW_COUNT, so setView picks the slot from the activity state and the
                // current size.
                case MSG_PAUSED:
                    setView(VIEW_COUNT);
                    break;
                case MSG_RESUMED:
                    setView(VIEW_COUNT);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Mutable pixel position of one slot, relative to the screen's top-left corner.
     */
    public class ViewLocation {
        public int x = 0;
        public int y = 0;
    }
}
