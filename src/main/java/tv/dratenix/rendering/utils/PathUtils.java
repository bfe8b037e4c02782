package tv.dratenix.rendering.utils;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import tv.dratenix.utils.Math2D;

/**
 * Static geometry helpers that build outlines on an Android Path and triangle fans in GL-style
 * vertex/index buffers from circles, arcs and two-circle stroke segments.
 */
public final class PathUtils
{
	/**
	 * Number of floats per vertex in the vertex buffer that stroke segments use (2 = x,y)
	 */
	private static int ELEMENTS_PER_VERTEX = 2;

	private PathUtils()
	{

	}

	/**
	 * Adds a circle approximation comprised of a polygon path of edgeLength long edges
	 * @param path
	 * @param x
	 * @param y
	 * @param radius
	 * @param edgeLength
	 */
	public static void addPolyCircle(Path path, float x, float y, float radius, float edgeLength)
	{
		// first, calculate correct number of segments to approximate a circle
		int segmentCount = Math.max(3, (int)Math.round(radius * 6.283185307179586 / edgeLength));
		double angleDelta = 6.283185307179586 / (double)segmentCount;

		// precalc
		double cosDelta = Math.cos(angleDelta);
		double sinDelta = Math.sin(angleDelta);

		// start position is 0 degrees
		double dx = Math2D.COS_0 * (double)radius;
		double dy = Math2D.SIN_0 * (double)radius;
		float x0 = (float)((double)x + dx);
		float y0 = (float)((double)y + dy);
		// The start point is kept in x0,y0 so the final edge can return to it exactly instead of
		// to the rotated point, which drifts from rounding.
		path.moveTo(x0, y0);

		double rotateX;
		double rotateY;
		int segment = 1;
		// Only segmentCount - 1 rotated points are added; the closing lineTo supplies the last
		// edge.
		while (segment < segmentCount) {

			// rotate the radius vector by angleDelta using a vector rotation matrix
			rotateX = dx * cosDelta - dy * sinDelta;
			rotateY = dx * sinDelta + dy * cosDelta;

			// update dx & dy with rotated values
			dx = rotateX;
			dy = rotateY;

			// create the rotated point and add to the polygon
			float rx = (float)((double)x + dx);
			float ry = (float)((double)y + dy);
			path.lineTo(rx, ry);
			segment++;
		}

		// close the shape
		path.lineTo(x0, y0);
		path.close();
	}

	/**
	 * Adds an arc approximation comprised of a polygon path of edgeLength long edges
	 * @param path
	 * @param x
	 * @param y
	 * @param radius
	 * @param startDegrees
	 * @param sweepDegrees
	 * @param edgeLength
	 */
	public static void addPolyArc(Path path, float x, float y, float radius, double startDegrees, double sweepDegrees,
			float edgeLength, boolean forceMove)
	{
		// first, calculate correct number of segments to approximate an arc
		int segmentCount = Math.max(1, (int)Math.round(6.283185307179586 * (double)radius * Math.abs(sweepDegrees) / 360.0 / (double)edgeLength));
		double angleDelta = Math.toRadians(sweepDegrees) / (double)segmentCount;

		// precalc
		double cosDelta = Math.cos(angleDelta);
		double sinDelta = Math.sin(angleDelta);

		// start position given startDegrees
		double startRadians = Math.toRadians(startDegrees);
		double cosStart = Math.cos(startRadians);
		double sinStart = Math.sin(startRadians);
		double dx = cosStart * (double)radius;
		double dy = sinStart * (double)radius;
		// Without forceMove the arc continues the current contour, so the caller must already
		// stand at the arc's start point.
		if (forceMove) {
			path.moveTo((float)((double)x + dx), (float)((double)y + dy));
		}

		double rotateX;
		double rotateY;
		int segment = 1;
		// Runs segmentCount times so the last point lands on startDegrees + sweepDegrees; the
		// start point itself is never added by lineTo.
		while (segment < segmentCount + 1) {

			// rotate the radius vector by angleDelta using a vector rotation matrix
			rotateX = dx * cosDelta - dy * sinDelta;
			rotateY = dx * sinDelta + dy * cosDelta;

			// update dx & dy with rotated values
			dx = rotateX;
			dy = rotateY;

			// create the rotated point and add to the polygon
			float rx = (float)((double)x + dx);
			float ry = (float)((double)y + dy);
			path.lineTo(rx, ry);
			segment++;
		}
	}

