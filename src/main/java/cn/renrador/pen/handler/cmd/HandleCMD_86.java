/*
 * Handles the 0x86 command in the handler chain, reporting one of two key events from the state
 * byte at index 3; states other than 1 and 2 report nothing, and other commands go to the next
 * handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 按键命令0x86
 */
public class HandleCMD_86 extends RobotHandler<byte[]> {

    public HandleCMD_86(RobotServiceContract.ServicePresenter sp) {
        super(sp);
    }

    @Override
    public void handle(byte[] data) {
        if(data[1] == (byte)0x86){
            byte state = data[3];
            if(state == 1){
                servicePresenter.reportKeyEvent(0x62);
            }else if(state == 2){
                servicePresenter.reportKeyEvent(0x63);
            }
        }else{
            if(nextHandler != null){
                nextHandler.handle(data);
            }
        }
    }
}
