/*
 * Takes raw pen points one at a time through inOriginPoint and echoes each to the callback with
 * its time since the stroke began. While the state stays 17, the points of the current stroke are
 * gathered and near-duplicates are dropped. The first point with another state ends the stroke.
 * With smoothing on, the gathered points then go out as a chain of quadratic curves, followed by
 * that closing point. The setters only change fields read as points arrive, so a change made
 * mid-stroke applies to the rest of that stroke.
 */
package cn.renrador.views.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔迹贝塞尔平滑：原始点原样输出，开启平滑时每一笔经二次贝塞尔曲线输出
 */
public class RbtBezierAdapter {
    /**
     * Any other state value ends a stroke in progress.
     */
    private static final int STATE_DOWN = 17;
    /**
     * 平滑曲线上相邻输出点的目标间距
     */
    private static final double POINT_STEP = 0.5;

    private final List<StrokePoint> strokePoints = new ArrayList<>();
    private final BezierPointCallback callback;
    /**
     * Divides the pressure in widthOf. At the default 1 the pressure is the width factor directly,
     * while 0 would give infinite or NaN widths rather than an exception.
     */
    private float pointMaxPressure = 1;
    private float penWidth;
    private float endWidth;
    private boolean isSpline;
    private double pointSimilarDensity;
    /**
     * True from the first down point until the next point with another state.
     */
    private boolean inStroke;
    private int timeIntervalAdd;
    /**
     * Number of points dropped in the current stroke; reset when the stroke ends.
     */
    private int repeatedCount;

    private static class StrokePoint {
        final double x;
        final double y;
        final double pressure;
        final int time;

        StrokePoint(double x, double y, double pressure, int time) {
            this.x = x;
            this.y = y;
            this.pressure = pressure;
            this.time = time;
        }
    }

    public RbtBezierAdapter(BezierPointCallback callback) {
        this.callback = callback;
    }

    public void setPointMaxPressure(float pointMaxPressure) {
        this.pointMaxPressure = pointMaxPressure;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setEndWidth(float endWidth) {
        this.endWidth = endWidth;
    }

    public void setIsSpline(boolean isSpline) {
        this.isSpline = isSpline;
    }

    /**
     * 与上一保留点距离小于该密度的落笔点被丢弃
     */
    public void setPointSimilarDensity(double pointSimilarDensity) {
        this.pointSimilarDensity = pointSimilarDensity;
    }

    /**
     * 输入一个原始笔点，speed 位置为该点的时间间隔；非落笔点结束当前一笔
     */
    public void inOriginPoint(double x, double y, float pressure, int state, int width, int speed) {
        // The first down point starts at 0, and later points add their own interval, the closing
        // point included. For example, intervals 5, 7, 6 and then an up of 4 give 0, 7, 13, 17.
        timeIntervalAdd = inStroke ? timeIntervalAdd + speed : 0;
        callback.onOutputOriginPoint(x, y, pressure, state, timeIntervalAdd, speed);
        // The accumulated time goes into the kept point so that speedOf can subtract two of them.
        StrokePoint point = new StrokePoint(x, y, pressure, timeIntervalAdd);
        if (state == STATE_DOWN) {
            inStroke = true;
            if (isSpline) {
                // With smoothing off nothing is kept, so the list stays empty.
                keepPoint(point);
            }
        } else if (inStroke) {
            inStroke = false;
            if (isSpline) {
                outputStroke();
                // The closing point carries endWidth and its own state. Its speed is measured from
                // the last kept point.
                callback.onOutputPoint(x, y, endWidth, speedOf(strokePoints.get(strokePoints.size() - 1), point), state);
            }
            // Runs whether or not smoothing is on, so the next stroke starts empty.
            strokePoints.clear();
            repeatedCount = 0;
        }
    }

    /**
     * Clears stroke state only; the callback and the settings stay.
     */
    public void destroy() {
        strokePoints.clear();
        inStroke = false;
        timeIntervalAdd = 0;
        repeatedCount = 0;
    }

    private void keepPoint(StrokePoint point) {
        // Only the last kept point is compared, so slow drift is thinned. With density 1, points
        // at x = 0, 0.4, 0.8, 1.2 keep only 0 and 1.2. A density of 0 drops nothing.
        if (!strokePoints.isEmpty() && distance(strokePoints.get(strokePoints.size() - 1), point) < pointSimilarDensity) {
            repeatedCount++;
            return;
        }
        strokePoints.add(point);
    }

    /**
     * 相邻保留点的中点之间以二次贝塞尔曲线相连，控制点为保留点
     */
    private void outputStroke() {
        callback.onRepeatedPointCount(repeatedCount);
        StrokePoint from = strokePoints.get(0);
        // The first kept point opens the output with speed 0.
        callback.onOutputPoint(from.x, from.y, widthOf(from.pressure), 0, STATE_DOWN);
        for (int i = 1; i < strokePoints.size(); i++) {
            StrokePoint control = strokePoints.get(i);
            StrokePoint to = control;
            // Each curve runs from the previous end to the midpoint between this kept point and
            // the next, bending toward the kept point. The last curve ends on the last kept point
            // itself, and with only two kept points the curve is a straight line.
            if (i + 1 < strokePoints.size()) {
                StrokePoint next = strokePoints.get(i + 1);
                // The midpoint takes the control point's time, not an average of the two.
                to = new StrokePoint((control.x + next.x) / 2, (control.y + next.y) / 2, (control.pressure + next.pressure) / 2, control.time);
            }
            // Each curve gets one speed, measured from the previous kept point to this one.
            double speed = speedOf(strokePoints.get(i - 1), control);
            // Gives about one point per 0.5 of length, never fewer than 2: a length of 1.2 gives 3
            // points and a zero length gives 2. Counting from step 1 avoids repeating the curve's
            // start, which was already sent.
            int steps = Math.max(2, (int) Math.ceil(distance(from, to) / POINT_STEP));
            for (int step = 1; step <= steps; step++) {
                double t = (double) step / steps;
                // These Bernstein weights sum to 1. Pressure is blended with the same weights
                // before it is scaled to a width.
                double a = (1 - t) * (1 - t);
                double b = 2 * t * (1 - t);
                double c = t * t;
                callback.onOutputPoint(a * from.x + b * control.x + c * to.x
                        , a * from.y + b * control.y + c * to.y
                        , widthOf(a * from.pressure + b * control.pressure + c * to.pressure)
                        , speed
                        , STATE_DOWN);
            }
            from = to;
        }
    }

    private double widthOf(double pressure) {
        // For example, pen width 3, pressure 512 and maximum 1024 give a width of 1.5.
        return penWidth * pressure / pointMaxPressure;
    }

    /**
     * 每单位间隔的距离，间隔为0时为距离本身
     */
    private static double speedOf(StrokePoint from, StrokePoint to) {
        int interval = to.time - from.time;
        double distance = distance(from, to);
        // Two points with the same time would otherwise divide by zero.
        return interval == 0 ? distance : distance / interval;
    }

    private static double distance(StrokePoint from, StrokePoint to) {
        return Math.hypot(to.x - from.x, to.y - from.y);
    }
}
