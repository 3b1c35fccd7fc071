package jmap.Base.DataSources;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import jmap.Base.ZoomLevel;

import org.w3c.dom.Element;

/**
 * A source of map images. It reads its zoom levels from the configuration and converts between its
 * map coordinates (y growing upward) and longitude/latitude.
 */
public abstract class ImageSource {

    /**
     * Empty means no notice.
     */
    private String copyrightNotice = "";

    /**
     * The image whose bottom-left corner is position, or null when there is none.
     */
    public abstract Image getImage(Point2D position, ZoomLevel zl);

    public abstract ZoomLevel getZoomLevel(Element el);

    public abstract String zoomLevelToXml(ZoomLevel zl);

    @Deprecated
    public abstract Map<String, Object> getXmlAttributes();

    public abstract String toString(Point2D p);

    public abstract Point2D fromString(String s);

    public abstract Point2D longLatToLocal(double lon, double lat);

    public abstract Point2D localToLongLat(Point2D p);

    /**
     * Asks the user for a new position; null when cancelled or not valid.
     */
    public abstract Point2D mapGoto(Point2D currPos);

    /**
     * p is (longitude, latitude).
     */
    public Point2D longLatToLocal(Point2D p) {
        return longLatToLocal(p.getX(), p.getY());
    }

    public boolean hasCopyrightNotice() {
        return !copyrightNotice.isEmpty();
    }

    public String getCopyrightNotice() {
        return copyrightNotice;
    }

    public void setCopyrightNotice(String copyrightNotice) {
        this.copyrightNotice = copyrightNotice;
    }

    protected InputStream downloadData(String url) throws IOException {
        return new URL(url).openStream();
    }
}
