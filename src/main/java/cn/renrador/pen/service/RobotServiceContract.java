package cn.renrador.pen.service;

import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

/**
 * 笔服务与数据处理者之间的约定
 */
public interface RobotServiceContract {

    /**
     * 数据处理者上报结果的对象，由库的调用者实现
     */
    interface ServicePresenter {

        /**
         * 上报按键事件
         */
        void reportKeyEvent(int keyCode);

        /**
         * 上报点阵摄像头信息，温度只在报文带有时不为0
         */
        void reportMatrixCameraInfo(byte info1, byte info2, byte info3, byte info4, byte temperature);

        /**
         * 离线数据块开始同步
         */
        void reportMatrixDataSyncStart(MatrixBlockInfo blockInfo);

        /**
         * 上报远程数据传输速度测试结果
         */
        void reportTestRemoteDataSpeed(int speed, int lostCount, double lostRate);

        /**
         * 输出日志
         */
        void outputMyLog(String log);

        /**
         * 当前是否在请求单张图片
         */
        boolean isRequestOnePieceImg();

        /**
         * 交出一段图片数据
         */
        void checkOnePieceImgBuffer(int taskId, int batchIndex, int packIndex, byte[] imgData);

        /**
         * 上报命令执行结果
         */
        void reportCommandExecutionResult(byte cmd, byte[] result);

        /**
         * 上报只含坐标的笔点
         */
        void reportPenOnlyPosition(byte[] position);

        /**
         * 上报TQL协议的笔点
         */
        void reportTqlOIDPosition(int x, int y, int pressure, byte state, int di, int time, MatrixDecodeType decodeType, byte[] data);
    }
}
