package jmap.DataSources.Plugins;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jmap.Base.DataSources.Plugin;
import jmap.Base.JarFile;
import jmap.Base.MapManager;
import jmap.Base.ZoomLevel;
import jmap.gui.CollapsiblePanel;
import jmap.gui.Main;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a colon-separated gazetteer file on a background thread and offers name search in a
 * sidebar panel.
 */
public class Gazetteer extends Plugin implements Runnable {

    /**
     * An array list containing all the entrys
     */
    public ArrayList<GazetteerEntry> entries = new ArrayList<GazetteerEntry>();
    /**
     * An array list containing the names of all the entries
     */
    protected ArrayList<String> names = new ArrayList<String>();
    /**
     * A buffered reader which is used to load the data from the gazaeteer file
     */
    protected BufferedReader reader = null;
    /**
     * A boolean set to true when the data from the gazaetter file has been
     * loaded
     */
    private volatile boolean ready = false;
    /**
     * The loading thread started by configure.
     */
    private Thread t;
    /**
     * The gazetteer file that configure loads, written back by dataToXml.
     */
    private String inputFile;

    /**
     * Creates a new instance of Gazetteer, calling the constructor of the plugin
     * superclass
     */
    public Gazetteer() {
        super("Find Place");
    }

    /**
     * Returns the entries whose name matches the string passed to the method
     * as an argument, or null if there is no exact match
     *
     * @param s
     * @return returns an array of gazetteer entries
     */
    public GazetteerEntry[] getEntrys(String s) {
        return getEntrys(s, true);
    }

    /**
     * Returns an array of entries whose names contain the string passed to the
     * method as an argument, ignoring case
     *
     * @param s
     * @return returns an array of gazetteer entries
     */
    public GazetteerEntry[] searchEntrys(String s) {
        return getEntrys(s, false);
    }

    /**
     * Returns an array of entries with the same name as the String passed to
     * the method if absolute is true, otherwise the entries whose names
     * contain it
     *
     * @param s
     * @param absolute
     * @return returns an array of gazetteer entries, or null if absolute is
     * true and no name matches exactly
     */
    public GazetteerEntry[] getEntrys(String s, boolean absolute) {
        // entries and names are parallel lists: index i in both refers to the same place.
        int i;
        if (absolute) {
            // indexOf and lastIndexOf match case-sensitively, so an exact search finds nothing
            // unless some name equals s exactly. Names between the first and last such match are
            // then compared ignoring case.
            i = names.indexOf(s);
            if (i == -1) {
                return null;
            }
        } else {
            i = 0;
        }
        ArrayList<GazetteerEntry> retAl = new ArrayList<GazetteerEntry>();
        int limit;
        if (absolute) {
            limit = names.lastIndexOf(s) + 1;
        } else {
            limit = names.size();
        }
        for (; i < limit; i++) {
            if (absolute && names.get(i).equalsIgnoreCase(s) || !absolute && names.get(i).toLowerCase().contains(s.toLowerCase())) {
                retAl.add(entries.get(i));
            }
        }
        // A substring search with no match returns an empty array, not null. An empty s matches
        // every entry.
        return retAl.toArray(new GazetteerEntry[retAl.size()]);
    }

