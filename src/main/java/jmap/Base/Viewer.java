package jmap.Base;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Swing component that draws tiles around mapPos, caches them per position in imageMap and loads
 * them on background threads.
 */
public class Viewer extends JComponent {

    protected boolean online = false;
    protected Point2D mapPos = new Point2D.Double(0, 0);
    private MapManager mapManager;
    /**
     * Keys are Point2D.Double compared on exact doubles, so each paint must compute positions
     * identically to hit the cache.
     */
    private Map<Point2D, MapImage> imageMap = Collections.synchronizedMap(new HashMap<Point2D, MapImage>());
    /**
     * Multiplies the tile pixel size. It is reset to 1 on every zoom change.
     */
    protected double scale = 1;
    protected int zoomlevel = 0;

    public Viewer() {
    }

    public void setMapManager(MapManager mapManager) {
        this.mapManager = mapManager;
        if (mapManager != null) {
            setMapPos(mapManager.getStart());
            setZoomLevel(mapManager.getStartZoomLevel());
        }
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setZoomLevel(int zoomLevel) {
        // An out-of-range level is ignored, but the cache is still cleared and the queue emptied.
        if (zoomLevel >= 0 && zoomLevel < mapManager.getZoomLevels().size()) {
            this.zoomlevel = zoomLevel;
        }
        setScale(1);
        clearImageBuffer();
        // Queued downloads read the zoom level only when they run, so left in the queue they would
        // fetch old positions at the new level.
        for (Runnable r : execSvc.getQueue()) {
            execSvc.remove(r);
        }
        repaint();
    }

    public ZoomLevel getZoomLevel() {
        return mapManager.getZoomLevels().get(zoomlevel);
    }

    public void zoomIn() {
        setZoomLevel(zoomlevel + 1);
    }

    public void zoomOut() {
        setZoomLevel(zoomlevel - 1);
    }

    /**
     * getter des display Parameter
     */
    public Point2D getMapSize() {
        return getZoomLevel().getMapSize();
    }

    public Point getImgSize() {
        Point p = getZoomLevel().getImgSize();
        // Truncated: scale 1.5 on 256 gives 384, and 0.3 gives 76.
        return new Point((int) (scale * p.getX()), (int) (scale * p.getY()));
    }

    public double getMaptoImgX() {
        return getImgSize().x / getMapSize().getX();
    }

    public double getMaptoImgY() {
        return getImgSize().y / getMapSize().getY();
    }

    public double getImgtoMapX() {
        return getMapSize().getX() / getImgSize().x;
    }

    public double getImgtoMapY() {
        return getMapSize().getY() / getImgSize().y;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Deletes cached files over the visible area plus margin so they load again. It does this only
     * for levels that allow downloading.
     */
    public void deleteShownImages() {
        if (getZoomLevel().canDownloadData()) {
            Point2D i = getImgSize();
            Point2D m = getMapSize();

            // Double division: width 800, tile 256 gives (3.125+2)*256 = 1312, so colms is 5.
            int width = (int) ((getWidth() / i.getX() + 2) * i.getX());
            int height = (int) ((getHeight() / i.getY() + 2) * i.getY());
            int colms = (int) (width / i.getX());
            int rows = (int) (height / i.getY());

            // The same tiles as paintComponent, computed as it does so that the names match:
            // (getWidth() - x)/2 is integer division.
            Point2D screenTopLeft = new Point2D.Double(mapPos.getX() - ((getWidth() - getImgSize().x) / 2 * getImgtoMapX() + m.getX() / 2),
                    mapPos.getY() + ((getHeight() - getImgSize().y) / 2 * getImgtoMapY() - m.getY() / 2));
            
            // The top row, and rows run downward from it.
            Point2D topleft_imgs = new Point2D.Double(screenTopLeft.getX() + (-screenTopLeft.getX() % m.getX() - (screenTopLeft.getX() % m.getX() < 0 ? m.getX() : 0)),
                    screenTopLeft.getY() - ((screenTopLeft.getY() % m.getY() < 0 ? 0 : -m.getY()) + screenTopLeft.getY() % m.getY()));

            for (int q = 0; q < colms; q++) {
                for (int w = 0; w < rows; w++) {
                    (new File(getMapManager().getDirectory() + "/" + getZoomLevel().getFolderName() + "/"
                            + String.valueOf(topleft_imgs.getX() + q * m.getX()) + "_"
                            + String.valueOf(topleft_imgs.getY() - w * m.getY()) + "." + getZoomLevel().getFileExtension())).delete();
                }
            }
        }
        clearImageBuffer();
        repaint();
    }

    public String getCopyrightNotice(){
        // The zoom level's notice takes precedence over the image source's.
        if(getZoomLevel().hasCopyrightNotice())return getZoomLevel().getCopyrightNotice();
        if(getZoomLevel().getImageSource().hasCopyrightNotice())return getZoomLevel().getImageSource().getCopyrightNotice();
        return "";
    }
    /**
     * löscht den MapImage buffer
     */
    public void clearImageBuffer() {
        imageMap.clear();
    }

    /**
     * berechnet die linke untere Ecke
     * @return Koordinaten links unten
     */
    public Point2D getBottomLeft() {
        // getWidth()/2 is integer division.
        return new Point2D.Double(mapPos.getX() - getWidth() / 2 * getImgtoMapX(),
                mapPos.getY() - getHeight() / (2 * getMaptoImgY()));
    }

    @Override
    /**
     *
     * schreibs Fensterinhalt
     */
    protected void paintComponent(Graphics g) {
        if (getMapManager() == null) {
            return;
        }
        Point i = getImgSize();
        Point2D m = getMapSize();

        g.clearRect(0, 0, getWidth(), getHeight());

        // Map coordinate of the screen's top-left, with y growing upward, shifted by half a tile
        // like SaveImg.
        Point2D screenTopLeft = new Point2D.Double(mapPos.getX() - ((getWidth() - i.x) / 2 * getImgtoMapX() + getZoomLevel().getMapSize().getX() / 2),
                mapPos.getY() + ((getHeight() - i.y) / 2 * getImgtoMapY() - getZoomLevel().getMapSize().getY() / 2));

        // Aligns the grid to multiples of mapSize, with the first column at or left of the screen
        // and the first row at or above it. % keeps the sign of screenTopLeft, so a negative
        // remainder moves the first tile by one more mapSize.
        Point2D mapOffset = new Point2D.Double(-screenTopLeft.getX() % m.getX() - (screenTopLeft.getX() % m.getX() < 0 ? m.getX() : 0),
                (screenTopLeft.getY() % m.getY() < 0 ? 0 : -m.getY()) + screenTopLeft.getY() % m.getY());

        // Integer division plus two tiles for partial edges: 800/256 gives 3+2 = 5 columns.
        for (int x = 0; x < getWidth() / i.x + 2; x++) {
            for (int y = 0; y < getHeight() / i.y + 2; y++) {
                Point2D p = new Point2D.Double(screenTopLeft.getX() + mapOffset.getX() + x * m.getX(),
                        screenTopLeft.getY() - mapOffset.getY() - y * m.getY());
                // A missing tile gets a MapImage holding a placeholder. Its loader repaints when
                // the real image arrives.
                if (!imageMap.containsKey(p)) {
                    MapImage image = new MapImage(p);
                    image.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            repaint();
                        }
                    });
                    image.start();
                    imageMap.put(p, image);
                }
                g.drawImage(imageMap.get(p).getImage(), x * i.x + (int) (mapOffset.getX() * getMaptoImgX()), y * i.y + (int) (mapOffset.getY() * getMaptoImgY()), this);
            }
        }
        for (MapComponent mc : getMapManager().getMapComponents()) {
            mc.draw(g, getBottomLeft(), getHeight(), getMaptoImgX(), getMaptoImgY(), getZoomLevel());
        }

