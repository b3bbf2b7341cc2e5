/*
 * Reports the outcome of one command code, set at construction, from the handler chain. Most codes
 * report the single byte at index 3, while 0xbb, 0xbc and 0xbd report as many bytes as the length
 * byte gives.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 结果类通知命令
 * 1，解析命令，生成返回结果
 * 2，上报结果
 */
public class HandleCMD_Result extends RobotHandler<byte[]> {
    private byte cmd;
    public HandleCMD_Result(byte cmd, RobotServiceContract.ServicePresenter sp) {
        super(sp);
        this.cmd = cmd;
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == this.cmd) {
            byte[] result;
            // Because the length byte is signed, this rejects 0 and any value of 0x80 and above
            // before anything is read.
            if (data[2] < 1 || data.length < 4) {
                return;
            }
            if (this.cmd != (byte) 0xbd && this.cmd != (byte) 0xbc && this.cmd != (byte) 0xbb) {
                result = new byte[1];
                result[0] = data[3];
                this.servicePresenter.reportCommandExecutionResult(this.cmd, result);
                return;
            }
            int resultLen = data[2] & 255;
            // A length byte of 3 copies indexes 3 to 5 and needs a packet of at least 6 bytes.
            if (resultLen > data.length - 3) {
                return;
            }
            result = new byte[resultLen];
            System.arraycopy(data, 3, result, 0, result.length);
            this.servicePresenter.reportCommandExecutionResult(this.cmd, result);
            return;
        }
        if (this.nextHandler != null) {
            this.nextHandler.handle(data);
        }
    }
}