    /**
     * Loads the data from the gaazetteer file so it can be processed
     */
    @Override
    public void run() {
        // Each entry and its name are appended together, which keeps the two lists' indexes
        // aligned.
        try {
            String s = reader.readLine();
            GazetteerEntry entry;
            while (s != null) {
                try {
                    entry = new GazetteerEntry(s);
                    entries.add(entry);
                    names.add(entry.getName());
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    // A malformed line, such as a header or a blank line, is skipped.
                }
                s = reader.readLine();
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Also reached after an IOException, so ready can be true with only part of the file
        // loaded.
        ready = true;
    }

    /**
     * Class which stores all the states for each entry in the gazetteer file
     */
    public class GazetteerEntry {

        protected String kilometerRef,  name,  tileRef,  greenwichMeridian,  countyCode,  countyName,  fullCountyName,  featureCode,  editDate,  updateCode;
        protected int sequenceNumber,  latDegrees,  longDegrees,  northings,  eastings;
        protected int[] sheet;
        protected float latMinutes,  longMinutes;
        protected Point pos = null;
        protected boolean featureAntiquity = false,  featureForest = false,  featureFarm = false,  featureHill = false,  featureAntiquityRoman = false,  featureCity = false,  featureTown = false,  featureOther = false,  featureWater = false,  featureAllOther = false;

        /**
         * Creates a new instance of GazetteerEntry from a colon separated line
         * of the gazetteer file
         *
         * @param s
         */
        public GazetteerEntry(String s) {
            // split drops trailing empty fields. The line must still yield at least 20 fields, and
            // fields 17 to 19 must be integers.
            String[] arr = s.split(":");
            sequenceNumber = Integer.parseInt(arr[0]);
            kilometerRef = arr[1];
            name = arr[2];
            tileRef = arr[3];
            latDegrees = Integer.parseInt(arr[4]);
            latMinutes = Float.parseFloat(arr[5]);
            longDegrees = Integer.parseInt(arr[6]);
            longMinutes = Float.parseFloat(arr[7]);
            // Field 8 is the northing and field 9 the easting; pos takes them in (easting,
            // northing) order.
            northings = Integer.parseInt(arr[8]);
            eastings = Integer.parseInt(arr[9]);
            greenwichMeridian = arr[10];
            countyCode = arr[11];
            countyName = arr[12];
            fullCountyName = arr[13];
            featureCode = arr[14];
            editDate = arr[15];
            updateCode = arr[16];
            sheet = new int[3];
            for (int i = 0; i < 3; i++) {
                sheet[i] = Integer.parseInt(arr[17 + i]);
            }
            pos = new Point(eastings, northings);
            // Flags are set by substring tests, so one code can set several; "FM" is a farm, not
            // a forest.
            if (featureCode.contains("A")) {
                featureAntiquity = true;
            }
            if (featureCode.contains("F") && !featureCode.contains("FM")) {
                featureForest = true;
            }
            if (featureCode.contains("FM")) {
                featureFarm = true;
            }
            if (featureCode.contains("H")) {
                featureHill = true;
            }
            if (featureCode.contains("R")) {
                featureAntiquityRoman = true;
            }
            if (featureCode.contains("C")) {
                featureCity = true;
            }
            if (featureCode.contains("T")) {
                featureTown = true;
            }
            if (featureCode.contains("O")) {
                featureOther = true;
            }
            if (featureCode.contains("W")) {
                featureWater = true;
            }
            if (featureCode.contains("X")) {
                featureAllOther = true;
            }
        }

        /**
         * Creates a new instance of GazetteerEntry
         *
         * @param kilometerRef
         * @param name
         * @param tileRef
         * @param greenwichMeridian
         * @param countyCode
         * @param countyName
         * @param fullCountyName
         * @param featureCode
         * @param editDate
         * @param updateCode
         * @param sequenceNumber
         * @param latDegrees
         * @param longDegrees
         * @param northings
         * @param eastings
         * @param sheet
         * @param latMinutes
         * @param longMinutes
         */
        public GazetteerEntry(String kilometerRef, String name, String tileRef, String greenwichMeridian, String countyCode, String countyName, String fullCountyName, String featureCode, String editDate, String updateCode, int sequenceNumber, int latDegrees, int longDegrees, int northings, int eastings, int[] sheet, float latMinutes, float longMinutes) {
            // This constructor leaves pos null and all feature flags false, and keeps the given
            // sheet array itself.
            this.kilometerRef = kilometerRef;
            this.name = name;
            this.tileRef = tileRef;
            this.greenwichMeridian = greenwichMeridian;
            this.countyCode = countyCode;
            this.countyName = countyName;
            this.fullCountyName = fullCountyName;
            this.featureCode = featureCode;
            this.editDate = editDate;
            this.updateCode = updateCode;
            this.sequenceNumber = sequenceNumber;
            this.latDegrees = latDegrees;
            this.longDegrees = longDegrees;
            this.northings = northings;
            this.eastings = eastings;
            this.sheet = sheet;
            this.latMinutes = latMinutes;
            this.longMinutes = longMinutes;
        }

        /**
         * Method which returns the kilometre reference of the entry
         *
         * @return returns the kilometre reference for a gazeetteer entry
         */
        public String getKilometerRef() {
            return kilometerRef;
        }

        /**
         * Method which returns the name of the entry
         *
         * @return returns the name of a gazetteer entry
         */
        public String getName() {
            return name;
        }

        /**
         * Method which returns the file tile reference
         *
         * @return returns the file tile reference
         */
        public String getTileRef() {
            return tileRef;
        }

        /**
         * Method which returns the Greenwich meridian field of the entry
         *
         * @return returns the Greenwich meridian field
         */
        public String getGreenwichMeridian() {
            return greenwichMeridian;
        }

        /**
         * Method which returns the county code for the gazetteer entry
         *
         * @return returns the county code
         */
        public String getCountyCode() {
            return countyCode;
        }

        /**
         * Method which returns the name of the county as a shorthand
         *
         * @return returns the name of the county as a short hand
         */
        public String getCountyName() {
            return countyName;
        }

        /**
         * Method which returns the full name of the county
         *
         * @return returns the full name of the county
         */
        public String getFullCountyName() {
            return fullCountyName;
        }

        /**
         * Method which returns the feature code for the gazetteer entry
         *
         * @return returns the feature code for the gazetteer entry
         */
        public String getFeatureCode() {
            return featureCode;
        }

        /**
         * Method which returns the edit date
         *
         * @return returns the edit date
         */
        public String getEditDate() {
            return editDate;
        }

        /**
         * Method which returns the update code for the gazetteer entry
         *
         * @return returns the update code
         */
        public String getUpdateCode() {
            return updateCode;
        }

        /**
         * Method which returns the sequence number order in which the entries
         * appear
         *
         * @return returns the sequence number which order in which the entries
         * appear
         */
        public int getSequenceNumber() {
            return sequenceNumber;
        }

        /**
         * Method which returns the latitude degree for the place or feature
         *
         * @return returns the latitude degree for the gazetteer entry
         */
        public int getLatDegrees() {
            return latDegrees;
        }

        /**
         * Method which returns the longitude degree for the place or feature
         *
         * @return returns the longitude degree for the gazetteer entry
         */
        public int getLongDegrees() {
            return longDegrees;
        }

        /**
         * The northing of the feature
         *
         * @return returns the northing
         */
        public int getNorthings() {
            return northings;
        }

        /**
         * The easting of the feature
         *
         * @return returns the easting
         */
        public int getEastings() {
            return eastings;
        }

        /**
         * The Ordnance Survey series sheet numbers in which the feature is
         * located.
         *
         * @return returns the Ordnance Survey series sheet of which the feature
         * is located
         */
        public int[] getSheet() {
            return sheet;
        }

        /**
         * The number of minutes latitude
         *
         * @return return the number of minutes latitude
         */
        public float getLatMinutes() {
            return latMinutes;
        }

        /**
         * The number of minutes longitude
         *
         * @return return the number of minutes longitude
         */
        public float getLongMinutes() {
            return longMinutes;
        }

        /**
         * The position of the feature/place on a map
         *
         * @return return the position of the point on the map
         */
        public Point getPosition() {
            return pos;
        }

        /**
         * Whether the feature code marks an antiquity (A)
         *
         * @return return true if the entry is an antiquity
         */
        public boolean isFeatureAntiquity() {
            return featureAntiquity;
        }

        /**
         * Whether the feature code marks a forest or woodland (F)
         *
         * @return returns true if the entry is a forest or woodland
         */
        public boolean isFeatureForest() {
            return featureForest;
        }

        /**
         * Whether the feature code marks a farm (FM)
         *
         * @return returns true if the entry is a farm
         */
        public boolean isFeatureFarm() {
            return featureFarm;
        }

        /**
         * Whether the feature code marks a hill (H)
         *
         * @return returns true if the entry is a hill
         */
        public boolean isFeatureHill() {
            return featureHill;
        }

        /**
         * Whether the feature code marks a Roman antiquity (R)
         *
         * @return returns true if the entry is a roman antiquity
         */
        public boolean isFeatureAntiquityRoman() {
            return featureAntiquityRoman;
        }

        /**
         * Whether the feature code marks a city (C)
         *
         * @return returns true if the entry is a city
         */
        public boolean isFeatureCity() {
            return featureCity;
        }

        /**
         * Whether the feature code marks a town (T)
         *
         * @return returns true if the entry is a town
         */
        public boolean isFeatureTown() {
            return featureTown;
        }

        /**
         * Whether the feature code marks another kind of feature (O)
         *
         * @return returns true if the feature code contains O
         */
        public boolean isFeatureOther() {
            return featureOther;
        }

        /**
         * Whether the feature code marks a water feature (W)
         *
         * @return returns true if the entry is a water feature
         */
        public boolean isFeatureWater() {
            return featureWater;
        }

        /**
         * Whether the feature code marks any other feature (X)
         *
         * @return returns true if the feature code contains X
         */
        public boolean isFeatureAllOther() {
            return featureAllOther;
        }
    }

    /**
     * Returns the status on whether the data has been loaded or not set due to
     * it being a private boolean
     *
     * @return returns the state which is set privately in the method
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Draws nothing; this plugin only adds a sidebar.
     */
    public void draw(Graphics g, Point2D bottomLeft, int bottom, double xRatio, double yRatio, ZoomLevel zl) {
    }

    /**
     * One panel is reused. Each call to getSidebarDisplay rebuilds it.
     */
    final JPanel mainPanel = new JPanel();

    /**
     * Method which creates a side bar display with a search field for places
     * @return returns the side bar panel
     */
    public JPanel getSidebarDisplay() {
        // Drops result panels left from earlier searches.
        mainPanel.removeAll();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(new JLabel("Search For Place..."));
        final JTextField textField = new JTextField();
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // Searches only on Enter and only once loading has finished. The search is a
                // case-insensitive substring match over all names.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (!isReady()) {
                        JOptionPane.showMessageDialog(mainPanel, "Error: Data is still being loaded.");
                    } else {
                        GazetteerEntry[] entrys = getEntrys(textField.getText(), false);
                        if (entrys.length == 0) {
                            JOptionPane.showMessageDialog(mainPanel, "No place found with that name.");
                        } else {
                            addSearch(textField.getText(), entrys);
                        }
                    }
                }
            }
        });
        // Lets the field stretch across the BoxLayout while keeping its own height.
        textField.setMaximumSize(new Dimension(Short.MAX_VALUE, textField.getPreferredSize().height));
        mainPanel.add(textField);
        return mainPanel;
    }

    private void addEntries(final GazetteerEntry entry, CollapsiblePanel panel) {
        JButton bookmark = new JButton(entry.getName() + ": " + entry.getKilometerRef());
        // A flat button that is filled only while the mouse is over it.
        bookmark.setBorder(null);
        bookmark.setContentAreaFilled(false);

        bookmark.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // A left click moves the map to the entry's grid position.
                    Main.map.setMapPos(entry.getPosition());
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                ((JButton) e.getSource()).setContentAreaFilled(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                ((JButton) e.getSource()).setContentAreaFilled(false);
            }
        });
        panel.getPanel().add(bookmark);
    }

    /**
     * Method that loads the GazatteerEntry into the collapsable panel on the
     * sidebar
     *
     * @param searchTerm
     * @param search
     */
    public void addSearch(String searchTerm, GazetteerEntry[] search) {
        CollapsiblePanel panel = createPanel(searchTerm);
        for (int i = 0; i < search.length; i++) {
            addEntries(search[i], panel);
            // Adding the same panel again still leaves one copy, since a component is removed from
            // its old parent when added. With no results the panel is never added.
            mainPanel.add(panel);
        }
        mainPanel.updateUI();
    }

    /**
     * Creates a panel using CollapsablePanel class and sets the layout to a
     * boxlayout along y axis. The collapsable panel also has a mouse listener
     * added to its button which hides the panel when the user clicks it with
     * the right mouse button
     *
     * @param s
     * @return returns the panel for where the places entered into the search
     * text field will be added
     */
    private CollapsiblePanel createPanel(String s) {
        final CollapsiblePanel panel = new CollapsiblePanel(s);
        panel.getPanel().setLayout(new BoxLayout(panel.getPanel(), BoxLayout.Y_AXIS));
        panel.getButton().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // A right click only hides the panel; it stays in mainPanel until the next
                // getSidebarDisplay.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    panel.setVisible(false);
                }
            }
        });

        return panel;
    }
    ArrayList<ActionListener> listeners = new ArrayList<ActionListener>(0);

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, by index. One that removes itself during
     * the call causes the next one to be skipped.
     */
    public void fireActionEvents(ActionEvent event) {
        System.out.println(listeners.size());
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).actionPerformed(event);
        }
    }

    /**
     * Method that configures the gazetteer with the default gazetteer file,
     * logging the exception if it cannot be loaded
     *
     * @param mapManager
     */
    public void configure(MapManager mapManager) {
        try {
            // Failures are logged, not thrown, and the plugin then never becomes ready.
            configure("jar://50kgaz2011.txt", mapManager);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Method that reads the XML file via DOM and configures the file accordingly
     * for the gazetteer
     *
     * @param el
     * @param mapManager
     */
    public void configure(Element el, MapManager mapManager) {
        NodeList nl = el.getElementsByTagName("InputFile");
        // Exactly one InputFile element is required. This exception reaches the caller, while load
        // failures below are only logged.
        if (nl.getLength() != 1) {
            throw new IllegalArgumentException("No file specified for DataSources.Gazetteer.");
        }
        try {
            configure(nl.item(0).getTextContent(), mapManager);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Gazetteer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void configure(String inputFile, MapManager mapManager) throws IllegalArgumentException, MalformedURLException, FileNotFoundException {
        this.inputFile = inputFile;
        InputStream is = null;
        if (inputFile.startsWith("jar://")) {
            for (JarFile jf : mapManager.getJarFiles()) {
                if ((is = jf.getResource(inputFile.replace("jar://", ""))) != null) {
                    break;
                }
            }
        } else {
            is = new FileInputStream(new File(inputFile));
        }
        // Reached when no jar has the resource; a missing file path has already thrown in
        // FileInputStream.
        if (is == null) {
            throw new FileNotFoundException();
        }
        reader = new BufferedReader(new InputStreamReader(is));
        // Loading continues in the background, and isReady is false until it ends. A second call
        // reuses entries and names, so the new file's lines are appended to them.
        t = new Thread(this);
        t.start();
    }

    /**
     * Method that creates the XML element naming the gazetteer file that configure loaded
     *
     * @return returns the XML element with the gazetteer file path
     */
    protected String dataToXml() {
        return MapManager.createXMLElement("InputFile", inputFile);
    }
}
