/*
 * Decodes 12-byte packets whose second byte is -128 into a 4-byte position for the presenter. Any
 * other packet passes to the next handler, or is dropped if none is set.
 */
package cn.renrador.pen.handler.gatt;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * gatt protocol take parser, only coordinate
 */
public class GattaPenOnlyPointHandler extends RobotHandler<byte[]> {
    public GattaPenOnlyPointHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] value) {
        if ((value.length == 12) && (value[1] == -128)) {

            byte[] position = new byte[4];
            position[0] = value[7];
            position[1] = (byte) (value[6] & 0x3f);
            // Byte 2 joins the low six bits of value[5], shifted up, with the top two bits of
            // value[6].
            position[2] = (byte) (value[5] << 2 | ((value[6] & 0xff) >>> 6));
            position[3] = (byte) (((value[5] & 0xff) >>> 6 | (value[4] << 2)) & 0x3f);
            servicePresenter.reportPenOnlyPosition(position);

        } else {
            if (nextHandler != null) {
                nextHandler.handle(value);
            }
        }
    }
}
