package cn.renrador.views.adapter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RbtBezierAdapterTest {

    /** Records origin points as "state add time" and smoothed points as {x, y, width, speed, state}. */
    static class Recorder implements BezierPointCallback {
        final List<String> origin = new ArrayList<>();
        final List<double[]> smooth = new ArrayList<>();
        final List<Integer> repeated = new ArrayList<>();

        public void onRepeatedPointCount(int repeatedCount) { repeated.add(repeatedCount); }
        public void onOutputOriginPoint(double x, double y, double pressure, int state, int add, int time) { origin.add(state + " " + add + " " + time); }
        public void onOutputPoint(double x, double y, double width, double speed, int state) { smooth.add(new double[]{x, y, width, speed, state}); }
    }

    private final Recorder recorder = new Recorder();
    private final RbtBezierAdapter adapter = new RbtBezierAdapter(recorder);

    @Test
    public void originPointsAddIntervalsSinceTheStrokesFirstDownPoint() {
        adapter.inOriginPoint(0, 0, 0, 0, 0, 3);
        adapter.inOriginPoint(1, 1, 500, 17, 0, 5);
        adapter.inOriginPoint(2, 1, 500, 17, 0, 7);
        adapter.inOriginPoint(2, 1, 0, 16, 0, 2);
        adapter.inOriginPoint(0, 0, 0, 0, 0, 4);
        adapter.inOriginPoint(3, 3, 500, 17, 0, 6);
        assertEquals(Arrays.asList("0 0 3", "17 0 5", "17 7 7", "16 9 2", "0 0 4", "17 0 6"), recorder.origin);
        assertEquals(0, recorder.smooth.size());
    }

    @Test
    public void splineDropsRepeatedPointsAndEndsWithEndWidth() {
        adapter.setIsSpline(true);
        adapter.setPointMaxPressure(1000);
        adapter.setPenWidth(40);
        adapter.setEndWidth(20);
        adapter.setPointSimilarDensity(1);
        adapter.inOriginPoint(0, 0, 500, 17, 0, 0);
        adapter.inOriginPoint(0.5, 0, 500, 17, 0, 2);
        adapter.inOriginPoint(4, 0, 1000, 17, 0, 2);
        adapter.inOriginPoint(4.2, 0, 1000, 17, 0, 2);
        adapter.inOriginPoint(4, 3, 1000, 16, 0, 6);

        assertEquals(Arrays.asList(2), recorder.repeated);
        double[] first = recorder.smooth.get(0);
        assertEquals(Arrays.toString(new double[]{0, 0, 20, 0, 17}), Arrays.toString(first));
        double[] beforeEnd = recorder.smooth.get(recorder.smooth.size() - 2);
        assertEquals(4, beforeEnd[0], 1e-9);
        assertEquals(40, beforeEnd[2], 1e-9);
        assertEquals(1, beforeEnd[3], 1e-9); // 4 mm over an interval of 4
        // 3 mm since the last kept point, over the 8 of the dropped point and its own
        assertEquals(Arrays.toString(new double[]{4, 3, 20, 0.375, 16}), Arrays.toString(recorder.smooth.get(recorder.smooth.size() - 1)));
        // a few points a segment: 4 mm at one point every 0.5 mm
        assertEquals(1 + 8 + 1, recorder.smooth.size());

        adapter.destroy();
        adapter.inOriginPoint(9, 9, 1000, 17, 0, 0);
        adapter.inOriginPoint(9, 9, 0, 16, 0, 0);
        assertEquals(1 + 8 + 1 + 2, recorder.smooth.size());
    }
}
