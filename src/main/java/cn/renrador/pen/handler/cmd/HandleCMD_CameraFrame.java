/*
 * Handles one image-download command code, set at construction, in the handler chain. 0x75
 * responses are only logged, 0x76 packets hand an image fragment to the presenter, and 0x77
 * packets hand it a 5-byte payload. Both are used only while the presenter reports that an image
 * is being requested.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.utils.StringUtil;

import java.util.Locale;

/**
 * 图片数据下载
 */
public class HandleCMD_CameraFrame extends RobotHandler<byte[]> {
    private byte cmd;

    public HandleCMD_CameraFrame(byte cmd, RobotServiceContract.ServicePresenter sp) {
        super(sp);
        this.cmd = cmd;
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == this.cmd) {
            if(data[1] == 0x75){
                if(data.length > 7){
                    servicePresenter.outputMyLog(String.format(Locale.CHINA, "[CMD 0x75]响应 长度:%d | taskID:%d, 一批次的报文数:%d, 单报文中有效数字节:%d, 响应结果:%d", data.length,
                            data[4], data[5], data[6] & 0xFF, data[7]));
                }else{
                    servicePresenter.outputMyLog(String.format(Locale.CHINA, "[CMD 0x75]响应 长度:%d", data.length));
                }
            }else if(data[1] == 0x76){
                if(data.length > 5 && servicePresenter.isRequestOnePieceImg()){
                    // The payload length is the length byte minus 3, starting at index 6. A length
                    // byte of 0x0B copies 8 bytes and needs a packet of at least 14 bytes;
                    // otherwise the packet is dropped.
                    int dataLen = (data[2] & 0xFF) - 3;
                    if (dataLen < 0 || dataLen > data.length - 6) {
                        return;
                    }
                    byte[] imgData = new byte[dataLen];
                    System
                            .arraycopy(data, 6, imgData, 0, dataLen);
                    servicePresenter.checkOnePieceImgBuffer(data[3] & 0xFF, data[4] & 0xFF,data[5] & 0xFF, imgData);
                }
            }else if(data[1] == 0x77){
                if(data.length > 6 && servicePresenter.isRequestOnePieceImg()){
                    // A zero byte followed by bytes 3 to 6, passed with -1 in place of the three
                    // index bytes that 0x76 sends.
                    byte[] imgData = new byte[5];
                    imgData[0] = 0x00;
                    System.arraycopy(data,3,imgData,1,4);
                    servicePresenter.outputMyLog("[CMD 0x77] 有效载荷:" + StringUtil.byte2String(imgData));
                    servicePresenter.checkOnePieceImgBuffer(-1,-1,-1, imgData);
                }
            }
        } else {
            if (this.nextHandler != null) {
                this.nextHandler.handle(data);
            }
        }
    }
}
