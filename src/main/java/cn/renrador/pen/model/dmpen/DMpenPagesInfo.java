/*
 * Immutable page layout: page width and height in millimetres, and how many pages share a row.
 * parseMatrixCustomPage divides a coordinate by the width and height to find the column and row,
 * then numbers the page as row × pagesPerRow + column.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 纸类尺寸信息：页面宽高（毫米）与每行页数
 */
public class DMpenPagesInfo {
    private final DMpenPaperType paper;
    private final double pageWidth;
    private final double pageHeight;
    private final int pagesPerRow;

    public DMpenPagesInfo(DMpenPaperType paper, double pageWidth, double pageHeight, int pagesPerRow) {
        this.paper = paper;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.pagesPerRow = pagesPerRow;
    }

    public DMpenPaperType getPaper() {
        return paper;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public int getPagesPerRow() {
        return pagesPerRow;
    }
}
