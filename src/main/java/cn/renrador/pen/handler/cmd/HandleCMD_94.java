/*
 * Handles the 0x94 command by reporting the four bytes at indexes 3 to 6, plus a temperature byte
 * when present; other commands go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

public class HandleCMD_94 extends RobotHandler<byte[]> {

    public HandleCMD_94(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x94) {
            // The length byte is signed, so a value below 4, or any value of 0x80 and above, drops
            // the packet.
            if (data[2] < 4) {
                return;
            }
            byte temperature = 0;
            // Index 7 is read only when the length byte exceeds 4; otherwise 0 is reported.
            if (data[2] > 4) {
                temperature = data[7];
            }
            servicePresenter.reportMatrixCameraInfo(data[3], data[4], data[5], data[6], temperature);
            return;
        }
        nextHandler.handle(data);
    }
}
