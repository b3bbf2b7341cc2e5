/*
 * Handles the 0x3F command in the byte-array handler chain, turning a level byte into one of three
 * key events and passing every other command to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 找频命令
 */
public class HandleCMD_3F extends RobotHandler<byte[]> {

    public HandleCMD_3F(RobotServiceContract.ServicePresenter sp) {
        super(sp);
    }

    @Override
    public void handle(byte[] data) {
        if(data[1] == (byte)0x3F){
            frequency(data);
        }else {
            if(nextHandler != null){
                nextHandler.handle(data);
            }
        }
    }

    /**
     * 找频命令
     */
    public void frequency(byte[] data){
        // The level is read from index 4, so shorter packets are ignored; levels other than 0, 1
        // or 2 report nothing.
        if(data.length > 4){
            byte level = data[4];
            if(level == 0){
                servicePresenter.reportKeyEvent(0x6E);
            }else if(level == 1){
                servicePresenter.reportKeyEvent(0x6F);
            }else if(level == 2){
                servicePresenter.reportKeyEvent(0x70);
            }
        }
    }

}
