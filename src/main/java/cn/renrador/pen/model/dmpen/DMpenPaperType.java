/*
 * Paper of a parsed page; the preset layouts use A4 and RBT_A5.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 页面所在的纸张
 */
public enum DMpenPaperType {
    A3, A4, A5, B5, RBT_A5, CUSTOM
}