	/**
	 * Writes a circle to vertex and index buffers as a triangle fan
	 * @param vertices
	 * @param indices
	 * @param x
	 * @param y
	 * @param radius
	 * @param edgeLength
	 */
	public static void tessellateFillCircle(FloatBuffer vertices, IntBuffer indices, float x, float y, float radius,
			float edgeLength)
	{
		// first, calculate correct number of segments to approximate a circle
		int index = vertices.position() / ELEMENTS_PER_VERTEX;
		vertices.put(x);
		vertices.put(y);
		int segmentCount = Math.max(3, (int)Math.round(radius * 6.283185307179586 / edgeLength));
		double angleDelta = 6.283185307179586 / (double)segmentCount;

		// precalc
		double cosDelta = Math.cos(angleDelta);
		double sinDelta = Math.sin(angleDelta);

		// start position is 0 degrees
		double dx = Math2D.COS_0 * (double)radius;
		double dy = Math2D.SIN_0 * (double)radius;
		vertices.put((float)((double)x + dx));
		vertices.put((float)((double)y + dy));
		int prevIndex = index + 1;
		int vertIndex = 1;
		double rotateX;
		double rotateY;
		// Each pass adds one ring vertex and the triangle from the previous ring vertex through
		// the center to it. The circle yields segmentCount + 1 vertices and segmentCount
		// triangles, which countCircleVertices must match.
		while (vertIndex < segmentCount) {

			// rotate the radius vector by angleDelta using a vector rotation matrix
			rotateX = dx * cosDelta - dy * sinDelta;
			rotateY = dx * sinDelta + dy * cosDelta;

			// update dx & dy with rotated values
			dx = rotateX;
			dy = rotateY;

			// create the rotated point and add to the matrix
			float rx = (float)((double)x + dx);
			float ry = (float)((double)y + dy);
			vertices.put(rx);
			vertices.put(ry);
			int nextIndex = prevIndex + 1;

			// add the segment
			indices.put(prevIndex);
			indices.put(index);
			indices.put(nextIndex);

			// increment prev index
			prevIndex = nextIndex;
			vertIndex++;
		}

		// add last segment
		indices.put(prevIndex);
		indices.put(index);
		indices.put(index + 1);
	}

	/**
	 * Writes an arc to vertex and index buffers as a triangle fan
	 * @param vertices
	 * @param indices
	 * @param x
	 * @param y
	 * @param radius
	 * @param edgeLength
	 */
	public static int tessellateFillArc(FloatBuffer vertices, IntBuffer indices, float x, float y, float radius,
			float centerX, float centerY, double startDegrees, double sweepDegrees, float edgeLength)
	{
		// first, calculate correct number of segments to approximate an arc
		int index = vertices.position() / ELEMENTS_PER_VERTEX;
		// The caller must have written the arc's start vertex just before this call, because the
		// first triangle uses index - 1 as its previous vertex.
		if (index < 1) {
			throw new IllegalArgumentException();
		}
		// The fan pivots on centerX,centerY, which is written as the first new vertex, while the
		// arc points are rotated around x,y.
		int prevIndex = index - 1;
		vertices.put(centerX);
		vertices.put(centerY);
		int segmentCount = Math.max(1, (int)Math.round(6.283185307179586 * (double)radius * Math.abs(sweepDegrees) / 360.0 / (double)edgeLength));
		double angleDelta = Math.toRadians(sweepDegrees) / (double)segmentCount;

		// precalc
		double cosDelta = Math.cos(angleDelta);
		double sinDelta = Math.sin(angleDelta);

		// start position is determined from startDegrees
		double startRadians = Math.toRadians(startDegrees);
		double cosStart = Math.cos(startRadians);
		double sinStart = Math.sin(startRadians);
		double dx = cosStart * (double)radius;
		double dy = sinStart * (double)radius;

		int vertIndex = 1;
		double rotateX;
		double rotateY;
		// Adds segmentCount arc vertices and triangles, for segmentCount + 1 new vertices
		// including the fan center, as counted by countArcVertices.
		while (vertIndex < segmentCount + 1) {

			// rotate the radius vector by angleDelta using a vector rotation matrix
			rotateX = dx * cosDelta - dy * sinDelta;
			rotateY = dx * sinDelta + dy * cosDelta;

			// update dx & dy with rotated values
			dx = rotateX;
			dy = rotateY;

			// create the rotated point and add to the matrix
			float rx = (float)((double)x + dx);
			float ry = (float)((double)y + dy);
			vertices.put(rx);
			vertices.put(ry);
			int nextIndex = index + vertIndex;

			// add the segment
			indices.put(prevIndex);
			indices.put(index);
			indices.put(nextIndex);

			// increment prev index
			prevIndex = nextIndex;
			vertIndex++;
		}
		// Returns the index of the last arc vertex so the caller can stitch it to neighbouring
		// geometry.
		return prevIndex;
	}

