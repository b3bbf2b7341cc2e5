/*
 * Tests the packet handlers linked as a caller would link them, with a recorder presenter that
 * turns each report into one line of text. JUnit creates a fresh instance per test, giving each
 * test a new recorder and chain. send returns the recorder's growing list, so each test compares
 * every report made so far. The speed test's start and stop are static, which is why that test
 * stops first. The cases cover which payload lengths produce a report, that packets pass along
 * until a handler claims them, and the order in stateful sequences.
 */
package cn.renrador.pen.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.pen.handler.cmd.HandleCMD_3F;
import cn.renrador.pen.handler.cmd.HandleCMD_86;
import cn.renrador.pen.handler.cmd.HandleCMD_94;
import cn.renrador.pen.handler.cmd.HandleCMD_B7;
import cn.renrador.pen.handler.cmd.HandleCMD_C6;
import cn.renrador.pen.handler.cmd.HandleCMD_CameraFrame;
import cn.renrador.pen.handler.cmd.HandleCMD_Result;
import cn.renrador.pen.handler.gatt.GattaPenOnlyPointHandler;
import cn.renrador.pen.handler.gatt.GattaTqlPenPointHandler;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.service.RobotServiceContract;

@RunWith(RobolectricTestRunner.class)
public class PenPacketHandlersTest {

    /** Records every report as one line. */
    static class Recorder implements RobotServiceContract.ServicePresenter {
        /**
         * Reports in arrival order; block announcements go to blocks instead.
         */
        final List<String> calls = new ArrayList<>();
        final List<MatrixBlockInfo> blocks = new ArrayList<>();
        /**
         * What isRequestOnePieceImg answers. A test turns it off to check that image frames are
         * then ignored.
         */
        boolean requestImg = true;

        public void reportKeyEvent(int keyCode) { calls.add("key " + keyCode); }
        public void reportMatrixCameraInfo(byte a, byte b, byte c, byte d, byte t) { calls.add("camera " + a + " " + b + " " + c + " " + d + " " + t); }
        public void reportMatrixDataSyncStart(MatrixBlockInfo info) { blocks.add(info); }
        public void reportTestRemoteDataSpeed(int speed, int lost, double rate) { calls.add("speed " + speed); }
        public void outputMyLog(String log) { calls.add("log " + log); }
        public boolean isRequestOnePieceImg() { return requestImg; }
        public void checkOnePieceImgBuffer(int a, int b, int c, byte[] img) { calls.add("img " + a + " " + b + " " + c + " " + Arrays.toString(img)); }
        public void reportCommandExecutionResult(byte cmd, byte[] result) { calls.add("result " + (cmd & 0xFF) + " " + Arrays.toString(result)); }
        public void reportPenOnlyPosition(byte[] position) { calls.add("position " + Arrays.toString(position)); }
        public void reportTqlOIDPosition(int x, int y, int pressure, byte state, int di, int time, MatrixDecodeType type, byte[] data) {
            calls.add("tql " + x + " " + y + " " + pressure + " " + state + " " + di + " " + type);
        }
    }

    /**
     * Declared before chain, because field initialisers run in textual order and the handlers need
     * a recorder.
     */
    private final Recorder recorder = new Recorder();

    /** The whole chain as a caller links it; the last handler drops what nobody owns. */
    private final RobotHandler<byte[]> chain = link(
            new HandleCMD_94(recorder), new HandleCMD_B7(recorder), new HandleCMD_86(recorder),
            new HandleCMD_3F(recorder), new HandleCMD_C6(recorder),
            new HandleCMD_CameraFrame((byte) 0x75, recorder), new HandleCMD_CameraFrame((byte) 0x76, recorder),
            new HandleCMD_CameraFrame((byte) 0x77, recorder),
            new HandleCMD_Result((byte) 0x30, recorder), new HandleCMD_Result((byte) 0xBB, recorder),
            new GattaPenOnlyPointHandler(recorder), new GattaTqlPenPointHandler(recorder));

