/*
 * Supplies map tiles and coordinate handling for the British National Grid, where local positions
 * are eastings and northings in metres. getZoomLevel builds zoom levels from XML elements and
 * zoomLevelToXml writes them back. getImage turns a position into a tile column and row using the
 * level's zoom data, then hands the URL parts to createTile. longLatToLocal and localToLongLat
 * convert between degrees and grid metres with Transverse Mercator series on the Airy 1830
 * ellipsoid. mapGoto asks the user for either x,y numbers or a grid reference, which
 * staticFromString reads through the letter table.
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
import jmap.DataSources.OSOpenData.UKHeight;

import org.w3c.dom.Element;

/**
 * A tile image fetcher for downloading from OS maps
 * The "url" field holds the tile API key.
 */
public class OSImageFetcher extends TileImageFetcher{

    /**
     * Base of every tile URL: getImage appends the zoom level's folder name, and createTile then
     * adds the column, the row and the fixed suffix.
     */
    String url = "http://tiles.ordnancesurvey.co.uk/osmapapi/tile/YOUR_API_KEY/";

    @Override
    public Image getImage(Point2D position, ZoomLevel zl) {
        // Only zoom levels built from elements with isOpenData "0" get zoom data, so every other
        // level yields no image here.
        if (zl.getZoomData() == null)
            return null;
        double mapSize = (Double)zl.getZoomData();

      
        // Columns count east from easting 0 and rows count down from northing 1343562.5, both in
        // tiles of mapSize metres, and the int cast truncates toward zero; for (405000, 206100)
        // with mapSize 1000 the tile is column 405, row 1137.
        return createTile(
                url+zl.getFolderName()+"/",
                ".png?URL=http://www.getamap.ordnancesurveyleisure.co.uk",
                (int)(position.getX() / mapSize),
                (int)((1343562.5-position.getY()) / mapSize),
                zl
                );
    }

    @Override
    public ZoomLevel getZoomLevel(Element el) {
        double mapSize = Double.parseDouble(el.getAttribute("mapSize"));

        ZoomLevel zl;
        // Any value other than "0", including an absent attribute, takes the open-data branch,
        // which reads imgSize and marks the level as not downloadable.
        if (el.getAttribute("isOpenData").equals("0")){
            zl =
                new ZoomLevel(el.getAttribute("dir"),
                            el.getAttribute("name"),
                            new Point2D.Double(mapSize, mapSize),
                            new Point(250, 250),
                            this);
            // The map size is kept as zoom data so getImage can divide positions by it.
            zl.setZoomData(mapSize);
        }else{
               // imgSize must be present and an integer here, otherwise parseInt throws.
               int imgSize = Integer.parseInt(el.getAttribute("imgSize"));
               zl =
                new ZoomLevel(el.getAttribute("dir"),
                            el.getAttribute("name"),
                            new Point2D.Double(mapSize, mapSize),
                            new Point(imgSize, imgSize),
                            this);
               zl.setCanDownloadData(false);
        }
        return zl;
    }

    @Override
    public String zoomLevelToXml(ZoomLevel zl) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mapSize", zl.getMapSize().getX());
        // imgSize is written for both kinds of level, though getZoomLevel reads it back only for
        // open-data levels and uses 250 for the rest.
        map.put("imgSize", zl.getImgSize().x);
         map.put("name", zl.getName());
        map.put("dir", zl.getFolderName());
        // Inverts canDownloadData so that getZoomLevel rebuilds the same branch when the XML is
        // read again.
        if (zl.canDownloadData())
            map.put("isOpenData", "0");
        else
            map.put("isOpenData", "1");
        return MapManager.createXMLElement("ZoomLevel", "", map);
    }

    @Override @Deprecated
    public Map<String, Object> getXmlAttributes() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", "OSMap");
        // The class value is this class's fully qualified name written as a literal, so it must
        // follow any rename or move.
        map.put("class", "jmap.DataSources.ImageSources.OSImageFetcher");
        map.put("copyrightNotice","Reproduced from Ordnance Survey map data by permission of Ordnance Survey, © Crown copyright.");
        return map;
    }

    
