/*
 * Decodes a buffer of fixed-length dot-matrix pen records on its own thread and turns them into
 * stroke blocks grouped by paper type and page. run() reads each record by its first byte
 * (three-byte, four-byte, packed absolute/relative, or RBT V1 layouts), converts coordinates to
 * physical units and collects PenPoints until a stroke ends. It then feeds them to
 * RbtBezierAdapter, whose callbacks land in PointOutput and build raw and, when enabled, smoothed
 * BlockEntity sets. A stroke still pen-down at the end can be serialized and returned through
 * onSurplusMatrixData so a later task can take it as oldData. The setters are read while run()
 * works, so values set after start() may apply to only part of the data.
 */
package cn.renrador.pen.handler;

import android.os.Build;
import android.util.Pair;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.pen.utils.MyLog;
import cn.renrador.views.adapter.BezierPointCallback;
import cn.renrador.views.adapter.RbtBezierAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 点阵笔数据处理线程
 */
public class SmoothMatrixDataTask extends Thread {
    public final String TAG = SmoothMatrixDataTask.class.getSimpleName();

    /**
     * Values of a record's first byte that run() compares to choose the decoding layout.
     */
    private static final int DATA_SEGMENT_OID3S = 1;
    private static final int DATA_SEGMENT_READ = 2;
    private static final int DATA_SEGMENT_OID4 = 3;
    private static final int DATA_SEGMENT_OID4_C = 4;
    private static final int DATA_SEGMENT_RBT_V1 = 5;

    /**
     * New raw records; run() decodes them only when the length is a whole multiple of
     * mDataInfo.getDataLen().
     */
    private final byte[] mData;
    /**
     * Serialized List of PenPoint left over from an earlier task via onSurplusMatrixData; may be
     * null or empty, and it is decoded before mData so an unfinished stroke continues.
     */
    private final byte[] mOldData;
    private final MatrixBlockInfo mDataInfo;
    /**
     * When greater than 1, a stroke still pen-down at the end of run() is stored for later instead
     * of being closed.
     */
    private final int blockCount;
    private final SmoothMatrixDataCallback mCallback;

    /**
     * When true, every output point is mapped to page coordinates with a page number and paper
     * scale; when false, points keep their coordinates with page 0 and ORIGINAL scale.
     */
    private boolean isPointToPaged = true;
    /**
     * Gates the second, smoothed output: onOutputPoint drops all points and run() reports no
     * optimal blocks unless this is true.
     */
    private boolean isOptimal;
    /**
     * The constructor gives the adapter this width and half of it as the end width, so with the
     * default the end width is 20.
     */
    private float mPenWidth = 40;
    private DMpenPageLogic mPageLogic = DMpenPageLogic.PRESET; // 页码解析规则
    private DMpenPagesInfo mCustomPagesInfo = null; // 自定义纸类信息
    private RbtBezierAdapter mBezierTool = null;
    /**
     * Decode type of the last decoded record; run() splits strokes when it changes, and both
     * callbacks pass it to page parsing.
     */
    private MatrixDecodeType mDecodeType = null;
    /**
     * Decode type for four-byte and packed records; for RBT V1 records only TypeE is kept and any
     * other value becomes TypeD.
     */
    private MatrixDecodeType mOid4DecodeType = MatrixDecodeType.TypeB;
    /**
     * Running coordinates for packed records: an absolute point sets them and a relative point
     * adds its offsets. They stay null until the first absolute point, so relative points before
     * it are skipped.
     */
    private Integer absolutePointX = null;
    private Integer absolutePointY = null;

    /**
     * 可序列化的原始笔点
     */
    private static class PenPoint implements Serializable{
        /**
         * A raw decoded point held between decoding and the adapter; it is Serializable so
         * leftover points can be stored across tasks. The no-argument constructor gives state 0,
         * used as an idle point that closes or splits a stroke.
         */
        public double x = 0;
        public double y = 0;
        public float pressure = 0;
        public int state = 0;
        public int width = 0;
        public int speed = 0;
        /**
         * Set only for RBT V1 points; it stays 0 there when the pressure is 0, and filterD10Points
         * counts only positive pages.
         */
        private long page;
        public boolean pendingFlag = false;
        public boolean closedFlag = false;
        public PenPoint() {
        }

        public long getPage() {
            return page;
        }

        public void setPage(long page) {
            this.page = page;
        }

        /**
         * For packed and RBT V1 records run() passes the record's time in the speed slot, and
         * packed records pass width 0.
         */
        public PenPoint(double x, double y, float pressure, int state, int width, int speed) {
            this.x = x;
            this.y = y;
            this.pressure = pressure;
            this.state = state;
            this.width = width;
            this.speed = speed;
        }
    }

    /**
     * Sentinel meaning no RBT V1 page has been chosen yet.
     */
    final long RBT_V1_DEFAULT_PAGE = -1;
    /**
     * Majority page chosen by filterD10Points. While it differs from the sentinel it replaces the
     * parsed page number in both callbacks for every later point of this run; run() resets it at
     * the end.
     */
    long rbtV1LastPage = RBT_V1_DEFAULT_PAGE;
    /**
     * Counts of pen-down points per positive page for the points buffered in d10PointList.
     */
    Map<Long, Integer> pagePointCountMap = new HashMap<>();
    /**
     * RBT V1 points held back until filterD10Points can pick their page.
     */
    CopyOnWriteArrayList<PenPoint> d10PointList = new CopyOnWriteArrayList<>();

