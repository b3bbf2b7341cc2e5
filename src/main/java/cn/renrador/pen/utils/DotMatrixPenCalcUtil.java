/*
 * Turns raw pen coordinates into a page position. convertPointUnits scales between code units and
 * millimetres. parseMatrixCustomPage converts to millimetres first and then cuts the plane into a
 * grid of equal pages. parseMatrixPage only picks a preset grid by decode type and then delegates.
 * The class keeps no mutable state, so one shared instance serves all callers.
 */
package cn.renrador.pen.utils;

import android.util.Pair;

import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenPaperType;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

/**
 * 点阵笔坐标换算：单位换算与页码解析
 */
public class DotMatrixPenCalcUtil {

    /**
     * OID 码（TypeA、TypeB）一个码单元的尺寸（毫米），记录中的值除以128后即为码单元
     */
    public static final double OID_UNIT_MM = 1.524;
    /**
     * RBT 码（TypeD、TypeE）页内16位坐标一个单位的尺寸（毫米）
     */
    public static final double RBT_UNIT_MM = 0.01;
    /**
     * 预设版式中每行的页数
     */
    public static final int PRESET_PAGES_PER_ROW = 100;

    /**
     * Preset grids in millimetres with 100 pages per row, so page numbers step by 100 from one row
     * to the next.
     */
    private static final DMpenPagesInfo PRESET_A4 = new DMpenPagesInfo(DMpenPaperType.A4, 210, 297, PRESET_PAGES_PER_ROW);
    private static final DMpenPagesInfo PRESET_RBT_A5 = new DMpenPagesInfo(DMpenPaperType.RBT_A5, 148, 210, PRESET_PAGES_PER_ROW);

    private static final DotMatrixPenCalcUtil INSTANCE = new DotMatrixPenCalcUtil();

    public static DotMatrixPenCalcUtil getInstance() {
        return INSTANCE;
    }

    /**
     * TypeD and TypeE share the RBT unit and preset. Any other type, null included, falls to the
     * OID ones.
     */
    private static boolean isRbtType(MatrixDecodeType type) {
        return type == MatrixDecodeType.TypeD || type == MatrixDecodeType.TypeE;
    }

    /**
     * 坐标单位换算，单位相同时原样返回
     */
    public Pair<Double, Double> convertPointUnits(double x, double y, MatrixDecodeType type, DMpenValueUnits from, DMpenValueUnits to) {
        // The scale stays 1 when the units match, so such calls return the input unchanged
        // whatever the type.
        double scale = 1;
        if (from != to) {
            double unit = isRbtType(type) ? RBT_UNIT_MM : OID_UNIT_MM;
            // Code units to millimetres multiplies by the unit size, and the reverse divides. For
            // example, TypeA 100 becomes 152.4 mm and TypeD 1000 becomes 10 mm.
            scale = from == DMpenValueUnits.MATRIX ? unit : 1 / unit;
        }
        return new Pair<>(x * scale, y * scale);
    }

    /**
     * 按自定义纸类平铺页面，求页内坐标与页码，页边上的点属于下一页
     */
    public DMPenPagePointData parseMatrixCustomPage(double x, double y, DMpenPagesInfo pagesInfo, MatrixDecodeType type, DMpenValueUnits units) {
        Pair<Double, Double> point = convertPointUnits(x, y, type, units, DMpenValueUnits.PHYSICS);
        // Example on the preset A4 grid: x = 228.6 mm, y = 20 mm gives column 1, row 0, page 1,
        // and an in-page x of 18.6 mm. A negative coordinate floors to column or row -1.
        double column = Math.floor(point.first / pagesInfo.getPageWidth());
        double row = Math.floor(point.second / pagesInfo.getPageHeight());
        // The casts drop the zero fraction left by floor. Row 1, column 2 on a preset grid is page
        // 102.
        long pageNumber = (long) row * pagesInfo.getPagesPerRow() + (long) column;
        return new DMPenPagePointData(point.first - column * pagesInfo.getPageWidth()
                , point.second - row * pagesInfo.getPageHeight()
                , pageNumber
                , pagesInfo.getPaper());
    }

    /**
     * 按预设版式解析页码：TypeD、TypeE 为 RBT_A5 页，其余为 A4 页
     */
    public DMPenPagePointData parseMatrixPage(double x, double y, DMpenPageLogic logic, MatrixDecodeType type, DMpenValueUnits units) {
        // The decode type chooses both the grid here and, inside the call, the unit size.
        return parseMatrixCustomPage(x, y, isRbtType(type) ? PRESET_RBT_A5 : PRESET_A4, type, units);
    }
}
