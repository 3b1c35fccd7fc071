package jmap.DataSources.ImageSources;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import jmap.Base.DataSources.ImageSource;
import jmap.Base.ZoomLevel;

/**
 * Abstract base class for tile-based image sources. ie Maps that are downloaded in squares
 */
public abstract class TileImageFetcher extends ImageSource {

    
    /**
     * The URL is baseUrl + x + "/" + y + fileType, so baseUrl needs its trailing "/" and fileType
     * carries the extension and any query. Returns null when no stream comes back or on an
     * IOException, which is logged.
     */
    protected Image createTile(String baseUrl, String fileType, int x, int y, ZoomLevel zl){
        try (InputStream is = downloadData(baseUrl + String.valueOf(x) + "/" + String.valueOf(y) + fileType)) {
            if (is == null)
                return null;
            return ImageIO.read(is);
        } catch (IOException ex) {
            Logger.getLogger(OSMImageFetcher.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * The first field is the latitude and the second the longitude, as the prompt asks and the
     * prefilled text gives them. Returns null on cancel or invalid input.
     */
    public Point2D mapGotoLatLong(Point2D currPos) {
        Point2D latlong = localToLongLat(currPos);
        String input = JOptionPane.showInputDialog("Enter new position as a Latitude and Longitude (<lat>, <long>):", String.valueOf(latlong.getY())+","+String.valueOf(latlong.getX()));
        //dialog was cancelled
        if (input == null)
            return null;
        String[] s = input.split(",");
        try{
            Point2D p = longLatToLocal(Double.parseDouble(s[1]), Double.parseDouble(s[0]));
            if (p != null)
                return p;
            else
                JOptionPane.showMessageDialog(null,"There was an error in the format of the position.\nPlease ensure it is in the form '(<lat>, <long>)', where <lat> and <long> are numbers.");
            
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex){
            //Display an error because things aren't right
            JOptionPane.showMessageDialog(null,"There was an error in the format of the position.\nPlease ensure it is in the form '(<lat>, <long>)', where <lat> and <long> are numbers");
            
        }
        //null signals that no valid position was entered
        return null;
    }

}
