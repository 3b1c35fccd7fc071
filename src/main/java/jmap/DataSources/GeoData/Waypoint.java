package jmap.DataSources.GeoData;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

import jmap.Base.MapComponent;
import jmap.Base.ZoomLevel;

/**
 * A point whose position is (longitude, latitude); the image source turns it into map coordinates.
 */
public class Waypoint extends MapComponent {

    private Point2D position;

    public Waypoint(Point2D position) {
        this.position = position;
    }

    public Point2D getPosition() {
        return position;
    }

    /**
     * Pixels from bottomLeft, with y counting up from the bottom; callers flip it with the height.
     */
    public Point toScreenCoords(Point2D bottomLeft, double xRatio, double yRatio, ZoomLevel zl) {
        Point2D p = zl.getImageSource().longLatToLocal(position);
        return new Point((int) ((p.getX() - bottomLeft.getX()) * xRatio), (int) ((p.getY() - bottomLeft.getY()) * yRatio));
    }

    @Override
    public void draw(Graphics g, Point2D bottomLeft, int bottom, double xRatio, double yRatio, ZoomLevel zl) {
        Point p = toScreenCoords(bottomLeft, xRatio, yRatio, zl);
        Color c = g.getColor();
        g.setColor(Color.MAGENTA);
        g.fillOval(p.x - 4, bottom - p.y - 4, 8, 8);
        if (getName() != null) {
            g.drawString(getName(), p.x + 6, bottom - p.y);
        }
        g.setColor(c);
    }
}