    /**
     * The method only reads the array, so SafeVarargs just silences the generic-array warning.
     * Each handler gets the next one, the last keeps null, and the first is returned as the entry
     * point.
     */
    @SafeVarargs
    private static RobotHandler<byte[]> link(RobotHandler<byte[]>... handlers) {
        for (int i = 0; i + 1 < handlers.length; i++) {
            handlers[i].setNextHandler(handlers[i + 1]);
        }
        return handlers[0];
    }

    /**
     * The cast keeps the low 8 bits, so hex values above 0x7F can be written directly.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * Feeds the packets to the head of the chain in order and returns the live list, which also
     * holds earlier reports.
     */
    private List<String> send(byte[]... packets) {
        for (byte[] packet : packets) {
            chain.handle(packet);
        }
        return recorder.calls;
    }

    @Test
    public void keyAndFrequencyReportKeyEvents() {
        // The two key packets give codes 98 and 99, and the three frequency packets give 110 to
        // 112, all as key events in sending order.
        assertEquals(Arrays.asList("key 98", "key 99", "key 110", "key 111", "key 112"), send(
                bytes(0x55, 0x86, 1, 1), bytes(0x55, 0x86, 1, 2),
                bytes(0x55, 0x3F, 2, 0, 0), bytes(0x55, 0x3F, 2, 0, 1), bytes(0x55, 0x3F, 2, 0, 2)));
    }

    @Test
    public void cameraInfoCarriesTemperatureOnlyWhenSent() {
        // Length 5 carries the temperature byte, 36, and length 4 reports the temperature as 0.
        // Length 3 is too short and reports nothing.
        assertEquals(Arrays.asList("camera 1 2 3 4 36", "camera 1 2 3 4 0"), send(
                bytes(0x55, 0x94, 5, 1, 2, 3, 4, 36), bytes(0x55, 0x94, 4, 1, 2, 3, 4),
                bytes(0x55, 0x94, 3, 1, 2, 3)));
    }

    @Test
    public void offlineBlockAnnouncementDecodesFieldsAndUtcDate() {
        // 2024-10-15 13:45:30: year 24 and month 10 packed in 0x31 0x4F
        send(bytes(0x55, 0xB7, 0x11, 0x02, 0x01, 0, 0, 16, 0x00, 0x30, 0x00, 0x78, 0x56, 0x34, 0x12, 0x4F, 0x31, 13, 45, 30),
                bytes(0x55, 0xB7, 0x11, 0x02, 0x01, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0x4F, 0x31, 13, 45, 30));
        // The second announcement differs from the first only in seven zeroed bytes and yields no
        // report, so only one block is recorded.
        assertEquals(1, recorder.blocks.size());
        MatrixBlockInfo info = recorder.blocks.get(0);
        assertEquals(0x0102, info.getBlockNum());
        assertEquals(16, info.getDataLen());
        assertEquals(0x3000, info.getBlockLen());
        assertEquals(0x12345678, info.getChecksum());
        // The date is compared as exact epoch milliseconds, so decoding has to read the time as
        // UTC whatever the machine's time zone.
        assertEquals(1728999930000L, info.getDate().getTime());
    }

    @Test
    public void speedTestReportsOnlyBetweenStartAndStop() {
        // The switch is static, and another test may have left it on.
        HandleCMD_C6.stop();
        send(bytes(0x55, 0xC6, 2, 0, 9));
        // Before start, even a speed packet reports nothing.
        assertTrue(recorder.calls.isEmpty());
        HandleCMD_C6.start();
        // summary: 2000 bytes in 100 ms
        send(bytes(0x55, 0xC6, 9, 1, 100, 0, 0, 0, 0xD0, 0x07, 0, 0));
        // The reported rate is per second: 2000 × 1000 / 100 = 20000.
        assertEquals(Arrays.asList("speed 20000"), recorder.calls);
        send(bytes(0x55, 0xC6, 2, 0, 9));
        // A short speed packet adds one more report while the test is running.
        assertEquals(2, recorder.calls.size());
        HandleCMD_C6.stop();
        send(bytes(0x55, 0xC6, 2, 0, 9));
        // After stop, the same packet is ignored again.
        assertEquals(2, recorder.calls.size());
    }