    /**
     * Bezier 输出点的封装
     */
    private class PointOutput implements BezierPointCallback {

        /**
         * Two independent builders: trail collects the adapter's origin points and optimalTrail
         * its smoothed points. Each keeps its own blocks keyed "paperScale:pageNumber".
         */
        TrailBuilder optimalTrail = null;
        TrailBuilder trail = null;

        PointOutput(MatrixBlockInfo dataInfo){
            optimalTrail = new TrailBuilder(dataInfo.getDate());
            trail = new TrailBuilder(dataInfo.getDate());
        }

        /**
         * Repeated-point counts are ignored.
         */
        @Override
        public void onRepeatedPointCount(int repeatedCount) {
        }

        /**
         * Adds one adapter origin point to trail. Points before the first pen-down are dropped. A
         * pen-down after any other state starts a new trail, and a page or paper change on a
         * non-idle point moves the builder to the block for the new key.
         */
        @Override
        public void onOutputOriginPoint(double x, double y, double pressure, int state, int timeIntervalAdd, int time) {
            // time 时间轴后移
            trail.shiftTime(time);

            // 初始点必须为落笔点或移动点
            if (!trail.started && state != 17){
                // Leading pen-up or idle points have no stroke to belong to.
                return;
            }
            // Once set, started stays true for this builder, so later idle points are kept.
            trail.started = true;

            // Example: states 17,17,16,0 then 17; at the last 17 lastState is 0, so the trail
            // holding the first four points is added to its block before a new one begins.
            if (state == 17 && trail.lastState != state) {
                // 非移动状态下，新的轨迹记录前必须有落笔点或移动状态必须不是上一个笔点（上一个不是起笔点就是移动点）
                trail.flushTrail();
            }

            // Defaults used when isPointToPaged is false.
            long pageNumber = 0;
            int paperScale = MatrixPaperType.ORIGINAL.getValue();
            if (isPointToPaged) {

                DMPenPagePointData dmPenPagePointData;
                // Custom paper info takes priority; the page logic is used only when no custom
                // info is set.
                if (mCustomPagesInfo != null) {
                    dmPenPagePointData = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(x, y
                            , mCustomPagesInfo
                            , mDecodeType
                            , DMpenValueUnits.PHYSICS);
                } else {
                    dmPenPagePointData = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(x, y
                            , mPageLogic
                            , mDecodeType
                            , DMpenValueUnits.PHYSICS);
                }

                // From here x and y are page-relative physical values rather than the adapter's
                // input coordinates.
                x = dmPenPagePointData.getX();
                y = dmPenPagePointData.getY();

                pageNumber = dmPenPagePointData.getPageNumber();
                // Once an RBT V1 majority page is chosen, it replaces the page parsed from the
                // coordinates.
                if(rbtV1LastPage != RBT_V1_DEFAULT_PAGE) {
                    pageNumber = rbtV1LastPage;
                }

                // Each known paper maps to its MatrixPaperType value; any other paper becomes
                // CUSTOM.
                switch (dmPenPagePointData.getPaper()) {
                    case A3:
                        paperScale = MatrixPaperType.A3.getValue();
                        break;
                    case A4:
                        paperScale = MatrixPaperType.A4.getValue();
                        break;
                    case A5:
                        paperScale = MatrixPaperType.A5.getValue();
                        break;
                    case B5:
                        paperScale = MatrixPaperType.B5.getValue();
                        break;
                    case RBT_A5:
                        paperScale = MatrixPaperType.ROBOT_A5.getValue();
                        break;
                    default:
                        paperScale = MatrixPaperType.CUSTOM.getValue();
                }

                // The block's nextBlock field holds the paper scale as text, set in startBlock, so
                // this detects a change of page or paper. Idle points never switch, so the idle
                // point closing a stroke stays with that stroke's block.
                if (trail.block != null && ((trail.pageNumber() != pageNumber) || !String.valueOf(paperScale).equals(trail.nextBlockName())) && state != 0) {
                    // 当前block页码改变，页类型（可能）改变，状态是笔记点时flush当前轨迹，然后切换block
                    trail.flushTrail();
                    // Returning to an earlier key finds its existing block. An unknown key sets
                    // block to null, and startBlock below then creates and registers it.
                    trail.selectBlock(paperScale + ":" + pageNumber);
                }
            }

            // Created lazily because flushTrail leaves it null.
            if (trail.currentTrail == null) {
                trail.currentTrail = new TrailsEntity();
            }
            if (trail.block == null) {
                trail.startBlock(pageNumber, paperScale);
            }

            // The adapter's pressure goes into the point's width and timeIntervalAdd into its
            // speed; time is stored as given.
            trail.addPoint(x, y, state, pressure, timeIntervalAdd, time);
        }

