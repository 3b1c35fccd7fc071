/*
 * Reads and writes KML 2.2 Placemarks as a Document. parseDocument takes the first coordinates
 * element of each Placemark and splits its text into lon,lat tuples. A Placemark with a Point
 * gives a waypoint, one with a LineString a route, and any other is skipped. write puts each
 * waypoint and each route into its own Placemark under one Document element.
 */
package jmap.DataSources.GeoData;

import java.awt.geom.Point2D;
import java.io.IOException;

import jmap.Base.MapManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A KML 2.2 file: a Placemark with a Point is a waypoint, one with a LineString a route.
 */
public class KMLDocument extends Document {

    public KMLDocument(String file) {
        super(file);
    }

    @Override
    public void parseDocument(MapManager mapManager) {
        org.w3c.dom.Document xml = readXml();
        if (xml == null) {
            return;
        }
        NodeList nl = xml.getElementsByTagName("Placemark");
        for (int q = 0; q < nl.getLength(); q++) {
            Element placemark = (Element) nl.item(q);
            NodeList coordinates = placemark.getElementsByTagName("coordinates");
            // A Placemark with no coordinates element adds nothing.
            if (coordinates.getLength() == 0) {
                continue;
            }
            // Tuples of lon,lat[,alt] apart by white space; a route may have none.
            String text = coordinates.item(0).getTextContent().trim();
            // Checking for empty text first keeps an empty LineString from giving one empty tuple,
            // which split would return and parseDouble would reject.
            String[] tuples = text.isEmpty() ? new String[0] : text.split("\\s+");
            // Point is checked first, so a Placemark holding both a Point and a LineString becomes
            // a waypoint at its first tuple.
            if (placemark.getElementsByTagName("Point").getLength() > 0) {
                Waypoint w = toWaypoint(tuples[0]);
                w.setName(getName(placemark));
                addWaypoint(w);
            } else if (placemark.getElementsByTagName("LineString").getLength() > 0) {
                Route r = new Route(getName(placemark), Route.ROUTE_TYPE.ROUTE);
                for (String tuple : tuples) {
                    r.addWaypoint(toWaypoint(tuple));
                }
                addRoute(r);
            }
        }
    }

    private static Waypoint toWaypoint(String tuple) {
        // A third value, the altitude, is ignored: 8.5,47.3,400 gives longitude 8.5 and latitude
        // 47.3.
        String[] s = tuple.split(",");
        return new Waypoint(new Point2D.Double(Double.parseDouble(s[0]), Double.parseDouble(s[1])));
    }

    private static String toTuple(Waypoint w) {
        // Written as x then y without altitude, the order toWaypoint reads back.
        return w.getPosition().getX() + "," + w.getPosition().getY();
    }

    @Override
    public void write() throws IOException {
        org.w3c.dom.Document xml = newXml();
        Element kml = xml.createElement("kml");
        kml.setAttribute("xmlns", "http://www.opengis.net/kml/2.2");
        Element document = xml.createElement("Document");
        xml.appendChild(kml).appendChild(document);
        for (Waypoint w : getWaypoints()) {
            addPlacemark(xml, document, w.getName(), "Point", toTuple(w));
        }
        for (Route r : getRoutes()) {
            String coordinates = "";
            for (Waypoint w : r.getWaypoints()) {
                coordinates += toTuple(w) + " ";
            }
            // Tuples are joined by spaces and the trailing one trimmed; a route without points
            // writes empty coordinates, which parseDocument reads back as a route with no points.
            addPlacemark(xml, document, r.getName(), "LineString", coordinates.trim());
        }
        writeXml(xml);
    }

    private static void addPlacemark(org.w3c.dom.Document xml, Element document, String name, String geometry, String coordinates) {
        Element placemark = createNamed(xml, "Placemark", name);
        // Each appendChild returns its child, so the chain nests Placemark, then the geometry,
        // then coordinates.
        document.appendChild(placemark).appendChild(xml.createElement(geometry)).appendChild(xml.createElement("coordinates")).setTextContent(coordinates);
    }
}
