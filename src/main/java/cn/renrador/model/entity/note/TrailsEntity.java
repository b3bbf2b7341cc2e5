/*
 * One stroke: its points are kept in insertion order in a list that getTrails returns directly.
 */
package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔笔迹
 */
public class TrailsEntity {
    private final List<PointEntity> trails = new ArrayList<>();

    public List<PointEntity> getTrails() {
        return trails;
    }

    public void addTrail(PointEntity point) {
        trails.add(point);
    }
}
