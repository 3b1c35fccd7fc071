/*
 * Exercises the Files plugin, MapObjects, through the running app: test files are written to the
 * temp directory, opened by menu and file chooser, and picked in the combo box. They are then
 * worked on through the Files tree's popup menus and clicks on the map. lonLat turns map
 * coordinates into GPX latitude and longitude through the current zoom level's image source, and
 * toScreen turns them into pixels for clicks and screenshot checks. Results are read from the
 * tree's Waypoints, Routes and Tracks groups, the Waypoint and Route objects behind their nodes,
 * the map centre, and files parsed again after a save.
 */
package jmap.DataSources.Plugins;

import static jmap.gui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jmap.Base.DataSources.ImageSource;
import jmap.Base.MapComponent;
import jmap.DataSources.GeoData.Document;
import jmap.DataSources.GeoData.GPXDocument;
import jmap.DataSources.GeoData.KMLDocument;
import jmap.DataSources.GeoData.Route;
import jmap.DataSources.GeoData.Waypoint;
import jmap.gui.Main;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Files sidebar's jobs, from Main's start, mostly on the Ordnance Survey configuration, whose
 * map coordinates are metres.
 */
public class MapObjectsTest {

    @TempDir
    Path dir;
    /**
     * Set by startOn and used by the helpers below, so each test calls start or startOn first.
     */
    JFrame frame;
    JTree tree;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    /**
     * With no replacements os.xml is used as shipped; each test that passes replacements gives a
     * configuration fragment followed by the fragment that takes its place.
     */
    void start(String... replacements) throws Exception {
        startOn("/os.xml", replacements);
    }

    void startOn(String shipped, String... replacements) throws Exception {
        frame = jmap.gui.Ui.start(shipped, dir, replacements);
        // The first JTree in the window is used as the Files tree.
        tree = find(frame.getContentPane(), JTree.class, t -> true);
    }

    /**
     * The Files plugin, the last in both shipped configurations.
     */
    static MapObjects files() {
        ArrayList<MapComponent> plugins = Main.map.getMapManager().getMapComponents();
        // The cast relies on MapObjects staying last; a plugin listed after it would make it fail.
        return (MapObjects) plugins.get(plugins.size() - 1);
    }

    static ImageSource source() {
        // Conversions depend on the configuration started, so results differ between os.xml and
        // osm.xml.
        return Main.map.getZoomLevel().getImageSource();
    }

    static String lonLat(double x, double y) {
        // localToLongLat gives longitude as x and latitude as y; the attributes are written
        // latitude first.
        Point2D p = source().localToLongLat(new Point2D.Double(x, y));
        return "lat=\"" + p.getY() + "\" lon=\"" + p.getX() + "\"";
    }

    /**
     * A GPX file with a waypoint at the map's centre, a route east from it and a track.
     */
    Path gpx() throws Exception {
        // Reads the current centre, so it must run after start; on os.xml the route's end is 12345
        // m east, and the track starts 500 m north and runs 500 m east.
        Point2D c = Main.map.getMapPos();
        Path file = dir.resolve("walk.gpx");
        Files.writeString(file, "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<wpt " + lonLat(c.getX(), c.getY()) + "><name>Centre</name></wpt>"
                + "<rte><name>East</name><rtept " + lonLat(c.getX(), c.getY()) + "><name>From</name></rtept>"
                + "<rtept " + lonLat(c.getX() + 12345, c.getY()) + "/></rte>"
                + "<trk><name>Track</name><trkseg><trkpt " + lonLat(c.getX(), c.getY() + 500) + "/>"
                + "<trkpt " + lonLat(c.getX() + 500, c.getY() + 500) + "/></trkseg></trk></gpx>");
        return file;
    }

    void open(Path file) throws Exception {
        menu(frame, "Open File...");
        // choose picks the path in the file chooser, and the empty onEdt waits until events queued
        // by the open have run.
        choose(file);
        onEdt(() -> { });
    }

    void select(int document) throws Exception {
        // The combo has one entry before the opened documents, so the n-th opened document is at
        // index n; a file that fails to open adds none, as the count of 3 after opening two map
        // files and a text file shows.
        pick(find(frame.getContentPane(), JComboBox.class, c -> true), document);
    }