        /**
         * Same flow as onOutputOriginPoint but for smoothed points into optimalTrail. It does
         * nothing unless isOptimal, does not shift the builder's time, and stores the adapter's
         * width and speed with time 0.
         */
        @Override
        public void onOutputPoint(double x, double y, double width, double speed, int state) {

            if(!isOptimal){
                return;
            }

            // 初始点必须为落笔点或移动点
            if (!optimalTrail.started && state != 17){
                return;
            }
            // Pen-down starts recording; later points of any state are kept.
            optimalTrail.started = true;

            // Ends the previous smoothed trail when a pen-down follows any other state.
            if(state == 17 && optimalTrail.lastState != state) {
                // 非移动状态下，新的轨迹记录前必须有落笔点或移动状态必须不是上一个笔点（上一个不是起笔点就是移动点）
                optimalTrail.flushTrail();
            }

            // Defaults for when paging is off.
            long pageNumber = 0;
            int paperScale = MatrixPaperType.ORIGINAL.getValue();
            if(isPointToPaged){

                DMPenPagePointData dmPenPagePointData;
                if(mCustomPagesInfo != null) {
                    dmPenPagePointData = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(x, y
                            , mCustomPagesInfo
                            , mDecodeType
                            , DMpenValueUnits.PHYSICS);
                }else{
                    dmPenPagePointData = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(x, y
                            , mPageLogic
                            , mDecodeType
                            , DMpenValueUnits.PHYSICS);
                }

                x = dmPenPagePointData.getX();
                y = dmPenPagePointData.getY();

                pageNumber = dmPenPagePointData.getPageNumber();
                // An RBT V1 majority page overrides the parsed page here too, so both outputs
                // agree.
                if(rbtV1LastPage != RBT_V1_DEFAULT_PAGE) {
                    pageNumber = rbtV1LastPage;
                }

                switch (dmPenPagePointData.getPaper()){
                    case A3:
                        paperScale = MatrixPaperType.A3.getValue();
                        break;
                    case A4:
                        paperScale = MatrixPaperType.A4.getValue();
                        break;
                    case A5:
                        paperScale = MatrixPaperType.A5.getValue();
                        break;
                    case B5:
                        paperScale = MatrixPaperType.B5.getValue();
                        break;
                    case RBT_A5:
                        paperScale = MatrixPaperType.ROBOT_A5.getValue();
                        break;
                    default:
                        paperScale = MatrixPaperType.CUSTOM.getValue();
                }

                // Switches only on non-idle points whose page or paper differs from the current
                // block.
                if (optimalTrail.block != null && ((optimalTrail.pageNumber() != pageNumber) || !String.valueOf(paperScale).equals(optimalTrail.nextBlockName())) && state != 0) {
                    // 当前block页码改变，页类型（可能）改变，状态是笔记点时flush当前轨迹，然后切换block
                    optimalTrail.flushTrail();
                    optimalTrail.selectBlock(paperScale + ":" + pageNumber);
                }
            }

            // Recreated after every flush.
            if(optimalTrail.currentTrail == null) {
                optimalTrail.currentTrail = new TrailsEntity();
            }
            if(optimalTrail.block == null) {
                optimalTrail.startBlock(pageNumber, paperScale);
            }

            // Width and speed come from the smoothed output; time is always 0 here.
            optimalTrail.addPoint(x, y, state, (float) width, (float) speed, 0);
        }

        /**
         * Builds blocks from points: points go into currentTrail, flushTrail moves the trail into
         * the current block, and blocks registers each block under "paperScale:pageNumber".
         * nextBlockName and pageNumber need a non-null block, which every caller checks first.
         */
        private class TrailBuilder {

            private PointEntity point = null;
            private BlockEntity block = null;
            private TrailsEntity currentTrail = null;
            private boolean started = false;
            private int lastState = 0;

            private Date time = null;

            TrailBuilder(Date time){
                this.time = time;
            }

            /**
             * Every block this builder created, keyed "paperScale:pageNumber"; run() reports its
             * values.
             */
            HashMap<String, BlockEntity> blocks = new HashMap<String, BlockEntity>();

            String nextBlockName(){
                return block.getNextBlock();
            }
            Long pageNumber(){
                return block.getPageNumber();
            }
            /**
             * A trail is moved into the block only when one is selected; with no block it is
             * dropped. Either way currentTrail becomes null.
             */
            void flushTrail(){
                if(currentTrail != null){
                    if(block != null){
                        block.addTrail(currentTrail);
                    }
                    currentTrail = null;
                }
            }

            /**
             * Can leave block null when no block with this key exists yet.
             */
            void selectBlock(String blockName){
                block = blocks.get(blockName);
            }

            /**
             * Records the state so the next call can tell whether a pen-down starts a new trail;
             * currentTrail must already exist.
             */
            void addPoint(double x, double y, int state, double width, double speed, int time){
                point = new PointEntity();
                point.setX(x);
                point.setY(y);
                point.setState(state);
                point.setWidth((float) width);
                point.setSpeed((float) speed);
                point.setTime(time);
                currentTrail.addTrail(point);
                lastState = state;
            }

            /**
             * The block's creation time is the builder's Date at this moment, including all shifts
             * so far.
             */
            void startBlock(long pageNumber, int paperScale){
                block = new BlockEntity();
                block.setPageNumber(pageNumber);
                block.setNextBlock(String.valueOf(paperScale));
                block.setCreateTime(time.getTime());
                blocks.put(paperScale + ":" + pageNumber, block);
            }

            /**
             * Changes the Date object given to the constructor. Example: at 1000 ms, calls with 5
             * and 7 move it to 1012 ms.
             */
            void shiftTime(int time){
                this.time.setTime(this.time.getTime() + time);
            }

        }
    }

    /**
     * Bezier 输出点集合
     **/
    private final PointOutput pointOutput;

