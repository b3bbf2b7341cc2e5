package cn.renrador.pen.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenPaperType;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;

@RunWith(RobolectricTestRunner.class)
public class SmoothMatrixDataTaskTest {
    private static final double MM = 1.524; // one OID code cell
    private static final long DATE = 1729000000000L;

    /** What the task hands back: blocks sorted by page, raw and smoothed, and the surplus bytes. */
    static class Result implements SmoothMatrixDataTask.SmoothMatrixDataCallback {
        List<BlockEntity> raw;
        List<BlockEntity> optimal;
        byte[] surplus;

        public void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> blocks, boolean isOptimal) {
            blocks.sort(Comparator.comparingLong(BlockEntity::getPageNumber));
            if (isOptimal) {
                optimal = blocks;
            } else {
                raw = blocks;
            }
        }

        public void onSurplusMatrixData(MatrixBlockInfo blockInfo, byte[] diskDatas) {
            surplus = diskDatas;
        }
    }

    private static MatrixBlockInfo info(int recordLength) {
        MatrixBlockInfo info = new MatrixBlockInfo();
        info.setBlockNum(3);
        info.setDataLen(recordLength);
        info.setDate(new Date(DATE));
        return info;
    }

    private ByteArrayOutputStream records = new ByteArrayOutputStream();

    private void put(long value, int count) {
        for (int i = 0; i < count; i++) {
            records.write((int) (value >> (8 * i)));
        }
    }

    /** OID3S (1) or OID4 (3) record of 16 bytes, coordinates in code cells. */
    private void oid(int mark, int state, int cellX, int cellY, int pressure, int interval) {
        int size = mark == 1 ? 3 : 4;
        records.write(mark);
        records.write(state);
        put(cellX * 128L, size);
        put(cellY * 128L, size);
        records.write(0);
        records.write((pressure & 0xF) << 4);
        records.write(pressure >> 4);
        put(interval, 2);
        records.write(new byte[size == 3 ? 3 : 1], 0, size == 3 ? 3 : 1);
    }

    /** RBT V1 record of 16 bytes. */
    private void rbt(int state, long rawX, long rawY, int pressure) {
        records.write(5);
        records.write(state);
        put(rawX, 4);
        put(rawY, 4);
        records.write(1);
        records.write((pressure & 0xF) << 4);
        records.write(pressure >> 4);
        put(0, 3);
    }

    private byte[] take() {
        byte[] data = records.toByteArray();
        records = new ByteArrayOutputStream();
        return data;
    }

    private static Result decode(byte[] data, byte[] oldData, int recordLength, int blockCount, Setup setup) {
        Result result = new Result();
        SmoothMatrixDataTask task = new SmoothMatrixDataTask(data, oldData, info(recordLength), blockCount, result);
        setup.apply(task);
        task.run();
        return result;
    }

    interface Setup {
        void apply(SmoothMatrixDataTask task);
    }

    private static final Setup NONE = task -> { };

    private static List<PointEntity> points(BlockEntity block, int trail) {
        return block.getTrails().get(trail).getTrails();
    }

    @Test
    public void oid3sAndOid4StrokesLandOnTheirPresetPages() throws InterruptedException {
        oid(1, 1, 10, 10, 512, 0);
        oid(1, 1, 12, 12, 512, 5);
        oid(1, 2, 12, 12, 0, 5);
        oid(3, 1, 150, 10, 512, 0);
        oid(3, 1, 152, 12, 512, 5);
        oid(3, 2, 152, 12, 0, 5);
        Result result = new Result();
        SmoothMatrixDataTask task = new SmoothMatrixDataTask(take(), null, info(16), 1, result);
        task.start();
        task.join();

        assertEquals(2, result.raw.size());
        BlockEntity first = result.raw.get(0);
        BlockEntity second = result.raw.get(1);
        assertEquals(0, first.getPageNumber());
        assertEquals(1, second.getPageNumber());
        assertEquals("2", first.getNextBlock()); // A4
        assertEquals("2", second.getNextBlock());
        assertEquals(DATE, first.getCreateTime());
        assertEquals(1, first.getTrails().size());
        assertEquals(10 * MM, points(first, 0).get(0).getX(), 1e-9);
        assertEquals(512, points(first, 0).get(0).getWidth(), 0);
        List<PointEntity> stroke = points(second, 0);
        assertEquals(3, stroke.size());
        assertEquals(152 * MM - 210, stroke.get(1).getX(), 1e-9);
        assertEquals(16, stroke.get(2).getState());
        assertNull(result.optimal);

        oid(1, 1, 10, 10, 512, 0);
        records.write(0);
        assertTrue(decode(take(), null, 16, 1, NONE).raw.isEmpty());
    }

    @Test
    public void oid4cAbsoluteThenRelativePoints() {
        records.write(4);
        // absolute point: state 2, x = 1280, y = 2560, time 7
        for (int b : new int[]{0, 0, 0x05, 0, 0x80, 0, 0x0A, 0, 0, 7}) {
            records.write(b);
        }
        // relative points: +256 x, -128 y, state 2; then +0, +0, state 1
        for (int b : new int[]{0x41, 0, 0x80 | 0x20, 0x80, 4, 0x40, 0, 0x40, 0, 4}) {
            records.write(b);
        }
        List<BlockEntity> blocks = decode(take(), null, 21, 1, NONE).raw;

        List<PointEntity> stroke = points(blocks.get(0), 0);
        assertEquals(3, stroke.size());
        assertEquals(10 * MM, stroke.get(0).getX(), 1e-9);
        assertEquals(20 * MM, stroke.get(0).getY(), 1e-9);
        assertEquals(12 * MM, stroke.get(1).getX(), 1e-9);
        assertEquals(19 * MM, stroke.get(1).getY(), 1e-9);
        assertEquals(17, stroke.get(1).getState());
        assertEquals(1023, stroke.get(1).getWidth(), 0);
        assertEquals(16, stroke.get(2).getState());
        assertEquals(0, stroke.get(2).getWidth(), 0);
        assertEquals(7, stroke.get(0).getTime());
    }

    @Test
    public void rbtV1StrokeTakesThePageWithMostPenDownPoints() {
        rbt(1, 0x00071000L, 0x00001000L, 800);
        rbt(1, 0x00081100L, 0x00001100L, 800);
        rbt(1, 0x00071200L, 0x00001200L, 800);
        rbt(2, 0x00071200L, 0x00001200L, 0);
        List<BlockEntity> blocks = decode(take(), null, 16, 1, NONE).raw;

        assertEquals(1, blocks.size());
        assertEquals(7, blocks.get(0).getPageNumber());
        assertEquals("5", blocks.get(0).getNextBlock()); // ROBOT_A5
        List<PointEntity> stroke = points(blocks.get(0), 0);
        assertEquals(4, stroke.size());
        assertEquals(0x1100 * 0.01, stroke.get(1).getX(), 1e-9);
    }

    @Test
    public void optimalTrailsAreSmoothedWithPenWidth() {
        oid(1, 1, 10, 10, 1023, 0);
        oid(1, 1, 14, 10, 1023, 10);
        oid(1, 1, 14, 14, 1023, 10);
        oid(1, 2, 14, 14, 0, 10);
        byte[] data = take();
        Result result = decode(data, null, 16, 1, task -> task.setIsOptimal(true));
        List<PointEntity> smooth = points(result.optimal.get(0), 0);
        assertTrue(smooth.size() > points(result.raw.get(0), 0).size());
        assertEquals(40, smooth.get(1).getWidth(), 1e-3);
        assertEquals(20, smooth.get(smooth.size() - 1).getWidth(), 0);
        assertEquals(16, smooth.get(smooth.size() - 1).getState());

        result = decode(data, null, 16, 1, task -> {
            task.setIsOptimal(true);
            task.setmPenWidth(10);
        });
        smooth = points(result.optimal.get(0), 0);
        assertEquals(10, smooth.get(1).getWidth(), 1e-3);
        assertEquals(5, smooth.get(smooth.size() - 1).getWidth(), 0);
    }

    @Test
    public void customPaperAndUnpagedPoints() {
        oid(1, 1, 100, 100, 512, 0);
        oid(1, 2, 100, 100, 0, 0);
        byte[] data = take();
        BlockEntity custom = decode(data, null, 16, 1,
                task -> task.setCustomPagesInfo(new DMpenPagesInfo(DMpenPaperType.CUSTOM, 100, 120, 4))).raw.get(0);
        assertEquals(5, custom.getPageNumber());
        assertEquals("6", custom.getNextBlock());
        assertEquals(100 * MM - 100, points(custom, 0).get(0).getX(), 1e-9);
        assertEquals(100 * MM - 120, points(custom, 0).get(0).getY(), 1e-9);

        BlockEntity original = decode(data, null, 16, 1, task -> task.setPointToPaged(false)).raw.get(0);
        assertEquals(0, original.getPageNumber());
        assertEquals("0", original.getNextBlock());
        assertEquals(100 * MM, points(original, 0).get(0).getX(), 1e-9);
    }

    @Test
    public void unfinishedStrokeIsHandedOnAndResumed() {
        oid(1, 1, 10, 10, 512, 0);
        oid(1, 1, 11, 10, 512, 5);
        Result first = decode(take(), null, 16, 2, NONE);
        assertNotNull(first.surplus);
        assertTrue(first.raw.isEmpty());

        oid(1, 1, 12, 10, 512, 5);
        oid(1, 2, 12, 10, 0, 5);
        List<TrailsEntity> trails = decode(take(), first.surplus, 16, 2, NONE).raw.get(0).getTrails();
        assertEquals(1, trails.size());
        assertEquals(4, trails.get(0).getTrails().size());
        assertEquals(10 * MM, trails.get(0).getTrails().get(0).getX(), 1e-9);
    }
}