    /**
     * Clicks a node of the Files tree as the user does, first opening its closed group with a
     * double click.
     */
    void clickNode(DefaultMutableTreeNode node, int button, int clicks) throws Exception {
        TreePath path = new TreePath(node.getPath());
        // Rows below a group (path count above 2: root, group, node) are hidden while the group is
        // collapsed, and getPathBounds returns null for them, so the group is first double-clicked
        // open and the wait lets it expand.
        if (path.getPathCount() > 2 && !tree.isExpanded(path.getParentPath())) {
            clickNode((DefaultMutableTreeNode) node.getParent(), MouseEvent.BUTTON1, 2);
            waitFor(() -> tree.isExpanded(path.getParentPath()));
        }
        Rectangle[] bounds = new Rectangle[1];
        // Bounds are read on the event thread and handed out through a one-element array, since a
        // lambda can only capture effectively final locals.
        onEdt(() -> bounds[0] = tree.getPathBounds(path));
        // A point 5 px inside the row's top-left corner falls on the node's label.
        click(tree, bounds[0].x + 5, bounds[0].y + 5, button, clicks);
    }

    /**
     * The screen pixel of map coordinates (x, y).
     */
    static Point toScreen(double x, double y) {
        // The map-to-image factors turn offsets from the bottom-left corner into pixels; screen y
        // grows downwards, so the y offset is taken from the component's height, and a point at
        // the bottom-left's y maps to row getHeight().
        return new Point((int) ((x - Main.map.getBottomLeft().getX()) * Main.map.getMaptoImgX()),
                Main.map.getHeight() - (int) ((y - Main.map.getBottomLeft().getY()) * Main.map.getMaptoImgY()));
    }

    static boolean near(BufferedImage shot, int x, int y, Color colour) {
        // Checks a seven-pixel column, y - 3 to y + 3, so a thin line a little off the computed
        // row still matches.
        for (int dy = -3; dy <= 3; dy++) {
            if (pixel(shot, x, y + dy).equals(colour)) {
                return true;
            }
        }
        return false;
    }

    static Object component(DefaultMutableTreeNode group, int index) {
        // Each child of a group is a jmap.gui.Tree node whose getComponent gives the Waypoint or
        // Route it shows; callers cast it.
        return ((jmap.gui.Tree) group.getChildAt(index)).getComponent();
    }

    @Test
    void openedGpxAndKmlFilesShowInTheTreeAndOnTheMap() throws Exception {
        start();
        open(gpx());
        Path kml = dir.resolve("places.kml");
        Files.writeString(kml, "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Here</name><Point><coordinates>-1.25,51.75,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Line</name><LineString><coordinates>-1.25,51.75 -1.2,51.76</coordinates></LineString></Placemark>"
                + "</Document></kml>");
        open(kml);
        Path text = dir.resolve("notes.txt");
        Files.writeString(text, "not a map file");
        // A file that is neither GPX nor KML is opened too, and adds no document.
        open(text);
        JComboBox<?> combo = find(frame.getContentPane(), JComboBox.class, c -> true);
        assertEquals(3, combo.getItemCount());
        select(1);
        assertEquals("Centre", files().Waypoints.getFirstChild().toString());
        assertEquals("East", files().Routes.getFirstChild().toString());
        assertEquals("Track", files().Tracks.getFirstChild().toString());
        BufferedImage shot = shot();
        int cx = Main.map.getWidth() / 2, cy = Main.map.getHeight() / 2;
        // The waypoint at the centre is drawn magenta; the route runs 12345 m east in blue, so 60
        // px right of the centre lies on it.
        assertTrue(near(shot, cx, cy, Color.MAGENTA));
        assertTrue(near(shot, cx + 60, cy, Color.BLUE));
        // Selecting the KML document swaps the tree to its content: the Point placemark is a
        // waypoint, the LineString a route, and there are no tracks.
        select(2);
        assertEquals(1, files().Waypoints.getChildCount());
        assertEquals("Line", files().Routes.getFirstChild().toString());
        assertEquals(0, files().Tracks.getChildCount());
    }

