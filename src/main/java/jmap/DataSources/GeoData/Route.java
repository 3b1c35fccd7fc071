/*
 * A MapComponent holding an ordered list of waypoints in (longitude, latitude). The type given at
 * construction only picks the colour, red for tracks and blue for routes. getRouteLength adds up
 * great-circle distances between neighbouring points. draw turns each point into pixels through
 * the zoom level's image source and joins them with lines.
 */
package jmap.DataSources.GeoData;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import jmap.Base.MapComponent;
import jmap.Base.ZoomLevel;

/**
 * A named line of waypoints: a route, or a track recorded in a GPX file.
 */
public class Route extends MapComponent {

    public enum ROUTE_TYPE {
        ROUTE, TRACK
    }

    /**
     * Hidden while points are being added to the route.
     */
    public boolean drawEndPoint = true;
    /**
     * List order is the order of drawing and measuring; insertWaypoint puts a point between
     * others.
     */
    private ArrayList<Waypoint> waypoints = new ArrayList<>();
    private Color colour;

    public Route(String name, ROUTE_TYPE type) {
        setName(name);
        colour = type == ROUTE_TYPE.TRACK ? Color.RED : Color.BLUE;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    public Waypoint getWaypoint(int index) {
        return waypoints.get(index);
    }

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void insertWaypoint(int index, Waypoint waypoint) {
        waypoints.add(index, waypoint);
    }

    public void removeWaypoint(Waypoint waypoint) {
        waypoints.remove(waypoint);
    }

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    public Color getColour() {
        return colour;
    }

    /**
     * The length in whole metres along the earth's surface, the haversine distance from the
     * waypoints' longitude and latitude on a sphere of radius 6371 km, so the same on every map.
     */
    public int getRouteLength(ZoomLevel zl) {
        double length = 0;
        Point2D last = null;
        for (Waypoint w : waypoints) {
            Point2D p = w.getPosition();
            if (last != null) {
                // Two points on the equator at longitude 0 and 1 give a = sin²(0.5°), so this step
                // adds 2 × 6371000 × 0.5° in radians, about 111195 m. The zoom level is not read.
                double a = Math.pow(Math.sin(Math.toRadians(p.getY() - last.getY()) / 2), 2) + Math.cos(Math.toRadians(last.getY()))
                        * Math.cos(Math.toRadians(p.getY())) * Math.pow(Math.sin(Math.toRadians(p.getX() - last.getX()) / 2), 2);
                length += 2 * 6371000 * Math.asin(Math.sqrt(a));
            }
            last = p;
        }
        // The cast drops the fraction; fewer than two points give 0.
        return (int) length;
    }

    @Override
    public void draw(Graphics g, Point2D bottomLeft, int bottom, double xRatio, double yRatio, ZoomLevel zl) {
        if (isEmpty()) {
            return;
        }
        Color c = g.getColor();
        g.setColor(colour);
        Point last = null;
        for (Waypoint w : waypoints) {
            Point p = w.toScreenCoords(bottomLeft, xRatio, yRatio, zl);
            // toScreenCoords counts y up from the bottom, so it is flipped with the height for
            // Graphics.
            p.y = bottom - p.y;
            if (last != null) {
                g.drawLine(last.x, last.y, p.x, p.y);
            }
            last = p;
        }
        Point first = getWaypoint(0).toScreenCoords(bottomLeft, xRatio, yRatio, zl);
        // The start gets a 10-pixel ring, flipped here since first was not; with one waypoint no
        // line is drawn and the ring and end square share that point.
        g.drawOval(first.x - 5, bottom - first.y - 5, 10, 10);
        if (drawEndPoint) {
            // last was already flipped in the loop.
            g.fillRect(last.x - 4, last.y - 4, 8, 8);
        }
        g.setColor(c);
    }
}