	public static void tessellateStrokeSegment(FloatBuffer vertices, IntBuffer indices, StrokeSegment segment,
			float edgeLength)
	{
		if (segment.isCircle()) {
			tessellateFillCircle(vertices, indices, segment.getCircleCenterX(), segment.getCircleCenterY(),
					segment.getCircleRadius(), edgeLength);
		}
		else {
			// add the line connector from point 0 to 1
			int index = vertices.position() / ELEMENTS_PER_VERTEX;

			// start point of the first arc
			vertices.put(segment.getLineStartArcX0());
			vertices.put(segment.getLineStartArcY0());
			// lastIndex0 + 1 is always the second arc's start point, because it is written right
			// after the first arc's last vertex.
			int lastIndex0 = tessellateFillArc(vertices, indices, segment.getLineX0(), segment.getLineY0(),
					segment.getLineRadius0(), segment.getLineFanX0(), segment.getLineFanY0(),
					segment.getLineStartDegrees0(), segment.getLineSweepDegrees0(), edgeLength);

			// start point of the second arc
			vertices.put(segment.getLineStartArcX1());
			vertices.put(segment.getLineStartArcY1());
			int lastIndex1 = tessellateFillArc(vertices, indices, segment.getLineX1(), segment.getLineY1(),
					segment.getLineRadius1(), segment.getLineFanX1(), segment.getLineFanY1(),
					segment.getLineStartDegrees1(), segment.getLineSweepDegrees1(), edgeLength);

			// connect the two arcs with two triangles
			indices.put(index);
			indices.put(lastIndex0);
			indices.put(lastIndex1);
			indices.put(lastIndex1);
			indices.put(lastIndex0);
			indices.put(lastIndex0 + 1);
		}
	}

	/**
	 * Counts the number of vertices given by the approximation of a circle with radius
	 * @param radius
	 * @param edgeLength
	 * @return
	 */
	public static int countCircleVertices(float radius, float edgeLength)
	{
		// Ring vertices plus the center vertex; must stay equal to what tessellateFillCircle
		// writes so buffer sizes match.
		return Math.max(3, (int)Math.round(radius * 6.283185307179586 / edgeLength)) + 1;
	}

	/**
	 * Counts the number of vertices given by the approximation of an arc with radius
	 * @param radius
	 * @param edgeLength
	 * @return
	 */
	public static int countArcVertices(float radius, double sweepDegrees, float edgeLength)
	{
		// Arc vertices plus the fan center; must stay equal to what tessellateFillArc writes.
		return Math.max(1, (int)Math.round(6.283185307179586 * (double)radius * Math.abs(sweepDegrees) / 360.0 / (double)edgeLength)) + 1;
	}

	/**
	 * Fills ivc with exact buffer sizes for tessellateStrokeSegment, so any change to the
	 * tessellation order must be mirrored here.
	 */
	public static void countIndexedVertices(IndexedVertexCount ivc, StrokeSegment segment, float edgeLength)
	{
		if (segment.isCircle()) {
			ivc.vertices = countCircleVertices(segment.getCircleRadius(), edgeLength);
			ivc.indices = (ivc.vertices - 1) * 3;
		}
		else {
			int vertices0 = countArcVertices(segment.getLineRadius0(), segment.getLineSweepDegrees0(), edgeLength);
			int vertices1 = countArcVertices(segment.getLineRadius1(), segment.getLineSweepDegrees1(), edgeLength);
			// The extra 2 vertices are the two arc start points written by
			// tessellateStrokeSegment.
			ivc.vertices = vertices0 + vertices1 + 2;
			// Each arc yields (vertices - 1) triangles, plus the two connector triangles, at 3
			// indices each.
			ivc.indices = ((vertices0 - 1) + (vertices1 - 1) + 2) * 3;
		}
	}

