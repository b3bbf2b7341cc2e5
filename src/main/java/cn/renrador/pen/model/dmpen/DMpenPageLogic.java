/*
 * Page-numbering rule passed to parseMatrixPage; PRESET is its only value.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 页码解析规则
 */
public enum DMpenPageLogic {
    PRESET
}
