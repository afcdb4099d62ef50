/*
 * Shows a map for the host activity (always cast to web), with its buttons, a popup panel, several
 * marker layers and the zone polygons. It also keeps a navigation client whose trip events fill
 * the popup. The constructor calls initialize, which binds the controls and asks the map view for
 * its controller; onMapConnected then centres the map, draws zones from the host's grid and
 * attaches the touch listener. A text search sends the query to a geocoding web service through
 * DownloadTask, then ParserTask, and ends with showAddrMarker and panTo. The popup hides itself
 * through one shared Handler runnable, and the host must forward onPause, onResume and onDestroy.
 */
package com.map.tomtom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.map.MapMarker;
import com.map.gmap.GeocodeJSONParser;
import com.mk.fragments.TransparentPanel;
import com.obsatro.navapp.Address;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.GeoCoder;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;
import com.obsatro.navapp.TripEventManager;
import com.obsatro.navapp.TripManager;
import com.obsatro.navapp.Utils;
import com.obsatro.pnd.maplib.MapController;
import com.obsatro.pnd.maplib.MapEventCallbacks;
import com.obsatro.pnd.maplib.MapListener;
import com.obsatro.pnd.maplib.MapUtils;
import com.obsatro.pnd.maplib.MapView;
import com.obsatro.pnd.maplib.Marker;
import com.obsatro.pnd.maplib.MarkerLayer;
import com.obsatro.pnd.maplib.MarkerOperationException;
import com.obsatro.pnd.maplib.Polygon;
import com.obsatro.pnd.maplib.PolygonBuilder;
import com.obsatro.pnd.maplib.Renderable;
import com.obsatro.pnd.maplib.RenderableLayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mkc.drivelinq.R;
import mkc.drivelinq.config.zones.GeoPoint;
import mkc.drivelinq.config.zones.ZoneGrid;
import mkc.drivelinq.config.zones.ZoneStructure;
import mkc.drivelinq.web;

import org.json.JSONObject;

/**
 * Implements MapEventCallbacks so the map view can hand over its controller in onMapConnected and
 * take it back in onMapDisconnected.
 */
public class TomTomControl implements MapEventCallbacks {
	private ToggleButton mBtnMapControl, mBtnTLControl;
    public static final int MINIMUM_SCALE = 60;
    public static final int MAXIMUM_SCALE = 1000;

	private Button mNavButton;
    private Button mSearchButton;
    private Button mMenuButton;
    private Button mBtnRoute;
    private Button mFullButton;
    private TextView mSearchText;

    private Animation animShow;
    private Animation animHide;
    private Animation animLock;
    private Animation animUnlock;
    private TransparentPanel popup = null;
    private TransparentPanel lock = null;
    private ImageView imgView = null;
    private TextView txtCaption = null;
    private TextView txtContent = null;
  	/**
  	 * Each polygon built by createZoneLayer is appended here. clearZoneLayer empties only the
  	 * layer and not this list, so updatePolygons checks contains() before recolouring.
  	 */
  	private ArrayList<Polygon> pols = new ArrayList<Polygon>();

	private PointFactory mPointFactory;
	private MapView mMapView = null;
	private final MapController mDisconnectedMapController = new DisconnectedMapController();
	/**
	 * Holds mDisconnectedMapController until onMapConnected supplies the live controller. Methods
	 * compare against it by identity to tell whether the map is connected yet.
	 */
	private MapController mMapController = mDisconnectedMapController;
	/**
	 * Set by showMarkerTag to the last selected marker with a non-zero latitude; Navigate reads
	 * its tag and location.
	 */
	private Marker mMarker = null;
    private Marker mTaxiLinQMarker = null;
    /**
     * The auto-centre state. It is mirrored by the checked state of mBtnMapControl, and the zone
     * layer is shown only while this is false.
     */
    private boolean mTracking = true;
    /**
     * While true, showTL turns auto-centre off and pans to every new position it receives.
     */
    private boolean mTLTracking = false;
    /**
     * The marker layers are created lazily through createLayer. clearJobMarkers removes
     * mMarkerLayer and nulls it, so the next showJobMarkers builds a fresh one.
     */
    private MarkerLayer mMarkerLayer = null;
    private MarkerLayer mOfferLayer = null;
    private MarkerLayer mAddrLayer = null;
    private MarkerLayer mTaxiLinQLayer = null;
    private RenderableLayer mPrimitivesLayer = null;
    private Activity mParent = null;
    private static final int ZOOM_LEVEL_COUNT = 18;
    /**
     * Captured once in onMapConnected; showOffer restores this zoom each time it shows an offer.
     */
    private int currentZoom = 0;
    
	private NavAppClient mNavappClient = null;
	private Utils mSDKUtils = null ;
	private TripManager mTripManager = null ;
	/**
	 * Keeps the last non-null trip; mTrip below also takes null when the trip ends.
	 */
	private Trip mOldTrip = null ;
	private GeoCoder mGeoCoder = null ;
	private TripEventManager mTripEventManager = null ;
	/**
	 * Read by getWaypoints to choose which placeholder line to return when there is no trip.
	 */
	private boolean mTripListenerRegistered = false;
	private Trip mTrip = null ;

    /**
     * MapListener callback listener.
     */
    private MapListener mMapListener = new MapListener() {
        @Override
        public void onMarkerSelected( Marker selectedMarker, TouchType touchType ) {
        	Log.i("TomTomControl", "onMarkerSelected Touch Type : " + touchType.name() );
        	showMarkerTag(selectedMarker);
        }
        
        @Override
        public void onRenderableSelected( Renderable selectedRenderable, int x, int y, TouchType touchType ) {
        	Log.i("TomTomControl", "onRenderableSelected X : " + Integer.toString(x)  + " Y : " + Integer.toString(y) + " Touch Type : " + touchType.name());
        }

        @Override
        public void onMapTouched( int x, int y, TouchType touchType ) {
            // Only the end of a long press acts: the screen point is converted to a location, and
            // its latitude and longitude go to the host's setFakeGPS.
            if ( touchType == TouchType.LONG_PRESS_END) {
                Location selectedLocation = mMapController.getLocationConverter().toLocation(x, y);
            	Log.i("TomTomControl", "OnMapTouched X : " + Integer.toString(x)  + " Y : " + Integer.toString(y) + " Touch Type : " + touchType.name()+" Location:"+selectedLocation.toString());
            	web p = ((web)mParent);
            	p.setFakeGPS(selectedLocation.getLatitude(), selectedLocation.getLongitude());
            }
        }

        @Override
        public void onDrag( int startX, int startY, int endX, int endY ) {
        	       	
        }

    };

	/**
	 * Results of the reverse geocode started by getCurrentLocationAddress; only the result count
	 * is logged.
	 */
	private Routeable.ListListener mReverseGeoCodeRouteableListener = new Routeable.ListListener() {
		@Override
		public void onRoutable(List<Routeable> routeableList) {
			Log.d("TomTomControl", "> onRoutable received a List with size["+routeableList.size()+"]");
		}

	};
    
