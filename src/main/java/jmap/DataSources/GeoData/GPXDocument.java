/*
 * Reads and writes GPX 1.1 as a Document. parseDocument finds wpt, rte and trk elements anywhere
 * in the file by tag name and turns each into a Waypoint or into a Route whose type sets its
 * colour. write builds a gpx root in the 1.1 namespace and appends all waypoints, then routes,
 * then tracks. Positions stay as (longitude, latitude) throughout.
 */
package jmap.DataSources.GeoData;

import java.awt.geom.Point2D;
import java.io.IOException;

import jmap.Base.MapManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A GPX 1.1 file: wpt, rte/rtept and trk/trkseg/trkpt, with lat, lon and name.
 */
public class GPXDocument extends Document {

    public GPXDocument(String file) {
        super(file);
    }

    @Override
    public void parseDocument(MapManager mapManager) {
        org.w3c.dom.Document xml = readXml();
        // An unreadable file was already logged by readXml and leaves the lists as they were.
        if (xml == null) {
            return;
        }
        NodeList nl = xml.getElementsByTagName("wpt");
        for (int q = 0; q < nl.getLength(); q++) {
            addWaypoint(toWaypoint((Element) nl.item(q)));
        }
        nl = xml.getElementsByTagName("rte");
        for (int q = 0; q < nl.getLength(); q++) {
            addRoute(toRoute((Element) nl.item(q), "rtept", Route.ROUTE_TYPE.ROUTE));
        }
        nl = xml.getElementsByTagName("trk");
        for (int q = 0; q < nl.getLength(); q++) {
            getTracks().add(toRoute((Element) nl.item(q), "trkpt", Route.ROUTE_TYPE.TRACK));
        }
    }

    private static Waypoint toWaypoint(Element el) {
        // lon becomes x and lat y; a missing attribute reads as an empty string, which parseDouble
        // rejects with an exception.
        Waypoint w = new Waypoint(new Point2D.Double(Double.parseDouble(el.getAttribute("lon")), Double.parseDouble(el.getAttribute("lat"))));
        w.setName(getName(el));
        return w;
    }

    private static Route toRoute(Element el, String pointTag, Route.ROUTE_TYPE type) {
        Route r = new Route(getName(el), type);
        // All descendants are searched, so the points of every trkseg in one track join into a
        // single Route in document order.
        NodeList nl = el.getElementsByTagName(pointTag);
        for (int q = 0; q < nl.getLength(); q++) {
            r.addWaypoint(toWaypoint((Element) nl.item(q)));
        }
        return r;
    }

    @Override
    public void write() throws IOException {
        org.w3c.dom.Document xml = newXml();
        Element gpx = xml.createElement("gpx");
        gpx.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        gpx.setAttribute("version", "1.1");
        gpx.setAttribute("creator", "jmap");
        xml.appendChild(gpx);
        for (Waypoint w : getWaypoints()) {
            gpx.appendChild(toElement(xml, "wpt", w));
        }
        for (Route r : getRoutes()) {
            Element rte = createNamed(xml, "rte", r.getName());
            gpx.appendChild(rte);
            for (Waypoint w : r.getWaypoints()) {
                rte.appendChild(toElement(xml, "rtept", w));
            }
        }
        for (Route t : getTracks()) {
            Element trkseg = xml.createElement("trkseg");
            // All points go into one trkseg, so a track read from several segments is written back
            // as one.
            gpx.appendChild(createNamed(xml, "trk", t.getName())).appendChild(trkseg);
            for (Waypoint w : t.getWaypoints()) {
                trkseg.appendChild(toElement(xml, "trkpt", w));
            }
        }
        writeXml(xml);
    }

    private static Element toElement(org.w3c.dom.Document xml, String tag, Waypoint w) {
        Element el = createNamed(xml, tag, w.getName());
        // Latitude comes from y and longitude from x, the reverse of how toWaypoint reads them in,
        // so a position survives a round trip.
        el.setAttribute("lat", String.valueOf(w.getPosition().getY()));
        el.setAttribute("lon", String.valueOf(w.getPosition().getX()));
        return el;
    }
}
