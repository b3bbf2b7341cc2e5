/*
 * Measures the speed of 0xC6 test packets, accumulating size and elapsed time in static fields
 * shared by all instances and reporting a rate after each packet. start() must be called first;
 * until then, and after stop(), packets are ignored.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 测试
 */
public class HandleCMD_C6 extends RobotHandler<byte[]> {
    private static long startTime;
    private static long endTime;
    private static int packSize;
    private static boolean isStart;
    private static boolean waitStart;

    public static void start(){
        isStart = true;
        waitStart = true;
        packSize = 0;
    }

    public static void stop(){
        isStart = false;
        waitStart = false;
    }

    public HandleCMD_C6(RobotServiceContract.ServicePresenter sp) {
        super(sp);
    }

    @Override
    public void handle(byte[] data) {
        if(data[1] == (byte)0xC6){
            handlerData(data);
        }else {
            if(nextHandler != null){
                nextHandler.handle(data);
            }
        }
    }

    public void handlerData(byte[] data){
        if(data[3] == 0 || data[3] == 1){
            if(!isStart){
                return;
            }
            // The first packet after start() fixes the start time, so elapsed time counts from
            // that packet's arrival.
            if(waitStart){
                waitStart = false;
                startTime =System.currentTimeMillis();
                endTime = startTime;
            }
            if(data[3] == 0){
                packSize += data.length;
                endTime = System.currentTimeMillis();
                // Keeps the elapsed time at 1 ms or more when only the first packet has been
                // measured.
                if(endTime == startTime){
                    endTime++;
                }
            }else{
                // Type 1 packets carry their own time and size at indexes 4 to 11 instead of using
                // the clock.
                if(data[2] >= 0x09){
                    int time = BytesHelper.bytesToInteger(data[7],data[6],data[5],data[4]);
                    int size = BytesHelper.bytesToInteger(data[11],data[10],data[9],data[8]);
                    packSize += size;
                    endTime += time;
                }
            }
            // Size per millisecond times 1000 gives size per second; 2000 counted over 500 ms
            // reports 4000.
            int speed = (int)((packSize * 1.0 / (endTime - startTime)) * 1000);
            servicePresenter.reportTestRemoteDataSpeed(speed,0,0.0);
        }
    }
}
