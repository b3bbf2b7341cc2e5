/*
 * Code types; TypeD and TypeE take the RBT unit and preset page, the others the OID ones.
 */
package cn.renrador.pen.model.matrix;

/**
 * 点阵码的解码类型
 */
public enum MatrixDecodeType {
    TypeA, TypeB, TypeD, TypeE
}
