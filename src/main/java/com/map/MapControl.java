/*
 * Passes map commands to one of three provider-specific controllers, which the constructor picks
 * once from an integer provider code. Only the controller matching that code is created, and every
 * later method switches on the same mapProvider value to call just that controller. A code with no
 * matching case leaves all three controllers null, so every call does nothing. Each method except
 * Provider catches any exception and only prints its stack trace, so callers never see a failure.
 * Several operations have cases for only some providers, and for the others the call is silently
 * ignored.
 */
package com.map;

import android.app.Activity;

import com.map.gmap.GMapControl;
import com.map.here.HereControl;
import com.map.tomtom.TomTomControl;

import java.util.ArrayList;

import mkc.drivelinq.config.zones.ZoneGrid;

public class MapControl {

	/**
	 * Provider codes accepted by the constructor; any other int is still stored but matches no
	 * case in any switch below.
	 */
	public static final int MAP_PROVIDER_GOOGLE = 0;
	public static final int MAP_PROVIDER_TOMTOM = 1;
	public static final int MAP_PROVIDER_HERE   = 2;

    /**
     * Purpose codes for snapshot; this class passes them on unchanged as its first argument.
     */
    public static final int SNAPSHOT_FOR_SIGN = 1;
    public static final int SNAPSHOT_FOR_LOGS = 2;


    private int     mapProvider = MAP_PROVIDER_GOOGLE;
	/**
	 * Stored from the constructor; the controllers receive the same Activity directly as their
	 * constructor argument.
	 */
	private Activity mParent = null;
	/**
	 * At most one of these three is non-null: the one selected by mapProvider, provided its
	 * constructor did not throw.
	 */
	private GMapControl mGMapControl = null;
	private TomTomControl mTomTomControl = null;
	private HereControl mHereControl = null;
	
