package jmap.Base;

import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * Something the Viewer and SaveImg draw over the tiles. bottomLeft is the map coordinate of the
 * drawing's bottom-left corner, bottom is its height in pixels and the ratios are pixels per map
 * unit.
 */
public abstract class MapComponent {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void draw(Graphics g, Point2D bottomLeft, int bottom, double xRatio, double yRatio, ZoomLevel zl);
}