	/**
	 * Computes the hull of two circles as a StrokeSegment: one circle if either contains the
	 * other, otherwise two arcs joined by the outer tangent lines.
	 */
	public static void getStrokeSegment(StrokeSegment segment, float x0, float y0, float radius0, float x1, float y1,
			float radius1)
	{
		// first handle the basic case where one circle is inside another.
		// right now if one circle is large enough to circumscribe another we will only draw
		// the large circle. draw the LARGER circle as a filled circle, we need to flip radii around if necessary

		// convenience
		double v0x;
		double v0y;

		double v1x;
		double v1y;
		double v1radius;
		double v0radius;
		// After this swap v0 is always the smaller circle, which the tangent math below relies on.
		if (radius1 < radius0) {
			v0x = x1;
			v0y = y1;
			v0radius = radius1;

			v1x = x0;
			v1y = y0;
			v1radius = radius0;
		}
		else {
			v0x = x0;
			v0y = y0;
			v0radius = radius0;

			v1x = x1;
			v1y = y1;
			v1radius = radius1;
		}

		// vector between the centers of the circles
		double distanceDX = v0x - v1x;
		// Coincident centers must be caught before normalizing, since the direction vector would
		// be zero.
		if (Math2D.isAlmostZero(distanceDX) && Math2D.isAlmostZero(v0y - v1y)) {
			segment.makeCircle((float)v1x, (float)v1y, (float)v1radius);
			return;
		}

		double distanceDY = v0y - v1y;
		double distance = Math2D.vectorLength(distanceDX, distanceDY);
		// Containment also guarantees v1radius - v0radius < distance, which keeps the asin
		// argument below 1 and both square roots non-negative in the unequal branch.
		if (v0radius + distance <= v1radius) {
			segment.makeCircle((float)v1x, (float)v1y, (float)v1radius);
			return;
		}

		// distanceDX,distanceDY point from the larger center toward the smaller one.
		double distanceUnitLength = distance > 0 ? 1.0 / distance : 0;
		double distanceXNormalized = distanceDX * distanceUnitLength;
		double distanceYNormalized = distanceDY * distanceUnitLength;

		/*
		 * here we handle the case where radii0 and radii1 are equal, the line to draw is parallel with the vector
		 * between the 2 circles
		 */
		double t0x;
		double t0y;
		double t1x;
		double t1y;
		double t2x;
		double t2y;
		double t3x;
		double t3y;
		// Equal radii would divide by zero in the tangent-point formula below, so parallel offsets
		// perpendicular to the center line are used instead.
		if (Math.abs(v0radius - v1radius) <= Math2D.EPSILON) {
			double offset0X = -distanceYNormalized * v0radius;
			double offset0Y = distanceXNormalized * v0radius;
			double offset1X = -distanceYNormalized * v1radius;
			double offset1Y = distanceXNormalized * v1radius;
			t0x = v0x - offset0X;
			t0y = v0y - offset0Y;
			t3x = v0x + offset0X;
			t3y = v0y + offset0Y;
			t1x = v1x - offset1X;
			t1y = v1y - offset1Y;
			t2x = v1x + offset1X;
			t2y = v1y + offset1Y;
		}
		else {
			/*
			 * radii0 and radii1 are different.
			 * the goal here is to create a tangent line to the 2 circles
			 */
			double imaginaryD = distance * v0radius / (v1radius - v0radius);
			double imaginaryX = v0x + distanceXNormalized * imaginaryD;
			double imaginaryY = v0y + distanceYNormalized * imaginaryD;

			// Half-angle between the two tangents as seen from the meeting point; asin(1 / 4) in
			// the example.
			double alpha = Math.asin(v0radius / imaginaryD);
			// Tangent lengths from the meeting point: sqrt(16 - 1) = 3.87 to the small circle and
			// sqrt(64 - 4) = 7.75 to the large one in the example.
			double imaginaryRideHeight = Math.sqrt(imaginaryD * imaginaryD - v0radius * v0radius);
			double totalRideHeight = imaginaryD + distance;

			double triangleHypotenuse = Math.sqrt(totalRideHeight * totalRideHeight - v1radius * v1radius);

			double sinAlpha = Math.sin(alpha);
			double cosAlpha = Math.cos(alpha);
			double aNegativeDistXNormalized = -distanceXNormalized;
			double aNegativeDistYNormalized = -distanceYNormalized;

			// Rotating the direction back toward the circles by +alpha and -alpha gives the two
			// tangent directions, on which the four touch points lie.
			double v2xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * sinAlpha;
			double v2yNormalized = aNegativeDistXNormalized * sinAlpha + aNegativeDistYNormalized * cosAlpha;

			double v3xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * -sinAlpha;
			double v3yNormalized = aNegativeDistXNormalized * -sinAlpha + aNegativeDistYNormalized * cosAlpha;

			t2x = imaginaryX + v3xNormalized * triangleHypotenuse;
			t2y = imaginaryY + v3yNormalized * triangleHypotenuse;
			t1x = imaginaryX + v2xNormalized * triangleHypotenuse;
			t1y = imaginaryY + v2yNormalized * triangleHypotenuse;

			t0x = imaginaryX + v2xNormalized * imaginaryRideHeight;
			t0y = imaginaryY + v2yNormalized * imaginaryRideHeight;
			t3x = imaginaryX + v3xNormalized * imaginaryRideHeight;
			t3y = imaginaryY + v3yNormalized * imaginaryRideHeight;
		}

		// control points for arcs given by t0-3
		double v01cx = ((t3x - t0x) / 2) + t0x;
		double v01cy = t0y + (t3y - t0y) / 2;

		double v23cx = t2x + (t1x - t2x) / 2;
		double v23cy = t2y + (t1y - t2y) / 2;

		// Each arc starts at its first tangent point and sweeps to the other, measured in degrees
		// like the Path arc APIs.
		double start0 = Math.toDegrees(Math.atan2(t0y - v0y, t0x - v0x));
		double arcSweep0 = Math2D.vectorDegrees(
				Math2D.vectorDot(t0x - v0x, t0y - v0y, t3x - v0x, t3y - v0y),
				v0radius * v0radius, false
		);

		double start1 = Math.toDegrees(Math.atan2(t2y - v1y, t2x - v1x));
		double arcSweep1 = Math2D.vectorDegrees(
				Math2D.vectorDot(t2x - v1x, t2y - v1y, t1x - v1x, t1y - v1y),
				v1radius * v1radius, true
		);

		segment.makeLine(
				(float)v0x, (float)v0y, (float)v0radius, (float)v01cx, (float)v01cy,
				(float)t0x, (float)t0y, start0, arcSweep0,
				(float)v1x, (float)v1y, (float)v1radius, (float)v23cx, (float)v23cy,
				(float)t2x, (float)t2y, start1, arcSweep1
		);
	}

