/*
 * Exercises the map viewer end to end: each test starts Main through Ui.start on osm.xml or os.xml
 * with the temp directory as tile cache. It drives menus and dialogs, then checks the map centre,
 * the zoom level, cached tile files, screenshots and exported PNGs. One local HTTP server from
 * TileServer serves the whole class and is made the HTTP proxy, so tile downloads reach it. Cached
 * tiles sit in a folder per zoom level, each file named by its bottom-left map coordinates, as
 * CENTRE_TILE shows.
 */
package jmap.gui;

import static jmap.gui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jmap.Base.SaveImg;
import jmap.Base.ZoomLevel;
import jmap.DataSources.ImageSources.OSMImageFetcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import tileserver.TileServer;

/**
 * The map viewer's jobs, each from Main's start on a shipped configuration.
 */
public class MainTest {

    /**
     * At the OSM start, zoom 12 (32 map units a tile), the tile under the centre of the map.
     */
    static final String CENTRE_TILE = "OSM12/65056.0_87616.0.png";

    /**
     * The cache directory given to start; OSM12 tiles land in its OSM12 folder.
     */
    @TempDir
    Path dir;

    /**
     * The stand-in for the tile services; offline tests never reach it.
     */
    static HttpServer tileServer;

    @BeforeAll
    static void startTileServer() throws Exception {
        // Port 0 asks for any free port, so the port actually bound is read from the server's
        // address.
        tileServer = TileServer.start(0);
        // The http.proxyHost and http.proxyPort system properties send the JVM's HTTP URL
        // connections through the local server, while tile URLs keep their usual hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(tileServer.getAddress().getPort()));
    }

