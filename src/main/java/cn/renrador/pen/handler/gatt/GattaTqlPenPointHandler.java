/*
 * Decodes pen point packets whose first byte is 0xFE or 0xFC. A 10-byte packet holds one record
 * (flag, fly flag, 8 data bytes) and a 20-byte packet holds two; other lengths are ignored, and
 * other first bytes go to the next handler. An 0xFE record with fly flag 1 or 113 is buffered, and
 * a later one with fly flag 2 is appended to it and decoded as an absolute pen-down point. 0xFC
 * records are relative moves, decoded only once a down point has been accepted, and are added to
 * the stored down coordinates. Both decoders report through the presenter.
 */
package cn.renrador.pen.handler.gatt;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.MyLog;

import java.util.Arrays;

/**
 * gatt protocol point parser
 */
public class GattaTqlPenPointHandler extends RobotHandler<byte[]> {
    /**
     * Coarse coordinates of the last accepted down point; each move is an offset from these, not
     * from the previous move.
     */
    private double downX = 0D;
    private double downY = 0D;
    /**
     * First half of a down point, held until its fly flag 2 half arrives; a newer first half
     * replaces it.
     */
    private byte[] penDownData;
    private boolean isPenDown = false;
    private int fixOffset = 18500;

    public GattaTqlPenPointHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] value) {
        byte flag = value[0];
        if (flag == (byte) 0xFE || flag == (byte) 0xFC) {
            if (value.length == 10) {
                byte flyFlag = value[1];
                byte[] dotArray = Arrays.copyOfRange(value, 2, 10);
                dataAnalysis(dotArray, flag, flyFlag);
            } else if (value.length == 20) {
                byte flyFlag1 = value[1];
                byte[] dotArray1 = Arrays.copyOfRange(value, 2, 10);
                dataAnalysis(dotArray1, flag, flyFlag1);
                byte flag2 = value[10];
                byte flyFlag2 = value[11];
                byte[] dotArray2 = Arrays.copyOfRange(value, 12, 20);
                dataAnalysis(dotArray2, flag2, flyFlag2);
            }

        } else {
            if (nextHandler != null) {
                nextHandler.handle(value);
            }
        }
    }

    private void dataAnalysis(byte[] data, byte flag, byte flyFlag) {
        if (flag == -2) {
            if (flyFlag == 1 || flyFlag == 113) {
                penDownData = data;
            } else if (flyFlag == 2) {
                // A second half with no buffered first half is dropped, and the buffer is cleared
                // before decoding so each first half is used once.
                if (penDownData != null && penDownData.length != 0) {
                    byte[] temp = new byte[penDownData.length + data.length];
                    System.arraycopy(penDownData, 0, temp, 0, penDownData.length);
                    System.arraycopy(data, 0, temp, penDownData.length, data.length);
                    penDownData = null;//清空缓存数据
                    penDownAnalysis(temp);
                }
            }
        } else if (flag == -4) {
            if (!isPenDown) {
                return;
            }
            penMoveAnalysis(data);
        }
    }

    private void penDownAnalysis(byte[] data) {
        int flag = (data[0] & 0xF0) >> 4;
        int type = (data[0] & 0x08) >> 3;
        // Only high-nibble values 10 and 6 with bit 3 clear are accepted; 10 is reported as TypeB
        // and 6 as TypeA.
        if ((type != 0) || (flag != 10 && flag != 6)) {
            MyLog.e("TQL", "无效down点: flag:", flag, " flyFlag:", type);
            return;
        }

        // The joined 16-byte record packs a 23-bit X, 7-bit fine X, 23-bit Y, 7-bit fine Y, 9-bit
        // di and 10-bit adc across byte boundaries.
        int x = (data[1] & 0x7f) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
        int xp = (data[4] & 0xfe) >> 1;
        int y = ((data[4] & 0x1) << 22) | ((data[5] & 0xff) << 14) | ((data[6] & 0xff) << 6)
                | (data[7] & 0xfc) >> 2;
        int yp = (data[7] & 3) << 5 | ((data[8] & 0xf8) >> 3);
        downX = x;
        downY = y;
        int di = ((data[8] & 7) << 6) | ((data[9] & 0xfc) >> 2);
        int adc = (data[9] & 3) << 8 | (data[10] & 0xff);
        // Pressure is capped at 256 and reported times four, so at most 1024; adc 0 reports state
        // 16, anything else 17.
        if (adc > 256) {
            adc = 256;
        }

        double finalX = (downX * 128.0D + xp);
        double finalY = (downY * 128.0D + yp);

        MyLog.d("TQL", "Down: x:", x, " xp:", xp, "  y:", y, " yp:", yp, "  adc:", adc);

        // Example: y 200 with yp 0 gives 25600, which is above 18500, so 7100 is reported; y 144
        // gives 18432 and is left as is.
        if(finalY > fixOffset){
            finalY = finalY -fixOffset;
        }

        servicePresenter.reportTqlOIDPosition((int) finalX, (int) finalY, adc * 4, adc == 0 ? (byte) 16 : (byte) 17, di, 0, flag == 10 ? MatrixDecodeType.TypeB : MatrixDecodeType.TypeA, data);
        isPenDown = true;
    }

    private void penMoveAnalysis(byte[] data) {
        int flag = (data[0] & 0xF0) >> 4;
        int type = (data[0] & 0x08) >> 3;
        if ((type != 0) || (flag != 10 && flag != 6)) {
            MyLog.e("TQL", "无效move点: flag:", flag, " flyFlag:", type);
            return;
        }
        // Each axis carries a sign bit, an 8-bit magnitude and a 7-bit fine part, followed by di
        // and adc laid out as in a down point.
        int xSign = (data[0] & 0x4) >> 2; // X 方向符号位， 1-为+， 0-为-
        int x = (data[0] & 3) << 6 | (data[1] & 0xfc) >> 2;

        int xp = (data[1] & 3) << 5 | ((data[2] & 0xf8) >> 3);
        int ySign = (data[2] & 0x4) >> 2; //Y 方向符号位， 1-为+， 0-为-
        int y = (data[2] & 3) << 6 | (data[3] & 0xfc) >> 2;
        int yp = (data[3] & 3) << 5 | ((data[4] & 0xf8) >> 3);
        int di = ((data[4] & 7) << 6) | ((data[5] & 0xfc) >> 2);
        int adc = (data[5] & 3) << 8 | (data[6] & 0xff);
        if (adc > 256) {
            adc = 256;
        }
        int offsetX = 0;
        int offsetY = 0;
        if (xSign == 1) //为+
        {
            offsetX = x;
        } else {
            offsetX = -x;
        }

        if (ySign == 1) {
            offsetY = y;
        } else {
            offsetY = -y;
        }

        // Example: down X 10, x sign 0, x 3 and xp 5 give (10 - 3) * 128 + 5 = 901.
        double finalX = ((downX + offsetX) * 128.0D + xp);
        double finalY = ((downY + offsetY) * 128.0D + yp);

        MyLog.d("TQL", "Move: x:", x, " xp:", xp, "  y:", y, " yp:", yp, "  adc:", adc, "finalY:", finalY);

        if(finalY > fixOffset){
            finalY = finalY -fixOffset;
        }

        servicePresenter.reportTqlOIDPosition((int) finalX, (int) finalY, adc * 4, adc == 0 ? (byte) 16 : (byte) 17, di, 0, flag == 10 ? MatrixDecodeType.TypeB : MatrixDecodeType.TypeA, data);


    }


}