    /**
     * 构造器
     **/
    public SmoothMatrixDataTask(byte[] data, byte[] oldData, MatrixBlockInfo dataInfo, int blockCount, SmoothMatrixDataCallback callback) {

        // The adapter is created with pointOutput as its callback, so every point fed to it comes
        // back through PointOutput. Its maximum pressure of 1023 matches the pressure given to
        // pen-down points of packed records.
        mData = data;
        mOldData = oldData;
        mDataInfo = dataInfo;
        this.blockCount = blockCount;
        mCallback = callback;

        pointOutput = new PointOutput(dataInfo);
        mBezierTool = new RbtBezierAdapter(pointOutput);
        mBezierTool.setPointMaxPressure(1023);
        mBezierTool.setPenWidth(mPenWidth);
        mBezierTool.setEndWidth(mPenWidth*0.5f);

    }

    /**
     * 新旧数据总长度接近 Binder 传输上限时返回 true
     **/
    private boolean almostMaxBinderSize() {
        // Without leftovers only the new data counts, and the method reports false.
        if (mOldData == null) {
            return false;
        }
        // 838860.8 equals 0.8 × 1024 × 1024, i.e. 80% of 1 MiB.
        return mData.length + mOldData.length > 838860.8;
    }

    /**
     * 暂存落笔点并统计页码，非落笔点到来时以点数最多的页码为当前页处理暂存点
     **/
    private void filterD10Points(PenPoint point) {
        // Every RBT V1 point is buffered first, so none reach the adapter until a page is chosen.
        d10PointList.add(point);
        if (point.state == 17) {
            // Page 0 comes from points with zero pressure and is not a page vote.
            if (point.getPage() > 0) {
                pagePointCountMap.put(point.getPage(), (pagePointCountMap.containsKey(point.getPage()) ? pagePointCountMap.get(point.getPage()) : 0) + 1);
            }
        } else {
            // A non-pen-down point ends the stroke: the page with the most pen-down points wins.
            // Example: counts {5=12, 6=3} give page 5. With equal counts, the first entry met in
            // HashMap order wins, because the comparison is strict.
            MyLog.d(TAG, "D10 页码分析：", pagePointCountMap.toString());
            // 出现当前页码集第一起抬笔数量最大的页码，固认为是当前笔记页码
            Map.Entry<Long, Integer> curPageInfo = null;
            int maxPointCount = 0;
            for (Map.Entry<Long, Integer> pageInfo : pagePointCountMap.entrySet()) {
                if (maxPointCount < pageInfo.getValue()) {
                    maxPointCount = pageInfo.getValue();
                    curPageInfo = pageInfo;
                }
            }

            // With no counted page the buffer and counts are kept, so these points wait and are
            // decided together with the next stroke.
            if (curPageInfo == null) {
                MyLog.d(TAG, "D10 页码分析, return, 无有效页码");
                return;
            }

            // Counts and buffer are reset so the next stroke votes on its own.
            pagePointCountMap.clear();

            // Copies the buffer before clearing it, so replaying does not touch the list being
            // emptied.
            List<PenPoint> wantDecodePoints = new ArrayList<>(d10PointList);
            d10PointList.clear();
            // Set before replaying so the callbacks see the chosen page for these points.
            rbtV1LastPage = curPageInfo.getKey();
            for (PenPoint penPoint : wantDecodePoints) {
                // The state is rebuilt from pressure alone: above 0 is pen-down 17, otherwise idle
                // 0, so a stored pen-up 16 reaches the adapter as 0.
                mBezierTool.inOriginPoint(penPoint.x, penPoint.y, penPoint.pressure, penPoint.pressure > 0 ? 17 : 0, penPoint.width, penPoint.speed);
            }
        }
    }

