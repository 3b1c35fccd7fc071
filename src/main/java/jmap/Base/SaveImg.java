package jmap.Base;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class SaveImg extends Thread {

    /***********************************************************
     * konstruktoren
     */
    public SaveImg(Point2D exportStart, Point2D exportFinish, Point2D imageSize, ZoomLevel zoomLevel, MapManager mapManager, String path, boolean online) {
        // Both corners move down and left by half a mapSize, so with mapSize 100 a start of (300,
        // 500) becomes (250, 450). exportStart is the upper corner: its y must lie above
        // exportFinish's.
        this.exportStart = new Point2D.Double(exportStart.getX() - zoomLevel.getMapSize().getX() / 2, exportStart.getY() - zoomLevel.getMapSize().getY() / 2);
        this.exportFinish = new Point2D.Double(exportFinish.getX() - zoomLevel.getMapSize().getX() / 2, exportFinish.getY() - zoomLevel.getMapSize().getY() / 2);
        this.imageSize = imageSize;
        this.zoomLevel = zoomLevel;
        this.mapManager = mapManager;
        this.path = path;
        this.online = online;
    }
    /***********************************************************
     * UI zum speichern unterbinden
     */
    private boolean notify = true;
    /***********************************************************
     * Variablen
     */
    private Point2D exportStart;
    private Point2D exportFinish;
    private Point2D imageSize;
    private ZoomLevel zoomLevel;
    private MapManager mapManager;
    private String path;
    private boolean online;
    /***********************************************************
     * Thread Run
     */
    @Override
    public void run() {
        double imX, imY;
        // Pixels per map unit: an imgSize of 256 over a mapSize of 100 gives 2.56.
        imX = zoomLevel.getImgSize().x / zoomLevel.getMapSize().getX();
        imY = zoomLevel.getImgSize().y / zoomLevel.getMapSize().getY();
        // One handler covers every piece, so an IOException stops the export and the later pieces
        // are not written.
        try {
            if (imageSize == null) {
                saveImage(exportStart, exportFinish, path);
            } else {
                // Pieces are imageSize pixels, so imageSize / imX map units; each is written to
                // its own file, path with "_column_row" before ".png", rows counting up from the
                // bottom as map y does.
                int column = 0;
                // With imX at 2.56 and 512-pixel pieces, each step is 200 units, so x running from
                // 0 to 450 gives columns at 0, 200 and 400. The last piece extends to 600 rather
                // than being cut at exportFinish.
                for (double x = exportStart.getX(); x < exportFinish.getX(); x += imageSize.getX() / imX, column++) {
                    int row = 0;
                    for (double y = exportFinish.getY(); y < exportStart.getY(); y += imageSize.getY() / imY, row++) {
                        // The suffix goes before a trailing .png, or at the end if there is none:
                        // out.png becomes out_2_1.png and out becomes out_2_1.
                        saveImage(new Point2D.Double(x, y + imageSize.getY() / imY), new Point2D.Double(x + imageSize.getX() / imX, y),
                                path.replaceFirst("(\\.png)?$", "_" + column + "_" + row + "$1"));
                    }
                }
            }
        } catch (IOException ex) {
            if (notify) {
                JOptionPane.showMessageDialog(null, "Export to '" + path + "' unsuccessful\nError Message: " + ex.getMessage());
            }
            Logger.getLogger(SaveImg.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /***********************************************************
     * Bild Speichern
     */
    private void saveImage(Point2D start, Point2D finish, String path) throws FileNotFoundException, IOException {

        // start is the upper-left corner, so the width is sf.x − ss.x and the height ss.y − sf.y,
        // both truncated to int.
        Point2D ss = toScreen(start);
        Point2D sf = toScreen(finish);
        // die erstelle das buffered image
        BufferedImage image = new BufferedImage((int) (sf.getX() - ss.getX()), (int) (ss.getY() - sf.getY()), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();

        // The extra columns and rows cover tiles that the edges and the half-tile offset cut
        // through. Rows are tried on both sides of topleft_imgs, and drawing past the canvas is
        // clipped.
        int colms = image.getWidth() / zoomLevel.getImgSize().x + 3;
        int rows = image.getHeight() / zoomLevel.getImgSize().y + 2;

        //zuerst kommen die Bilder ins buffered image
        // A column left of start.x also when start.x is negative, where % keeps the sign.
        Point2D topleft_imgs = new Point2D.Double(start.getX() - start.getX() % zoomLevel.getMapSize().getX() - (start.getX() % zoomLevel.getMapSize().getX() < 0 ? zoomLevel.getMapSize().getX() : 0), start.getY() - start.getY() % zoomLevel.getMapSize().getY());
        for (int q = 0; q < colms; q++) {
            for (int w = -rows; w < rows; w++) {
                Image img = getImage(topleft_imgs.getX() + q * zoomLevel.getMapSize().getX(), topleft_imgs.getY() + w * zoomLevel.getMapSize().getY());
                // A missing tile is skipped, which leaves that area at the image's initial black.
                if (img != null) {
                    // Column offset minus start's offset inside its tile in pixels, less
                    // half a tile. w is negated because map y grows upward and image y grows
                    // downward.
                    g.drawImage(img, (int)
                            (q * zoomLevel.getImgSize().x - (start.getX() - topleft_imgs.getX()) * (zoomLevel.getImgSize().x / zoomLevel.getMapSize().getX()) - zoomLevel.getImgSize().x / 2),
                            (int) (-w * zoomLevel.getImgSize().y + (start.getY() - topleft_imgs.getY()) * (zoomLevel.getImgSize().y / zoomLevel.getMapSize().getY()) - zoomLevel.getImgSize().y / 2), new ImageObserver() {

                                @Override
                                public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                                    return true;
                                }
                            });
                }
            }
        }
        // dann kommen zeichnugn ins buffered image
        // Drawings take the corner without the half-tile shift, as Viewer gives them getBottomLeft.
        for(MapComponent mc : mapManager.getMapComponents()){
            // Adding half a mapSize undoes the constructor's shift, so drawings get the unshifted
            // lower-left corner (start.x, finish.y).
            mc.draw(g, new Point2D.Double(start.getX() + zoomLevel.getMapSize().getX() / 2, finish.getY() + zoomLevel.getMapSize().getY() / 2),image.getHeight(), zoomLevel.getImgSize().x/zoomLevel.getMapSize().getX(), zoomLevel.getImgSize().y/zoomLevel.getMapSize().getY(), zoomLevel);
        }
        // dann kommen copyright vermerke ins buffered image
        String copyrightNotice = "";
        if(zoomLevel.hasCopyrightNotice())copyrightNotice = zoomLevel.getCopyrightNotice();
        // This runs second, so when both notices are set the image source's notice wins.
        if(zoomLevel.getImageSource().hasCopyrightNotice())copyrightNotice = zoomLevel.getImageSource().getCopyrightNotice();
        
        // The text wraps word by word once a line reaches the width minus 20. Each break lifts the
        // box top by one line, so the box grows upward from 5 pixels above the bottom.
        if(!copyrightNotice.isEmpty()){
            FontMetrics fm = g.getFontMetrics();
            int height = fm.getHeight();
            int curX=10;
            int y = image.getHeight()-5-fm.getHeight();
            ArrayList<String> strings = new ArrayList<>();
            String s="";
            for(String w : copyrightNotice.split(" ")){
                int stringWidth = fm.stringWidth(s+w+" ");
                if(stringWidth>=image.getWidth()-20){
                    strings.add(s);
                    s="";
                    y -= fm.getHeight();
                    height += fm.getHeight();
                }
                s+=w+" ";
            }
            strings.add(s);
            int width = image.getWidth()-20;
            // A single line gets a box as wide as its text, while wrapped text spans the width
            // between the 10-pixel margins.
            if(strings.size()==1)width = fm.stringWidth(strings.get(0));

            Color old = g.getColor();
            g.setColor(Color.WHITE);
            g.fillRect(10, y , width, height);
            g.setColor(Color.BLACK);
            y+=fm.getHeight();
            for(String l : strings){
                    g.drawString(l, 10, y);
                    y+=fm.getHeight();
            }

            g.setColor(old);
        }
        // dann wird das bild gespeichert
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            ImageIO.write(image, "PNG", out);
        }
        // This runs after every file, so a tiled export shows one dialog per piece.
        if (notify) {
            JOptionPane.showMessageDialog(null, "Export to '" + path + "' successful");
        }
    }
    /***********************************************************
     * Map Koordinaten zu Bild kooridnaten
     */
    private Point2D toScreen(Point2D p) {
        // Scales by imgSize/mapSize with no offset or y flip: with mapSize 100 and imgSize 256,
        // (50, −20) becomes (128, −51.2).
        return new Point2D.Double(p.getX() * zoomLevel.getImgSize().x / zoomLevel.getMapSize().getX(), p.getY() * zoomLevel.getImgSize().y / zoomLevel.getMapSize().getY());
    }
    /***********************************************************
     * Bild holen
     */
    public Image getImage(double x, double y) {
        Image img = null;
        // Tile names are the grid position written with String.valueOf, for example
        // 200.0_-100.0.png.
        File f = new File(mapManager.getDirectory() + "/" + zoomLevel.getFolderName() + "/" + String.valueOf(x) + "_" + String.valueOf(y) + ".png");
        if (f.exists()) {
            try {
                img = ImageIO.read(f);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, "File \'" + f.getAbsolutePath() + "\' not found", ex);
            } catch (IOException ex) {
                // An unreadable file is deleted, so a later lookup made with online set downloads
                // the tile again.
                f.delete();
                Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, "Error loading \'" + f.getAbsolutePath() + "\'", ex);
            }
        } else if (online) {
            try {
                // A failed download leaves img null, and saveImage then skips the tile.
                img = mapManager.downloadTile(new Point2D.Double(x, y), zoomLevel);
            } catch (IOException ex) {
                Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return img;
    }
}