	private Routeable.ListListener mGeoCodeRouteableListener = new Routeable.ListListener() {
		@Override
		public void onRoutable(List<Routeable> routeableList) {
			Log.d("TomTomControl", "> onRoutable received a List with size["+routeableList.size()+"]");
		}

	};
    
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs
     * this object. It handles no messages and serves only to run mTask after a delay.
     */
    private Handler hRefresh = new Handler() {
    	public void handleMessage(Message msg) {
    	}    	
    };

    /**
     * The key given to the most recent timerReset call; mTask reads it to decide what to do when
     * it fires.
     */
    private String mTaskItem="";
    /**
     * Acts on each known key that is a substring of mTaskItem. A failing hide is logged, so the
     * timer can never throw on the handler thread.
     */
    private Runnable mTask = new Runnable() {
        public void run() {
        	if (mTaskItem.contains("popup:timeout")){
        		try{
        			hidePopup();	
        		}catch (Exception e){
        	    	Log.e("TomTomControl", "popup:timeout Failure:" + e.getMessage());
        		}
        	}
        	if (mTaskItem.contains("addrmarker:show")){
        		try{
    				hideAddrLayer();
    			}catch (Exception e){
    		    	Log.e("TomTomControl", "addrmarker:show Failure:" + e.getMessage());
    			}
        	}
        }
    };
    
	/**
	 * A HashSet, so a listener registered twice is stored and notified once.
	 */
	private final Set<NavAppClientDeadListener> mNavAppClientDeadListeners = new HashSet<NavAppClientDeadListener>();
	