	public MapControl(Activity parent, int provider) {
		try {
			mParent = parent;
			mapProvider = provider;
			// The Google controller is only constructed here, while TomTom and HERE are also
			// initialized at once. If a controller's constructor throws, its field stays null, and
			// later calls for that provider end in a caught NullPointerException that is printed
			// and ignored.
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl	= new GMapControl(parent);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl	= new TomTomControl(parent);
			    	mTomTomControl.initialize();
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl    = new HereControl(parent);
                    mHereControl.initialize();
                }break;
			}				
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	public int Provider() {
		return mapProvider;
	}
	/**
	 * Runs initialize again on the TomTom or HERE controller. There is no Google case, so with
	 * that provider this call does nothing.
	 */
	public void initialize() {
		try {
			switch (mapProvider) {
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.initialize();
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.initialize();
                }break;
			}	 			
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The TomTom case is empty, so a night style is applied only for Google and HERE.
	 */
	public void setNightStyle(boolean night) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.setNightStyle(night);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
                }break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.setNightStyle(night);
                }break;
			}	 			
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the map area in the same x, y, w, h order to whichever controller is active.
	 */
	public void setScreenSize(int x, int y, int w, int h) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.setScreenSize(x, y, w, h);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.setScreenSize(x, y, w, h);
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.setScreenSize(x, y, w, h);
                }break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the Activity lifecycle: onResume, onPause and onDestroy each forward to the active
	 * controller's method of the same name.
	 */
	public void onResume() {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.onResume();
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.onResume();
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.onResume();
                }break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}
	
	public void onPause() {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.onPause();
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.onPause();
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.onPause();
                }break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * The caller's own ArrayList is handed over; this layer makes no copy of it.
	 */
	public void showJobMarkers(ArrayList<MapMarker> markers) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.showJobMarkers(markers);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.showJobMarkers(markers);
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.showJobMarkers(markers);
                }break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void clearJobMarkers() {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.clearJobMarkers();
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.clearJobMarkers();
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.clearJobMarkers();
                }break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void Visible(boolean visible) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.Visible(visible);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.Visible(visible);
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.Visible(visible);
                }break;
			}				
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * All seven arguments are passed on in the same order, and each of the three providers has a
	 * case here.
	 */
	public void showTL(String title, double rLat, double rLon, float angle, int imageId, String imageFile, float speed) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.showTL(title, rLat, rLon, angle, imageId, imageFile, speed);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.showTL(title, rLat, rLon, angle, imageId, imageFile, speed);
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.showTL(title, rLat, rLon, angle, imageId, imageFile, speed);
                }break;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * There is no TomTom case, so with that provider no snapshot is taken and nothing tells the
	 * caller.
	 */
	public void snapshot(int type, int serviceTypeId, String serviceType, boolean addVia, String txt) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.snapshot(type, serviceTypeId, serviceType, addVia, txt);
	    		}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.snapshot(type, serviceTypeId, serviceType, addVia, txt);
                }break;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	public void refreshZoneLayer(ZoneGrid grid) {
		try {
            switch (mapProvider) {
                case MAP_PROVIDER_GOOGLE: {
                    // For Google the grid is applied only once the controller reports isReady;
                    // otherwise this call skips it, and nothing here keeps the grid for a later
                    // try. HERE has no case and ignores the grid.
                    if (mGMapControl.isReady())
                        mGMapControl.refreshZoneLayer(grid);
                }break;
                case MAP_PROVIDER_TOMTOM: {
                    mTomTomControl.refreshZoneLayer(grid);
                }break;
            }
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		try {
			switch (mapProvider) {
                case MAP_PROVIDER_GOOGLE: {
                    mGMapControl.onDestroy();
                }break;
                case MAP_PROVIDER_TOMTOM: {
                    mTomTomControl.onDestroy();
                }break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.onDestroy();
                }break;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Showing an offer, setting the search text and hiding the offer are handled for Google and
     * TomTom only; with HERE they do nothing.
     */
    public void showOffer(float lat, float lng, int imageId, String imageFile) {
        try {
            switch (mapProvider) {
                case MAP_PROVIDER_GOOGLE: {
                    mGMapControl.showOffer(lat, lng, imageId, imageFile);
                }break;
                case MAP_PROVIDER_TOMTOM: {
                    mTomTomControl.showOffer(lat, lng, imageId, imageFile);
                }break;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public void setSearchText(String msg) {
        try {
            switch (mapProvider) {
                case MAP_PROVIDER_GOOGLE: {
                    mGMapControl.setSearchText(msg);
                }break;
                case MAP_PROVIDER_TOMTOM: {
                    mTomTomControl.setSearchText(msg);
                }break;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public void hideOffer() {
        try {
            switch (mapProvider) {
                case MAP_PROVIDER_GOOGLE: {
                    mGMapControl.hideOffer();
                }break;
                case MAP_PROVIDER_TOMTOM: {
                    mTomTomControl.hideOffer();
                }break;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

	public void setTLTracking(boolean rTracking) {
		try {
			switch (mapProvider) {
	    		case MAP_PROVIDER_GOOGLE: {
	    			mGMapControl.setTLTracking(rTracking);
	    		}break;
		    	case MAP_PROVIDER_TOMTOM: {
			    	mTomTomControl.setTLTracking(rTracking);
		    	}break;
                case MAP_PROVIDER_HERE: {
                    mHereControl.setTLTracking(rTracking);
                }break;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}    
	
	/**
	 * Cancelling a route, navigating and looking up an address exist only for HERE; the other
	 * providers ignore these calls.
	 */
	public void cancelRoute() {
		try {
			switch (mapProvider) {
				case MAP_PROVIDER_HERE: {
					mHereControl.cancelRoute();
				}break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}
	/**
	 * The name and coordinates go to the HERE controller's navigateTo in the same order.
	 */
	public void NavigateTo(String name, float latitude, float longitude) {
		try {
			switch (mapProvider) {
				case MAP_PROVIDER_HERE: {
					mHereControl.navigateTo(name, latitude, longitude);
				}break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}
	/**
	 * type is passed through unchanged to the HERE controller together with the coordinates.
	 */
	public void getAddress(int type, double lat, double lon) {
		try {
			switch (mapProvider) {
				case MAP_PROVIDER_HERE: {
					mHereControl.getAddress(type, lat, lon);
				}break;
			}						
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
}