	/**
	 * Adds the outline of a stroke segment between two circles to the path, approximating the arcs with polygon
	 * edges
	 *
	 * @param path
	 * @param x0
	 * @param y0
	 * @param radius0
	 * @param x1
	 * @param y1
	 * @param radius1
	 */
	public static void addPolyStrokeSegment(Path path, float x0, float y0, float radius0, float x1, float y1,
			float radius1, float edgeLength)
	{
		// first handle the basic case where one circle is inside another.
		// right now if one circle is large enough to circumscribe another we will only draw
		// the large circle.

		// draw the LARGER circle as a filled circle, we need to flip radii around if necessary

		// convenience
		double v0x;
		double v0y;

		double v1x;
		double v1y;
		double v1radius;
		double v0radius;
		if (radius1 < radius0) {
			v0x = x1;
			v0y = y1;
			v0radius = radius1;

			v1x = x0;
			v1y = y0;
			v1radius = radius0;
		}
		else {
			v0x = x0;
			v0y = y0;
			v0radius = radius0;

			v1x = x1;
			v1y = y1;
			v1radius = radius1;
		}

		// vector between the centers of the circles
		double distanceDX = v0x - v1x;
		if (Math2D.isAlmostZero(distanceDX) && Math2D.isAlmostZero(v0y - v1y)) {
			double r = v1radius;
			double rx = v1x;
			double ry = v1y;
			addPolyCircle(path, (float)rx, (float)ry, (float)r, edgeLength);
			return;
		}

		double distanceDY = v0y - v1y;
		double distance = Math2D.vectorLength(distanceDX, distanceDY);
		if (v0radius + distance <= v1radius) {
			double r = v1radius;
			double rx = v1x;
			double ry = v1y;
			addPolyCircle(path, (float)rx, (float)ry, (float)r, edgeLength);
			return;
		}

		double distanceUnitLength = distance > 0 ? 1.0 / distance : 0;
		double distanceXNormalized = distanceDX * distanceUnitLength;
		double distanceYNormalized = distanceDY * distanceUnitLength;

		/*
		 * here we handle the case where radii0 and radii1 are equal, the line to draw is parallel with the vector
		 * between the 2 circles
		 */
		double t0x;
		double t0y;
		double t1x;
		double t1y;
		double t2x;
		double t2y;
		double t3x;
		double t3y;
		if (Math.abs(v0radius - v1radius) <= Math2D.EPSILON) {
			double offset0X = -distanceYNormalized * v0radius;
			double offset0Y = distanceXNormalized * v0radius;
			double offset1X = -distanceYNormalized * v1radius;
			double offset1Y = distanceXNormalized * v1radius;
			t0x = v0x - offset0X;
			t0y = v0y - offset0Y;
			t3x = v0x + offset0X;
			t3y = v0y + offset0Y;
			t1x = v1x - offset1X;
			t1y = v1y - offset1Y;
			t2x = v1x + offset1X;
			t2y = v1y + offset1Y;
		}
		else {
			/*
			 * radii0 and radii1 are different.
			 * the goal here is to create a tangent line to the 2 circles
			 */
			double imaginaryD = distance * v0radius / (v1radius - v0radius);
			double imaginaryX = v0x + distanceXNormalized * imaginaryD;
			double imaginaryY = v0y + distanceYNormalized * imaginaryD;

			double alpha = Math.asin(v0radius / imaginaryD);
			double imaginaryRideHeight = Math.sqrt(imaginaryD * imaginaryD - v0radius * v0radius);
			double totalRideHeight = imaginaryD + distance;

			double triangleHypotenuse = Math.sqrt(totalRideHeight * totalRideHeight - v1radius * v1radius);

			double sinAlpha = Math.sin(alpha);
			double cosAlpha = Math.cos(alpha);
			double aNegativeDistXNormalized = -distanceXNormalized;
			double aNegativeDistYNormalized = -distanceYNormalized;

			double v2xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * sinAlpha;
			double v2yNormalized = aNegativeDistXNormalized * sinAlpha + aNegativeDistYNormalized * cosAlpha;

			double v3xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * -sinAlpha;
			double v3yNormalized = aNegativeDistXNormalized * -sinAlpha + aNegativeDistYNormalized * cosAlpha;

			t2x = imaginaryX + v3xNormalized * triangleHypotenuse;
			t2y = imaginaryY + v3yNormalized * triangleHypotenuse;
			t1x = imaginaryX + v2xNormalized * triangleHypotenuse;
			t1y = imaginaryY + v2yNormalized * triangleHypotenuse;

			t0x = imaginaryX + v2xNormalized * imaginaryRideHeight;
			t0y = imaginaryY + v2yNormalized * imaginaryRideHeight;
			t3x = imaginaryX + v3xNormalized * imaginaryRideHeight;
			t3y = imaginaryY + v3yNormalized * imaginaryRideHeight;
		}

		// The outline goes from t0 around the small arc, along one tangent to t2, around the large
		// arc, and back along the other tangent.
		path.moveTo((float)t0x, (float)t0y);

		// make smooth arcs
		double arcStart0 = Math.toDegrees(Math.atan2(t0y - v0y, t0x - v0x));
		double arcDegrees0 = Math2D.vectorDegrees(
				Math2D.vectorDot(t0x - v0x, t0y - v0y, t3x - v0x, t3y - v0y),
				v0radius * v0radius, false
		);
		// forceMove is false because the moveTo to t0 above already placed the pen at the arc
		// start.
		addPolyArc(path, (float)v0x, (float)v0y, (float)v0radius, arcStart0, arcDegrees0, edgeLength, false);
		path.lineTo((float)t2x, (float)t2y);
		double arcStart1 = Math.toDegrees(Math.atan2(t2y - v1y, t2x - v1x));
		double arcDegrees1 = Math2D.vectorDegrees(
				Math2D.vectorDot(t2x - v1x, t2y - v1y, t1x - v1x, t1y - v1y),
				v1radius * v1radius, true
		);
		addPolyArc(path, (float)v1x, (float)v1y, (float)v1radius, arcStart1, arcDegrees1, edgeLength, false);
		path.lineTo((float)t0x, (float)t0y);
		path.close();
	}