    @Test
    void waypointsAreAddedWhereClickedCentredCopiedAndDeleted() throws Exception {
        start();
        // Add waypoint, from the Waypoints group's popup, waits for a click on the map and then
        // asks for a name.
        clickNode(files().Waypoints, MouseEvent.BUTTON3, 1);
        popup("Add waypoint");
        // Map position of pixel (100, 200), measured from the centre: on an 800 × 600 map that
        // pixel is 300 px left and 100 px up, so x falls by 300 × getImgtoMapX() and y rises by
        // 100 × getImgtoMapY().
        Point2D clicked = new Point2D.Double(Main.map.getMapPos().getX() - (Main.map.getWidth() / 2 - 100) * Main.map.getImgtoMapX(),
                Main.map.getMapPos().getY() + (Main.map.getHeight() / 2 - 200) * Main.map.getImgtoMapY());
        click(Main.map, 100, 200, MouseEvent.BUTTON1, 1);
        answer("Pub");
        waitFor(() -> files().Waypoints.getChildCount() == 1);
        Waypoint pub = (Waypoint) component(files().Waypoints, 0);
        assertEquals("Pub", pub.getName());
        // Positions are stored as longitude and latitude, so they are converted back; 2 map units
        // allow for pixel rounding.
        assertEquals(0, source().longLatToLocal(pub.getPosition()).distance(clicked), 2);

        // Moving away first shows that the click below is what centres the map on the waypoint.
        goTo(frame, "0,0");
        clickNode((DefaultMutableTreeNode) files().Waypoints.getFirstChild(), MouseEvent.BUTTON1, 1);
        waitFor(() -> Main.map.getMapPos().equals(source().longLatToLocal(pub.getPosition())));

        clickNode((DefaultMutableTreeNode) files().Waypoints.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Copy");
        clickNode(files().Routes, MouseEvent.BUTTON3, 1);
        // Pasting a copied waypoint on the Routes group still adds it under Waypoints.
        popup("Paste");
        waitFor(() -> files().Waypoints.getChildCount() == 2);
        clickNode((DefaultMutableTreeNode) files().Waypoints.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Delete");
        waitFor(() -> files().Waypoints.getChildCount() == 1);
    }

    @Test
    void aClickInTheTreeActsOnTheNodeClickedNotTheOneSelectedBefore() throws Exception {
        start();
        Point2D c = Main.map.getMapPos();
        Path file = dir.resolve("two.gpx");
        // Two waypoints 1000 m east and west of the centre, in a GPX file with no namespace.
        Files.writeString(file, "<gpx><wpt " + lonLat(c.getX() + 1000, c.getY()) + "><name>Carfax</name></wpt><wpt "
                + lonLat(c.getX() - 1000, c.getY()) + "><name>Bodleian</name></wpt></gpx>");
        open(file);
        select(1);
        DefaultMutableTreeNode carfax = (DefaultMutableTreeNode) files().Waypoints.getChildAt(0);
        DefaultMutableTreeNode bodleian = (DefaultMutableTreeNode) files().Waypoints.getChildAt(1);
        clickNode(carfax, MouseEvent.BUTTON1, 1);
        waitFor(() -> Main.map.getMapPos().equals(source().longLatToLocal(((Waypoint) component(files().Waypoints, 0)).getPosition())));
        clickNode(bodleian, MouseEvent.BUTTON1, 1);
        waitFor(() -> Main.map.getMapPos().equals(source().longLatToLocal(((Waypoint) component(files().Waypoints, 1)).getPosition())));
        // The right-click goes to carfax while bodleian is selected, and Delete must remove
        // carfax.
        clickNode(carfax, MouseEvent.BUTTON3, 1);
        popup("Delete");
        waitFor(() -> files().Waypoints.getChildCount() == 1);
        assertEquals("Bodleian", files().Waypoints.getFirstChild().toString());
    }

    @Test
    void routesGetPointsFromClicksAndAreCentredCopiedAndDeleted() throws Exception {
        start();
        clickNode(files().Routes, MouseEvent.BUTTON3, 1);
        popup("Add route");
        answer("Walk");
        waitFor(() -> files().Routes.getChildCount() == 1);
        Route walk = (Route) component(files().Routes, 0);
        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON3, 1);
        // Add Point turns drawEndPoint off while points are added by left clicks.
        popup("Add Point");
        waitFor(() -> !walk.drawEndPoint);
        // Map position of the first click, pixel (100, 100), worked out as in the waypoint test.
        Point2D first = new Point2D.Double(Main.map.getMapPos().getX() - (Main.map.getWidth() / 2 - 100) * Main.map.getImgtoMapX(),
                Main.map.getMapPos().getY() + (Main.map.getHeight() / 2 - 100) * Main.map.getImgtoMapY());
        click(Main.map, 100, 100, MouseEvent.BUTTON1, 1);
        click(Main.map, 200, 150, MouseEvent.BUTTON1, 1);
        waitFor(() -> walk.getWaypoints().size() == 2);
        // A middle click ends point adding: drawEndPoint comes back and no third point is added.
        click(Main.map, 300, 150, MouseEvent.BUTTON2, 1);
        waitFor(() -> walk.drawEndPoint);
        assertEquals(2, walk.getWaypoints().size());
        assertEquals(0, source().longLatToLocal(walk.getWaypoint(0).getPosition()).distance(first), 2);

        goTo(frame, "0,0");
        // A double click on the route node centres the map on its first point.
        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON1, 2);
        waitFor(() -> Main.map.getMapPos().equals(source().longLatToLocal(walk.getWaypoint(0).getPosition())));

        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Copy");
        clickNode(files().Routes, MouseEvent.BUTTON3, 1);
        // Pasting on the Routes group adds a second route.
        popup("Paste");
        waitFor(() -> files().Routes.getChildCount() == 2);
        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Delete");
        waitFor(() -> files().Routes.getChildCount() == 1);
    }