    @Test
    public void cameraFramesLogAndHandOnImageBytes() {
        send(bytes(0x55, 0x75, 5, 0, 7, 3, 200, 0), bytes(0x55, 0x75, 4, 0, 7, 3, 200),
                bytes(0x55, 0x76, 5, 1, 2, 3, 0x0A, 0x0B),
                bytes(0x55, 0x76, 9, 1, 2, 3, 0x0A, 0x0B),
                bytes(0x55, 0x77, 4, 9, 8, 7, 6));
        // A full 0x75 packet logs its fields, and a short one logs only its length. 0x76 hands on
        // two image bytes with its three indices, while one whose stated length exceeds the bytes
        // sent gives nothing. 0x77 logs its payload in hex and hands it on whole with indices of
        // -1.
        assertEquals(Arrays.asList(
                "log [CMD 0x75]响应 长度:8 | taskID:7, 一批次的报文数:3, 单报文中有效数字节:200, 响应结果:0",
                "log [CMD 0x75]响应 长度:7",
                "img 1 2 3 [10, 11]",
                "log [CMD 0x77] 有效载荷:00 09 08 07 06",
                "img -1 -1 -1 [0, 9, 8, 7, 6]"), recorder.calls);
        recorder.calls.clear();
        recorder.requestImg = false;
        // With image requests off, the same frames give neither a log nor an image.
        send(bytes(0x55, 0x76, 5, 1, 2, 3, 0x0A, 0x0B), bytes(0x55, 0x77, 4, 9, 8, 7, 6));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void commandResultsReportOneByteOrWholePayload() {
        // The 0x30 handler reports only the first payload byte and ignores the 9 after it. 0xBB
        // reports its whole payload, and a stated length of 5 with only three bytes reports
        // nothing. The recorder prints commands unsigned, so 0xBB shows as 187.
        assertEquals(Arrays.asList("result 48 [1]", "result 187 [1, 2, 3]"), send(
                bytes(0x55, 0x30, 1, 1, 9), bytes(0x55, 0xBB, 3, 1, 2, 3), bytes(0x55, 0xBB, 5, 1, 2, 3)));
    }

    @Test
    public void penOnlyPositionRepacksBitsAndPassesOthersOn() {
        // A two-link chain shows the point handler passing a command packet on to the key handler.
        RobotHandler<byte[]> gatt = link(new GattaPenOnlyPointHandler(recorder), new HandleCMD_86(recorder));
        gatt.handle(bytes(0, 0x80, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0));
        gatt.handle(bytes(0x55, 0x86, 1, 1));
        // The twelve-byte frame is reported as four repacked bytes.
        assertEquals(Arrays.asList("position [120, 22, -47, 8]", "key 98"), recorder.calls);
    }

    @Test
    public void tqlDownHalvesThenRelativeMove() {
        // A fresh chain has seen no pen-down yet.
        send(bytes(0xFC, 0, 0xA4, 12, 16, 4, 32, 1, 44, 0));
        assertTrue("a move before any down is dropped", recorder.calls.isEmpty());
        send(bytes(0xFE, 1, 0xA0, 0, 0, 100, 10, 0, 3, 32),
                bytes(0xFE, 2, 0x38, 0, 100, 0, 0, 0, 0, 0),
                bytes(0xFC, 0, 0xA4, 12, 16, 4, 32, 1, 44, 0));
        // The down arrives as two 0xFE halves and is reported once both are in. The following 0xFC
        // move is then reported relative to it. Both reports carry state 17 and type TypeB.
        assertEquals(Arrays.asList("tql 12805 7107 400 17 0 TypeB", "tql 13186 6976 1024 17 0 TypeB"), recorder.calls);
    }
}
