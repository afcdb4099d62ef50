// Stand-in for com.google.android.gms.maps.MapView of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout that a layout can hold. Its map exists from onCreate on; the host forwards
 * onCreate, onResume, onPause and onDestroy. Taps and long presses on the view, and its
 * my-location button, go to the map.
 */
public class MapView extends FrameLayout {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestures;
    private final ImageButton mMyLocationButton;
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mMap != null) {
                    mMap.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mMap != null) {
                    mMap.onLongPress(e.getX(), e.getY());
                }
            }
        });
        mMyLocationButton = new ImageButton(context);
        mMyLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        mMyLocationButton.setVisibility(View.GONE);
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null) {
                    mMap.onMyLocationButton();
                }
            }
        });
        addView(mMyLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    /**
     * Makes the map; callbacks that asked for it earlier get it now.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        mMap.setRunning(true);
        for (OnMapReadyCallback callback : mWaiting) {
            deliver(callback);
        }
        mWaiting.clear();
    }

    /**
     * The callback gets the map on the main thread, after this call returns.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (mMap == null) {
            mWaiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    public void onResume() {
        if (mMap != null) {
            mMap.setRunning(true);
        }
    }

    public void onPause() {
        if (mMap != null) {
            mMap.setRunning(false);
        }
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.setRunning(false);
        }
        mWaiting.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    void showMyLocationButton(boolean show) {
        mMyLocationButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
