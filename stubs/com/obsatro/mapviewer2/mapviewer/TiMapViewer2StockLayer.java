// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2StockLayer of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available); the layer ids are the ordinals, in an order of this stand-in's own since the native numbering is not known.
package com.obsatro.mapviewer2.mapviewer;

/**
 * The built-in layers of the map; a layer id is the constant's ordinal.
 */
public enum TiMapViewer2StockLayer {
    EiMapViewer2LayerActiveRoute,
    EiMapViewer2LayerDepartureIcon,
    EiMapViewer2LayerDestinationIcon,
    EiMapViewer2LayerWaypointIcons,
    EiMapViewer2LayerSafetyCameras_MobileCamera,
    EiMapViewer2LayerSafetyCameras_LikelyMobileCamera,
    EiMapViewer2LayerSafetyCameras_FixedCamera,
    EiMapViewer2LayerSafetyCameras_SpeedEnforcementZone,
    EiMapViewer2LayerSafetyCameras_RedLightCamera,
    EiMapViewer2LayerSafetyCameras_AverageSpeedZone,
    EiMapViewer2LayerSafetyCameras_TrafficRestrictionCamera,
    EiMapViewer2LayerSafetyCameras_AccidentBlackspot,
    EiMapViewer2LayerSafetyCameras_DangerZone,
    EiMapViewer2LayerSafetyCameras_RiskZone,
    EiMapViewer2LayerTraffic,
    EiMapViewer2LayerJunctionsView,
    EiMapViewer2LayerFavoriteLocations,
    EiMapViewer2LayerHomeIcon,
    EiMapViewer2LayerWorkIcon,
    EiMapViewer2LayerCurrentPosition,
    EiMapViewer2LayerCustomOverlayNames
}
