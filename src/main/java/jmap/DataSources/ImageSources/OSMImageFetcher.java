/*
 * Supplies web-map tiles on a square local grid 2^17 units wide, where x runs east from longitude
 * -180 and y runs north, reaching 2^17 at the top edge. A zoom level's zoom data is its integer
 * zoom z, and one tile covers 2^(17 - z) local units. getImage, getZoomLevel and zoomLevelToXml
 * all derive sizes and tile indices from z. longLatToLocal and localToLongLat convert between
 * degrees and this grid with the spherical Mercator formulas, and mapGoto reads plain x,y numbers.
 */
package jmap.DataSources.ImageSources;

import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import jmap.Base.MapManager;
import jmap.Base.ZoomLevel;

import org.w3c.dom.Element;

/**
 * Image Fetcher for downloading map tiles from openstreetmap
 */
public class OSMImageFetcher extends TileImageFetcher {

    private String baseUrl = "http://tile.openstreetmap.org/";
    
    @Override
    public Image getImage(Point2D position, ZoomLevel zl) {
        // For the tile indices, x is divided by the tile size, while y is first flipped to count
        // down from the top edge and then has one subtracted. At z 10 the tile size is 128, so
        // (65536, 65536) gives column 512, row 511.
        int zoomLevel = (Integer)zl.getZoomData();
        return createTile(
                baseUrl + String.valueOf(zoomLevel) + "/",
                ".png",
                (int) Math.floor(position.getX() / Math.pow(2, 17 - zoomLevel)),
                (int) Math.floor((Math.pow(2,17) - position.getY())/Math.pow(2, 17 - zoomLevel)-1),
                zl);
    }

    @Override
    public String toString(Point2D p) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Point2D fromString(String s) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Point2D longLatToLocal(double lon, double lat) {
        // 131072 is 2^17, the width of the local grid; longitude 0 and latitude 0 give (65536,
        // 65536), the grid centre.
        double x = (lon+180)/360*131072;
        double y = Math.pow(2, 17) - (1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1/Math.cos(Math.toRadians(lat))) / Math.PI))/2*131072;
        
        return new Point2D.Double(x, y);
    }

    @Override
    public Point2D localToLongLat(Point2D p) {
        // y counts up from the bottom, as in longLatToLocal, so it is turned to count from the top.
        double lon = (p.getX() / Math.pow(2, 17))*360-180;
        // Inverts the latitude formula of longLatToLocal, so y 65536 gives latitude 0 and y 131072
        // gives about 85.05 degrees.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2*Math.PI*(Math.pow(2, 17) - p.getY())/Math.pow(2, 17))));
        return new Point2D.Double(lon, lat);
    }

    @Override
    public Point2D mapGoto(Point2D currPos) {
        String input = JOptionPane.showInputDialog("Enter new position in map coordinates: ", String.valueOf(currPos.getX())+","+String.valueOf(currPos.getY()));
        //dialog was cancelled
        if (input == null)
            return null;
        // The first two comma-separated parts become x and y; a missing second part or a
        // non-number shows the error dialog.
        String[] s = input.split(",");
        try{
            return new Point2D.Double(Double.parseDouble(s[0]), Double.parseDouble(s[1]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex){
            //Display an error because things aren't right
            JOptionPane.showMessageDialog(null,"There was an error in the format of the position.\nPlease ensure it is in the form '<x>,<y>', where <x> and <y> are numbers");
            return null;
        }
    }

    @Override
    public ZoomLevel getZoomLevel(Element el) {
        // z must be an integer attribute; z 17 gives size 1, and each step down in z doubles it.
        double size = Math.pow(2, 17 - Integer.parseInt(el.getAttribute("zoomLevel")));
        // The "OSM" prefix on the name is what zoomLevelToXml strips off to recover z.
        String name = "OSM"+el.getAttribute("zoomLevel");
        ZoomLevel zl = new ZoomLevel(name, name, new Point2D.Double(size, size),
                                   new Point(256, 256), this);
        zl.setZoomData(Integer.parseInt(el.getAttribute("zoomLevel")));
        return zl;
    }

    @Override
    public String zoomLevelToXml(ZoomLevel zl) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("zoomLevel", zl.getName().replace("OSM", ""));
        return MapManager.createXMLElement("ZoomLevel", "", map);
    }

    @Override @Deprecated
    public Map<String, Object> getXmlAttributes() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("class", "jmap.DataSources.ImageSources.OSMImageFetcher");
        map.put("name", "OSMMap");
        map.put("copyrightNotice","Map data © OpenStreetMap (www.openstreetmap.org) contributors, CC BY-SA (www.creativecommons.org)");
        return map;
    }


}