	/**
	 * Adds the outline of a stroke segment between two circles to the path
	 *
	 * @param path
	 * @param x0
	 * @param y0
	 * @param radius0
	 * @param x1
	 * @param y1
	 * @param radius1
	 */
	public static void addStrokeSegment(Path path, float x0, float y0, float radius0, float x1, float y1, float radius1)
	{
		// first handle the basic case where one circle is inside another.
		// right now if one circle is large enough to circumscribe another we will only draw
		// the large circle.

		// draw the LARGER circle as a filled circle, we need to flip radii around if necessary

		// convenience
		double v0x;
		double v0y;

		double v1x;
		double v1y;
		double v1radius;
		double v0radius;
		if (radius1 < radius0) {
			v0x = x1;
			v0y = y1;
			v0radius = radius1;

			v1x = x0;
			v1y = y0;
			v1radius = radius0;
		}
		else {
			v0x = x0;
			v0y = y0;
			v0radius = radius0;

			v1x = x1;
			v1y = y1;
			v1radius = radius1;
		}

		// vector between the centers of the circles
		double distanceDX = v0x - v1x;
		if (Math2D.isAlmostZero(distanceDX) && Math2D.isAlmostZero(v0y - v1y)) {
			path.addCircle((float)v1x, (float)v1y, (float)v1radius, Path.Direction.CW);
			return;
		}

		double distanceDY = v0y - v1y;
		double distance = Math2D.vectorLength(distanceDX, distanceDY);
		if (v0radius + distance <= v1radius) {
			path.addCircle((float)v1x, (float)v1y, (float)v1radius, Path.Direction.CW);
			return;
		}

		double distanceUnitLength = distance > 0 ? 1.0 / distance : 0;
		double distanceXNormalized = distanceDX * distanceUnitLength;
		double distanceYNormalized = distanceDY * distanceUnitLength;

		/*
		 * here we handle the case where radii0 and radii1 are equal, the line to draw is parallel with the vector
		 * between the 2 circles
		 */
		double t0x;
		double t0y;
		double t1x;
		double t1y;
		double t2x;
		double t2y;
		double t3x;
		double t3y;
		if (Math.abs(v0radius - v1radius) <= Math2D.EPSILON) {
			double offsetX = -distanceYNormalized * v0radius;
			double offsetY = distanceXNormalized * v0radius;
			double offset1X = -distanceYNormalized * v1radius;
			double offset1Y = distanceXNormalized * v1radius;
			t0x = v0x - offsetX;
			t0y = v0y - offsetY;
			// t1 and t2 are assigned the other way round here than in addPolyStrokeSegment, so the
			// line goes to t1 before the second arc.
			t1x = v1x + offset1X;
			t1y = v1y + offset1Y;
			t2x = v1x - offset1X;
			t2y = v1y - offset1Y;
			t3x = v0x + offsetX;
			t3y = v0y + offsetY;
		}
		else {
			/*
			 * radii0 and radii1 are different.
			 * the goal here is to create a tangent line to the 2 circles
			 */
			double imaginaryD = distance * v0radius / (v1radius - v0radius);
			double imaginaryX = v0x + distanceXNormalized * imaginaryD;
			double imaginaryY = v0y + distanceYNormalized * imaginaryD;

			double alpha = Math.asin(v0radius / imaginaryD);
			double imaginaryRideHeight = Math.sqrt(imaginaryD * imaginaryD - v0radius * v0radius);
			double totalRideHeight = imaginaryD + distance;

			double triangleHypotenuse = Math.sqrt(totalRideHeight * totalRideHeight - v1radius * v1radius);

			double sinAlpha = Math.sin(alpha);
			double cosAlpha = Math.cos(alpha);
			double aNegativeDistXNormalized = -distanceXNormalized;
			double aNegativeDistYNormalized = -distanceYNormalized;

			double v2xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * sinAlpha;
			double v2yNormalized = aNegativeDistXNormalized * sinAlpha + aNegativeDistYNormalized * cosAlpha;

			double v3xNormalized = aNegativeDistXNormalized * cosAlpha - aNegativeDistYNormalized * -sinAlpha;
			double v3yNormalized = aNegativeDistXNormalized * -sinAlpha + aNegativeDistYNormalized * cosAlpha;

			t3x = imaginaryX + v3xNormalized * imaginaryRideHeight;
			t3y = imaginaryY + v3yNormalized * imaginaryRideHeight;
			t0x = imaginaryX + v2xNormalized * imaginaryRideHeight;
			t0y = imaginaryY + v2yNormalized * imaginaryRideHeight;

			t1x = imaginaryX + v3xNormalized * triangleHypotenuse;
			t1y = imaginaryY + v3yNormalized * triangleHypotenuse;
			t2x = imaginaryX + v2xNormalized * triangleHypotenuse;
			t2y = imaginaryY + v2yNormalized * triangleHypotenuse;
		}

		path.moveTo((float)t0x, (float)t0y);

		// make smooth arcs
		double arcStart0 = Math.toDegrees(Math.atan2(t0y - v0y, t0x - v0x));
		double arcDegrees0 = Math2D.vectorDegrees(
				Math2D.vectorDot(t0x - v0x, t0y - v0y, t3x - v0x, t3y - v0y),
				v0radius * v0radius, false
		);
		// arcTo with forceMoveTo false joins the arc to the current point with a line instead of
		// starting a new contour.
		path.arcTo(
				new RectF((float)(v0x - v0radius), (float)(v0y - v0radius), (float)(v0x + v0radius),
						(float)(v0y + v0radius)), (float)arcStart0, (float)arcDegrees0, false
		);
		path.lineTo((float)t1x, (float)t1y);
		double arcStart1 = Math.toDegrees(Math.atan2(t1y - v1y, t1x - v1x));
		double arcDegrees1 = Math2D.vectorDegrees(
				Math2D.vectorDot(t1x - v1x, t1y - v1y, t2x - v1x, t2y - v1y),
				v1radius * v1radius, true
		);
		path.arcTo(
				new RectF((float)(v1x - v1radius), (float)(v1y - v1radius), (float)(v1x + v1radius),
						(float)(v1y + v1radius)), (float)arcStart1, (float)arcDegrees1, false
		);
		path.lineTo((float)t0x, (float)t0y);
		path.close();
	}

