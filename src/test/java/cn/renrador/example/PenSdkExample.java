/*
 * Runs every part of the library once in a single Robolectric test, acting as both caller and host
 * and printing what comes back. BLE packets go through the linked handler chain; its offline-block
 * announcement is kept in announced and then drives decoding of hand-built offline records. Notes
 * are created, appended and recognised through the cloud HTTP helpers, and the note key from the
 * first answer feeds the later requests. A device registration runs asynchronously behind a latch.
 * Finally both binder interfaces are called through a forwarding binder, so each call goes through
 * a proxy.
 */
package cn.renrador.example;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.IRemoteRobotInterceptCallback;
import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.handler.SmoothMatrixDataTask;
import cn.renrador.pen.handler.cmd.HandleCMD_3F;
import cn.renrador.pen.handler.cmd.HandleCMD_86;
import cn.renrador.pen.handler.cmd.HandleCMD_94;
import cn.renrador.pen.handler.cmd.HandleCMD_B7;
import cn.renrador.pen.handler.cmd.HandleCMD_C6;
import cn.renrador.pen.handler.cmd.HandleCMD_CameraFrame;
import cn.renrador.pen.handler.cmd.HandleCMD_Result;
import cn.renrador.pen.handler.gatt.GattaPenOnlyPointHandler;
import cn.renrador.pen.handler.gatt.GattaTqlPenPointHandler;
import cn.renrador.pen.http.HttpConfig;
import cn.renrador.pen.http.HttpHandler;
import cn.renrador.pen.http.HttpService;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.service.RobotServiceContract;
import logpush.ILogPushServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One short run of every job of the library, doing the caller's and the host's part and printing
 * what the library hands back. Start the stand-in first: java stubs/PenCloudServer.java 8089
 */
@RunWith(RobolectricTestRunner.class)
public class PenSdkExample {
    /**
     * Set by reportMatrixDataSyncStart when the 0xB7 packet passes the chain, and null until then.
     * The offline task takes it as its block info, so the packet step has to run first.
     */
    private MatrixBlockInfo announced;

