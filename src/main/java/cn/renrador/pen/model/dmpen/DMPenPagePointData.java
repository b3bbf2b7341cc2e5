/*
 * Immutable result of page parsing. parseMatrixCustomPage fills it with millimetre coordinates
 * measured from the page's own origin, the page number computed as row × pages per row + column,
 * and the paper of the layout that was used.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 换算到页面后的笔点：页内坐标（毫米）、页码与纸张
 */
public class DMPenPagePointData {
    private final double x;
    private final double y;
    private final long pageNumber;
    private final DMpenPaperType paper;

    public DMPenPagePointData(double x, double y, long pageNumber, DMpenPaperType paper) {
        this.x = x;
        this.y = y;
        this.pageNumber = pageNumber;
        this.paper = paper;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public DMpenPaperType getPaper() {
        return paper;
    }
}
