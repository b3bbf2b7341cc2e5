package cn.renrador.pen.model.dmpen;

/**
 * 坐标单位：MATRIX 为点阵码单位，PHYSICS 为毫米
 */
public enum DMpenValueUnits {
    MATRIX, PHYSICS
}