    /** The caller's presenter: prints each report. */
    private final RobotServiceContract.ServicePresenter presenter = new RobotServiceContract.ServicePresenter() {
        public void reportKeyEvent(int keyCode) { print("key event 0x%X", keyCode); }
        public void reportMatrixCameraInfo(byte a, byte b, byte c, byte d, byte t) { print("camera info %d %d %d %d, temperature %d", a, b, c, d, t); }
        public void reportMatrixDataSyncStart(MatrixBlockInfo info) { announced = info; print("offline block %s", info); }
        public void reportTestRemoteDataSpeed(int speed, int lost, double rate) { print("remote data speed %d B/s", speed); }
        public void outputMyLog(String log) { print("pen log: %s", log); }
        // Returning true lets the camera frame handlers hand image pieces over; with false they
        // report nothing.
        public boolean isRequestOnePieceImg() { return true; }
        public void checkOnePieceImgBuffer(int a, int b, int c, byte[] img) { print("image piece %d %d %d %s", a, b, c, Arrays.toString(img)); }
        public void reportCommandExecutionResult(byte cmd, byte[] result) { print("command 0x%X result %s", cmd, Arrays.toString(result)); }
        public void reportPenOnlyPosition(byte[] position) { print("pen-only position %s", Arrays.toString(position)); }
        public void reportTqlOIDPosition(int x, int y, int pressure, byte state, int di, int time, MatrixDecodeType type, byte[] data) {
            print("TQL point x=%d y=%d pressure=%d state=%d %s", x, y, pressure, state, type);
        }
    };

    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    /**
     * Takes ints so that bytes above 0x7F can be written as hex literals. The cast keeps the low 8
     * bits, so 0xFE becomes -2.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void run() throws Exception {
        print("== BLE packets through the handler chain");
        // A raw array, because Java cannot create a generic one, so the assignment is unchecked.
        // The order decides which handler sees a packet first, since each handler passes on what
        // it does not own.
        RobotHandler<byte[]>[] handlers = new RobotHandler[]{
                new HandleCMD_94(presenter), new HandleCMD_B7(presenter), new HandleCMD_86(presenter),
                new HandleCMD_3F(presenter), new HandleCMD_C6(presenter),
                new HandleCMD_CameraFrame((byte) 0x75, presenter), new HandleCMD_CameraFrame((byte) 0x76, presenter),
                new HandleCMD_CameraFrame((byte) 0x77, presenter), new HandleCMD_Result((byte) 0xB1, presenter),
                new HandleCMD_Result((byte) 0xBB, presenter), new GattaPenOnlyPointHandler(presenter),
                new GattaTqlPenPointHandler(presenter)};
        // Links each handler to the next; the last keeps a null next handler.
        for (int i = 0; i + 1 < handlers.length; i++) {
            handlers[i].setNextHandler(handlers[i + 1]);
        }
        RobotHandler<byte[]> chain = handlers[0];
        // The speed handler reports only between start and stop. Both are static, so they act on
        // every instance; stopping again after the packets keeps reporting off for later code.
        HandleCMD_C6.start();
        // Packets starting with 0x55 carry a command byte in second place that matches the byte
        // given to the frame and result handlers. The frames starting with 0, 0xFE and 0xFC are
        // taken by the two GATT point handlers at the end of the chain.
        for (byte[] packet : new byte[][]{
                bytes(0x55, 0x86, 1, 1), bytes(0x55, 0x86, 1, 2), bytes(0x55, 0x3F, 2, 0, 1),
                bytes(0x55, 0x94, 5, 1, 2, 3, 4, 36),
                bytes(0x55, 0xB7, 0x11, 1, 0, 0, 0, 16, 0x00, 0x30, 0, 0x78, 0x56, 0x34, 0x12, 0x4F, 0x31, 13, 45, 30),
                bytes(0x55, 0xC6, 9, 1, 100, 0, 0, 0, 0xD0, 0x07, 0, 0),
                bytes(0x55, 0x75, 5, 0, 7, 3, 200, 0), bytes(0x55, 0x76, 5, 1, 2, 3, 0x0A, 0x0B),
                bytes(0x55, 0x77, 4, 9, 8, 7, 6), bytes(0x55, 0xB1, 1, 0), bytes(0x55, 0xBB, 3, 1, 2, 3),
                bytes(0, 0x80, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0),
                bytes(0xFE, 1, 0xA0, 0, 0, 100, 10, 0, 3, 32), bytes(0xFE, 2, 0x38, 0, 100, 0, 0, 0, 0, 0),
                bytes(0xFC, 0, 0xA4, 12, 16, 4, 32, 1, 44, 0)}) {
            chain.handle(packet);
        }
        HandleCMD_C6.stop();

        print("== Offline note data of the announced block");
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // OID3S records: state, x and y in 1/128 code cells, pressure; one stroke on page 0, one on page 1
        int[][] points = {{1, 10, 10}, {1, 14, 11}, {1, 18, 14}, {2, 18, 14}, {1, 150, 20}, {1, 156, 24}, {2, 156, 24}};
        // Each record is 16 bytes: a leading 1, the state, x and y as 24-bit little-endian values,
        // then fixed bytes. For example, 150 cells is 19200 and is written as 0x00, 0x4B, 0x00.
        for (int[] point : points) {
            int x = point[1] * 128;
            int y = point[2] * 128;
            // Casting x, x >> 8 and x >> 16 to byte keeps one byte of each, which is what puts the
            // value in little-endian order.
            records.write(bytes(1, point[0], x, x >> 8, x >> 16, y, y >> 8, y >> 16, 0, 0xF0, 0x3F, 10, 0, 0, 0, 0), 0, 16);
        }
        // The task receives the records and the block info announced in the chain step. Its
        // callback prints each page block and stroke, labelled by whether that listing is
        // smoothed.
        SmoothMatrixDataTask task = new SmoothMatrixDataTask(records.toByteArray(), null, announced, 1,
                new SmoothMatrixDataTask.SmoothMatrixDataCallback() {
                    public void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> blocks, boolean isOptimal) {
                        for (BlockEntity block : blocks) {
                            print("%s block %d: page %d, paper scale %s", isOptimal ? "smoothed" : "raw", blockNum,
                                    block.getPageNumber(), block.getNextBlock());
                            for (TrailsEntity trail : block.getTrails()) {
                                StringBuilder line = new StringBuilder("  trail:");
                                for (PointEntity point : trail.getTrails()) {
                                    line.append(String.format(" (%.1f,%.1f w%.1f)", point.getX(), point.getY(), point.getWidth()));
                                }
                                print("%s", line);
                            }
                        }
                    }

                    public void onSurplusMatrixData(MatrixBlockInfo blockInfo, byte[] diskDatas) {
                        print("surplus of block %d: %d bytes", blockInfo.getBlockNum(), diskDatas.length);
                    }
                });
        // The smoothing flag is set before start. join then waits for the task, so its printout
        // comes before the cloud section.
        task.setIsOptimal(true);
        task.start();
        task.join();

        // The base URL comes from the pen.cloud system property or a local default. Request paths
        // are appended to it, so it has to end with a slash.
        HttpConfig.baseUrl = System.getProperty("pen.cloud", "http://127.0.0.1:8089/");
        print("== Cloud requests to %s", HttpConfig.baseUrl);
        Map<String, String> note = new HashMap<>();
        note.put("device_type", "1");
        note.put("direct", "0");
        note.put("task", "demo");
        note.put("user_id", "u1");
        note.put("trails", "[[10,10],[14,11]]");
        // The JSON answer to createNote supplies note_key. new JSONObject throws if the body is
        // not JSON, which stops the run.
        String created = post(HttpConfig.createUrl, note, "createNote");
        // The append and recognition requests reuse the map without direct and task, but with the
        // note key and new trails.
        note.remove("direct");
        note.remove("task");
        note.put("note_key", new JSONObject(created).optString("note_key"));
        note.put("trails", "[[18,14]]");
        post(HttpConfig.appendUrl, note, "appendNote");
        post(HttpConfig.resultUrl, note, "noteRecog");
        // doPost answers through a callback, so the latch holds the test until either branch
        // counts down or 10 seconds pass. The run goes on after a timeout too.
        final CountDownLatch registered = new CountDownLatch(1);
        Map<String, String> device = new HashMap<>();
        device.put("deviceName", "pen-0001");
        HttpService.doPost(HttpConfig.baseUrl + "api/Aliiot/moPenCreateDeviceResponse", device, new Callback() {
            public void onFailure(Call call, java.io.IOException e) {
                print("device registration failed: %s", e);
                registered.countDown();
            }

            public void onResponse(Call call, Response response) throws java.io.IOException {
                // string() reads the whole body and closes it.
                print("device registration: %s", response.body().string());
                registered.countDown();
            }
        });
        registered.await(10, TimeUnit.SECONDS);

        print("== Binder interfaces");
        // Host-side interceptor that logs every write and accepts it.
        IRemoteRobotInterceptCallback.Stub intercept = new IRemoteRobotInterceptCallback.Stub() {
            public boolean write(byte[] data) {
                print("intercepted %s", Arrays.toString(data));
                return true;
            }
        };
        // Going through remote makes asInterface return a proxy, so the bytes cross a Parcel on
        // their way to the stub.
        print("write answered %s", IRemoteRobotInterceptCallback.Stub.asInterface(remote(intercept)).write(bytes(1, 2, 3)));
        // The stub keeps the pushed id in a field. The same object serves both calls, so fetchLog
        // returns that id.
        ILogPushServer logs = ILogPushServer.LogPushStub.asInterface(remote(new ILogPushServer.LogPushStub() {
            private String id;

            public void pushLog(String id) {
                this.id = id;
            }

            public String fetchLog() {
                return "log " + id;
            }
        }));
        logs.pushLog("pen-0001");
        print("fetchLog answered %s", logs.fetchLog());
    }

    /**
     * Sends the fields synchronously with the configured source ID and key. try-with-resources
     * closes the response once the body is read, and the body is returned so the caller can parse
     * it.
     */
    private static String post(String path, Map<String, String> fields, String funcType) throws java.io.IOException {
        try (Response response = HttpHandler.doPostSyc(HttpConfig.baseUrl + path, fields, funcType, HttpConfig.sourceID, HttpConfig.secretKey)) {
            String body = response.body().string();
            print("%s: %s", funcType, body);
            return body;
        }
    }

    /** A binder in another process, as the host would hand it over: transactions go to the stub. */
    private static IBinder remote(final Binder stub) {
        // The wrapper carries no local interface, so asInterface on it builds a proxy. onTransact
        // hands each transaction unchanged to the real stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }
}