	/**
	 * Calculates a control point given a normal vec2, start vertex, and end vertex
	 *
	 * @param normalX
	 * @param normalY
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param outControlPoint
	 */
	public static void getControlPoint(float normalX, float normalY, float startX, float startY, float endX,
			float endY, float minControlDistance, PointF outControlPoint)
	{
		// create control point equal to 1/2 the distance of either component
		float vecX = endX - startX;
		float vecY = endY - startY;

		// limit each component to half the vector length
		float maxControlVert = Math2D.vectorLength(vecX, vecY) * 0.5f;
		// Each offset is at least minControlDistance, but never more than half the start-to-end
		// length. Example: vector (6, 8), minimum 1 gives offsets 3 and 4, both under the cap of
		// 5.
		float controlVertX = Math.min(maxControlVert, Math.max(minControlDistance, Math.abs(vecX) * 0.5f));
		float controlVertY = Math.min(maxControlVert, Math.max(minControlDistance, Math.abs(vecY) * 0.5f));

		// moves the start point in the direction of the normal <normalX, normalY>
		outControlPoint.x = startX + (controlVertX * normalX);
		outControlPoint.y = startY + (controlVertY * normalY);
	}

	/**
	 * Clips the path measured by pathMeasure
	 * @param pathMeasure path measure instance
	 * @param pathLength length of the path measure in pixels
	 * @param segment number of pixels per line segment
	 * @param clipBounds visible area rect
	 * @param outPath output path
	 * @param temp temporary float buffer of length {pos x, pos y}
	 */
	public static boolean clipStrokePath(PathMeasure pathMeasure, float pathLength, float segment, RectF clipBounds,
			Path outPath, float[] temp)
	{
		// Samples the path every segment pixels and keeps only pieces where at least one end of a
		// sampled line lies in clipBounds. segment must be positive or the loop never ends.
		outPath.reset();

		float x = 0, y = 0;

		boolean in0 = false;

		float x1, y1;
		boolean in1;

		boolean foundFirstSegment = false;
		boolean addedSegments = false;
		float pos = 0;
		float lastPos = 0;

		while (pos < pathLength) {

			// only break loop if we can add from x,y -> x1,y1
			if (pathMeasure.getPosTan(pos, temp, null)) {

				// grab current x1,y1
				x1 = temp[0];
				y1 = temp[1];

				// bounds test
				in1 = clipBounds.contains(x1, y1);

				// draw points when either is visible
				if (foundFirstSegment && (in0 || in1)) {
					// A new contour starts whenever the previous sample was skipped, so hidden
					// gaps are not bridged with lines.
					if (!addedSegments) {
						outPath.moveTo(x, y);
						addedSegments = true;
					}
					outPath.lineTo(x1, y1);
				}
				else {
					addedSegments = false;
				}

				// copy x,y,in0
				x = x1;
				y = y1;
				in0 = in1;

				foundFirstSegment = true;
			}
			else {
				// A failed position lookup breaks the chain so no line is drawn across it.
				foundFirstSegment = false;
				addedSegments = false;
			}

			// Remembers the last sampled position so the tail step can tell whether the path end
			// was reached.
			lastPos = pos;

			// increment
			pos += segment;
		}

		// add the end of the path if the last step fell short of it
		if (foundFirstSegment && (lastPos < pathLength)) {

			// make sure x1,y1 is at end of path
			if (pathMeasure.getPosTan(pathLength, temp, null)) {

				// grab current x1,y1
				x1 = temp[0];
				y1 = temp[1];

				// distance check
				if (!Math2D.isAlmostZero(x1 - x) || !Math2D.isAlmostZero(y1 - y)) {

					in1 = clipBounds.contains(x1, y1);

					// draw points when either is visible
					if (in0 || in1) {
						// addedSegments is not updated here because nothing is added after this
						// line.
						if (!addedSegments) {
							outPath.moveTo(x, y);
						}
						outPath.lineTo(x1, y1);
					}
				}
			}
		}

		// what's the final verdict?
		return !outPath.isEmpty();
	}

	public static boolean hitTestStrokePath(PathMeasure pathMeasure, float segment, RectF clipBounds, float[] temp)
	{
		float pathLength = pathMeasure.getLength();
		// Near-zero length paths never hit.
		if (Math2D.isAlmostZero(pathLength)) {
			return false;
		}

		float pos = 0;
		float lastPos = 0;
		// Same sampling as clipStrokePath; returns on the first sample inside clipBounds, and the
		// path end is tested separately when the steps fall short of it.
		while (pos < pathLength) {
			if (pathMeasure.getPosTan(pos, temp, null) && clipBounds.contains(temp[0], temp[1])) {
				return true;
			}
			lastPos = pos;
			pos += segment;
		}
		if (lastPos < pathLength && pathMeasure.getPosTan(pathLength, temp, null)) {
			return clipBounds.contains(temp[0], temp[1]);
		}
		return false;
	}
}
