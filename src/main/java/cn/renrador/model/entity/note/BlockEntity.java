/*
 * Holds one page's handwriting: its page number, creation time, a string naming the next block,
 * and its strokes in the order they were added, each stroke a TrailsEntity of points. The stroke
 * list is created with the object, and getTrails hands out that same list, so anything added
 * through it shows up in the block.
 */
package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页上的笔迹块
 */
public class BlockEntity {
    private long pageNumber;
    private String nextBlock;
    private long createTime;
    private final List<TrailsEntity> trails = new ArrayList<>();

    public long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getNextBlock() {
        return nextBlock;
    }

    public void setNextBlock(String nextBlock) {
        this.nextBlock = nextBlock;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<TrailsEntity> getTrails() {
        return trails;
    }

    public void addTrail(TrailsEntity trail) {
        trails.add(trail);
    }
}
