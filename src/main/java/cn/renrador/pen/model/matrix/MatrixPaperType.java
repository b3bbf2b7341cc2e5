/*
 * Paper types with fixed codes 0 to 6 in declaration order, read back through getValue.
 */
package cn.renrador.pen.model.matrix;

/**
 * 笔迹块的纸张类型
 */
public enum MatrixPaperType {
    ORIGINAL(0), A3(1), A4(2), A5(3), B5(4), ROBOT_A5(5), CUSTOM(6);

    private final int value;

    MatrixPaperType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
