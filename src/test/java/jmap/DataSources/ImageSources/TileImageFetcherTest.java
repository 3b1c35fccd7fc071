/*
 * Tests the two tile fetchers without a network: each test subclasses a fetcher so that
 * downloadData records the URL it is given and returns null, builds a ZoomLevel from a DOM element
 * made by element(), and calls getImage for a map position. The recorded URLs show which column
 * and row a position asks for and whether a level downloads at all. toXml shows the level written
 * back with its attributes.
 */
package jmap.DataSources.ImageSources;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jmap.Base.ZoomLevel;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The tile services' rules: which tile a map position asks for, and which levels can be downloaded.
 */
public class TileImageFetcherTest {

    /**
     * Makes a detached ZoomLevel element from name/value pairs read two at a time; an odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    static Element element(String... attributes) throws Exception {
        Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("ZoomLevel");
        for (int i = 0; i < attributes.length; i += 2) {
            el.setAttribute(attributes[i], attributes[i + 1]);
        }
        return el;
    }

    @Test
    void osmAsksForTheColumnAndTheRowCountedFromTheTop() throws Exception {
        List<String> urls = new ArrayList<>();
        OSMImageFetcher osm = new OSMImageFetcher() {
            @Override
            protected InputStream downloadData(String url) {
                urls.add(url);
                return null;
            }
        };
        ZoomLevel zl = osm.getZoomLevel(element("zoomLevel", "12"));
        assertEquals(new Point2D.Double(32, 32), zl.getMapSize());
        // The tile whose bottom-left corner is (65056, 87616): 2^17 - 87616 = 43456 from the top,
        // the bottom of row 1358, so row 1357.
        assertNull(osm.getImage(new Point2D.Double(65056, 87616), zl));
        // The column is 65056 / 32 = 2033, and the URL path is zoom, then column, then row.
        assertEquals(List.of("http://tile.openstreetmap.org/12/2033/1357.png"), urls);
        assertEquals("<ZoomLevel zoomLevel=\"12\"></ZoomLevel>\n", zl.toXml());
    }

    @Test
    void osDownloadsOpenDataLevelsOnly() throws Exception {
        List<String> urls = new ArrayList<>();
        OSImageFetcher os = new OSImageFetcher() {
            @Override
            protected InputStream downloadData(String url) {
                urls.add(url);
                return null;
            }
        };
        // isOpenData 0 marks a level that may download; the 90 in its URL is x 450000 / mapSize
        // 5000.
        ZoomLevel open = os.getZoomLevel(element("name", "OS20", "dir", "OS20", "mapSize", "5000", "isOpenData", "0"));
        assertTrue(open.canDownloadData());
        os.getImage(new Point2D.Double(450000, 205000), open);
        assertEquals(List.of("http://tiles.ordnancesurvey.co.uk/osmapapi/tile/YOUR_API_KEY/OS20/90/227.png?URL=http://www.getamap.ordnancesurveyleisure.co.uk"), urls);

        // isOpenData 1 keeps the level to the cache: getImage returns null without calling
        // downloadData, so urls still has one entry.
        ZoomLevel cached = os.getZoomLevel(element("name", "Local", "dir", "local", "mapSize", "1000", "imgSize", "200", "isOpenData", "1"));
        assertFalse(cached.canDownloadData());
        assertEquals(200, cached.getImgSize().x);
        assertNull(os.getImage(new Point2D.Double(450000, 205000), cached));
        assertEquals(1, urls.size());
        assertTrue(cached.toXml().contains("isOpenData=\"1\""));
    }
}
