package cn.renrador.views.adapter;

/**
 * 贝塞尔平滑的输出回调
 */
public interface BezierPointCallback {

    /**
     * 一笔中被丢弃的相近点数量
     */
    void onRepeatedPointCount(int repeatedCount);

    /**
     * 原始笔点：timeIntervalAdd 为自这一笔落笔起的累计间隔，time 为该点自身的间隔
     */
    void onOutputOriginPoint(double x, double y, double pressure, int state, int timeIntervalAdd, int time);

    /**
     * 平滑后的笔点
     */
    void onOutputPoint(double x, double y, double width, double speed, int state);
}
