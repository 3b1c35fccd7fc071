package jmap.gui;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jmap.Base.MapComponent;
import jmap.Base.MapManager;
import jmap.Base.SaveImg;
import jmap.Base.Viewer;
import jmap.Base.DataSources.Plugin;
import jmap.DataSources.ImageSources.TileImageFetcher;

/**
 * The start: a window with the map, the plugins' sidebars, the copyright notice and the menu.
 */
public class Main {

    /**
     * The map the plugins draw on and listen to; it exists before the plugins are configured.
     */
    public static Viewer map;

    /**
     * Opens the configuration file named on the command line, else the shipped osm.xml.
     */
    public static void main(String[] args) throws Exception {
        // With an argument the file is opened from disk; otherwise osm.xml is read from the
        // classpath root.
        InputStream configuration = args.length > 0 ? new FileInputStream(args[0]) : Main.class.getResourceAsStream("/osm.xml");
        map = new Viewer();
        final MapManager mapManager = new MapManager(configuration);
        // The Viewer gets its manager only after the whole configuration, plugins included, has
        // been read.
        map.setMapManager(mapManager);

        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        for (MapComponent mc : mapManager.getMapComponents()) {
            CollapsiblePanel panel = new CollapsiblePanel(mc.getName());
            // The cast holds because MapManager only adds plugins to this list.
            panel.getPanel().add(((Plugin) mc).getSidebarDisplay());
            sidebar.add(panel);
        }
        final JLabel copyright = new JLabel(map.getCopyrightNotice());
        final JFrame frame = new JFrame("Map");

        JMenu menu = new JMenu("Map");
        addItem(menu, "Zoom In", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                map.zoomIn();
                // Zooming may reach a level of another image source, whose notice then replaces
                // the label text.
                copyright.setText(map.getCopyrightNotice());
            }
        });
        addItem(menu, "Zoom Out", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                map.zoomOut();
                copyright.setText(map.getCopyrightNotice());
            }
        });
        final JCheckBoxMenuItem online = new JCheckBoxMenuItem("Online");
        online.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                map.setOnline(online.isSelected());
                // Tiles already shown as placeholders are loaded again.
                map.clearImageBuffer();
                map.repaint();
            }
        });
        menu.add(online);
        addItem(menu, "Refresh", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                map.deleteShownImages();
            }
        });
        addItem(menu, "Go To...", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The current position is passed so the dialog can start from it; a null answer is
                // dropped by setMapPos.
                setMapPos(map.getZoomLevel().getImageSource().mapGoto(map.getMapPos()));
            }
        });
        addItem(menu, "Go To Latitude/Longitude...", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast needs the current zoom level's source to be a TileImageFetcher; any
                // other source makes it throw.
                setMapPos(((TileImageFetcher) map.getZoomLevel().getImageSource()).mapGotoLatLong(map.getMapPos()));
            }
        });
        addItem(menu, "Export PNG...", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    Point2D bottomLeft = map.getBottomLeft();
                    // Map y grows upward, so the top-left corner adds the view's height: with
                    // bottomLeft (100, 200), an 800 by 600 view and 0.5 map units per pixel, the
                    // corners are (100, 500) and (500, 200).
                    new SaveImg(new Point2D.Double(bottomLeft.getX(), bottomLeft.getY() + map.getHeight() * map.getImgtoMapY()),
                            new Point2D.Double(bottomLeft.getX() + map.getWidth() * map.getImgtoMapX(), bottomLeft.getY()),
                            null, map.getZoomLevel(), mapManager, chooser.getSelectedFile().getAbsolutePath(), map.isOnline()).start();
                }
            }
        });
        addItem(menu, "Save Configuration...", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The current view, not the start that was read, becomes the saved start,
                        // together with the level's index in the global list.
                        mapManager.write(chooser.getSelectedFile().getAbsolutePath(), map.getMapPos(), map.getZoomLevel().getIndex());
                    } catch (IOException ex) {
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(frame, "Saving the configuration failed: " + ex.getMessage());
                    }
                }
            }
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);

        MouseAdapter drag = new MouseAdapter() {
            private Point last;

            @Override
            public void mousePressed(MouseEvent e) {
                // The press records where the drag begins, so the first drag step has a point to
                // measure from.
                last = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Only the movement since the last event is scrolled, and last moves on, so the
                // drag never scrolls the same pixels twice.
                map.scroll(e.getX() - last.x, e.getY() - last.y);
                last = e.getPoint();
            }
        };
        // Registered twice because presses and drags reach separate listener types.
        map.addMouseListener(drag);
        map.addMouseMotionListener(drag);

        frame.setJMenuBar(menuBar);
        frame.add(map, BorderLayout.CENTER);
        frame.add(new JScrollPane(sidebar), BorderLayout.WEST);
        frame.add(copyright, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1024, 700);
        frame.setVisible(true);
    }

    private static void addItem(JMenu menu, String text, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        menu.add(item);
    }

    /**
     * null, from a cancelled or wrong entry, leaves the map where it is.
     */
    private static void setMapPos(Point2D p) {
        if (p != null) {
            map.setMapPos(p);
        }
    }
}