    /**
     * RBT V1 格式笔点处理逻辑
     **/
    private void processRbtV1Point(List<PenPoint> penPoints) {
        // Below API 24 (Build.VERSION_CODES.N) the loop body does nothing, so RBT V1 points sent
        // through here are dropped.
        for (PenPoint point : penPoints) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 及以上才进行单页码流程处理
                filterD10Points(point);
            }
        }
    }

    /**
     * Feeds points to the adapter in list order with their stored state.
     */
    private void processPoint(List<PenPoint> penPoints) {
        for (PenPoint point : penPoints) {
           mBezierTool.inOriginPoint(point.x, point.y, point.pressure, point.state, point.width, point.speed);
        }
    }

    /**
     * 读取基础序列化处理
     **/
    private List<PenPoint> readTrailPoints(byte[] datas) {
        // Turns mOldData back into points. resolveClass accepts only the names of ArrayList and
        // PenPoint, and proxy classes are refused. Any other class, a damaged stream or a read
        // error is logged and gives null, which run() treats as no leftovers.
        ByteArrayInputStream bais = null;
        try {
            //ByteArrayInputStream实现了InputStream
            bais = new ByteArrayInputStream(datas);
            ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!ArrayList.class.getName().equals(name) && !PenPoint.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected serialized class");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected serialized proxy class");
                }
            };
            //从流中读取对象
            return (List<PenPoint>) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MyLog.e(TAG, "bytes Could not deserialize:", e);
            return null;
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    MyLog.e(TAG, "LogManage Could not serialize:", e);
                }
            }
        }
    }

    // 类型4数据：绝对坐标点与相对坐标点的字段读取
    private static byte readType4AbsolutePointState(byte[] data, int offset) {
        // Packed absolute point, 10 bytes: the top two bits of the first byte are the point type
        // (0), and the top two bits of byte 4 are the state.
        return (byte) ((data[offset + 4] & 0xC0) >> 6);
    }

    /**
     * Bytes 8 and 9 are combined into the time by BytesHelper.bytesToInteger.
     */
    private static int readType4AbsolutePointTime(byte[] data, int offset) {
        return BytesHelper.bytesToInteger(data[offset + 8], data[offset + 9]);
    }

    /**
     * X uses the low six bits of byte 0 plus bytes 1 to 3; masking with 0x3F removes the type
     * bits.
     */
    private static int readType4AbsolutePointX(byte[] data, int offset) {
        return BytesHelper.bytesToInteger((byte) (data[offset] & 0x3F), data[offset + 1], data[offset + 2], data[offset + 3]);
    }

    /**
     * Y uses the low six bits of byte 4 plus bytes 5 to 7; masking removes the state bits.
     */
    private static int readType4AbsolutePointY(byte[] data, int offset) {
        return BytesHelper.bytesToInteger((byte) (data[offset + 4] & 0x3F), data[offset + 5], data[offset + 6], data[offset + 7]);
    }

    /**
     * Packed relative point, 5 bytes: the state is in the top two bits of byte 2, while byte 0's
     * top bits hold the type (1).
     */
    private static byte readType4RelativelyPointState(byte[] data, int offset) {
        return (byte) ((data[offset + 2] & 0xC0) >> 6);
    }

    /**
     * The time of a relative point is the single unsigned byte 4, so 0 to 255.
     */
    private static int readType4RelativelyPointTime(byte[] data, int offset) {
        return data[offset + 4] & 0xFF;
    }

    /**
     * Sign and magnitude, not two's complement: the low five bits and the next byte give the size,
     * and bit 5 (0x20) makes it negative. Example: a first byte of 0x25 has bit 5 set and low bits
     * 5, so the offset is negated.
     */
    private static int readType4RelativelyPointX(byte[] data, int offset) {
        byte high = data[offset];
        int value = BytesHelper.bytesToInteger((byte) (high & 0x1F), data[offset + 1]);
        // 第5位为符号位
        return (high & 0x20) >> 5 == 1 ? -value : value;
    }

    /**
     * Same sign-and-magnitude layout as X, read from bytes 2 and 3.
     */
    private static int readType4RelativelyPointY(byte[] data, int offset) {
        byte high = data[offset + 2];
        int value = BytesHelper.bytesToInteger((byte) (high & 0x1F), data[offset + 3]);
        // 第5位为符号位
        return (high & 0x20) >> 5 == 1 ? -value : value;
    }

    /**
     * 序列化剩余笔点并通过回调暂存
     */
    private void storeTrailPoints(List<PenPoint> points) {
        // Serializes the whole pending list and hands it to the callback. A later task receives
        // these bytes as oldData and readTrailPoints restores them, so the stroke resumes where it
        // stopped.
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            // 序列化
            baos = new ByteArrayOutputStream();
            //ObjectOutputStream对输出流进行包装
            oos = new ObjectOutputStream(baos);
            //向流中输出对象
            oos.writeObject(points);
            // 存储数据
            byte[] datas = baos.toByteArray();
            mCallback.onSurplusMatrixData(mDataInfo, datas);
        } catch (IOException e) {
            MyLog.e(TAG, "序列化失败 Exception:", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                MyLog.e(TAG, "io close Exception:", e);
            }
        }
    }

    /**
     * 数据解析与组装为笔迹点
     **/
    @Override
    public void run() {

        //1、临时解析点集合
        List<PenPoint> oldPoints = new ArrayList<>();

        //2、先重置先前剩下的点和信息
        if(mOldData != null && mOldData.length > 0) {
            // Leftover points go first in oldPoints so new records extend the unfinished stroke.
            List<PenPoint> surplusPointList = readTrailPoints(mOldData);
            if (surplusPointList != null) {
                oldPoints.addAll(surplusPointList);
            }
        }

        //3、解析字节序列组成笔迹
        if (mData != null && mData.length > 0 && mData.length % mDataInfo.getDataLen() == 0) {

            // Records are processed in order, each mDataInfo.getDataLen() bytes long; a buffer of
            // another length skips this loop but leftovers are still handled below.
            for (int index = 0, j = mData.length / mDataInfo.getDataLen(); index < j; index++) {

                // 解析开始位置标志
                int initPos = index*mDataInfo.getDataLen();
                byte segmentMark = mData[initPos];

                if (segmentMark == DATA_SEGMENT_OID3S || segmentMark == DATA_SEGMENT_OID4) {

                    // State byte: 3 skips the record, 1 becomes pen-down 17, 2 becomes pen-up 16,
                    // and any other value is kept unchanged.
                    byte stateMark = mData[initPos + 1];
                    if (stateMark != 3) {
                        int pointState = stateMark;
                        if (stateMark == 1) {
                            pointState = 17;
                        } else if (stateMark == 2) {
                            pointState = 16;
                        }

                        int x;
                        int y;
                        int width;
                        int pressure;
                        int speed;
                        MatrixDecodeType decodeType;
                        if (segmentMark == DATA_SEGMENT_OID3S) {
                            // Three-byte little-endian coordinates: X from bytes 2 to 4 and Y from
                            // bytes 5 to 7. Example: bytes 0x00, 0x01, 0x00 give x = 256, later
                            // divided by 128 to 2.0 matrix units.
                            x = (mData[initPos + 4] & 0xFF) << 16 | (mData[initPos + 3] & 0xFF) << 8 | mData[initPos + 2] & 0xFF;
                            y = (mData[initPos + 7] & 0xFF) << 16 | (mData[initPos + 6] & 0xFF) << 8 | mData[initPos + 5] & 0xFF;
                            // Width and pressure are 12 bits each and share byte 9: width takes
                            // its low nibble above byte 8, and pressure takes its high nibble as
                            // bits 0 to 3 with byte 10 above.
                            width = (mData[initPos + 9] & 0x0F) << 8 | mData[initPos + 8] & 0xFF;
                            pressure = ((mData[initPos + 9] & 0xF0) >> 4) | (mData[initPos + 10] & 0xFF) << 4;
                            // Speed is 16-bit little-endian from bytes 11 and 12.
                            speed = mData[initPos + 11] & 0xFF | (mData[initPos + 12] & 0xFF) << 8;
                            decodeType = MatrixDecodeType.TypeA;
                        } else {
                            // Four-byte little-endian coordinates at bytes 2 to 5 and 6 to 9;
                            // width, pressure and speed follow the three-byte layout two bytes
                            // later.
                            x = (mData[initPos + 5] & 0xFF) << 24 | (mData[initPos + 4] & 0xFF) << 16 | (mData[initPos + 3] & 0xFF) << 8 | (mData[initPos + 2] & 0xFF);
                            y = (mData[initPos + 9] & 0xFF) << 24 | (mData[initPos + 8] & 0xFF) << 16 | (mData[initPos + 7] & 0xFF) << 8 | (mData[initPos + 6] & 0xFF);
                            width = (mData[initPos + 11] & 0x0F) << 8 | mData[initPos + 10] & 0xFF;
                            pressure = ((mData[initPos + 11] & 0xF0) >> 4) | (mData[initPos + 12] & 0xFF) << 4;
                            speed = mData[initPos + 13] & 0xFF | (mData[initPos + 14] & 0xFF) << 8;
                            decodeType = mOid4DecodeType;
                        }

                        // Dividing by 128 keeps the fraction before converting matrix units to
                        // physical units for this decode type.
                        Pair<Double, Double> point = DotMatrixPenCalcUtil.getInstance().convertPointUnits((double) x/128
                                , (double) y/128
                                , decodeType
                                , DMpenValueUnits.MATRIX
                                , DMpenValueUnits.PHYSICS);

                        // Pending points are closed with an idle point and flushed so points of
                        // different decode types never join one stroke; the first record only sets
                        // the type.
                        if (mDecodeType != null && decodeType != mDecodeType) {
                            // 解码类型变化时塞入空闲点，拆分笔迹块
                            oldPoints.add(new PenPoint()); // 笔迹块拆分标志
                            processPoint(oldPoints);
                            oldPoints.clear();
                        }
                        mDecodeType = decodeType;

                        // pressure comes from the record's 12-bit field.
                        PenPoint penPoint = new PenPoint(point.first, point.second, pressure, pointState, width, speed);
                        // A stroke is sent once a non-pen-down point follows a pen-down point,
                        // with that point included. Example: 17,17,16 goes to the adapter at the
                        // 16; idle points after it wait and lead the next stroke.
                        if (penPoint.state != 17 && !oldPoints.isEmpty() && oldPoints.get(oldPoints.size() - 1).state == 17) {
                            // 上一笔为落笔点且当前笔不为落笔点时结束上一笔绘制
                            oldPoints.add(penPoint);
                            processPoint(oldPoints);
                            oldPoints.clear();
                        } else {
                            oldPoints.add(penPoint);
                        }
                    }
                } else if (segmentMark == DATA_SEGMENT_OID4_C) {

                    // A packed record holds a run of absolute (10-byte) and relative (5-byte)
                    // points after the mark byte, read until the record's end.
                    int start = initPos + 1;
                    while (start < mDataInfo.getDataLen() + initPos) {
                        boolean manipulateFlag;
                        byte pointState;
                        int time;

                        // The top two bits of the current byte select absolute (0) or relative
                        // (1).
                        int type1 = (mData[start] & 0xC0) >> 6;
                        if (type1 == 0) {
                            // 绝对坐标点
                            int x = readType4AbsolutePointX(mData, start);
                            pointState = readType4AbsolutePointState(mData, start);
                            int y = readType4AbsolutePointY(mData, start);
                            time = readType4AbsolutePointTime(mData, start);
                            // Each absolute point becomes the base for the relative points that
                            // follow, even across records.
                            absolutePointX = x;
                            absolutePointY = y;
                            start += 10;
                            manipulateFlag = true;
                        } else if (type1 == 1 && absolutePointX != null && absolutePointY != null) {
                            // 相对上一个绝对坐标的偏移点
                            pointState = readType4RelativelyPointState(mData, start);
                            int x = readType4RelativelyPointX(mData, start);
                            int y = readType4RelativelyPointY(mData, start);
                            time = readType4RelativelyPointTime(mData, start);
                            // Relative offsets accumulate, so each point is relative to the
                            // previous point, not to the last absolute one.
                            absolutePointX = absolutePointX + x;
                            absolutePointY = absolutePointY + y;
                            start += 5;
                            manipulateFlag = true;
                        } else {
                            // Types 2 and 3, and relative points with no base yet, are skipped by
                            // 10 bytes and produce no point.
                            if (type1 == 1) {
                                MyLog.e("Offline type 4 Error");
                            }
                            start += 10;
                            manipulateFlag = false;
                            pointState = 0;
                            time = 0;
                        }

                        if (!manipulateFlag) {
                            continue;
                        }

                        // State 1 becomes pen-up 16 with pressure 0, 2 becomes pen-down 17 with
                        // full pressure 1023, and other states are kept with pressure 0.
                        int pow;
                        int state = pointState;
                        if (pointState == 1) {
                            pow = 0;
                            state = 16;
                        } else if (pointState == 2) {
                            pow = 1023;
                            state = 17;
                        } else {
                            pow = 0;
                        }

                        // Always converted with mOid4DecodeType; these records do not update
                        // mDecodeType.
                        Pair<Double, Double> point = DotMatrixPenCalcUtil.getInstance().convertPointUnits(absolutePointX / 128.0
                                , absolutePointY / 128.0
                                , mOid4DecodeType
                                , DMpenValueUnits.MATRIX
                                , DMpenValueUnits.PHYSICS);

                        // Width is 0 and the time goes into the speed slot.
                        PenPoint penPoint = new PenPoint(point.first, point.second, pow, state, 0, time);
                        // Same stroke-ending rule as above, sent straight to the adapter.
                        if (penPoint.state != 17 && !oldPoints.isEmpty() && oldPoints.get(oldPoints.size() - 1).state == 17) {
                            // 上一笔为落笔点且当前笔不为落笔点时结束上一笔绘制
                            oldPoints.add(penPoint);
                            processPoint(oldPoints);

                            oldPoints.clear();
                        } else {
                            oldPoints.add(penPoint);
                        }
                    }
                } else if (segmentMark == DATA_SEGMENT_RBT_V1) {

                    // State byte mapped as for the other fixed layouts; 3 skips the record.
                    byte stateMark = mData[initPos + 1];
                    if (stateMark != 3) {
                        int pointState = stateMark;
                        if (stateMark == 1) {
                            pointState = 17;
                        } else if (stateMark == 2) {
                            pointState = 16;
                        }

                        // Raw 32-bit little-endian values: the low 16 bits are the coordinate and
                        // the higher bits feed the page number.
                        long rawX = (long) (mData[initPos + 5] & 0xFF) << 24 | (mData[initPos + 4] & 0xFF) << 16 | (mData[initPos + 3] & 0xFF) << 8 | mData[initPos + 2] & 0xFF;
                        long rawY = (long) (mData[initPos + 9] & 0xFF) << 24 | (mData[initPos + 8] & 0xFF) << 16 | (mData[initPos + 7] & 0xFF) << 8 | mData[initPos + 6] & 0xFF;
                        long x = rawX & 0xFFFFL;
                        long y = rawY & 0xFFFFL;
                        // Width here is a single byte.
                        int width = mData[initPos + 10] & 0xFF;
                        // 12-bit pressure: the high nibble of byte 11 forms bits 0 to 3, and byte
                        // 12 forms bits 4 to 11. Example: 0x30 and 0x12 give 3 + 0x20 + 0x100 =
                        // 291.
                        int pow = ((mData[initPos + 11] & 0xF0) >> 4) | (mData[initPos + 12] & 0x0F) << 4 | (mData[initPos + 12] & 0xF0) << 4;
                        // Time is 16-bit little-endian from bytes 13 and 14.
                        int time = (mData[initPos + 14] & 0xFF) << 8 | mData[initPos + 13] & 0xFF;

                        // 页码由坐标高位计算
                        long page = 0;
                        // Only points with pressure get a page; others keep 0 and are not counted
                        // by filterD10Points.
                        if (pow > 0) {
                            // Example with both top nibbles zero: rawX 0x00020000 and rawY
                            // 0x00010000 give 2 + 1 × 3072 = 3074.
                            page = ((rawX & 0xFFF0000L) >> 16) + ((rawY & 0xFFF0000L) >> 16) * 3072L + (((rawX & ~0xFFFFFFFL) >> 28) + ((rawY & ~0xFFFFFFFL) >> 24)) * 4718592L;
                        }

                        // Unlike the other layouts, x and y are passed without dividing by 128.
                        MatrixDecodeType decodeType = mOid4DecodeType == MatrixDecodeType.TypeE ? MatrixDecodeType.TypeE : MatrixDecodeType.TypeD;
                        Pair<Double, Double> point = DotMatrixPenCalcUtil.getInstance().convertPointUnits(x
                                , y
                                , decodeType
                                , DMpenValueUnits.MATRIX
                                , DMpenValueUnits.PHYSICS);

                        // A decode type change closes pending points into the RBT V1 path before
                        // the new type starts.
                        if (mDecodeType != null && decodeType != mDecodeType) {
                            // 解码类型变化时塞入空闲点，拆分笔迹块
                            oldPoints.add(new PenPoint()); // 笔迹块拆分标志
                            processRbtV1Point(oldPoints);
                            oldPoints.clear();
                        }
                        mDecodeType = decodeType;

                        // The time goes into the speed slot, as in packed records.
                        PenPoint penPoint = new PenPoint(point.first, point.second, pow, pointState, width, time);
                        penPoint.setPage(page);
                        if (penPoint.state != 17 && !oldPoints.isEmpty() && oldPoints.get(oldPoints.size() - 1).state == 17) {
                            // 上一笔为落笔点且当前笔不为落笔点时结束上一笔绘制
                            oldPoints.add(penPoint);

                            // After a pen-up an idle point is added so the replayed stroke ends;
                            // filterD10Points replays it as state 0 whatever the pen-up's
                            // pressure.
                            if (penPoint.state == 16) {
                                // 抬笔点后补一个空闲点
                                PenPoint finishPenPoint = new PenPoint(0, 0, 0, 0, width, time);
                                oldPoints.add(finishPenPoint);
                            }

                            // Ended strokes go through page voting, not straight to the adapter.
                            processRbtV1Point(oldPoints);

                            oldPoints.clear();
                        } else {
                            oldPoints.add(penPoint);
                        }
                    }
                }
            }
        }

        // 补充闭合点
        if(!oldPoints.isEmpty()){
            // Only a stroke still pen-down at the end is kept or closed; pending points in any
            // other final state are discarded by the clear below.
            if(oldPoints.get(oldPoints.size() - 1).state == 17) {
                // Storing needs more blocks to come and room under the size limit; otherwise an
                // idle point closes the stroke now. This path uses processPoint for every format,
                // so RBT V1 points sent here skip page voting.
                if(blockCount > 1 && !almostMaxBinderSize()) {
                    // 最后一点仍为落笔状态，暂存剩余点等待后续数据
                    storeTrailPoints(oldPoints);
                } else {
                    // 补一个空闲点闭合当前笔迹
                    oldPoints.add(new PenPoint());
                    processPoint(oldPoints);
                }
            }

            oldPoints.clear();
        }

        //3、处理结束输出笔迹
        if (mCallback != null) {
            // The last open trail is added to its block before the blocks are read.
            pointOutput.trail.flushTrail();
            ArrayList<BlockEntity> blocks = new ArrayList<>(pointOutput.trail.blocks.values());
            // The raw result is reported whenever a callback exists, even with no blocks.
            mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), blocks, false);
        }
        // Smoothed blocks come as a second call, flagged true.
        if (isOptimal && mCallback != null) {
            pointOutput.optimalTrail.flushTrail();
            ArrayList<BlockEntity> optimalBlocks = new ArrayList<>(pointOutput.optimalTrail.blocks.values());
            mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), optimalBlocks, true);
        }

        // The adapter is released, so this task cannot feed more points after run().
        if(mBezierTool != null) {
            mBezierTool.destroy();
        }
        // Clears the chosen page so a stale value does not affect page numbers later.
        rbtV1LastPage = RBT_V1_DEFAULT_PAGE;
    }

    /**
     * 设置翻译页面的规则
     *
     * @param logic 翻译页面的规则
     */
    public void setPageLogic(DMpenPageLogic logic) {
        // Used only while no custom page info is set.
        this.mPageLogic = logic;
    }

    /**
     * 设置自定义纸类的尺寸信息
     *
     * @param pagesInfo 纸类尺寸信息
     */
    public void setCustomPagesInfo(DMpenPagesInfo pagesInfo) {
        // When not null, this takes priority over the page logic for every point.
        this.mCustomPagesInfo = pagesInfo;
    }

    /**
     * 设置OID4数据的解码类型
     **/
    public void setOid4DecodeType(MatrixDecodeType type) {
        // Applies to four-byte and packed records, and picks TypeE or TypeD for RBT V1.
        this.mOid4DecodeType = type;
    }


    /**
     * 设置笔宽
     **/
    public void setmPenWidth(float mPenWidth) {
        // The adapter gets the new width, and half of it as the end width, only when isOptimal is
        // already true. So setIsOptimal(true) must come first; otherwise the constructor's widths
        // stay in use.
        this.mPenWidth = mPenWidth;

        if (isOptimal && mBezierTool != null) {
            mBezierTool.setPenWidth(mPenWidth);
            mBezierTool.setEndWidth(mPenWidth * 0.5f);
        }
    }

    /**
     * 设置是否将笔点换算到页面
     **/
    public void setPointToPaged(boolean pointToPaged) {
        this.isPointToPaged = pointToPaged;
    }

    /**
     * 笔迹优化开关
     **/
    public void setIsOptimal(boolean optimal) {
        // Also enables onOutputPoint output and the second, smoothed completion callback.
        this.isOptimal = optimal;

        // Switches the adapter's spline mode to match.
        if(mBezierTool != null) {
            mBezierTool.setIsSpline(optimal);
        }
    }

    /**
     * 设置相近区域采样密度
     * @param density 密度
     **/
    public void setPointSimilarDensity(double density){
        // Forwarded directly to the adapter created in the constructor.
        mBezierTool.setPointSimilarDensity(density);
    }

    /**
     * 笔迹数据处理结果回调
     **/
    public interface SmoothMatrixDataCallback {

        /**
         * 回调一段点阵笔数据的结果
         **/
        void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> blocks, boolean isOptimal);

        /**
         * 数据不全，为闭合一笔,无法被处理,暂存起来
         **/
        void onSurplusMatrixData(MatrixBlockInfo blockInfo, byte[] diskDatas);
    }

}