    /**
     * All field initializers, including mErrorCallback and mTripListener declared further down,
     * run before this body, so they are ready when initialize creates the navigation client. The
     * parent must be a web whose mContainerView already holds the map view.
     */
    public TomTomControl(Activity parent) {
        mParent = parent;
        initialize();
    }
    /** Binds the map view and its controls; returns false when the map view is missing. */
    public boolean initialize() {
		boolean bResult=false;

    	// The map view is looked up inside the host's mContainerView, while every other control is
    	// looked up from the activity root.
    	mMapView = (MapView)((web)mParent).mContainerView.findViewById( R.id.mapview );

        if (mMapView != null)
        {
            // The controller arrives later through onMapConnected. Until then, calls go to the
            // disconnected controller.
            mMapView.getMapControllerAsync( this );
	
			mMenuButton = (Button) mParent.findViewById(R.id.menu);
			if (mMenuButton!= null){
				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			        	((web)mParent).Menu(v);
			        	// Opening the menu also empties the search field.
			        	if (mSearchText != null){
			        		mSearchText.setText("");
			        	}
					}
				});
			}
			mFullButton = (Button) mParent.findViewById(R.id.fullscreen);
			if (mFullButton!= null){
				mFullButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FullScreen();
					}
				});
			}
			mBtnRoute = (Button) mParent.findViewById(R.id.btn_route);
			if (mBtnRoute!= null){
				// Stays hidden until onTripActive reports a trip.
				mBtnRoute.setVisibility(View.GONE);
				mBtnRoute.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelRoute();
						setSearchText("");
					}
				});
			}
			mBtnMapControl = (ToggleButton) mParent.findViewById(R.id.btn_map_control);
			if (mBtnMapControl!= null){
				mBtnMapControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						// Checking the toggle clears the search text and turns following back on;
						// unchecking only turns it off.
						if (isChecked){
							setSearchText("");
						}
						setAutoCenter(isChecked);
					}
				});
			}
			// Must run before any popup use, because showMessage, showMarkerTag and the trip
			// listener need the views it looks up.
			initPopup();

            mSearchButton = (Button) mParent.findViewById(R.id.search);
            if (mSearchButton != null){
            	mSearchButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Search();
    				}
    			});
            }
            mSearchText = (TextView) mParent.findViewById(R.id.et_place);
            if (mSearchText!= null){
            	mSearchText.setVisibility(View.VISIBLE);
            	mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    				@Override
    				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    				    // Masking with IME_MASK_ACTION keeps extra IME flags from hiding DONE or
    				    // NEXT. Both start a search, and returning false leaves the event
    				    // unhandled for the default processing.
    				    switch (actionId & EditorInfo.IME_MASK_ACTION) {
    				       case EditorInfo.IME_ACTION_DONE:
    				    	   onSearch();
    				    	   break;
    				       case EditorInfo.IME_ACTION_NEXT:
    				    	   onSearch();
    				    	   break;
    				      default:
    				         break;
    				     }
						return false;
    				}
    	            });
            	mSearchText.setOnKeyListener(new View.OnKeyListener(){
        			@Override
        			public boolean onKey(View v, int keyCode, KeyEvent event) {
        				// Only the key-down of Enter starts a search and consumes the event, so
        				// the release does not search a second time.
        				if (event.getAction() == KeyEvent.ACTION_DOWN) {
        			          switch (keyCode) {
        			            case KeyEvent.KEYCODE_ENTER:

            				    	   onSearch();
            				    	   return true;
        			              default:
        			                break;
        			          }
        			        }
        			        return false;
        				
        			}
            	});
            }
			mBtnTLControl= (ToggleButton) mParent.findViewById(R.id.btn_tl_dl_control);
			if (mBtnTLControl!= null){
				mBtnTLControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				        // Checked means the tracked vehicle should be followed, so device
				        // following is turned off. setAutoCenter then calls setTLCenter with the
				        // inverse, which enables vehicle centering.
				        setAutoCenter(!isChecked);
					}
				});
			}
			// The client is created only when the map view was found; createNavAppClient reports
			// failure through its return value.
			createNavAppClient();            
            bResult=true;
        	Log.d("TomTomControl"," INITIALIZED");
        }else{
        	Log.d("TomTomControl"," FAILED");
        }
        return (bResult);
    }
    
    /**
     * Switches between following the device (pan to the current location, driving-direction
     * orientation) and free browsing (north up), and shows zone polygons only while browsing. When
     * the state changes, setChecked fires the toggle listener, which calls this again with the
     * same value; the second call changes no state, so there is no loop. It ends with
     * setTLCenter(!aTrack), so vehicle centering is the inverse of device following when its
     * feature bit is set.
     */
    public void setAutoCenter(boolean aTrack){
        mTracking = aTrack;
        mMapController.getMapOrientation();
        mMapController.setAutoCenterEnabled(mTracking);
        if (mPrimitivesLayer != null)
        {
        	mPrimitivesLayer.setVisibility(!mTracking);
        }
        mBtnMapControl.setChecked(mTracking);
        if (mTracking){
        	mBtnMapControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_btn_map));
            panToCurrent();
    		mMapController.setMapOrientation( MapController.MapOrientation.DRIVING_DIRECTION );        	
        }else{
        	mBtnMapControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_btn_location));
    		mMapController.setMapOrientation( MapController.MapOrientation.NORTH_UP );        	
        }
        //Center on TaxiLinQ
        setTLCenter(!aTrack);
    }
    
    private void showSensorLocation(int id){   
    	mMapController.setSensorLocationEnabled(true,mParent.getResources().getDrawable(id));
    }

    /**
     * An image path, when non-empty, takes priority over ImgId. The navigate button is hidden, and
     * the popup appears only while the map view is not GONE, but the texts are set either way.
     */
    public void showMessage( String sTitle, String sBody, String sImgSrc, int ImgId ){
        txtCaption.setText(sTitle);

        imgView.setImageBitmap(null);
        if (sImgSrc.length()>0){
			try{
				  File imgFile = new  File(sImgSrc);
				  FileInputStream fis = new FileInputStream(imgFile);
				  Bitmap b = BitmapFactory.decodeStream(fis);
				  imgView.setImageBitmap(b);
				  fis.close();
				} 
				catch(FileNotFoundException e) {
					e.printStackTrace();
				} 
				catch(IOException e) {
					e.printStackTrace();
				}
		
        }else{
        	imgView.setImageResource(ImgId);
        }
        txtContent.setText(sBody);
        if (mMapView != null && mMapView.getVisibility() != View.GONE){
	        mNavButton.setVisibility(View.GONE);
	        showPopup();
        }
    }
    public void setSearchText(String sTitle){
        if (mSearchText != null){
        	mSearchText.setText(sTitle);
        }
    }
    
    /**
     * Does nothing before the map connects. After that it lazily creates the vehicle layer and the
     * point factory.
     */
    public void enabletTaxiLinQLayer (){
		if (mMapController == mDisconnectedMapController){
			Log.d("TomTomControl","NOT CONNECTED YET...showJobMarkers failed");
			return;
		}
		if ( mTaxiLinQLayer == null )
		{
			mTaxiLinQLayer = mMapController.createLayer();
		}
		if ( mPointFactory == null )
		{
			mPointFactory = new PointFactory();
		}
    }
    
    /**
     * Reads a long from the preferences file named after the package (default 0) and tests whether
     * any bit of flags is set. For example, a stored 0x20000001 and flags 0x20000000 give true.
     */
    private boolean isEnabled(String key, long flags){
		return (mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE).getLong(key, 0) & flags) != 0L;
    }
	/**
	 * Only markers tagged with a MapMarker open the popup. The popup shows before the coordinate
	 * check, so a marker at latitude 0 is displayed but not stored as the navigation target.
	 * Markers that are not job markers, such as the address bubble, are also passed to the host's
	 * processSearch.
	 */
	private void showMarkerTag(Marker aMarker){
        MapMarker item = (MapMarker) aMarker.getTag();
        if (item == null)
        	return;
        
        txtCaption.setText(item.Title);

        if (item.ImageFile.length()>0){
			try{
				  File imgFile = new  File(item.ImageFile);
				  FileInputStream fis = new FileInputStream(imgFile);
				  Bitmap b = BitmapFactory.decodeStream(fis);
				  imgView.setImageBitmap(b);
				  fis.close();
				} 
				catch(FileNotFoundException e) {
					e.printStackTrace();
				} 
				catch(IOException e) {
					e.printStackTrace();
				}
        }
        txtContent.setText(item.Description);
        
        if (mSearchText != null){
        	mSearchText.setText(item.Description);
        }
        showPopup();
        if (aMarker.getLocation().getLatitude() == 0 || aMarker.getLocation().getLatitude() == 0)
        	return;
        
        mMarker = aMarker;
        mNavButton.setVisibility(View.VISIBLE);
        if ( !isJobMarker(aMarker)){
        	((web)mParent).processSearch(item.Description,"",aMarker.getLocation().getLatitude(),aMarker.getLocation().getLongitude());
        }
	}
	
    @Override
    public void onMapConnected( final MapController aMapController ) {
    	Log.d("TomTomControl","CONNECTED");
        mMapController = aMapController;
		if ( mPointFactory == null )
		{
			mPointFactory = new PointFactory();
		}
        mMapController.setLayerVisibility(5L, true);
        mMapController.setLayerVisibility(4L, true);
        mMapController.addOnPanEnabledChangedListener(new MapController.OnPanEnabledChangedListener() {
            @Override
            public void onPanEnabledChanged(final boolean panEnabled) {
            }
        });
        mMapController.addOnAutoCenterChangedListener(new MapController.OnAutoCenterChangedListener() {
            @Override
            public void onAutoCenterChanged( final boolean bDrivingMode ) {
            }
        });
        mMapController.addOnZoomEnabledChangedListener(new MapController.OnZoomEnabledChangedListener() {
            @Override
            public void onZoomEnabledChanged( final boolean isZoomEnabled ) {
            }
        });

        // Starts at the factory's current location; setAutoCenter(true) then tries to pan to the
        // device position.
        mMapController.setMapCenter( mPointFactory.getCurrentLocation() );
        currentZoom = mMapController.getZoomLevel();
        
        setAutoCenter(true);
        // Zone polygons are drawn only when the setting flag is on
        if ( isEnabled(256L))
        {
        	// Any zone-drawing failure is printed so that the rest of the connection setup still
        	// runs.
        	try
        	{
            	ZoneGrid grid = ((web)mParent).grid;
            	if (grid != null){
    				createZoneLayer (grid);
            	}
    		} catch (Exception e)
    		{
    			e.printStackTrace();
    		}
        }
        checkNightMode();
        mMapView.addMapListener(mMapListener);
    }
    
    private void checkNightMode() {
		if (mMapController ==  mDisconnectedMapController){
		}
    }
    /**
     * Same test as the keyed overload, but always on "SetItems". For example, SetItems = 0x104 and
     * flags 256 (0x100) give true.
     */
    private boolean isEnabled(long flags){
		return (mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE).getLong("SetItems",0) & flags) != 0L;
    }
    /**
     * A marker counts as a job marker only when its latitude and longitude exactly equal those of
     * a marker in mMarkerLayer. With no job layer the result is false.
     */
    public boolean isJobMarker(Marker aMarker){
		boolean bFound=false;
        if (mMarkerLayer != null){
    		List<Marker> markerList = mMarkerLayer.getMarkers();
        	for ( int i = 0; i < markerList.size(); ++i ){
                Marker m = markerList.get( i );
                if (m.getLocation().getLatitude() == aMarker.getLocation().getLatitude() && m.getLocation().getLongitude() == aMarker.getLocation().getLongitude()){
                	bFound=true;
                	break;
                }
            }
        }
        return bFound;
    }

    /**
     * Removes each marker, then the layer itself, and nulls the field so the next showJobMarkers
     * call creates a new layer.
     */
    public void clearJobMarkers(){
        Log.d("TomTomControl","Clearing Job markers...");
        if (mMarkerLayer != null){
        	List<Marker> markerList = mMarkerLayer.getMarkers();
	        Log.d("TomTomControl","Clearing Job markers:"+markerList.size());
        	for (int i=0; i<markerList.size(); i++){
        		mMarkerLayer.removeMarker(markerList.get(i));
        	}
        	mMapController.removeLayer(mMarkerLayer);
        	mMarkerLayer = null;
        }
    }
    /**
     * Gated on bit 0x20000000 of "SetItems4"; without it, both the visibility and the centering
     * calls are skipped.
     */
    public void setTLTracking(boolean aTrack){
    	if (isEnabled("SetItems4", 0x20000000L)==false)
    		return;
    	setTLTrackingVisibility(aTrack);
    	setTLCenter(aTrack);
    }
    public void setTLTrackingVisibility(boolean bVisible){
    	Log.i("TomTomControl","setTLTrackingVisibility:"+bVisible);
    	if (mBtnTLControl != null)
    		mBtnTLControl.setVisibility(bVisible?View.VISIBLE:View.GONE);    	
    }
	/**
	 * When the feature bit is set, this always makes the toggle visible. With tracking on, the
	 * icon switches and the map pans to the vehicle marker's last position, if a marker exists.
	 */
	public void setTLCenter(boolean aTrack) {
    	if (isEnabled("SetItems4", 0x20000000L)==false)
    		return;
		setTLTrackingVisibility(true);
        mTLTracking = aTrack;
        if (mBtnTLControl != null){
            if (mTLTracking){
            	mBtnTLControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_device));
                if (mTaxiLinQMarker != null){
                	Log.i("TomTomControl","TL Location:"+mTaxiLinQMarker.getLocation().getLatitude()+" "+mTaxiLinQMarker.getLocation().getLongitude());
                	panTo(mTaxiLinQMarker.getLocation().getLatitude(),mTaxiLinQMarker.getLocation().getLongitude());
                }
            }else{
            	mBtnTLControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_local_taxi_black));
            }
        }
	}
    /**
     * With tracking on, setAutoCenter(false) itself calls setTLCenter(true), which may pan to the
     * marker's previous position; panTo then moves to the new one. The marker is created on the
     * first call, with its icon chosen once (an existing file path, else ImageId when positive).
     * Later calls only move it.
     */
    public void showTL(String sTitle,double lat, double lon,double cog, int ImageId, String ImageSrc,double speedKm) {
		try {
			Log.d("TomTomControl","showTaxiLinQ:"+lat+" "+lon);
	    	if (mTLTracking)
	    	{
	    		setAutoCenter(false);
		        panTo(lat, lon);
	    	}
			if ( mTaxiLinQLayer == null )
		    {
		        mTaxiLinQLayer = mMapController.createLayer();
		    }
		    if (mTaxiLinQLayer != null)
		    {
			    if ( mTaxiLinQMarker == null )
		        {
			    	mTaxiLinQMarker = mTaxiLinQLayer.createMarkerAt(lat, lon );
		
			    	if (new File(ImageSrc).exists())
			    		mTaxiLinQMarker.setIcon(ImageSrc);
			    	else
			    		if (ImageId > 0)
			    			mTaxiLinQMarker.setIcon(mParent, mParent.getResources().getDrawable(ImageId));
		        }else{
		        	Location location = new Location("TaxiLinQ");
		            location.setLatitude(lat);
		            location.setLongitude(lon);
		            mTaxiLinQMarker.setLocation(location);
		            mTaxiLinQLayer.updateMarker(mTaxiLinQMarker);
		        }
			    mMapController.setLayerVisibility(mTaxiLinQLayer, true);
		    }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MarkerOperationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops following, centres on the offer and restores the zoom from connect time. A reused
	 * layer has its markers removed first, so at most one offer marker is shown. The menu button
	 * stays hidden until hideOffer.
	 */
	public void showOffer(double lat, double lon, int ImageId, String ImageSrc) {
		try {
			Log.d("TomTomControl","showOffer:"+lat+" "+lon);
			setAutoCenter(false);
	        panTo(lat, lon);
	        mMapController.setZoomLevel(currentZoom);
			if (mOfferLayer == null){
				mOfferLayer = mMapController.createLayer();
		    }else{
				List<Marker> markerList = mOfferLayer.getMarkers();
				for (int i = 0; i < markerList.size(); ++i) {
	                Marker marker = markerList.get(i);
	                mOfferLayer.removeMarker(marker.getId());
	            }
	    	}
		    if (mOfferLayer != null)
		    {
                Marker marker = mOfferLayer.createMarkerAt(lat,lon);
		    	if (new File(ImageSrc).exists())
		    		marker.setIcon(ImageSrc);
		    	else
		    		if (ImageId>0)
		    			marker.setIcon(mParent,mParent.getResources().getDrawable(ImageId));
			    mMapController.setLayerVisibility(mOfferLayer, true);
		    }
		    if (mMenuButton != null)
		    	mMenuButton.setVisibility(View.GONE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MarkerOperationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Calls the controller directly, so before connection the call goes to the disconnected
	 * controller.
	 */
	public void setCenter(double lat, double lon) {
        mMapController.setMapCenter(lat,lon);
	}
	/**
	 * Replaces every job marker. Each item uses its ImageFile when that file exists, else its
	 * ImageId, and is tagged with the MapMarker so a tap opens its popup. A failure on one item is
	 * printed and skips only that marker.
	 */
	public void showJobMarkers(ArrayList<MapMarker> markers) {
		if (mMapController ==  mDisconnectedMapController){
			Log.d("TomTomControl","NOT CONNECTED YET...showJobMarkers failed");
			return;
		}else{
			clearJobMarkers();
		}
		if ( mMarkerLayer == null )
		{
			mMarkerLayer = mMapController.createLayer();
		}
		if ( mPointFactory == null )
		{
			mPointFactory = new PointFactory();
		}
		mPointFactory.getCurrentLocation();
		for (int i = 0; i < markers.size(); ++i) {
            MapMarker item = markers.get(i);
            
            try {
                Marker marker = mMarkerLayer.createMarkerAt(item.Lat, item.Lon );
	        	if (new File(item.ImageFile).exists())
	        		marker.setIcon(item.ImageFile);
	        	else
	        		marker.setIcon(mParent, mParent.getResources().getDrawable(item.ImageId));
                marker.setTag(item);
        		Log.d("TomTomControl","showJobMarkers:"+item.Title);
			} catch (MarkerOperationException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
            
        }        
	}

	/**
	 * Builds one polygon per zone that has points, with its border in the zone's colour. For
	 * example, FillColor 0x00FF0000 gives border 0xAAFF0000, because the OR adds the alpha byte.
	 * The layer is hidden while building and shown at the end; with a null grid it returns early
	 * and stays hidden.
	 */
	private void createZoneLayer(ZoneGrid zGrid)
    { 
		try
		{
	        if ( mMapController == null)
	        	return;
	
	        if ( mPrimitivesLayer == null )
	        {
	            mPrimitivesLayer = mMapController.getRenderableLayer();
	        }
	        
	        // The layer stays hidden while the polygons are added
	        mPrimitivesLayer.setVisibility(false);
	        if (zGrid == null)
	        	return;
	        
	        // The loop index doubles as the z-index, so later zones draw above earlier ones.
	        for (int iCtr= 0; iCtr < zGrid.Items.size(); iCtr++) 
	        {
	        	ZoneStructure structure = zGrid.Items.get(iCtr);
	        	ArrayList<GeoPoint> points = zGrid.getPoints(structure);
	        	if (points!= null)
	        	{
	                PolygonBuilder polygonBuilder = new PolygonBuilder();
	                // Border takes the zone colour, the fill is fully transparent.
		            polygonBuilder.borderColor(0xaa000000 | structure.Def.FillColor);
	                polygonBuilder.fillColor(0x00FFFFFF);
		
	                polygonBuilder.borderWidth(5.0f);
		
	                // The z-order matches the zone's position in the grid.
	                polygonBuilder.zIndex(iCtr);
		
	                for (GeoPoint pnt : points)
	                {
	                    polygonBuilder.add(pnt.Latitude, pnt.Longitude);
	                }
		
	                Polygon polygonToEdit = polygonBuilder.build();
	                pols.add(polygonToEdit);
	                mPrimitivesLayer.add(pols.get(pols.size()-1));
	           
	        	}
	        }
	        mPrimitivesLayer.setVisibility(true);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Recolours the fill of each polygon still in the layer to hue 100 at full saturation and
     * value, keeping its current alpha. Fills made by createZoneLayer have alpha 0, so they stay
     * transparent.
     */
    private void updatePolygons()
    {
        if ( mPrimitivesLayer != null)
        {
	    	for (Polygon poly : pols)
	    	{
		        if ( mPrimitivesLayer.contains(poly) )
		        {
			    	poly.setFillColor(Color.HSVToColor(Color.alpha(poly.getFillColor()), new float[]{100, 1, 1}));
		        }
	    	}
        }
    }
	public void snapshot(){

	}

    @Override
    public void onMapDisconnected() {
        // Later calls go back to the disconnected controller, and identity checks again report
        // "not connected".
        mMapController = mDisconnectedMapController;
    }
    private void checkAutoCenterButton(final boolean bDrivingMode)
    {
        mParent.runOnUiThread(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    private void checkPanButton( final boolean panEnabled )
    {
        mParent.runOnUiThread(new Runnable()
        {
            public void run()
            {
            }
        });
    }
    /**
     * Moves relative to the current centre: centre (10, 20) with offsets (0.1, -0.1) pans to
     * (10.1, 19.9).
     */
    private void pan( double lat, double lon )
    {
        Location mapCenter = mMapController.getMapCenter();
        panTo(mapCenter.getLatitude() + lat, mapCenter.getLongitude() + lon);
    }

    private void panTo(double lat, double lon)
    {
        // Centers the map on the given coordinates if they form a valid location.
        final Location mapLocation = new Location("TomTom");
        mapLocation.setLatitude(lat);
        mapLocation.setLongitude(lon);
        // Coordinates that MapUtils rejects are ignored without any message.
        if (MapUtils.isValidLocation(mapLocation))
        {
    		Log.d("TomTomControl","PanTo:"+lat+", "+lon);
            mMapController.setMapCenter(mapLocation);
        }
    }
    /**
     * With no known device position, a short toast is shown instead of moving the map.
     */
    private void panToCurrent()
    {
        try
        {
            mMapController.setMapCenterToCurrentLocation();
        }
        catch (final MapController.UnknownLocationException e)
        {
            Toast.makeText(mParent, R.string.no_current_location, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Applies a relative change only inside the controller's limits: level 10 with +1 becomes 11,
     * unless 11 is above the maximum, in which case nothing changes.
     */
    private void zoom(final int zoomChange)
    {
        final int newZoom = mMapController.getZoomLevel() + zoomChange;
        if (mMapController.getMinZoomLevel() <= newZoom && mMapController.getMaxZoomLevel() >= newZoom)
        {
            mMapController.setZoomLevel(newZoom);
        }
    }

    /**
     * The trip listener is unregistered while the client is still open, and only then is the
     * client closed and dropped.
     */
    public void onDestroy(){
		if (mMapView != null)
		{
			mMapView.onDestroy();
		}
		if (mNavappClient != null)
		{
			registerTripListener(false);
			mNavappClient.close();
			mNavappClient = null ;
		}
    }
    public void onPause(){
		if (mMapView != null)
		{
	    	Log.i("TomTomControl","onPause");
	    	mMapView.onPause();
		}
    }
    public void onResume(){
		if (mMapView != null)
		{
	    	Log.i("TomTomControl","onResume");
	    	mMapView.onResume();
		}
    }

	/**
	 * Following is turned back on only if an offer layer exists. The layer is hidden, not cleared,
	 * and the menu button hidden by showOffer returns.
	 */
	public void hideOffer() {
        if (mOfferLayer != null){
        	setAutoCenter(true);
        	mMapController.setLayerVisibility(mOfferLayer, false);
        }
        if (mMenuButton != null){
        	mMenuButton.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Reverse-geocodes the current map centre; the results reach mReverseGeoCodeRouteableListener.
	 */
	private void getCurrentLocationAddress() {
		if (mGeoCoder == null){
			Log.e("TomTomControl","reverseGeoCodeLocation - interface not ready");
			return;
		}
		
		Location loc = mMapController.getMapCenter();
		Log.d("TomTomControl","> getting addresses from lat["+loc.getLatitude()+"] lon["+loc.getLongitude()+"]");
		mGeoCoder.getRouteableFromLocation(loc.getLatitude(), loc.getLongitude(), 5, mReverseGeoCodeRouteableListener);
	}
	
	/**
	 * Keeps at most one bubble in the address layer. Its tag carries only the description, so
	 * selecting it fills the popup and search field with the address.
	 */
	public void showAddrMarker(double lat, double lon, final String addr){
		try {
			if (mAddrLayer == null)
				mAddrLayer = mMapController.createLayer();

			List<Marker> markerList = mAddrLayer.getMarkers();
			for (int i = 0; i < markerList.size(); ++i) {
                Marker marker = markerList.get(i);
                mAddrLayer.removeMarker(marker.getId());
            }
            Marker addrMarker = mAddrLayer.createMarkerAt(lat, lon );
            MapMarker item = new MapMarker();
            item.Description = addr;
            addrMarker.setTag(item);
            addrMarker.setIcon(mParent, mParent.getResources().getDrawable(R.drawable.bubble));
		    mMapController.setLayerVisibility(mAddrLayer, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MarkerOperationException e) {
			e.printStackTrace();
		}
	}

	private void hideAddrLayer(){
		if (mAddrLayer != null){
			mMapController.setLayerVisibility(mAddrLayer, false);
		}
	}
    
    /**
     * Cancels the pending task only if sItem matches the current key (ignoring case), so clearing
     * a stale key leaves a newer timer running.
     */
    private void clearTimeOut(String sItem){	
    	if (sItem.compareToIgnoreCase(mTaskItem) == 0){
    		if (hRefresh != null)
    			hRefresh.removeCallbacks(mTask);
    	}
    }

    /**
     * Only one mTask can be pending: each call replaces the previous key and restarts the delay.
     */
    private void timerReset(long delay, String sItem){	
		mTaskItem = sItem;
    	if (hRefresh != null){
            hRefresh.removeCallbacks(mTask);
        	hRefresh.postDelayed(mTask, delay);
    	}

    }

    /**
     * bringToFront and invalidating the parent draw the panel above the map. Each showing restarts
     * a 15000 ms auto-hide.
     */
    private void showPopup() {
        popup.bringToFront();
        ((View) popup.getParent()).invalidate();
        popup.setVisibility(View.VISIBLE);
        popup.startAnimation(animShow);
        timerReset(15000, "popup:timeout");
    }

    /**
     * Hiding the popup also hides the address bubble and cancels the auto-hide timer.
     */
    private void hidePopup() {
        mNavButton.setVisibility(View.GONE);
        popup.startAnimation(animHide);
        popup.setVisibility(View.GONE);
        clearTimeOut("popup:timeout");
        hideAddrLayer();
    }
    /**
     * Any failure is logged only, so views after the failing lookup stay null.
     */
    private void initPopup() {
    	try{
	        popup = (TransparentPanel) mParent.findViewById(R.id.popup_window);
	        popup.setVisibility(View.GONE);
	        popup.setClickable(true);
	        popup.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                hidePopup();
	            }
	        });
	
	        animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
	        animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);
	        animLock = AnimationUtils.loadAnimation(mParent, R.anim.lock_show);
	        animUnlock = AnimationUtils.loadAnimation(mParent, R.anim.lock_hide);
	        
	        imgView = (ImageView) mParent.findViewById(R.id.image);
	        txtCaption = (TextView) mParent.findViewById(R.id.location_name);
	        txtContent = (TextView) mParent.findViewById(R.id.location_description);
	        txtContent.setClickable(true);
	        txtContent.setOnClickListener(new View.OnClickListener() {
	        	@Override
	            public void onClick(View v) {
	                   hidePopup();
	            }});
	        mNavButton = (Button) mParent.findViewById(R.id.navigate_to);
	        if (mNavButton!= null){
		        mNavButton.setVisibility(View.GONE);
	        	mNavButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                       Navigate();
	                }});
	        }
	        // Initial text; it is replaced before each showing.
	        txtCaption.setText("MAIL");
	        txtContent.setText("The quick brown fox jumps over the lazy dog...");
    	} catch (Exception e) {
    		Log.e("web.initPopup", "error:"+e.getMessage());
    	}
    }
    
    /**
     * Clears the layer's contents before redrawing, so zones from the old grid do not stay.
     */
    public void refreshZoneLayer(ZoneGrid grid) {    	
    	clearZoneLayer();
		createZoneLayer(grid);
	}
    
    private void clearZoneLayer() {
    	if(mPrimitivesLayer != null) {
    		mPrimitivesLayer.clear();
    	}
	}
	
	public void registerNavAppClientDeadListener(NavAppClientDeadListener listener) {
    	Log.d("TomTomControl","registerNavAppClientDeadListener");
		mNavAppClientDeadListeners.add(listener);
	}
	
	public void unregisterNavAppClientDeadListener(NavAppClientDeadListener listener) {
    	Log.d("TomTomControl","unregisterNavAppClientDeadListener");
		mNavAppClientDeadListeners.remove(listener);
	}

	public NavAppClient getClient() { return mNavappClient ; }
	
	/**
	 * Does nothing while a client exists. mErrorCallback nulls the field, so a later call builds a
	 * new client, fetches its managers again and re-registers the trip listener.
	 */
	public boolean createNavAppClient() {
		boolean result = true ;

		if (mNavappClient == null) {
			try {
				mNavappClient = NavAppClient.Factory.make(mParent, mErrorCallback);
				mSDKUtils = getClient().getUtils() ;
				mTripManager = getClient().getTripManager();
				mGeoCoder = getClient().getGeoCoder() ;
				mTripEventManager = getClient().getTripEventManager() ;
				registerTripListener(true);
			}
			catch (Exception e) {
				Log.e("DriveLinQ","Failed creating NavAppClient",e) ;
				result = false ;
			}
		}
		return result ;
	}
	
    /**
     * Parses the geocoding JSON into maps with "lat", "lng" and "formatted_address".
     * doInBackground returns null on any failure, and onPostExecute then throws inside its try,
     * which prints and moves on.
     */
    class ParserTask extends AsyncTask<String, Integer, List<HashMap<String,String>>>{

		JSONObject jObject;

		@Override
		protected List<HashMap<String, String>> doInBackground(String... jsonData) {

			List<HashMap<String, String>> places = null;
			GeocodeJSONParser parser = new GeocodeJSONParser();

			try{
				Log.d("TomTomControl","To Parse:"+jsonData[0]);
				jObject = new JSONObject(jsonData[0]);
				/** Getting the parsed data as a List construct */
				places = parser.parse(jObject);
				Log.d("TomTomControl","Places:"+places.size());
			}catch(Exception e){
				   Log.d("TomTomControl","Exception:"+e.toString());
			}
			return places;
		}

		@Override
		protected void onPostExecute(List<HashMap<String,String>> list){
			try{
				for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> hmPlace = list.get(i);

                    double lat = Double.parseDouble(hmPlace.get("lat"));
                    double lng = Double.parseDouble(hmPlace.get("lng"));
                    String address = hmPlace.get("formatted_address");	
                    
                    // Only the first result is shown, as the address bubble, with following turned
                    // off. Later entries are still parsed, and a bad one throws after the bubble
                    // has appeared.
                    if (i==0){
                		setAutoCenter(false);
                    	showAddrMarker(lat, lng, address);
                    	panTo(lat, lng);
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing focus moves focus away from the search field once a search finishes.
			mParent.getWindow().getDecorView().clearFocus();
       }
	}

	/**
	 * First stage of the search: downloads the response body, then hands it to a new ParserTask.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		String data = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			ParserTask parserTask = new ParserTask();
			// On API level 11 and up, the parser runs on the thread pool; older levels use
			// execute.
			if (Build.VERSION.SDK_INT >= 11)
				parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
			else
				parserTask.execute(result);
		}

		@Override
		protected String doInBackground(String... url) {

			try {
				data = downloadUrl(url[0]);	//Fetch data from Google API service
			} catch (Exception e) {
				Log.d("TomTomControl", "Background Task Error:"+e.getMessage());
			}
			// Reached on success and failure alike, so the loading indicator is always turned off.
			web p = ((web)mParent);
			p.Loading(false, p.string(R.string.SEARCHING));
			return data;
		}
	}
 
    /**
     * Drops the client so createNavAppClient can make a new one, then notifies every registered
     * dead listener.
     */
    private final ErrorCallback mErrorCallback = new ErrorCallback() {
		@Override
		public void onError(NavAppError error) {
			Log.e("TomTomControl","onError("+error.getErrorMessage()+")\n"+error.getStackTraceString());
			mNavappClient = null ;

			informNavAppDeadListeners();
		}
	};

	public static interface NavAppClientDeadListener {
		void onDead();
	}

	// Waypoints are appended asynchronously by the listener.
	private List<String> getWaypoints() {
		// Returned at once; entries appear only when the waypoint callback runs, so a caller that
		// reads the list before then sees none of them.
		final List<String> spinnerArray = new ArrayList<String>();
		
		if (mTrip != null) {
			Log.d("TomTomControl","waypoints - listing waypoints for current trip");
	    	mTripManager.getWaypoints(mTrip, new Trip.WaypointsListListener() {
                @Override
                public void onWaypointsResult(final Trip trip, final List<Routeable> waypoints) {
                	if(!waypoints.isEmpty()) {
        		    	Resources res = mParent.getResources();

        		    	int pointNb=1;
                		for(Routeable routeable : waypoints)
                		{
                			// Build up a string that can be added to the text field. 
                			StringBuilder item = new StringBuilder();
                    		// Each entry reads "Waypoint N: " followed by the latitude/longitude
                    		// text, the address and a blank line, with N counting from 1.
                    		item.append("Waypoint ").append(pointNb).append(": ");

            				String lat_lonStr = ConvertUtils.createLatLonString(res, routeable.getLatitude(), routeable.getLongitude());
                    		item.append(lat_lonStr);
                    		
                    		Address address = routeable.getAddress();
                    		Log.d("TomTomControl","Waypoint "+pointNb+"-> ["+address+"]");
        		    		ConvertUtils.appendAddressToStringBuilder(res, item, address);
                    		
                    		item.append("\n\n");
    	                	pointNb++;

    	                	spinnerArray.add(""+item.toString());
                		}
                	}
	                // "Destination" is appended after the waypoints, even when there are none.
	                spinnerArray.add("Destination");
                }

                @Override
                public void onError(Trip.RequestError errorCode) {

                	spinnerArray.add("Error occurred while reading waypoints: " + errorCode);
                	
                }
            });

		}
		else {
			Log.d("TomTomControl","waypoints - mTrip is null");

			if (!mTripListenerRegistered) {
				spinnerArray.add("No Trip received - register a Trip Listener to get the active trip");
			}
			else
			{
				spinnerArray.add("...");
			}

		}
		
		return spinnerArray;
	}
	
	/**
	 * Returns the first job marker within 0.0005 degrees on both axes. For example, a marker at
	 * 52.0001 matches a query at 52.0004, a difference of 0.0003.
	 */
	private Marker findMarker(double latitude, double longitude) {

		if (mMarkerLayer != null) {
			List<Marker> markerList = mMarkerLayer.getMarkers();
	    	for (Marker marker : markerList)
	    	{
	    		Log.d("TomTomControl"," > findMarker: "+marker.getLocation().getLatitude()+", "+marker.getLocation().getLongitude());
	    		if (Math.abs(marker.getLocation().getLatitude()-latitude)<0.0005 && Math.abs(marker.getLocation().getLongitude()-longitude)<0.0005)
	    		{
	    			return marker;
	    		}
	    	}
		}
		
		return null;
	}
	
	/**
	 * The flag is updated before the manager call, so it changes even if registration throws.
	 */
	private void registerTripListener(boolean register) {
		if (register) {
			mTripListenerRegistered = true;
			mTripManager.registerTripListener(mTripListener);
		}
		else {
			mTripListenerRegistered = false;
			mTripManager.unregisterTripListener(mTripListener);
		}
	}
	
	private int mTripListenerLineCount = 0 ;
	/**
	 * For an active trip, the popup shows the matching job marker's title, description and image,
	 * or a chevron icon with street and city. It also shows the route button and turns following
	 * on. A null trip only hides the route button, with no popup.
	 */
	private Trip.Listener mTripListener = new Trip.Listener() {
		
		@Override
		public void onTripActive(Trip trip) {
			Log.d("TomTomControl","onTripActive("+trip+")") ;
			mParent.getResources();

			StringBuilder item = new StringBuilder();
        		
			if (trip != null)
			{			
				try
				{
					Log.d("TomTomControl"," > onTripActive: "+trip.getDestination().getLatitude()+", "+trip.getDestination().getLongitude());
					Marker loMarker=findMarker(trip.getDestination().getLatitude(), trip.getDestination().getLongitude());
					if (loMarker != null){
						MapMarker tag = (MapMarker)loMarker.getTag();
						item.append(tag.Title);
						item.append(": " + tag.Description);
						if (tag.ImageFile.length()>0){
							try{
								  File imgFile = new  File(tag.ImageFile);
								  FileInputStream fis = new FileInputStream(imgFile);
								  Bitmap b = BitmapFactory.decodeStream(fis);
								  imgView.setImageBitmap(b);
								  fis.close();
								} 
								catch(FileNotFoundException e) {
									e.printStackTrace();
								} 
								catch(IOException e) {
									e.printStackTrace();
								}
						}
					}else{
			    		imgView.setImageResource(R.drawable.ic_black_chevron);
				    	item.append("");
						// A missing "street" or "city" entry throws inside the try and is only
						// printed, leaving the destination text out.
						item.append(trip.getDestination().getAddress().getAddress().get("street").toString()+", "+trip.getDestination().getAddress().getAddress().get("city").toString());
					}

					if (mBtnRoute != null){
						mBtnRoute.setVisibility(View.VISIBLE);
					}
					setAutoCenter(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Check if the old trip is still the same
			if (mOldTrip != null && mOldTrip.equals(trip) ) {
			}
        	// Store the trip
			if (trip != null)
			{			
				mOldTrip = trip ;
			}
			
			// Stored before getWaypoints, which reads mTrip to decide whether to query the trip
			// manager.
			mTrip = trip;
			List<String> waypoints = getWaypoints();
			for (int i=0; i< waypoints.size();i++){
				item.append("");
				String waypoint = waypoints.get(i);
			    item.append(waypoint+"\n");
			}
        	Log.d("TomTomControl"," > onTripActive( "+item.toString()+" )");
        	
			txtCaption.setText("Route");
	        txtContent.setText(item.toString());
	        if (trip != null){
	        	showPopup();
	        }else{
				if (mBtnRoute != null){
					mBtnRoute.setVisibility(View.GONE);
				}
	        }
		}
	};
	
    /**
     * Receives the result of cancelTrip; it only logs it.
     */
    private Trip.PlanListener mCancelListener = new Trip.PlanListener() {
		
		@Override
		public void onTripPlanResult(Trip trip, Trip.PlanResult planResult) {
			Log.d("TomTomControl","onTripPlanResult result["+planResult+"]");
		}
	};

	/**
	 * The set is iterated directly, so a listener must not register or unregister itself from
	 * onDead.
	 */
	private void informNavAppDeadListeners() {
		for (NavAppClientDeadListener listener : mNavAppClientDeadListeners) {
			listener.onDead();
		}
	}
	/**
	 * mTrip is cleared only when cancelTrip returns without throwing.
	 */
	private void cancelRoute(){
		try
		{
			if (mTripManager != null && mTrip != null){
				mTripManager.cancelTrip(mTrip,mCancelListener);
				mTrip = null ;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public void FullScreen(){
        web p = ((web)mParent);
        p.showMap();
	}
	
	/**
	 * Gives the map the left half of the display. At density 1, a 1280x800 display gets a 640x800
	 * area at the top left.
	 */
	public void SplitScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	Log.i("TomTomControl","FullScreen:"+metrics.widthPixels+"x"+metrics.heightPixels);
        
    	setScreenSize(0,0,metrics.widthPixels/2,metrics.heightPixels);
	}
	
	public void Visible(boolean bVisible){
		View mv=mParent.findViewById(R.id.mapcontainer);
		if (mv != null)
			mv.setVisibility(bVisible?View.VISIBLE:View.GONE);
	}
    /**
     * The last applied geometry, used to skip repeated identical requests while the container is
     * visible.
     */
    int cX=0,cY=0,cW=0,cH=0;
	/**
	 * Values are multiplied by the display density and rounded up: x=10 at density 1.5 gives a 15
	 * px margin, and w=101 gives 152 px. A zero width or height returns before anything is cached,
	 * and the cache changes only when the container exists.
	 */
	public void setScreenSize(int x, int y, int w, int h) {
		try
		{
		    View mv=mParent.findViewById(R.id.mapcontainer);
		    if (x==cX && y==cY && w == cW && h==cH && (mv != null && mv.getVisibility() == View.VISIBLE))
		    	return;
		    
		    if (w==0 || h==0)  return;

		    if (mv != null){
		    	cX=x;
		    	cY=y;
		    	cW=w;
		    	cH=h;

		    	//Note: [0,0] is Top Left
                FrameLayout.LayoutParams large_layout = (FrameLayout.LayoutParams) mv.getLayoutParams();
                
		    	DisplayMetrics metrics = new DisplayMetrics();
		    	mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    	
		    	float scale = metrics.density;
                
                large_layout.leftMargin=(int) Math.ceil(x*scale);
                large_layout.topMargin=(int) Math.ceil(y*scale);
		    	
                large_layout.width = (int) Math.ceil(w*scale);
                large_layout.height = (int) Math.ceil(h*scale);
    	    	mv.setLayoutParams(large_layout);
		    	mv.requestLayout();
    	    	mv.setVisibility(View.VISIBLE);
            }
		} catch (Exception e2) {
        	Log.e("TomTomControl","setScreenSize Error:"+e2.getMessage());

		}
	}
	/**
	 * Builds the request from the URL-encoded text (the raw text if encoding fails), the base URL
	 * from the "GoogleMapsURL" preference, the host's API key and a box 2 degrees each way around
	 * the map centre. For example, centre (52, 4) gives bounds=50.0,2.0|54.0,6.0.
	 */
	private void onSearch(){
  		String strLocation = mSearchText.getText().toString();
		String lc="";
		
		if (strLocation == null || strLocation.equals("")) {
			Toast.makeText(mParent, "No Place is entered", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
		    strLocation= URLEncoder.encode(strLocation, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		strLocation="address="+strLocation;
		lc = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE)
				.getString("GoogleMapsURL", "https://maps.googleapis.com/maps/api") + "/geocode/json?"+strLocation+"&sensor=false";
		
		String key="key="+((web)mParent).set.getGoogleAPIPKey();
		String bounds="bounds=";
		if (this.mMapController != null){
			double delta=2.0;
			bounds="bounds="+(mMapController.getMapCenter().getLatitude()-delta)+","+(mMapController.getMapCenter().getLongitude()-delta);
			bounds=bounds+"|"+(mMapController.getMapCenter().getLatitude()+delta)+","+(mMapController.getMapCenter().getLongitude()+delta);
		}                      
		String query=lc+"&"+key+"&"+bounds;
		// The log line leaves out the key part of the query.
		Log.d("TomTomControl","Geocoding:"+lc+"&"+bounds);
		DownloadTask downloadTask = new DownloadTask();
		web p = ((web)mParent);
		p.Loading(true, p.string(R.string.SEARCHING));

		// Start downloading json data from the Google Geocoding API
		if (Build.VERSION.SDK_INT >= 11)
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
		else
			downloadTask.execute(query);
	}
	/**
	 * Acts as a toggle: a hidden field is cleared, shown, focused and given the soft keyboard,
	 * while a visible field is searched and then hidden.
	 */
	private void Search(){
		if (mSearchText.getVisibility() == View.GONE){
			mSearchText.setText("");
			mSearchText.setVisibility(View.VISIBLE);
	        mSearchText.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
		}else{
			onSearch();
			mSearchText.setVisibility(View.GONE);
		}
	}
	private void Navigate(){
		if (mMarker != null){
	        MapMarker item = (MapMarker) mMarker.getTag();
			navigateTo(item.Description,mMarker.getLocation().getLatitude(),mMarker.getLocation().getLongitude());
		}
	}

	/**
	 * Restarts the host activity with "Activity", "text", "lat" and "lon" extras. REORDER_TO_FRONT
	 * brings an existing instance forward instead of stacking a new one.
	 */
	public void navigateTo(String aAddr,double Latitude, double Longitude){
		Intent intent = new Intent(mParent.getApplicationContext(), web.class);
		intent.putExtra("Activity", "TomTomControl");
		intent.putExtra("text", aAddr);
		intent.putExtra("lat", Latitude);
		intent.putExtra("lon", Longitude);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
		mParent.startActivity(intent);	
	}

	/**
	 * Joins the body's lines with no separators. On any error it logs and returns "", because data
	 * is assigned only after a full read. The finally block closes the stream and disconnects, and
	 * that close can still throw the declared IOException.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try{ 
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();            	// Connecting to url

			iStream = urlConnection.getInputStream();	// Reading data from url

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb  = new StringBuffer();

			String line = "";
			while( ( line = br.readLine()) != null){
				sb.append(line);
			}

			data = sb.toString();	
			br.close();

		}catch(Exception e){
			Log.e("TomTomControl", " while downloading url error:"+e.getMessage());
		}finally{
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}

	public void setNightMode(Boolean isChecked) {
		
	}
}