    @AfterAll
    static void stopTileServer() {
        tileServer.stop(0);
        System.clearProperty("http.proxyHost");
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void startShowsMapSidebarsAndCopyright() throws Exception {
        JFrame frame = start("/osm.xml", dir);
        assertNotNull(find(frame.getContentPane(), CollapsiblePanel.class, p -> p.getButton().getText().equals("Files")));
        assertNotNull(find(frame.getContentPane(), JLabel.class, l -> l.getText().startsWith("Map data © OpenStreetMap")));
        // The tile under this centre is CENTRE_TILE: 65078 - 65056 = 22 and 87630 - 87616 = 14,
        // both under the 32 units of a tile.
        assertEquals(new Point2D.Double(65078, 87630), Main.map.getMapPos());
        assertEquals("OSM12", Main.map.getZoomLevel().getName());
    }

    @Test
    void cachedTilesAreShownAndMissingOnesArePlaceholders() throws Exception {
        // Only this red tile is cached and Online is off, so the rest of the map has no image to
        // draw.
        png(dir.resolve(CENTRE_TILE), Color.RED, 256);
        start("/osm.xml", dir);
        waitFor(() -> pixel(shotNow(), Main.map.getWidth() / 2, Main.map.getHeight() / 2).equals(Color.RED));
        // Pixel (2, 2) lies in a tile with no cached file.
        assertNotEquals(Color.RED, pixel(shot(), 2, 2));
    }

    @Test
    void tilesWestOfTheOriginAreShownAndExportedToTheLeftEdge() throws Exception {
        // Left of x = 0 the remainder that aligns the tiles is negative.
        for (int x = -96; x < 0; x += 32) {
            png(dir.resolve("OSM12/" + x + ".0_87616.0.png"), Color.RED, 256);
        }
        JFrame frame = start("/osm.xml", dir);
        // With centre x 0, pixel column 2 lies in one of the red tiles when half the map width is
        // at most 96 units, which is 96 × 8 = 768 px at 256 px a 32-unit tile.
        goTo(frame, "0,87630");
        waitFor(() -> pixel(shotNow(), 2, Main.map.getHeight() / 2).equals(Color.RED));
        Path png = dir.resolve("west.png");
        menu(frame, "Export PNG...");
        choose(png);
        // answer(null) closes the message shown after the export.
        answer(null);
        assertEquals(Color.RED, pixel(ImageIO.read(png.toFile()), 2, Main.map.getHeight() / 2));
    }

    @Test
    void exportInPiecesWritesEachPieceOfItsSizeToItsOwnFile() throws Exception {
        // Red at x 65024 and green at 65056 sit side by side on the row from y 87616.
        png(dir.resolve("OSM12/65024.0_87616.0.png"), Color.RED, 256);
        png(dir.resolve(CENTRE_TILE), Color.GREEN, 256);
        start("/osm.xml", dir);
        // Those two tiles side by side, in pieces of one tile.
        new SaveImg(new Point2D.Double(65024, 87648), new Point2D.Double(65088, 87616), new Point2D.Double(256, 256),
                Main.map.getZoomLevel(), Main.map.getMapManager(), dir.resolve("pieces.png").toString(), false).start();
        // Each piece gets its column and row after the file name, and each piece gets its own
        // message.
        assertTrue(answer(null).contains("pieces_0_0.png"));
        assertTrue(answer(null).contains("pieces_1_0.png"));
        for (int column = 0; column < 2; column++) {
            BufferedImage piece = ImageIO.read(dir.resolve("pieces_" + column + "_0.png").toFile());
            assertEquals(256, piece.getWidth());
            // Pixel (128, 128) is the middle of a piece: red from the west tile, green from the
            // east.
            assertEquals(column == 0 ? Color.RED : Color.GREEN, pixel(piece, 128, 128));
        }
    }

    /**
     * Lets waitFor lambdas take screenshots by rethrowing checked exceptions unchecked.
     */
    static BufferedImage shotNow() {
        try {
            return shot();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void onlineFetchesVisibleTilesIntoTheCache() throws Exception {
        JFrame frame = start("/osm.xml", dir);
        // Online turns downloads on, through the proxy, into the cache's OSM12 folder.
        menu(frame, "Online");
        waitFor(() -> Files.exists(dir.resolve(CENTRE_TILE)));
        // Only a strong red channel is asked for at the centre once the downloaded tile is drawn.
        waitFor(() -> pixel(shotNow(), Main.map.getWidth() / 2, Main.map.getHeight() / 2).getRed() >= 128);
        assertEquals(256, ImageIO.read(dir.resolve(CENTRE_TILE).toFile()).getWidth());
        // No download is left to write into the folder as it is removed.
        waitFor(() -> tiles(dir).length == shownTiles());
    }

    @Test
    void dragMovesAndZoomChangesLevelUpToTheLast() throws Exception {
        JFrame frame = start("/osm.xml", dir);
        // Press and drag are sent in one queued task; the map follows the pointer, so the centre
        // goes 100 × 32 / 256 = 12.5 units west and 50 × 32 / 256 = 6.25 north.
        later(() -> {
            Main.map.dispatchEvent(new MouseEvent(Main.map, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 300, 300, 1, false, MouseEvent.BUTTON1));
            Main.map.dispatchEvent(new MouseEvent(Main.map, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 400, 350, 0, false, MouseEvent.BUTTON1));
        });
        // 100 px right and 50 down at 256 px a 32-unit tile.
        waitFor(() -> Main.map.getMapPos().equals(new Point2D.Double(65078 - 12.5, 87630 + 6.25)));
        // From OSM12, three Zoom Ins end on OSM16, and one Zoom Out then gives OSM14.
        for (int i = 0; i < 3; i++) {
            menu(frame, "Zoom In");
        }
        onEdt(() -> { });
        assertEquals("OSM16", Main.map.getZoomLevel().getName());
        menu(frame, "Zoom Out");
        onEdt(() -> { });
        assertEquals("OSM14", Main.map.getZoomLevel().getName());
    }

    @Test
    void refreshDeletesTheTilesOnScreenOnly() throws Exception {
        JFrame frame = start("/osm.xml", dir);
        menu(frame, "Online");
        // The number of tiles for the current view, expected in the cache once downloads finish.
        int tiles = shownTiles();
        waitFor(() -> tiles(dir).length == tiles);
        String[] shown = tiles(dir);
        // A cached tile at the map origin, far from the view, must survive Refresh.
        Path away = dir.resolve("OSM12/0.0_0.0.png");
        png(away, Color.RED, 256);
        // This Online turns downloads off before Refresh, so deleted tiles are not fetched again
        // during the check; the last Online turns them back on, giving the view's tiles plus the
        // away tile.
        menu(frame, "Online");
        menu(frame, "Refresh");
        onEdt(() -> { });
        for (String name : shown) {
            assertFalse(new File(dir.resolve("OSM12").toFile(), name).exists(), name);
        }
        assertTrue(Files.exists(away));
        menu(frame, "Online");
        waitFor(() -> tiles(dir).length == tiles + 1);
    }

    /**
     * The tiles the map loads: the visible area plus the partial tiles at its edges.
     */
    static int shownTiles() {
        // Per axis, the whole tiles that fit plus two: an 800 × 600 map gives (3 + 2) × (2 + 2) =
        // 20.
        return (Main.map.getWidth() / 256 + 2) * (Main.map.getHeight() / 256 + 2);
    }

    static String[] tiles(Path dir) {
        // File.list returns null when the folder does not exist, as before any tile is stored, and
        // that counts as no tiles.
        String[] names = dir.resolve("OSM12").toFile().list();
        return names == null ? new String[0] : names;
    }

    @Test
    void goToTakesMapCoordinatesAndGridReferences() throws Exception {
        JFrame frame = start("/os.xml", dir);
        menu(frame, "Go To...");
        // The start, padded within its 100 km square.
        assertEquals("SP 512 062", dialog().getInitialSelectionValue());
        answer("SP 513 061");
        // The two three-digit numbers place the point to 100 m within the square: 513 and 061 give
        // the last five digits 51300 and 06100.
        waitFor(() -> Main.map.getMapPos().equals(new Point2D.Double(451300, 206100)));
        menu(frame, "Go To...");
        answer("1000,2000");
        waitFor(() -> Main.map.getMapPos().equals(new Point2D.Double(1000, 2000)));
        menu(frame, "Go To...");
        // A word after the comma is a format error; answer(null) closes the message and returns
        // its text.
        answer("1000,two");
        assertTrue(answer(null).startsWith("There was an error in the format of the position."));
        menu(frame, "Go To...");
        // An unknown square, a missing number and a non-digit all give the grid-reference message.
        answer("XX 100 100");
        assertTrue(answer(null).contains("valid grid referance"));
        for (String unreadable : new String[]{"SP 513", "SP 5x3 061"}) {
            menu(frame, "Go To...");
            answer(unreadable);
            assertTrue(answer(null).contains("valid grid referance"));
        }
        menu(frame, "Go To...");
        // Cancelling leaves the map where it was.
        answer(null);
        onEdt(() -> { });
        assertEquals(new Point2D.Double(1000, 2000), Main.map.getMapPos());
    }

    @Test
    void goToLatitudeLongitudeOnBothSources() throws Exception {
        JFrame frame = start("/osm.xml", dir);
        menu(frame, "Go To Latitude/Longitude...");
        // Latitude first, as the prompt asks.
        String[] start = ((String) dialog().getInitialSelectionValue()).split(",");
        assertEquals(51.752, Double.parseDouble(start[0]), 0.01);
        assertEquals(-1.2577, Double.parseDouble(start[1]), 0.01);
        answer("51.5072,-0.1276");
        // longLatToLocal takes longitude first, the reverse of the dialog's order.
        Point2D london = Main.map.getZoomLevel().getImageSource().longLatToLocal(-0.1276, 51.5072);
        waitFor(() -> Main.map.getMapPos().equals(london));
        // One number, with no comma, is told as an error in both dialogs.
        for (String item : new String[]{"Go To Latitude/Longitude...", "Go To..."}) {
            menu(frame, item);
            answer("5");
            assertTrue(answer(null).startsWith("There was an error in the format of the position."));
        }

        // A second start replaces Main.map with an os.xml map, where the same point is in metres.
        frame = start("/os.xml", dir);
        menu(frame, "Go To Latitude/Longitude...");
        answer("51.752,-1.2577");
        waitFor(() -> Main.map.getMapPos().equals(new Point2D.Double(451235, 206234)));
    }

    @Test
    void exportWritesTheVisibleAreaWithTilesDrawingsAndCopyright() throws Exception {
        png(dir.resolve(CENTRE_TILE), Color.RED, 256);
        // A waypoint at the start, in the centre, and a route east from it.
        Point2D centre = new OSMImageFetcher().localToLongLat(new Point2D.Double(65078, 87630));
        // GPX takes latitude from y and longitude from x.
        String at = "lat=\"" + centre.getY() + "\" lon=\"" + centre.getX() + "\"";
        Path gpx = dir.resolve("oxford.gpx");
        Files.writeString(gpx, "<gpx version=\"1.1\"><wpt " + at + "><name>Oxford</name></wpt>"
                + "<rte><name>East</name><rtept " + at + "/><rtept lat=\"" + centre.getY() + "\" lon=\"-1.25\"/></rte></gpx>");
        // The MapObjects element gets a File child that opens oxford.gpx at start, so no Open is
        // needed.
        JFrame frame = start("/osm.xml", dir, "<Plugin class=\"jmap.DataSources.Plugins.MapObjects\"/>",
                "<Plugin class=\"jmap.DataSources.Plugins.MapObjects\"><File name=\"" + gpx + "\"/></Plugin>");
        JComboBox<?> files = find(frame.getContentPane(), JComboBox.class, c -> true);
        pick(files, 1);
        Path png = dir.resolve("export.png");
        menu(frame, "Export PNG...");
        choose(png);
        assertTrue(answer(null).contains("successful"));
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(Main.map.getWidth(), image.getWidth());
        assertEquals(Main.map.getHeight(), image.getHeight());
        int w = image.getWidth(), h = image.getHeight();
        // A point 5 px left of and below the centre, inside the red tile and outside the box
        // counted for the marker.
        assertEquals(Color.RED, pixel(image, w / 2 - 5, h / 2 + 5));
        // The waypoint's marker where the map shows it, the route east of it, the notice below.
        assertTrue(count(image, Color.MAGENTA, w / 2 - 5, h / 2 - 5, w / 2 + 5, h / 2 + 5) > 20);
        assertTrue(count(image, Color.BLUE, w / 2 + 10, h / 2 - 5, w, h / 2 + 5) > 20);
        assertTrue(count(image, Color.WHITE, 0, h - 30, w, h) > 500);
    }

    /**
     * Counts exact ARGB matches over x0 ≤ x < x1, y0 ≤ y < y1; Color's RGB carries full alpha, so
     * only opaque pixels match.
     */
    static int count(BufferedImage image, Color colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += image.getRGB(x, y) == colour.getRGB() ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void savedConfigurationOpensToTheSameMap() throws Exception {
        JFrame frame = start("/os.xml", dir);
        menu(frame, "Zoom In");
        goTo(frame, "450000,200000");
        Path saved = dir.resolve("saved.xml");
        menu(frame, "Save Configuration...");
        choose(saved);
        onEdt(() -> { });
        // start given a Path opens the saved configuration instead of a shipped one.
        start(saved);
        assertEquals(new Point2D.Double(450000, 200000), Main.map.getMapPos());
        assertEquals("OS10", Main.map.getZoomLevel().getName());
        assertEquals(dir.toString(), Main.map.getMapManager().getDirectory());
        assertEquals(6, Main.map.getMapManager().getZoomLevels().size());
        ZoomLevel zl = Main.map.getMapManager().getZoomLevels().get(0);
        // The first level keeps its map size, image size and download setting.
        assertEquals(250000, zl.getMapSize().getX());
        assertEquals(250, zl.getImgSize().x);
        assertTrue(zl.canDownloadData());
        // Plugins keep their order, with Find Place first and Files second.
        assertEquals("Find Place", Main.map.getMapManager().getMapComponents().get(0).getName());
        assertEquals("Files", Main.map.getMapManager().getMapComponents().get(1).getName());
        assertTrue(Main.map.getCopyrightNotice().startsWith("Reproduced from Ordnance Survey"));
    }
}