        firePaintEvent(g);
    }

    /**
     * setzte Mapposition
     * @param x in Map koordinaten
     * @param y in Map koordianten
     */
    public void setMapPos(double x, double y) {
        setMapPos(new Point2D.Double(x, y));
    }

    /**
     * setzt die Mapposition
     * @param p in Map koordianten
     */
    public void setMapPos(Point2D p) {
        // Cloned so later changes by the caller don't move the map.
        this.mapPos = (Point2D) p.clone();
        repaint();
    }

    /**
     * getter Mapposition
     * @return mapposition
     */
    public Point2D getMapPos() {
        // Returns the live instance that scroll mutates, so changes through it move the map
        // without a repaint.
        return mapPos;
    }

    /**
     * scrollt die Map
     * @param x in Screen koordianten
     * @param y in Screen koordinaten
     */
    public void scroll(double x, double y) {
        if (x == 0 && y == 0 || getMapManager() == null) {
            return;
        }
        // x is subtracted and y added because screen y grows downward while map y grows upward.
        mapPos.setLocation(mapPos.getX() - x * getImgtoMapX(), mapPos.getY() + y * getImgtoMapY());
        repaint();
    }

    /**
     * registrierte Paintlistener
     */
    ArrayList<PaintListener> paintListeners = new ArrayList<>();

    /**
     * fügt einen Paintlistener hinzu
     * @param listener
     */
    public void addPaintListener(PaintListener listener) {
        paintListeners.add(listener);
    }

    /**
     * löscht Paintlisteners
     * @param listener
     */
    public void removePaintListener(PaintListener listener) {
        paintListeners.remove(listener);
    }

    /**
     * ruft die paint funktionen der Listener auf
     * @param g
     */
    protected void firePaintEvent(Graphics g) {
        for (PaintListener pl : paintListeners) {
            pl.paint(g);
        }
    }

    /**
     * getter des MapManagers
     * @return MapManager
     */
    public MapManager getMapManager() {
        return mapManager;
    }
    /**
     * At most 8 downloads at once. Its queue is emptied on every zoom change.
     */
    private ThreadPoolExecutor execSvc = (ThreadPoolExecutor) Executors.newFixedThreadPool(8);

    /**
     * MapImage einzelnes Bild das angezeigt wird
     * Hat ein platzhalter Bild dass zeitverzögert mit dem gewünschten bild ersetzt wird
     * Kann Online ein Bild nachladen
     */
    public class MapImage implements Runnable {

        private Image image;
        private Point2D position;
        /**
         * Disk reads run on this per-tile thread, while downloads go to the shared pool.
         */
        private Thread thread = new Thread(this);

        /**
         * Konstruktor
         * @param position des Bildes in Map koordinaten
         */
        public MapImage(Point2D position) {
            this.position = position;
            Point i = Viewer.this.getImgSize();
            // Component.createImage returns null while the viewer is not displayable, so tiles
            // must be created during painting.
            image = createImage(i.x, i.y);
            image.getGraphics().fillRect(0, 0, i.x, i.y);
        }

        /**
         * startet das laden des Bildes
         */
        public void start() {
            thread.start();
        }

        /**
         * getter
         *
         * ein Placeholder wird zürckgegben falls das Bild noch nicht heruntergeladen wurde
         * das Bild wird nach dem aufruf des konstruktors direkt erzeugt
         * anschließend wird das MapImage gestartet und das erzeugte bild nachgeladen
         * @return Image
         */
        public Image getImage() {
            // Returns a new scaled copy on every call. If the image is not a BufferedImage, the
            // failure is logged and the unscaled image is returned.
            if (getScale() != 1) {
                try {
                    BufferedImage i = (BufferedImage) image;
                    return i.getScaledInstance((int) (i.getWidth() * getScale()), (int) (i.getHeight() * getScale()), Image.SCALE_FAST);
                } catch (Exception ex) {
                    Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return image;
        }

        @Override
        /**
         * Thread Run()
         */
        public void run() {


            // Name built with String.valueOf(double), e.g. "100.0_-200.0", so it must match stored
            // names exactly.
            File f = new File(getMapManager().getDirectory() + "/" + Viewer.this.getZoomLevel().getFolderName() + "/" + String.valueOf(position.getX()) + "_" + String.valueOf(position.getY()) + "." + Viewer.this.getZoomLevel().getFileExtension());
            if (f.exists()) {
                try {
                    // ImageIO.read returns null when no reader fits, and returnImage then
                    // substitutes the placeholder.
                    image = ImageIO.read(f);
                    returnImage();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, "File \'" + f.getAbsolutePath() + "\' not found", ex);
                } catch (Exception ex) {
                    // An unreadable file is deleted so an online viewer downloads it next time.
                    f.delete();
                    Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, "Error loading \'" + f.getAbsolutePath() + "\'", ex);
                }
            } else if (Viewer.this.online) {
                execSvc.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The zoom level is read when the task runs, not when it is queued.
                            image = getMapManager().downloadTile(position, Viewer.this.getZoomLevel());
                            returnImage();
                        } catch (IOException ex) {
                            Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }
        }

        private void returnImage() {
            // A null result becomes a filled placeholder, so getImage never returns null after
            // loading.
            if (image == null) {
                Point i = Viewer.this.getImgSize();
                image = createImage(i.x, i.y);
                image.getGraphics().fillRect(0, 0, i.x, i.y);
            }
            // Fired on the loader thread. The listener only calls repaint.
            fireActionEvent(0);
        }
        /**
         * Eventlistener warten auf ein Ready der Image Funktion
         */
        private ArrayList<ActionListener> listeners = new ArrayList<>();

        /**
         * fügt einen Event listener hinzu
         * @param listener
         */
        public void addActionListener(ActionListener listener) {
            listeners.add(listener);
        }

        /**
         * entfernt einen Event listener
         * @param listener
         */
        public void removeActionListener(ActionListener listener) {
            listeners.remove(listener);
        }

        /**
         * erzeugt einen event
         * @param type
         */
        public void fireActionEvent(int type) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).actionPerformed(new ActionEvent(this, type, ""));
            }
        }
    }
}
