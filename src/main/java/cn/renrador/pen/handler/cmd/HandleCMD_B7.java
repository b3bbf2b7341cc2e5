/*
 * Handles the 0xB7 command by parsing an offline-data block header into a MatrixBlockInfo and,
 * when the block length is positive, reporting that a sync is starting; other commands go to the
 * next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.MyLog;
import cn.renrador.utils.StringUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * B7: 获取离线数据
 */
public class HandleCMD_B7 extends RobotHandler<byte[]> {

    public HandleCMD_B7(RobotServiceContract.ServicePresenter sp) {
        super(sp);
    }

    @Override
    public void handle(byte[] data) {
        if(data[1] == (byte)0xB7){
            handleMatrixOfflineInfo(data);
        }else {
            nextHandler.handle(data);
        }
    }

    //矩阵离线数据
    private void handleMatrixOfflineInfo(byte[] data){
        if(servicePresenter == null){
            return;
        }
        // Requires a length byte of at least 0x11 before indexes 3 to 19 are read; multi-byte
        // fields pass their bytes highest index first.
        if(data.length > 2 && data[2] >= 0x11){
            MyLog.v(HandleCMD_B7.class.getSimpleName(),"data:" + StringUtil.byte2String(data));
            MatrixBlockInfo matrixBlockInfo = new MatrixBlockInfo();
            matrixBlockInfo.setBlockNum(BytesHelper.bytesToInteger(data[6],data[5],data[4],data[3]));
            matrixBlockInfo.setDataLen(data[7]);
            matrixBlockInfo.setBlockLen(BytesHelper.bytesToInteger(data[10],data[9],data[8]));
            matrixBlockInfo.setChecksum(BytesHelper.bytesToInteger(data[14],data[13],data[12],data[11]));

            byte high = data[16];
            byte low = data[15];
            int hour = BytesHelper.bytesToInteger(data[17]);
            int min = BytesHelper.bytesToInteger(data[18]);
            int sec = BytesHelper.bytesToInteger(data[19]);
            // The high byte's top seven bits are years after 2000. Its lowest bit and the low
            // byte's top three bits form the month, less one because GregorianCalendar counts
            // months from 0, and the low five bits are the day. With bit 0 of the high byte clear
            // and a low byte of 0x65, the month becomes 3 - 1 = 2 and the day is 5.
            int year = 2000 + ((high & 0xFE) >> 1);
            int month = (((high & 0x01) << 3) | ((low & 0xE0) >> 5)) - 1;
            int day = low & 0x1F;
            GregorianCalendar gc = new GregorianCalendar(year,month,day,hour,min,sec);
            // The zone is set before getTime turns the fields into an instant, so the fields are
            // read as UTC.
            gc.setTimeZone(TimeZone.getTimeZone("UTC"));
            matrixBlockInfo.setDate(gc.getTime());
            MyLog.v(HandleCMD_B7.class.getSimpleName(),"info:" + matrixBlockInfo.toString());
            if(matrixBlockInfo.getBlockLen() > 0){
                servicePresenter.reportMatrixDataSyncStart(matrixBlockInfo);
            }
        }
    }
}
