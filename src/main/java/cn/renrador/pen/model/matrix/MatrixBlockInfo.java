/*
 * Mutable description of an offline data block: block number, length of one record, block length,
 * checksum and date. The announcement handler fills one and passes it to
 * reportMatrixDataSyncStart. The example test then hands that object to the offline decoding task.
 */
package cn.renrador.pen.model.matrix;

import java.util.Date;

/**
 * 离线数据块信息
 */
public class MatrixBlockInfo {
    private int blockNum;
    private int dataLen;
    private int blockLen;
    private int checksum;
    private Date date;

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    /**
     * 单条记录的长度
     */
    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getBlockLen() {
        return blockLen;
    }

    public void setBlockLen(int blockLen) {
        this.blockLen = blockLen;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // String concatenation prints a null date as the word null, so a block whose date is unset
        // still formats.
        return "MatrixBlockInfo{blockNum=" + blockNum + ", dataLen=" + dataLen + ", blockLen=" + blockLen
                + ", checksum=" + checksum + ", date=" + date + "}";
    }
}
