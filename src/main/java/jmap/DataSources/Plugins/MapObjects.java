/*
 * Loads GPX and KML files into documents and shows the waypoints, routes and tracks of the
 * selected document in a sidebar tree. The plugin draws those objects on the map and lets the user
 * add, copy, paste, delete and split them through popup menus. The documents list and the combo
 * box entries are appended together, so a combo index picks the matching document, and index 0 is
 * the in-memory "Untitled" document. The three category nodes are rebuilt from the selected
 * document when the selection changes; each later edit updates both the tree and that document.
 * configure must run first because it builds the widgets every other method uses. After drawing
 * the objects, each paint pass marks the point on a route segment nearest the mouse.
 */
package jmap.DataSources.Plugins;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jmap.Base.DataSources.Plugin;
import jmap.Base.MapComponent;
import jmap.Base.MapManager;
import jmap.Base.PaintListener;
import jmap.Base.ZoomLevel;
import jmap.DataSources.GeoData.Document;
import jmap.DataSources.GeoData.GPXDocument;
import jmap.DataSources.GeoData.KMLDocument;
import jmap.DataSources.GeoData.Route;
import jmap.DataSources.GeoData.Waypoint;
import jmap.DataSources.OSOpenData.UKHeight;
import jmap.gui.Main;
import jmap.gui.Tree;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapObjects extends Plugin {

    /**
     * Sidebar panel returned by getSidebarDisplay; it stacks the menu bar, the document combo box
     * and the scrolling tree vertically.
     */
    protected JPanel mainPanel = new JPanel();
    /**
     * Hidden root; its only children are the three category nodes added in initComponents.
     */
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    private final JTree jTree = new JTree(rootNode);
    /**
     * The children of these three category nodes are WaypointTree and RouteTree nodes. draw casts
     * every child to Tree, so no other node type may be added under them.
     */
    protected DefaultMutableTreeNode Waypoints = new DefaultMutableTreeNode("Waypoints");
    protected DefaultMutableTreeNode Routes = new DefaultMutableTreeNode("Routes");
    protected DefaultMutableTreeNode Tracks = new DefaultMutableTreeNode("Tracks");
    protected Route editRoute = null;
    /**
     * Set by the Copy items and read by Paste under the Routes node. It holds the copied object
     * itself rather than a duplicate, so a paste shares that object.
     */
    protected MapComponent clipboard = null;
    /**
     * Index i always matches entry i of documentComboBox, because configure and OpenFile append to
     * both together.
     */
    private ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * Paths taken from the configuration XML and written back by dataToXml. Files opened through
     * the Open dialog are not added here.
     */
    private ArrayList<String> savedDocuments = new ArrayList<String>();
    /**
     * Set only by the combo box listener. Adding "Untitled" to the empty combo box in configure
     * makes it the selected item, which fires that listener and selects the TempDocument.
     */
    private Document selectedMapDocument = null;
    private JComboBox documentComboBox;
    private Point last = null;
    private Point transformed = null;
    private int lastWp = -1;
    private MapManager mapManager = null;
    /**
     * Created only from a HeightMap configuration element. While it is null, the Route Profile
     * menu item is disabled.
     */
    private UKHeight height = null;

    public MapObjects() {
        super("Files");
    }

    @Override
    public void configure(MapManager mapManager) {
        initComponents();
        this.mapManager = mapManager;
        documents.add(new TempDocument());
        documentComboBox.addItem("Untitled");
        // Right clicks on the map are handled by ViewerMouseAdaptor, which offers route edits at
        // the nearest route point.
        Main.map.addMouseListener(new ViewerMouseAdaptor());
    }

    @Override
    public void configure(Element el, MapManager mapManager) {
        configure(mapManager);
        NodeList nl = el.getElementsByTagName("File");
        for (int q = 0; q < nl.getLength(); q++) {
            Element el2 = (Element) nl.item(q);
            if (el2.hasAttribute("name")) {
                OpenFile(el2.getAttribute("name"));
                savedDocuments.add(el2.getAttribute("name"));
            }
        }
        nl = el.getElementsByTagName("HeightMap");
        if (nl.getLength() > 0 && ((Element) nl.item(0)).hasAttribute("name")) {
            height = new UKHeight(((Element) nl.item(0)).getAttribute("name"));
        }
    }

    /**
     * Builds the Open, Save and Save As menu, the document selector and the tree with its
     * right-click menus. Every action applies to selectedMapDocument at the moment it runs.
     */
    private void initComponents() {
        JMenuBar menuBar = new JMenuBar();
        // A capped height keeps the vertical BoxLayout from stretching the menu bar to fill spare
        // space.
        menuBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        JMenuItem item = new JMenuItem("Open File...");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(Main.map) == JFileChooser.APPROVE_OPTION) {
                    OpenFile(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        item.setBorder(new MetalBorders.ButtonBorder());
        menuBar.add(item);
        item = new JMenuItem("Save");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Writes the selected document to its own file. For the Untitled TempDocument
                    // this does nothing, because its write is empty.
                    selectedMapDocument.write();
                } catch (IOException ex) {
                    Logger.getLogger(MapObjects.class.getName()).log(Level.SEVERE, null, ex);
                }
                
            }
        });
        item.setBorder(new MetalBorders.ButtonBorder());
        menuBar.add(item);
        JMenu menu = new JMenu("Save As");
        item = new JMenuItem("GPX File...");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(selectedMapDocument.getFile());
                if (chooser.showSaveDialog(Main.map) == JFileChooser.APPROVE_OPTION) {
                    try {
                        Document doc;
                        // The test uses the exact class. A GPXDocument is pointed at the new path
                        // and written, so later Saves also go there. Any other document type is
                        // copied into a new GPXDocument, and the selected document stays the
                        // original.
                        if (selectedMapDocument.getClass().equals(GPXDocument.class)) {
                            doc = selectedMapDocument;
                            doc.setFile(chooser.getSelectedFile().getAbsolutePath());
                        } else {
                            doc = new GPXDocument(chooser.getSelectedFile().getAbsolutePath());
                            doc.setWaypoints(selectedMapDocument.getWaypoints());
                            doc.setRoutes(selectedMapDocument.getRoutes());
                            doc.setTracks(selectedMapDocument.getTracks());
                        }
                        doc.write();
                    } catch (IOException ex) {
                        Logger.getLogger(MapObjects.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        menu.add(item);
        menuBar.add(menu);
        documentComboBox = new JComboBox();
        documentComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, 24));
        documentComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                int index = documentComboBox.getSelectedIndex();
                // getSelectedIndex returns -1 when nothing is selected; the bounds check skips
                // that case and any index without a matching document.
                if (documents.size() > index && index >= 0) {
                    selectedMapDocument = documents.get(index);
                    createTree(selectedMapDocument);
                }
            }
        });
        jTree.setMinimumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        rootNode.add(Waypoints);
        rootNode.add(Routes);
        rootNode.add(Tracks);
        jTree.setRootVisible(false);
        jTree.setExpandsSelectedPaths(true);
        // Starts with the Waypoints category selected and expanded, because the root itself is
        // hidden.
        jTree.setSelectionPath(new TreePath(new Object[]{rootNode, Waypoints}));
        jTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Acts on the node under the pointer: a right click does not select one, and the
                // tree's own listener selects only after this one.
                jTree.setSelectionPath(jTree.getClosestPathForLocation(e.getX(), e.getY()));
                Object component = jTree.getSelectionPath().getLastPathComponent();
                // Exact class checks separate object nodes, which handle their own clicks, from
                // the plain category nodes. Tracks has no popup, because only Waypoints and Routes
                // are matched below.
                if (component.getClass().equals(WaypointTree.class) || component.getClass().equals(RouteTree.class)) {
                    ((Tree) component).mouseClick(e);
                } else if (component.getClass().equals(DefaultMutableTreeNode.class)) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) component;
                        // Reference comparison works here because the user objects are the same
                        // interned string literals used when the category nodes were created.
                        if (node.getUserObject() == "Waypoints") {
                            JPopupMenu menu = new JPopupMenu();
                            JMenuItem item = new JMenuItem("Add waypoint");
                            item.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Installs a one-shot map listener. The next click with any
                                    // button removes it, and only a left click creates a waypoint.
                                    Main.map.addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            if (e.getButton() == MouseEvent.BUTTON1) {
                                                Point2D p = e.getPoint();
                                                // Converts the click from screen pixels to map
                                                // coordinates around the map centre, flipping y
                                                // because screen y grows downward. With width 800, x
                                                // 500, ratio 2 and centre x 1000, this gives 1000 -
                                                // (400 - 500) * 2 = 1200.
                                                p.setLocation(Main.map.getMapPos().getX() - (Main.map.getWidth() / 2 - p.getX()) * Main.map.getImgtoMapX(), Main.map.getMapPos().getY() - ((Main.map.getHeight() / 2) - (Main.map.getHeight() - p.getY())) * Main.map.getImgtoMapY());
                                                Waypoint waypoint = new Waypoint(Main.map.getZoomLevel().getImageSource().localToLongLat(p));
                                                String name = JOptionPane.showInputDialog("Enter name of new waypoint:");
                                                // A cancelled or empty name still adds the waypoint,
                                                // just without setting a name.
                                                if (name != null && !name.equals("")) {
                                                    waypoint.setName(name);
                                                }
                                                Waypoints.add(new WaypointTree(waypoint));
                                                selectedMapDocument.addWaypoint(waypoint);
                                                jTree.updateUI();
                                            }
                                            Main.map.removeMouseListener(this);
                                        }
                                    });
                                }
                            });
                            menu.add(item);
                            menu.add(new JSeparator());
                            menu.show(e.getComponent(), e.getX(), e.getY());
                        } else if (node.getUserObject() == "Routes") {
                            JPopupMenu menu = new JPopupMenu();
                            JMenuItem item = new JMenuItem("Add route");
                            item.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    String name = JOptionPane.showInputDialog("Enter name of new Route:");
                                    // A cancelled or empty name adds no route.
                                    if (name != null && !name.equals("")) {
                                        Route r = new Route(name, Route.ROUTE_TYPE.ROUTE);
                                        Routes.add(new RouteTree(r));
                                        selectedMapDocument.addRoute(r);
                                        jTree.updateUI();
                                    }
                                }
                            });
                            menu.add(item);
                            menu.add(new JSeparator());
                            item = new JMenuItem("Paste");
                            item.setEnabled(clipboard != null);
                            item.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The Paste item sits only in the Routes menu, but a copied
                                    // waypoint is still pasted under Waypoints. The check uses the
                                    // exact class, so subclasses of either type are ignored.
                                    if (clipboard.getClass().equals(Waypoint.class)) {
                                        Waypoints.add(new WaypointTree((Waypoint) clipboard));
                                        selectedMapDocument.addWaypoint((Waypoint) clipboard);
                                        jTree.updateUI();
                                    } else if (clipboard.getClass().equals(Route.class)) {
                                        Routes.add(new RouteTree((Route) clipboard));
                                        selectedMapDocument.addRoute((Route) clipboard);
                                        jTree.updateUI();
                                    }
                                }
                            });
                            menu.add(item);
                            menu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        });
        JScrollPane jScrollPane = new JScrollPane(jTree);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(menuBar);
        mainPanel.add(documentComboBox);
        mainPanel.add(jScrollPane);
    }

    @Override
    public void draw(Graphics g, Point2D bottomLeft, int bottom, double xRatio, double yRatio, ZoomLevel zl) {
        // The child-count guards are needed because getFirstChild throws on a node without
        // children.
        if (Waypoints.getChildCount() > 0) {
            for (Tree t = (Tree) Waypoints.getFirstChild(); t != null; t = (Tree) t.getNextSibling()) {
                (t.getComponent()).draw(g, bottomLeft, bottom, xRatio, yRatio, zl);
            }
        }
        if (Routes.getChildCount() > 0) {
            for (Tree t = (Tree) Routes.getFirstChild(); t != null; t = (Tree) t.getNextSibling()) {
                (t.getComponent()).draw(g, bottomLeft, bottom, xRatio, yRatio, zl);
            }
        }
        if (Tracks.getChildCount() > 0) {
            for (Tree t = (Tree) Tracks.getFirstChild(); t != null; t = (Tree) t.getNextSibling()) {
                (t.getComponent()).draw(g, bottomLeft, bottom, xRatio, yRatio, zl);
            }
        }
        Point pos = getMouseOverRoute(bottomLeft, xRatio, yRatio, zl).pos;
        if (pos != null) {
            g.setColor(Color.RED);
            // A 10 pixel ring with a 4 pixel filled dot, both centred on the snapped point.
            g.drawOval(pos.x - 5, pos.y - 5, 10, 10);
            g.fillOval(pos.x - 2, pos.y - 2, 4, 4);
        }
        Main.map.repaint();
    }

    @Override
    public JPanel getSidebarDisplay() {
        return mainPanel;
    }

    /**
     * Replaces the contents of all three category nodes with tree nodes for the given document;
     * routes and tracks both use RouteTree. The nodes are changed directly with no model events,
     * so updateUI is what makes the tree show the new contents.
     */
    private void createTree(Document doc) {
        Waypoints.removeAllChildren();
        Routes.removeAllChildren();
        Tracks.removeAllChildren();
        for (Waypoint w : doc.getWaypoints()) {
            Waypoints.add(new WaypointTree(w));
        }
        for (Route r : doc.getRoutes()) {
            Routes.add(new RouteTree(r));
        }
        for (Route t : doc.getTracks()) {
            Tracks.add(new RouteTree(t));
        }
        jTree.updateUI();
    }

    /**
     * In-memory document with an empty path that backs the "Untitled" entry; parsing and writing
     * do nothing.
     */
    public class TempDocument extends Document {

        public TempDocument() {
            super("");
        }

        @Override
        public void parseDocument(MapManager mapManager) {
        }

        @Override
        public void write() throws IOException {
        }
    }

    @Override
    protected String dataToXml() {
        String content = "";
        for (String s : savedDocuments) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", s);
            content += MapManager.createXMLElement("File", "", map);
        }
        if (height != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", height.getZipFile());
            content += MapManager.createXMLElement("HeightMap", "", map);
        }
        return content;
    }

    /**
     * Picks the document type from the extension, ignoring case, so "Trip.GPX" becomes a
     * GPXDocument. The document is parsed before it is added to both lists, keeping them aligned.
     * The combo box shows only the file name. Adding an entry to a non-empty combo box leaves the
     * current selection as it was, so the new file is shown only after the user picks it.
     */
    protected void OpenFile(String file) {
        Document document = null;
        if (file.toLowerCase().endsWith(".gpx")) {
            document = new GPXDocument(file);
        } else if (file.toLowerCase().endsWith(".kml")) {
            document = new KMLDocument(file);
        }
        // only GPX and KML files are supported
        if (document == null) {
            return;
        }
        document.parseDocument(mapManager);
        documents.add(document);
        documentComboBox.addItem(new File(file).getName());
    }


    /**
     * Hit-test result. When nothing is near the mouse, found stays false and the other fields stay
     * null. waypoint is the end point of the matched segment.
     */
    protected class MouseOverRouteData {

        boolean found = false;
        Point pos;
        Point2D mapLocation;
        Route route;
        Waypoint waypoint;
    }

    /**
     * Checks each pair of consecutive points on every route of the selected document; tracks are
     * not checked. v1 is the segment vector and v2 runs from the segment start to the mouse. θ
     * comes from acos(dot / (|v1||v2|)). |v2|sin θ is the distance across the segment and |v2|cos
     * θ is the distance along it. A segment is accepted when the distance across is under 4 /
     * sqrt(xRatio² + yRatio²), the distance along lies strictly inside the segment, and it beats
     * the best found so far.
     */
    protected MouseOverRouteData getMouseOverRoute(Point2D bottomLeft, double xRatio, double yRatio, ZoomLevel zl) {
        MouseOverRouteData ret = new MouseOverRouteData();
        // Returns null when the pointer is outside the map, and the result then stays empty.
        Point2D mouseLocation = Main.map.getMousePosition();
        if (mouseLocation != null) {
            // convert the mouse position from screen to map coordinates
            mouseLocation.setLocation(Main.map.getMapPos().getX() - (Main.map.getWidth() / 2 - mouseLocation.getX()) * Main.map.getImgtoMapX(), Main.map.getMapPos().getY() - ((Main.map.getHeight() / 2) - (Main.map.getHeight() - mouseLocation.getY())) * Main.map.getImgtoMapY());
            double distMin = Double.MAX_VALUE;
            for (Route r : selectedMapDocument.getRoutes()) {
                if (!r.isEmpty()) {
                    Point2D lastP = null;
                    for (Waypoint w : r.getWaypoints()) {
                        Point2D p = Main.map.getZoomLevel().getImageSource().longLatToLocal(w.getPosition());
                        if (lastP != null) {
                            Point2D v1 = new Point2D.Double(p.getX() - lastP.getX(), p.getY() - lastP.getY());
                            Point2D v2 = new Point2D.Double(mouseLocation.getX() - lastP.getX(), mouseLocation.getY() - lastP.getY());
                            double v1Dist = v1.distance(0, 0);
                            double v2Dist = v2.distance(0, 0);
                            double lengthProduct = v1Dist * v2Dist;
                            // For a zero-length segment, or a mouse exactly on the segment start,
                            // θ stays 0. The distance along is then 0 or negative, and the strict
                            // bounds below reject it.
                            if (lengthProduct != 0) {
                                lengthProduct = Math.acos((v1.getX() * v2.getX() + v1.getY() * v2.getY()) / lengthProduct);
                            }
                            // Example: segment (0,0) to (10,0), mouse (3,1), both ratios 1. |v2| =
                            // 3.162 and θ = 0.3217, so the distance across is 1.0 and along is
                            // 3.0. 1.0 is under 4/√2 = 2.83 and 3.0 lies between 0 and 10, so it
                            // matches.
                            if ((Math.abs(v2Dist * Math.sin(lengthProduct)) < (4 / Math.sqrt(xRatio * xRatio + yRatio * yRatio))) && (v2Dist * Math.cos(lengthProduct) < v1Dist) && (v2Dist * Math.cos(lengthProduct) > 0) && (v2Dist * Math.sin(lengthProduct) < distMin)) {
                                distMin = v2Dist * Math.sin(lengthProduct);
                                // The foot of the perpendicular on the segment: in the example,
                                // (0,0) + 3.0 × (10,0) / 10 = (3,0).
                                double tmpDx = lastP.getX() + v2Dist * Math.cos(lengthProduct) * v1.getX() / v1Dist;
                                double tmpDy = lastP.getY() + v2Dist * Math.cos(lengthProduct) * v1.getY() / v1Dist;
                                // Converts map coordinates to screen pixels relative to the
                                // bottom-left corner, and flips y against the map height.
                                ret.pos = new Point((int) ((tmpDx - bottomLeft.getX()) * xRatio), Main.map.getHeight() - ((int) ((tmpDy - bottomLeft.getY()) * yRatio)));
                                ret.mapLocation = new Point2D.Double(tmpDx, tmpDy);
                                ret.route = r;
                                ret.waypoint = w;
                                ret.found = true;
                            }
                        }
                        lastP = p;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * On a right click near a route, opens a menu at the snapped point. The hit data is captured
     * at click time and used by the menu actions.
     */
    class ViewerMouseAdaptor extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                final MouseOverRouteData mord = getMouseOverRoute(Main.map.getBottomLeft(), Main.map.getMaptoImgX(), Main.map.getMaptoImgY(), Main.map.getZoomLevel());
                if (mord.pos != null) {
                    JPopupMenu menu = new JPopupMenu("Edit Route");
                    JMenuItem item = new JMenuItem("Add Point of Interest/Waymarker");
                    item.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Unlike the tree's Add waypoint action, this one adds nothing unless
                            // a name is given.
                            Waypoint waypoint = new Waypoint(Main.map.getZoomLevel().getImageSource().localToLongLat(mord.mapLocation));
                            String name = JOptionPane.showInputDialog("Enter name of new waypoint:");
                            if (name != null && !name.equals("")) {
                                waypoint.setName(name);
                                Waypoints.add(new WaypointTree(waypoint));
                                selectedMapDocument.addWaypoint(waypoint);
                                jTree.updateUI();
                            }
                        }
                    });
                    menu.add(item);
                    item = new JMenuItem("Split Route");
                    item.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Example: route [A,B,C,D] hit on segment B–C, so mord.waypoint is C
                            // and index is 2. Inserting W gives [A,B,W,C,D]. The new route copies
                            // indexes 2 to 4, giving [W,C,D]. The removal loop stops before index
                            // 0, so it removes D and C and leaves [A,B,W]. Both routes then share
                            // W.
                            Waypoint waypoint = new Waypoint(Main.map.getZoomLevel().getImageSource().localToLongLat(mord.mapLocation));
                            String name = JOptionPane.showInputDialog("Enter name of new route:", mord.route.getName());
                            if (name != null && !name.equals("")) {
                                int index = mord.route.getWaypoints().indexOf(mord.waypoint);
                                mord.route.insertWaypoint(index, waypoint);
                                Route newRoute = new Route(name, Route.ROUTE_TYPE.ROUTE);
                                for (int q = index; q < mord.route.getWaypoints().size(); q++) {
                                    newRoute.addWaypoint(mord.route.getWaypoint(q));
                                }
                                for (int q = newRoute.getWaypoints().size() - 1; q > 0; q--) {
                                    mord.route.removeWaypoint(newRoute.getWaypoint(q));
                                }
                                Routes.add(new RouteTree(newRoute));
                                selectedMapDocument.addRoute(newRoute);
                                jTree.updateUI();
                            }
                        }
                    });
                    menu.add(item);
                    menu.show(Main.map, mord.pos.x, mord.pos.y);
                }
            }
        }
    }

    /**
     * Tree node for one waypoint. A left click centres the map on it; a right click offers Copy
     * and Delete.
     */
    class WaypointTree extends Tree {

        public WaypointTree(MapComponent component) {
            super(component);
        }

        @Override
        public void mouseClick(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                Main.map.setMapPos(Main.map.getZoomLevel().getImageSource().longLatToLocal(((Waypoint) getComponent()).getPosition()));
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                final Waypoint wp = (Waypoint) getComponent();
                JPopupMenu menu = new JPopupMenu();
                JMenuItem item = new JMenuItem("Copy");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clipboard = wp;
                    }
                });
                menu.add(item);
                menu.add(new JSeparator());
                item = new JMenuItem("Delete");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Removes the node from the tree and the waypoint from the document, then
                        // paints the map at once through its own Graphics, which is disposed
                        // afterwards.
                        Waypoints.remove(WaypointTree.this);
                        selectedMapDocument.removeWaypoint(wp);
                        jTree.updateUI();
                        Graphics g = Main.map.getGraphics();
                        Main.map.paint(g);
                        g.dispose();
                    }
                });
                menu.add(item);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Tree node for a route or track. A double left click centres the map on its first point, but
     * only when it has points. A right click offers editing, copy, length, profile and delete.
     */
    class RouteTree extends Tree {

        public RouteTree(MapComponent component) {
            super(component);
        }

        @Override
        public void mouseClick(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1 && ((Route) getComponent()).getWaypoints().size() > 0) {
                Main.map.setMapPos(Main.map.getZoomLevel().getImageSource().longLatToLocal(((Route) getComponent()).getWaypoint(0).getPosition()));
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                final Route r = (Route) component;
                JPopupMenu menu = new JPopupMenu();
                JMenuItem item = new JMenuItem("Add Point");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Enters point-adding mode. End-point drawing is turned off and a line is
                        // drawn from the last point to the pointer. Each left click appends a
                        // point; any other button removes both listeners and restores the end
                        // point and the cursor.
                        r.drawEndPoint = false;
                        final PaintListener pl = new PaintListener() {
                            @Override
                            public void paint(Graphics g) {
                                if (r.getWaypoints().size() > 0) {
                                    java.awt.Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                                    // The pointer position is on-screen, so subtracting the map's
                                    // screen location gives map component pixels. The y flip shows
                                    // that toScreenCoords returns y measured from the bottom.
                                    java.awt.Point locationOnScreen = Main.map.getLocationOnScreen();
                                    Point p = r.getWaypoint(r.getWaypoints().size() - 1).toScreenCoords(Main.map.getBottomLeft(), Main.map.getMaptoImgX(), Main.map.getMaptoImgY(), Main.map.getZoomLevel());
                                    Color c = g.getColor();
                                    g.setColor(r.getColour());
                                    g.drawLine(p.x, Main.map.getHeight() - p.y, mouseLocation.x - locationOnScreen.x, mouseLocation.y - locationOnScreen.y);
                                    g.setColor(c);
                                    // Requests another paint so the line keeps following the
                                    // pointer even when the map gets no events.
                                    Main.map.repaint();
                                }
                            }
                        };
                        Main.map.addPaintListener(pl);
                        Main.map.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                if (e.getButton() == MouseEvent.BUTTON1) {
                                    Point2D p = e.getPoint();
                                    p.setLocation(Main.map.getMapPos().getX() - (Main.map.getWidth() / 2 - p.getX()) * Main.map.getImgtoMapX(), Main.map.getMapPos().getY() - ((Main.map.getHeight() / 2) - (Main.map.getHeight() - p.getY())) * Main.map.getImgtoMapY());
                                    Waypoint waypoint = new Waypoint(Main.map.getZoomLevel().getImageSource().localToLongLat(p));
                                    r.addWaypoint(waypoint);
                                    Main.map.repaint();
                                } else {
                                    Main.map.removeMouseListener(this);
                                    Main.map.removePaintListener(pl);
                                    r.drawEndPoint = true;
                                    Main.map.setCursor(Cursor.getDefaultCursor());
                                }
                            }
                        });
                        Main.map.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    }
                });
                menu.add(item);
                menu.add(new JSeparator());
                item = new JMenuItem("Copy");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clipboard = r;
                    }
                });
                menu.add(item);
                item = new JMenuItem("Length");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The text is the length divided by 1000, a dot, (length % 1000) / 100,
                        // and the length divided by 1600 for miles. If the length is an integer
                        // 12345, this reads "Route is 12.3km (7miles)."
                        JOptionPane.showMessageDialog(mainPanel, "Route is " + String.valueOf(r.getRouteLength(Main.map.getZoomLevel()) / 1000) + "." + String.valueOf((r.getRouteLength(Main.map.getZoomLevel()) % 1000) / 100) + "km (" + String.valueOf(r.getRouteLength(Main.map.getZoomLevel()) / 1600) + "miles).");
                    }
                });
                menu.add(item);
                item = new JMenuItem("Route Profile");
                // Disabled unless a height map was configured, because the action calls height
                // directly.
                item.setEnabled(height != null);
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            height.plotGraph((Route) getComponent(), Main.map.getZoomLevel());
                        } catch (IOException ex) {
                            Logger.getLogger(MapObjects.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                menu.add(item);
                menu.add(new JSeparator());
                item = new JMenuItem("Delete");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Same removal as for waypoints: tree node and document entry go first,
                        // then the map is painted immediately.
                        Routes.remove(RouteTree.this);
                        selectedMapDocument.removeRoute(r);
                        jTree.updateUI();
                        Graphics g = Main.map.getGraphics();
                        Main.map.paint(g);
                        g.dispose();
                    }
                });
                menu.add(item);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
