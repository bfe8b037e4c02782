/*
 * Mutable holder for one piece of a stroke: either a circle given by center and radius, or a line
 * between two ends where each end has a position, radius, fan point, arc start point and arc start
 * and sweep angles in degrees. makeLine and makeCircle overwrite the fields in place so one
 * instance can be reused, and isCircle tells which getter set is meaningful. The circle getters
 * and the line's first-end getters read the same three fields.
 */
package tv.dratenix.rendering.utils;

public final class StrokeSegment {
    /**
     * Set only by the last make call; false on a new instance.
     */
    private boolean isCircle;

    /**
     * Shared by both shapes: a circle stores its center and radius here.
     */
    private float x0, y0, radius0;
    private float fanX0, fanY0;
    private float startArcX0, startArcY0;
    private double startDegrees0, sweepDegrees0;

    private float x1, y1, radius1;
    private float fanX1, fanY1;
    private float startArcX1, startArcY1;
    private double startDegrees1, sweepDegrees1;

    /**
     * Stores all eighteen values exactly as given; nothing is validated, and angles are not
     * normalized.
     */
    public void makeLine(float aX0, float aY0, float aRadius0,
                         float aFanX0, float aFanY0,
                         float aStartArcX0, float aStartArcY0, double aAStartDegree0, double aSweepDegree0,
                         float aX1, float aY1, float aRadius1,
                         float aFanX1, float aFanY1,
                         float aStartArcX1, float aStartArcY1, double aAStartDegree1, double aSweepDegree1
    ) {
        isCircle = false;

        x0 = aX0;
        y0 = aY0;
        radius0 = aRadius0;

        fanX0 = aFanX0;
        fanY0 = aFanY0;
        startArcX0 = aStartArcX0;
        startArcY0 = aStartArcY0;
        startDegrees0 = aAStartDegree0;
        sweepDegrees0 = aSweepDegree0;

        x1 = aX1;
        y1 = aY1;
        radius1 = aRadius1;
        fanX1 = aFanX1;
        fanY1 = aFanY1;
        startArcX1 = aStartArcX1;
        startArcY1 = aStartArcY1;
        startDegrees1 = aAStartDegree1;
        sweepDegrees1 = aSweepDegree1;
    }

    /**
     * Writes only center and radius, so the second end and the fan and arc fields keep whatever an
     * earlier makeLine stored.
     */
    public void makeCircle(float aX0, float aY0, float aRadius0) {
        isCircle = true;

        x0 = aX0;
        y0 = aY0;
        radius0 = aRadius0;
    }

    public boolean isCircle() {
        return isCircle;
    }

    /**
     * Reads x0, the same field getLineX0 returns.
     */
    public float getCircleCenterX() {
        return x0;
    }

    public float getCircleCenterY() {
        return y0;
    }

    public float getCircleRadius() {
        return radius0;
    }

    public float getLineX0() {
        return x0;
    }

    public float getLineY0() {
        return y0;
    }

    public float getLineRadius0() {
        return radius0;
    }

    public float getLineFanX0() {
        return fanX0;
    }

    public float getLineFanY0() {
        return fanY0;
    }

    public float getLineStartArcX0() {
        return startArcX0;
    }

    public float getLineStartArcY0() {
        return startArcY0;
    }

    /**
     * Angles are kept as double and in degrees, while coordinates and radii are float.
     */
    public double getLineStartDegrees0() {
        return startDegrees0;
    }

    public double getLineSweepDegrees0() {
        return sweepDegrees0;
    }

    public float getLineX1() {
        return x1;
    }

    public float getLineY1() {
        return y1;
    }

    public float getLineRadius1() {
        return radius1;
    }

    public float getLineFanX1() {
        return fanX1;
    }

    public float getLineFanY1() {
        return fanY1;
    }

    public float getLineStartArcX1() {
        return startArcX1;
    }

    public float getLineStartArcY1() {
        return startArcY1;
    }

    public double getLineStartDegrees1() {
        return startDegrees1;
    }

    public double getLineSweepDegrees1() {
        return sweepDegrees1;
    }
}