    @Test
    void lengthIsGivenInKilometresAndMilesOnTheOpenStreetMapMap() throws Exception {
        startOn("/osm.xml");
        Path file = dir.resolve("east.gpx");
        // Both points lie on latitude 51.75, 0.05 degrees of longitude apart: 0.05 × 111.3 km ×
        // cos 51.75° ≈ 3.44 km, and 3.442 km is 2.14 miles, shown as 2.
        Files.writeString(file, "<gpx><rte><name>East</name><rtept lat=\"51.75\" lon=\"-1.27\"/><rtept lat=\"51.75\" lon=\"-1.22\"/></rte></gpx>");
        open(file);
        select(1);
        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Length");
        // 3442 m along the parallel, though the map's units there are some 190 m.
        assertEquals("Route is 3.4km (2miles).", answer(null));
    }

    @Test
    void routeProfileChartsHeightAgainstDistance() throws Exception {
        // One 20 km tile of 50 m cells from (440000, 200000), each as high as its column number.
        // The lowest row's centres lie 25 m north of its edge, and the route runs south of them.
        Path zip = dir.resolve("heights.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("DTM/ASCII/data/sp/sp40.asc"));
            // The format lists rows from north to south, but every row here is the same: the
            // values 0 to 399 by column.
            StringBuilder s = new StringBuilder("ncols 400\nnrows 400\nxllcenter 440000\nyllcenter 200025\ncellsize 50\n");
            for (int row = 0; row < 400; row++) {
                for (int column = 0; column < 400; column++) {
                    s.append(column).append(' ');
                }
                s.append('\n');
            }
            out.write(s.toString().getBytes(StandardCharsets.US_ASCII));
        }
        // The shipped MapObjects element is replaced by one whose HeightMap names the zip.
        start("<Plugin class=\"jmap.DataSources.Plugins.MapObjects\"/>",
                "<Plugin class=\"jmap.DataSources.Plugins.MapObjects\"><HeightMap name=\"" + zip + "\"/></Plugin>");
        Path file = dir.resolve("climb.gpx");
        Files.writeString(file, "<gpx><rte><name>Climb</name><rtept " + lonLat(441000.5, 200010.5) + "/><rtept "
                + lonLat(441100.5, 200010.5) + "/></rte></gpx>");
        open(file);
        select(1);
        clickNode((DefaultMutableTreeNode) files().Routes.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Route Profile");
        ChartPanel[] chart = new ChartPanel[1];
        // The profile opens in its own JFrame with the ChartPanel as content pane, so all showing
        // windows are searched.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getContentPane() instanceof ChartPanel) {
                    chart[0] = (ChartPanel) ((JFrame) w).getContentPane();
                }
            }
            return chart[0] != null;
        });
        XYDataset heights = chart[0].getChart().getXYPlot().getDataset();
        int last = heights.getItemCount(0) - 1;
        assertTrue(last >= 100);
        assertEquals(0, heights.getXValue(0, 0));
        // The start, x 441000.5, is (441000.5 - 440000) / 50 = 20.01 cell widths east of the first
        // centre, so its height is column 20's; the end, 100 m further, gives 22.01 and so 22.
        assertEquals(20, heights.getYValue(0, 0));
        // Distances are in kilometres: the 100 m route ends at 0.1.
        assertEquals(0.1, heights.getXValue(0, last), 0.002);
        assertEquals(22, heights.getYValue(0, last));
    }

    @Test
    void rightClickNearARouteAddsAWaymarkerOrSplitsTheRoute() throws Exception {
        start();
        open(gpx());
        select(1);
        Route east = (Route) component(files().Routes, 0);
        Point2D from = source().longLatToLocal(east.getWaypoint(0).getPosition());
        // A point 1000 m east of the route's first point, which is on the route's line since the
        // route runs due east.
        Point near = toScreen(from.getX() + 1000, from.getY());
        Point onScreen = Main.map.getLocationOnScreen();
        // The real pointer is moved over the map, and the wait makes sure Swing sees it there
        // before the right-click.
        new Robot().mouseMove(onScreen.x + near.x, onScreen.y + near.y);
        waitFor(() -> Main.map.getMousePosition() != null);
        click(Main.map, near.x, near.y, MouseEvent.BUTTON3, 1);
        popup("Add Point of Interest/Waymarker");
        answer("Stile");
        // The waymarker is a second waypoint, after the one gpx() put at the centre.
        waitFor(() -> files().Waypoints.getChildCount() == 2);
        Waypoint stile = (Waypoint) component(files().Waypoints, 1);
        // Within 20 m of the route's y, so the waymarker lies on or near the line.
        assertEquals(from.getY(), source().longLatToLocal(stile.getPosition()).getY(), 20);

        click(Main.map, near.x, near.y, MouseEvent.BUTTON3, 1);
        // Split Route at the same spot leaves east with its first point and the split point, and
        // gives the new route that same Waypoint object followed by east's old end.
        popup("Split Route");
        answer("Second half");
        waitFor(() -> files().Routes.getChildCount() == 2);
        Route second = (Route) component(files().Routes, 1);
        assertEquals("Second half", second.getName());
        assertEquals(2, east.getWaypoints().size());
        assertEquals(2, second.getWaypoints().size());
        assertSame(east.getWaypoint(1), second.getWaypoint(0));
    }

    @Test
    void savedFilesOpenAgainToTheSameContent() throws Exception {
        start();
        Path gpx = gpx();
        open(gpx);
        select(1);
        // The waypoint is deleted first, so the saved file must show the deletion.
        clickNode((DefaultMutableTreeNode) files().Waypoints.getFirstChild(), MouseEvent.BUTTON3, 1);
        popup("Delete");
        waitFor(() -> files().Waypoints.getChildCount() == 0);
        Route east = (Route) component(files().Routes, 0);
        // Save writes the selected document back to the file it was opened from.
        menu(frame, "Save");
        onEdt(() -> { });
        // A fresh document parsed from the file, so the checks see what was written rather than
        // the objects in memory.
        Document saved = read(new GPXDocument(gpx.toString()));
        assertEquals(0, saved.getWaypoints().size());
        assertRoute(east, saved.getRoutes().get(0));
        assertRoute((Route) component(files().Tracks, 0), saved.getTracks().get(0));

        Path kml = dir.resolve("saved.kml");
        // KML gives longitude before latitude, as the position check below shows.
        Files.writeString(kml, "<kml><Document><Placemark><name>Here</name><Point><coordinates>-1.25,51.75</coordinates></Point></Placemark></Document></kml>");
        open(kml);
        select(2);
        clickNode(files().Routes, MouseEvent.BUTTON3, 1);
        popup("Add route");
        answer("Empty");
        waitFor(() -> files().Routes.getChildCount() == 1);
        // A route with no points is saved and reads back empty.
        menu(frame, "Save");
        onEdt(() -> { });
        saved = read(new KMLDocument(kml.toString()));
        assertEquals("Here", saved.getWaypoints().get(0).getName());
        assertEquals(new Point2D.Double(-1.25, 51.75), saved.getWaypoints().get(0).getPosition());
        assertEquals("Empty", saved.getRoutes().get(0).getName());
        assertTrue(saved.getRoutes().get(0).isEmpty());

        Path asGpx = dir.resolve("as.gpx");
        // GPX File... writes the selected KML document as GPX to a new path.
        menu(frame, "GPX File...");
        choose(asGpx);
        onEdt(() -> { });
        saved = read(new GPXDocument(asGpx.toString()));
        assertEquals("Here", saved.getWaypoints().get(0).getName());
        assertEquals("Empty", saved.getRoutes().get(0).getName());
    }

    static Document read(Document document) {
        // parseDocument reads the file named when the document was made, using the map manager.
        document.parseDocument(Main.map.getMapManager());
        return document;
    }

    /**
     * Compares names and positions point by point; positions must match exactly, so any rounding
     * on save would show.
     */
    static void assertRoute(Route expected, Route actual) {
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getWaypoints().size(), actual.getWaypoints().size());
        for (int i = 0; i < expected.getWaypoints().size(); i++) {
            assertEquals(expected.getWaypoint(i).getName(), actual.getWaypoint(i).getName());
            assertEquals(expected.getWaypoint(i).getPosition(), actual.getWaypoint(i).getPosition());
        }
    }
}
