/*
 * Cuts a polygon given as packed x,y floats into triangles by ear clipping. tesselate copies the
 * vertices to an array and sweeps it in passes. A vertex that turns left (crossProduct above zero)
 * and whose triangle with both neighbours holds no other vertex (hasPointsInside) is written out
 * as a triangle and removed. Passes repeat until one removes nothing.
 */
package com.obsatro.pnd.maplib;

import java.nio.Buffer;
import java.nio.FloatBuffer;

class Tessellator {
	private static final int FLOATS_PER_VERTEX = 2;
	private static final int VERTICES_PER_TRIANGLE = 3;
	private static final int MAX_VERTICES_FOR_COPY = 3;

	public FloatBuffer tesselate(FloatBuffer polygon) {
		int length = polygon.limit();
		// Three or fewer vertices (six floats) come back as they are, as a duplicate view sharing
		// the same floats.
		if (length <= FLOATS_PER_VERTEX * MAX_VERTICES_FOR_COPY) {
			return polygon.duplicate();
		}

		float[] polygonArray = new float[length];
		polygon.get(polygonArray);

		// Sized for n - 2 triangles of six floats each: a square gives length 8, triangleCount 1,
		// and (3 + 3) * 2 = 12 floats, which is two triangles.
		int triangleCount = length / FLOATS_PER_VERTEX - MAX_VERTICES_FOR_COPY;
		float[] trianglesArray = new float[(triangleCount * VERTICES_PER_TRIANGLE
				+ VERTICES_PER_TRIANGLE) * FLOATS_PER_VERTEX];
		int trimmedLength = 0;
		boolean earFound;
		do {
			// a = previous vertex, b = current vertex, c = next vertex
			float ax, ay, bx, by, cx, cy;
			earFound = false;
			ax = polygonArray[length - 2];
			ay = polygonArray[length - 1];
			bx = polygonArray[0];
			by = polygonArray[1];
			int polygonI = 0;
			while (polygonI < length) {
				int bIdx = polygonI;
				int cIdx = polygonI + 2;
				if (cIdx == length) {
					cIdx = 0;
				}
				cx = polygonArray[cIdx];
				cy = polygonArray[cIdx + 1];
				if (!(crossProduct(ax, ay, bx, by, cx, cy) <= 0.0f)) {
					if (!hasPointsInside(polygonArray, length, ax, ay, bx, by, cx, cy)) {
						trianglesArray[trimmedLength++] = ax;
						trianglesArray[trimmedLength++] = ay;
						trianglesArray[trimmedLength++] = bx;
						trianglesArray[trimmedLength++] = by;
						trianglesArray[trimmedLength++] = cx;
						trianglesArray[trimmedLength++] = cy;
						length -= FLOATS_PER_VERTEX;
						// Closes the gap left by the tip. When the tip is the last vertex, cIdx is
						// 0 and the copy length is zero, so the shrunk length alone drops it.
						System.arraycopy(polygonArray, cIdx, polygonArray, bIdx, length - bIdx);
						earFound = true;
						// the ear tip is removed; the previous vertex stays, the next one becomes current
						bx = cx;
						by = cy;
						continue;
					}
				}
				polygonI += FLOATS_PER_VERTEX;
				ax = bx;
				ay = by;
				bx = cx;
				by = cy;
			}
		} while (earFound);

		polygon.position(0);
		return FloatBuffer.wrap(trianglesArray, 0, trimmedLength);
	}

	private static boolean hasPointsInside(float[] polygonArray, int polygonLength,
			float ax, float ay,
			float bx, float by,
			float cx, float cy) {
		for (int i = 0; i < polygonLength; i += FLOATS_PER_VERTEX) {
			float px = polygonArray[i + 0];
			float py = polygonArray[i + 1];

			if (px == ax && py == ay) {
				continue;
			}
			if (px == bx && py == by) {
				continue;
			}
			if (px == cx && py == cy) {
				continue;
			}

			// These are three half-plane tests against the triangle's edges. Only a strictly
			// negative result clears the point, so a point lying exactly on an edge counts as
			// inside and blocks the ear.
			if ((cx - bx) * (py - by) - (cy - by) * (px - bx) < 0.0) {
				continue;
			}
			if ((bx - ax) * (py - ay) - (by - ay) * (px - ax) < 0.0) {
				continue;
			}
			if ((ax - cx) * (py - cy) - (ay - cy) * (px - cx) < 0.0) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static float crossProduct(float ax, float ay, float bx, float by,
			float cx, float cy) {
		return (bx - ax) * (cy - by) - (cx - bx) * (by - ay);
	}
}
