// Stand-in for com.obsatro.pnd.maplib.DataBufferUtilities of the TomTom MapLib SDK: vertex buffers from points.
package com.obsatro.pnd.maplib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Builds native-order float buffers for GL from geographic points.
 */
final class DataBufferUtilities {
    private DataBufferUtilities() {
    }

    /**
     * One x,y pair per point: longitude, then latitude. The buffer is positioned at 0.
     */
    static FloatBuffer generateBufferFromPoints(List<GeoPoint> points) {
        final FloatBuffer buffer = ByteBuffer
                .allocateDirect(points.size() * Primitive.COORDINATES_PER_VERTEX * Primitive.FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (GeoPoint point : points) {
            buffer.put((float) point.getLongitude());
            buffer.put((float) point.getLatitude());
        }
        buffer.position(0);
        return buffer;
    }
}
