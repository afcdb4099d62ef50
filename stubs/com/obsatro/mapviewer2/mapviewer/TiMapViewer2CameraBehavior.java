// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2CameraBehavior of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * How the camera moves: by hand, or following the vehicle.
 */
public enum TiMapViewer2CameraBehavior {
    EiMapViewer2ManualCamera2D,
    EiMapViewer2FollowVehicle2DNorthUpManualScale
}
