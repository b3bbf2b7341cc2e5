package cn.renrador.pen.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPaperType;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

@RunWith(RobolectricTestRunner.class)
public class DotMatrixPenCalcUtilTest {
    private final DotMatrixPenCalcUtil util = DotMatrixPenCalcUtil.getInstance();

    @Test
    public void unitsConvertBothWaysByDecodeType() {
        Pair<Double, Double> mm = util.convertPointUnits(10, 20, MatrixDecodeType.TypeA, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
        assertEquals(15.24, mm.first, 1e-9);
        assertEquals(30.48, mm.second, 1e-9);
        Pair<Double, Double> back = util.convertPointUnits(mm.first, mm.second, MatrixDecodeType.TypeA, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        assertEquals(10, back.first, 1e-9);
        assertEquals(20, back.second, 1e-9);
        assertEquals(12.0, util.convertPointUnits(1200, 0, MatrixDecodeType.TypeE, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS).first, 1e-9);
        assertEquals(7.0, util.convertPointUnits(7, 0, MatrixDecodeType.TypeD, DMpenValueUnits.PHYSICS, DMpenValueUnits.PHYSICS).first, 0);
    }

    @Test
    public void presetPagesTileThePlaneAndEdgesBelongToTheNextPage() {
        DMPenPagePointData edge = util.parseMatrixPage(210, 297, DMpenPageLogic.PRESET, MatrixDecodeType.TypeB, DMpenValueUnits.PHYSICS);
        assertEquals(DotMatrixPenCalcUtil.PRESET_PAGES_PER_ROW + 1, edge.getPageNumber());
        assertEquals(0, edge.getX(), 0);
        assertEquals(0, edge.getY(), 0);
        assertEquals(DMpenPaperType.A4, edge.getPaper());

        DMPenPagePointData rbt = util.parseMatrixPage(15000, 100, DMpenPageLogic.PRESET, MatrixDecodeType.TypeD, DMpenValueUnits.MATRIX);
        assertEquals(DMpenPaperType.RBT_A5, rbt.getPaper());
        assertEquals(1, rbt.getPageNumber());
        assertEquals(2, rbt.getX(), 1e-9);

        // OID4_C leaves the decode type null: A4 pages, OID code cells
        DMPenPagePointData none = util.parseMatrixPage(10, 10, DMpenPageLogic.PRESET, null, DMpenValueUnits.MATRIX);
        assertEquals(DMpenPaperType.A4, none.getPaper());
        assertEquals(15.24, none.getX(), 1e-9);
    }
}