/**
 * Two-letter 100 km square codes: the first index is the easting square, 0 to 9, and the second is
 * the northing square, 0 to 14, so element [0][0] is the square at the grid's south-west corner.
 */
private static String[][] GBGridLetters = new String[][]
{{"SV","SQ","SL","SF","SA","NV","NQ","NL","NF","NA","HV","HQ","HL","HF","HA"}
,{"SW","SR","SM","SG","SB","NW","NR","NM","NG","NB","HW","HR","HM","HG","HB"}
,{"SX","SS","SN","SH","SC","NX","NS","NN","NH","NC","HX","HS","HN","HH","HC"}
,{"SY","ST","SO","SJ","SD","NY","NT","NO","NJ","ND","HY","HT","HO","HJ","HD"}
,{"SZ","SU","SP","SK","SE","NZ","NU","NP","NK","NE","HZ","HU","HP","HK","HE"}
,{"TV","TQ","TL","TF","TA","OV","OQ","OL","OF","OA","JV","JQ","JL","JF","JA"}
,{"TW","TR","TM","TG","TB","OW","OR","OM","OG","OB","JW","JR","JM","JG","JB"}
,{"TX","TS","TN","TH","TC","OX","OS","ON","OH","OC","JX","JS","JN","JH","JC"}
,{"TY","TT","TO","TJ","TD","OY","OT","OO","OJ","OD","JY","JT","JO","JJ","JD"}
,{"TZ","TU","TP","TK","TE","OZ","OU","OP","OK","OE","JZ","JU","JP","JK","JE"}};

    @Override
    public String toString(Point2D p) {
        // UKHeight pads the numbers within the 100km square, so (405000, 206100) is "SP 050 061".
        return UKHeight.toString(p);
    }

    @Override
    public Point2D fromString(String s) {
        return staticFromString(s);
    }

    /**
     * Reads "LL eee nnn" with parts split on single spaces; the letters are matched
     * case-insensitively and each number is taken as three digits in 100 m steps. Returns null if
     * the letters are not in the table; fewer than three parts or non-digits throw, which mapGoto
     * catches.
     */
    public static Point staticFromString(String s){
        //grid letters are at the bottom left, not center
        String[] ss = s.split(" ");
        for (int i = 0; i < GBGridLetters.length; i++) {
            String[] strings = GBGridLetters[i];
            for (int j = 0; j < strings.length; j++) {
                String string = strings[j];
                if (string.equals(ss[0].toUpperCase())) {

                    // Prefixing the square index as a digit puts it in the 100 km place once the
                    // three digits follow; for "SP 050 061", SP is at [4][2], giving 4050 and 2061
                    // and so (405000, 206100). The easting index is always a single digit because
                    // the table has ten rows.
                    String x = String.valueOf(i)+ss[1];
                    String y = String.valueOf(j)+ss[2];
                    return new Point(Integer.parseInt(x)*100, Integer.parseInt(y)*100);
                }
            }
        }
        return null;
    }

    @Override
    public Point2D longLatToLocal(double lon, double lat) {
        // Takes degrees and works in radians; the result is easting then northing in whole metres.
        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);
        double a = 6377563.396, b = 6356256.910;          // Airy 1830 major & minor semi-axes
        double F0 = 0.9996012717;                         // NatGrid scale factor on central meridian
        double lat0 = Math.toRadians(49), lon0 = Math.toRadians(-2);  // NatGrid true origin
        int N0 = -100000, E0 = 400000;                    // northing & easting of true origin, metres
        double e2 = 1 - (b*b)/(a*a);                      // eccentricity squared
        double n = (a-b)/(a+b), n2 = n*n, n3 = n*n*n;

        double cosLat = Math.cos(lat),
        sinLat= Math.sin(lat);
        double nu = a*F0/Math.sqrt(1-e2*sinLat*sinLat);              // nu = transverse radius of curvature
        double rho = a*F0*(1-e2)/Math.pow(1-e2*sinLat*sinLat, 1.5);  // rho = meridional radius of curvature
        double eta2 = nu/rho-1;

        // Ma to Md are the series terms for the meridional arc from the origin latitude to lat,
        // scaled by b*F0 into M.
        double Ma = (1 + n + (5.0/4)*n2 + (5.0/4)*n3) * (lat-lat0);
        double Mb = (3*n + 3*n*n + (21.0/8)*n3) * Math.sin(lat-lat0) * Math.cos(lat+lat0);
        double Mc = ((15.0/8)*n2 + (15.0/8)*n3) * Math.sin(2*(lat-lat0)) * Math.cos(2*(lat+lat0));
        double Md = (35.0/24)*n3 * Math.sin(3*(lat-lat0)) * Math.cos(3*(lat+lat0));
        double M = b * F0 * (Ma - Mb + Mc - Md);              // meridional arc

        double cos3lat = cosLat*cosLat*cosLat;
        double cos5lat = cos3lat*cosLat*cosLat;
        double tan2lat = Math.tan(lat)*Math.tan(lat);
        double tan4lat = tan2lat*tan2lat;

        double I = M + N0;
        double II = (nu/2)*sinLat*cosLat;
        double III = (nu/24)*sinLat*cos3lat*(5-tan2lat+9*eta2);
        double IIIA = (nu/720)*sinLat*cos5lat*(61-58*tan2lat+tan4lat);
        double IV = nu*cosLat;
        double V = (nu/6)*cos3lat*(nu/rho-tan2lat);
        double VI = (nu/120) * cos5lat * (5 - 18*tan2lat + tan4lat + 14*eta2 - 58*tan2lat*eta2);

        double dLon = lon-lon0;
        double dLon2 = dLon*dLon;
        double dLon3 = dLon2*dLon;
        double dLon4 = dLon3*dLon;
        double dLon5 = dLon4*dLon;
        double dLon6 = dLon5*dLon;

        // Even powers of dLon build the northing and odd powers build the easting, so a point on
        // the central meridian gets easting E0 and northing M + N0.
        double N = I + II*dLon2 + III*dLon4 + IIIA*dLon6;
        double E = E0 + IV*dLon + V*dLon3 + VI*dLon5;
        // The int cast truncates toward zero, dropping fractions of a metre.
        return new Point((int)E, (int)N);
    }

    @Override
    public Point2D localToLongLat(Point2D p) {
        // Expects easting and northing in metres, as longLatToLocal returns them.
        double E = p.getX();
        double N = p.getY();

        double a = 6377563.396, b = 6356256.910;          // Airy 1830 major & minor semi-axes
        double F0 = 0.9996012717;                         // NatGrid scale factor on central meridian
        double lat0 = 49*Math.PI/180, lon0 = -2*Math.PI/180;  // NatGrid true origin
        double N0 = -100000, E0 = 400000;                 // northing & easting of true origin, metres
        double e2 = 1 - (b*b)/(a*a);                      // eccentricity squared
        double n = (a-b)/(a+b), n2 = n*n, n3 = n*n*n;

        // Starts at the origin latitude with zero arc. Each pass adds the remaining northing over
        // a*F0, which is negative after an overshoot, until the remainder's size is below 0.01 mm.
        // The loop always runs at least once.
        double lat=lat0, M=0;
        do {
            lat = (N-N0-M)/(a*F0) + lat;

            double Ma = (1 + n + (5.0/4)*n2 + (5.0/4)*n3) * (lat-lat0);
            double Mb = (3*n + 3*n*n + (21.0/8)*n3) * Math.sin(lat-lat0) * Math.cos(lat+lat0);
            double Mc = ((15.0/8)*n2 + (15.0/8)*n3) * Math.sin(2*(lat-lat0)) * Math.cos(2*(lat+lat0));
            double Md = (35.0/24)*n3 * Math.sin(3*(lat-lat0)) * Math.cos(3*(lat+lat0));
            M = b * F0 * (Ma - Mb + Mc - Md);              // meridional arc

        } while (Math.abs(N-N0-M) >= 0.00001);  // ie until < 0.01mm

        double cosLat = Math.cos(lat),
        sinLat= Math.sin(lat);
        double nu = a*F0/Math.sqrt(1-e2*sinLat*sinLat);              // nu = transverse radius of curvature
        double rho = a*F0*(1-e2)/Math.pow(1-e2*sinLat*sinLat, 1.5);  // rho = meridional radius of curvature
        double eta2 = nu/rho-1;

        double tanLat = Math.tan(lat);
        double tan2lat = tanLat*tanLat, tan4lat = tan2lat*tan2lat, tan6lat = tan4lat*tan2lat;
        double secLat = 1/cosLat;
        double nu3 = nu*nu*nu, nu5 = nu3*nu*nu, nu7 = nu5*nu*nu;
        // VII to XIIA are the inverse series coefficients, evaluated at the latitude the loop
        // found.
        double VII = tanLat/(2*rho*nu);
        double VIII = tanLat/(24*rho*nu3)*(5+3*tan2lat+eta2-9*tan2lat*eta2);
        double IX = tanLat/(720*rho*nu5)*(61+90*tan2lat+45*tan4lat);
        double X = secLat/nu;
        double XI = secLat/(6*nu3)*(nu/rho+2*tan2lat);
        double XII = secLat/(120*nu5)*(5+28*tan2lat+24*tan4lat);
        double XIIA = secLat/(5040*nu7)*(61+662*tan2lat+1320*tan4lat+720*tan6lat);

        double dE = (E-E0), dE2 = dE*dE, dE3 = dE2*dE, dE4 = dE2*dE2, dE5 = dE3*dE2, dE6 = dE4*dE2, dE7 = dE5*dE2;
        // Corrects that latitude and builds the longitude in powers of the distance from the
        // central easting E0.
        lat = lat - VII*dE2 + VIII*dE4 - IX*dE6;
        double lon = lon0 + X*dE - XI*dE3 + XII*dE5 - XIIA*dE7;

        // Longitude goes in x and latitude in y, both in degrees, matching the argument order of
        // longLatToLocal.
        return new Point2D.Double(Math.toDegrees(lon), Math.toDegrees(lat));
    }
    
    public  Point2D mapGoto(Point2D currPos){
        // The prompt is prefilled with the current position as a grid reference.
        String input = JOptionPane.showInputDialog("Enter new position map coordinates (<x>,<y>) or OS grid reference (e.g. AA 123 456)", toString(currPos));
        //dialog was cancelled
        if (input == null)
            return null;
        String[] s = input.split(",");
	// Input that splits into two or more parts on commas is read as x,y from the first two parts,
	// with the rest ignored. Anything else, including empty input, is read as a grid reference.
	if (s.length != 1){
            try{
                return new Point2D.Double(Double.parseDouble(s[0]), Double.parseDouble(s[1]));
            } catch (NumberFormatException ex){
		//Display an error because things aren't right
		JOptionPane.showMessageDialog(null,"There was an error in the format of the position.\nPlease ensure it is in the form '<x>,<y>', where <x> and <y> are numbers");
		return null;
            }
        } else {
            //try treating it like a grid referance
            Point2D p = null;
            try {
                p = fromString(s[0]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                // Fewer than three parts, or parts that are not digits: the same error as below.
            }
            // null here means the grid reference could not be read.
            if (p == null){
                //Display an error because things aren't right
		JOptionPane.showMessageDialog(null,"There was an error in the format of the position.\nPlease ensure it is a valid grid referance e.g. AA 123 456");
                return null;
            } else {
                return p;
            }
        }
    }

}
