/*
 * Base for geodata files held in memory as three lists, waypoints, routes and tracks, tied to one
 * file path. Subclasses read in parseDocument through readXml and fill the lists with the add
 * methods and getTracks. They write by building a new DOM with newXml and createNamed and passing
 * it to writeXml, which writes to the same path. The setters replace whole lists rather than
 * copying into them.
 */
package jmap.DataSources.GeoData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jmap.Base.MapManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A file of waypoints, routes and tracks.
 */
public abstract class Document {

    /**
     * Path for both reading and writing; setFile makes the next write go to another file.
     */
    private String file;
    private ArrayList<Waypoint> waypoints = new ArrayList<>();
    private ArrayList<Route> routes = new ArrayList<>();
    /**
     * Tracks have no add method; subclasses add to the list from getTracks.
     */
    private ArrayList<Route> tracks = new ArrayList<>();

    public Document(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public ArrayList<Route> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Route> tracks) {
        this.tracks = tracks;
    }

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void removeWaypoint(Waypoint waypoint) {
        // Only the first matching entry is removed, and Waypoint keeps Object's equals, so this
        // must be the same object.
        waypoints.remove(waypoint);
    }

    public void addRoute(Route route) {
        routes.add(route);
    }

    public void removeRoute(Route route) {
        routes.remove(route);
    }

    /**
     * Reads the file into the lists; a file that can't be read is logged and leaves them empty.
     */
    public abstract void parseDocument(MapManager mapManager);

    public abstract void write() throws IOException;

    /**
     * The parsed file, or null when it can't be read, which is logged.
     */
    protected org.w3c.dom.Document readXml() {
        try {
            // Any exception, from a missing file to bad XML, is caught, so callers only ever see
            // null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
        } catch (Exception ex) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Error reading '" + file + "'", ex);
            return null;
        }
    }

    protected static org.w3c.dom.Document newXml() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            // A parser that can't be configured is thrown as an unchecked error instead of being
            // handled.
            throw new IllegalStateException(ex);
        }
    }

    protected void writeXml(org.w3c.dom.Document xml) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Indentation puts each element on its own line; its width is left to the transformer.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(xml), new StreamResult(new File(file)));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * The text of el's own name child, or null when it has none.
     */
    protected static String getName(Element el) {
        // Only direct children are searched, so a route never takes the name of one of its nested
        // points.
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("name")) {
                return n.getTextContent();
            }
        }
        return null;
    }

    /**
     * An element with a name child holding name, or none when name is null.
     */
    protected static Element createNamed(org.w3c.dom.Document xml, String tag, String name) {
        Element el = xml.createElement(tag);
        if (name != null) {
            // appendChild returns the new name element, so the text goes inside it.
            el.appendChild(xml.createElement("name")).setTextContent(name);
        }
        return el;
    }
}
